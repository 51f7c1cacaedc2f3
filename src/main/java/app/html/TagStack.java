/*
 * Keeps a last-in, first-out list of TagEntry objects, with index 0 at the bottom and the end of
 * the list as the top. Reads on an empty stack return null, or -1 from topType, instead of
 * throwing. pushUnique skips an entry equal to the current top, and popUntil discards entries down
 * to and including a given marker.
 */
package app.html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagStack {

    private final List entries = new ArrayList();

    public TagEntry peek() {
        TagEntry tag = null;

        if (!entries.isEmpty()) {
            tag = (TagEntry) entries.get(entries.size() - 1);
        }

        return tag;
    }

    public int topType() {
        TagEntry tag = peek();
        return tag != null ? tag.getType() : -1;
    }

    public TagEntry getEntry(int index) {
        TagEntry tag = null;

        if (index >= 0 && index < size()) {
            tag = (TagEntry) entries.get(index);
        }

        return tag;
    }

    public int countOf(int type) {
        int count = 0;
        Iterator it = entries.iterator();

        while (it.hasNext()) {
            TagEntry entry = (TagEntry) it.next();

            if (entry.getType() == type) {
                count++;
            }
        }

        return count;
    }

    public TagEntry findLast(int type) {
        TagEntry result = null;

        for (int i = entries.size() - 1; i >= 0; --i) {
            TagEntry entry = (TagEntry) entries.get(i);

            if (entry.getType() == type) {
                result = entry;
                break;
            }
        }

        return result;
    }

    public TagEntry pop() {
        TagEntry tag = null;

        if (!entries.isEmpty()) {
            tag = (TagEntry) entries.remove(entries.size() - 1);
        }

        return tag;
    }

    public void push(int type) {
        TagEntry tag = new TagEntry();
        tag.setType(type);

        entries.add(tag);
    }

    public void pushUnique(int type, String name) {
        TagEntry tag = new TagEntry();
        tag.setType(type);
        tag.setName(name);

        TagEntry top = peek();

        // Only the top is compared, so two equal entries separated by a different one can both be
        // on the stack.
        if (top != null && top.equals(tag)) {
            return;
        }

        entries.add(tag);
    }

    public void popUntil(TagEntry marker) {
        while (!entries.isEmpty()) {
            TagEntry entry = (TagEntry) entries.remove(entries.size() - 1);

            // The marker is compared by identity, not equals, so it must be an object taken from
            // this stack; if it is absent, the loop empties the stack.
            if (entry == marker) {
                break;
            }
        }
    }

    public int size() {
        return entries.size();
    }
}
