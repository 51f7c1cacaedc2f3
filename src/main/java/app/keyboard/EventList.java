/*
 * List of TextEvent entries: addKeyboard builds, names, appends and returns one, and
 * findKeyboardById returns the first whose kbId equals the argument.
 */
package app.keyboard;

import java.util.ArrayList;

public class EventList extends ArrayList<TextEvent> {
    public TextEvent addKeyboard(String s) {
        TextEvent kb = new TextEvent ();
        kb.setName(s);
        this.add(kb);
        return kb;
    }

    public TextEvent findKeyboardById(String s) {
        for (Object o : this) {
            TextEvent kb = (TextEvent) o;
            // getKbId gives "" for a missing id, so searching for "" matches such entries; a null
            // argument matches none.
            if (kb.getKbId().equals(s)) {
                return kb;
            }
        }
        return null;
    }
}
