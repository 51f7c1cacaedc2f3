/*
 * List of SettingEvent entries; addEntry creates one with the given name, appends it and returns
 * it.
 */
package app.keyboard;

import java.util.ArrayList;

public class EventType extends ArrayList<SettingEvent> {

    public SettingEvent addEntry(String s) {
        SettingEvent ent = new SettingEvent ();
        ent.setName(s);
        this.add(ent);
        return ent;
    }

}
