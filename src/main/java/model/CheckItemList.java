package model;

import java.util.ArrayList;

/**
 * The answers of a plan setup question: the items to choose from, or, for a date or time
 * question, the value typed in.
 */
public class CheckItemList extends ArrayList {
    /**
     * Starts empty, not null: getReminderTimes calls isEmpty on it and reads empty as the default
     * time.
     */
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Null when no item has the key.
     */
    public CheckItem findItem(String key) {
        // The first item with the key wins.
        for (Object o : this) {
            if (((CheckItem) o).getKey().equals(key)) {
                return (CheckItem) o;
            }
        }
        return null;
    }
}
