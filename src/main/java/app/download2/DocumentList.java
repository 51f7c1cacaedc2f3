package app.download2;

import app.scripture.BookDocument;
import app.scripture.Document;

import java.util.ArrayList;

/**
 * The rows of a downloads page, all of one kind.
 */
public class DocumentList extends ArrayList<DocumentItem> {
    private final DocumentKind kind;

    public DocumentList(DocumentKind kind) {
        this.kind = kind;
    }

    public DocumentKind getKind() {
        return kind;
    }

    public DocumentItem addItem(String code) {
        DocumentItem item = new DocumentItem(code, kind);
        add(item);
        return item;
    }

    /**
     * The row for the chapter number, added when there is none yet.
     */
    public DocumentItem getOrCreateItem(int number) {
        // Ids are compared as text, so 7 matches "7" but not a row added as "07"; the search is
        // linear.
        String code = Integer.toString(number);
        for (DocumentItem item : this) {
            if (item.getId().equals(code)) {
                return item;
            }
        }
        return addItem(code);
    }

    /**
     * The checked rows.
     */
    public ArrayList<DocumentItem> getItems() {
        // A new list on each call; changing it leaves the rows as they are.
        ArrayList<DocumentItem> items = new ArrayList<>();
        for (DocumentItem item : this) {
            if (item.isChecked()) {
                items.add(item);
            }
        }
        return items;
    }

    public boolean hasUnselected() {
        for (DocumentItem item : this) {
            // Unselectable rows never count as unselected.
            if (item.isSelectable() && !item.isChecked()) {
                return true;
            }
        }
        return false;
    }

    public void selectAll() {
        for (DocumentItem item : this) {
            if (item.isSelectable()) {
                item.setChecked(true);
            }
        }
    }

    public void clearSelections() {
        for (DocumentItem item : this) {
            // Unchecks unselectable rows as well, unlike selectAll, which skips them.
            item.setChecked(false);
        }
    }

    /** The collection the rows belong to; null for an empty list. */
    public Document getDocument() {
        // Taken from the first row alone.
        return isEmpty() ? null : get(0).getDocument();
    }

    /** The book the rows belong to; null for an empty list or collection rows. */
    public BookDocument getBookDocument() {
        return isEmpty() ? null : get(0).getBook();
    }
}
