package app.content;

import java.util.ArrayList;

/**
 * The checkboxes of a document in display order.
 */
public class CheckboxList extends ArrayList<Checkbox> {

    /**
     * Null when no checkbox has the id.
     */
    public Checkbox findById(int id) {
        // Linear scan returning the first match, so when ids repeat, the later boxes are never
        // found.
        for (Checkbox checkbox : this) {
            if (checkbox.getId() == id) {
                return checkbox;
            }
        }
        return null;
    }
}
