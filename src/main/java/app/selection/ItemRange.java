package app.selection;

import java.util.ArrayList;
import java.util.Collection;

import app.html.StringUtils;

/**
 * The verse blocks selected on the page, by the ids of their divs, in the order they were
 * selected.
 */
public class ItemRange extends ArrayList<VerseEntry> {
    public ItemRange() {
    }

    /**
     * A snapshot of another selection.
     */
    public ItemRange(Collection<VerseEntry> entries) {
        // The entry references are copied and the VerseEntry objects shared, which is harmless as
        // their id cannot change.
        super(entries);
    }

    public void addId(String id) {
        add(new VerseEntry(id));
    }

    public void removeId(String id) {
        // Removes every block with this id, not just the first.
        removeIf(entry -> entry.getId().equals(id));
    }

    public boolean containsId(String id) {
        for (VerseEntry entry : this) {
            if (entry.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a selected block belongs to the verse (number or range as in the verse marker).
     */
    public boolean containsVerse(String verse) {
        for (VerseEntry entry : this) {
            // Only the verse part is compared, so the block "3+2" matches verse "3".
            if (entry.getVerse().equals(verse)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selection's last verse (number or range), whatever order the blocks were selected in;
     * "" when nothing is selected.
     */
    public String getEnd() {
        String end = "";
        for (VerseEntry entry : this) {
            // Compared by the last verse number, so "3-5" beats "4"; on a tie the entry seen first
            // is kept.
            if (end.isEmpty() || StringUtils.parseEndInt(entry.getVerse()) > StringUtils.parseEndInt(end)) {
                end = entry.getVerse();
            }
        }
        return end;
    }

    /**
     * Replaces the selection with a snapshot taken before.
     */
    public void restoreFrom(ItemRange snapshot) {
        clear();
        addAll(snapshot);
    }
}
