package app.font.resource;

import java.util.AbstractList;

/**
 * Builds read-only lists over arrays of enum constants.
 */
public abstract class EntryLists {

    /**
     * The array is not copied, so callers pass a fresh one such as values().
     */
    public static FontResourceList of(Object[] entries) {
        return new EntryList(entries);
    }

    /**
     * AbstractList makes the list read-only: add, set and remove throw
     * UnsupportedOperationException, while writes to the array show through.
     */
    private static final class EntryList extends AbstractList implements FontResourceList {
        private final Object[] entries;

        EntryList(Object[] entries) {
            this.entries = entries;
        }

        @Override
        public Object get(int index) {
            return entries[index];
        }

        @Override
        public int size() {
            return entries.length;
        }
    }
}
