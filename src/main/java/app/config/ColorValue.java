/*
 * Holds a named, ordered list of key/value StyleProperty entries. putEntry keeps one entry per key
 * by updating in place, while addEntry always appends, so keys can repeat when addEntry is called
 * directly.
 */
package app.config;

import app.html.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorValue {

    private boolean dirty = false;
    private final String name;
    private final List entries;

    public ColorValue(String name) {

        this.name = name;
        entries = new ArrayList();

    }

    public void addEntry(String key, String value) {

        StyleProperty entry = new StyleProperty(key, value);
        entries.add(entry);

    }

    public void mergeFrom(ColorValue other) {

        StyleProperty entry;
        List entries = other.getEntries();

        int max = entries.size();

        // Each of the other section's entries overwrites a matching key here or is appended, in
        // the other section's order.
        for (int i = 0; i < max; i++) {

            entry = (StyleProperty) entries.get(i);
            putEntry(entry.getKey(), entry.getValue());

        }

    }

    public List getEntries() {
        return entries;
    }

    public String getValue(String tag) {

        StyleProperty entry;
        String value = "";

        List entries = this.entries;
        int max = entries.size();

        // Walks the entries in order, remembering the last non-empty value, and stops at the first
        // key equal to tag. With a="#111", b="" and c="#333", tag "b" gives "#111", an absent tag
        // gives "#333", and no entries give "".
        for (int i = 0; i < max; i++) {

            entry = (StyleProperty) entries.get(i);

            if (StringUtils.isNotEmpty(entry.getValue())) {
                value = entry.getValue();
            }

            if (entry.getKey().equals(tag)) {
                break;
            }

        }

        return value;

    }

    public StyleProperty findEntry(String key) {

        StyleProperty entry;
        List entries = this.entries;
        int max = entries.size();

        for (int i = 0; i < max; i++) {

            entry = (StyleProperty) entries.get(i);

            // The match is exact and case-sensitive; the first entry with the key wins, and null
            // means none was found.
            if (entry.getKey().equals(key)) {

                return entry;

            }

        }

        return null;

    }

    public String getName() {
        return name;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void putEntry(String key, String value) {

        StyleProperty entry = findEntry(key);

        if (entry != null) {
            entry.setValue(value);
        }
        else {
            addEntry(key, value);
        }

    }

}
