/*
 * A list of NamedEntry objects, added by name and found by name, code or alias.
 */
package app.audio;

import app.html.StringUtils;

import java.util.ArrayList;

public class NamedEntryList extends ArrayList {

    /**
     * Duplicates are not checked, so when names repeat, findEntry returns the earliest.
     */
    public NamedEntry addEntry(String name) {
        NamedEntry entry = new NamedEntry();
        entry.setName(name);
        add(entry);
        return entry;
    }

    /**
     * Trims the query, then returns the first entry whose name, code or alias matches ignoring
     * case. Null, empty or all-blank input returns null without scanning.
     */
    public NamedEntry findEntry(String name) {
        NamedEntry result = null;

        if (StringUtils.isNotEmpty(name)) {
            name = name.trim();

            if (StringUtils.isNotEmpty(name)) {
                for (Object obj : this) {
                    NamedEntry entry = (NamedEntry)obj;

                    if (name.equalsIgnoreCase(entry.getName()) ||
                        name.equalsIgnoreCase(entry.getCode()) ||
                        name.equalsIgnoreCase(entry.getAlias())) {
                        result = entry;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
