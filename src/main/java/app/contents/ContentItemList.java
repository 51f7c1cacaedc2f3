/*
 * Keeps content items in insertion order and, through add, addItem and createItem, gives each
 * inserted item an id not already used in the list, comparing ids without regard to case. An item
 * with an empty or duplicate id is renumbered with the smallest positive integer not taken. For
 * example, with ids "1" and "3" in use, the new id is "2".
 */
package app.contents;

import java.util.ArrayList;
import java.util.Objects;

public class ContentItemList extends ArrayList<ContentItem> {
    private String nextFreeId() {
        int index = 1;
        while (findById(Integer.toString(index)) != null)
            index++;
        return Integer.toString(index);
    }

    private boolean hasId(String id) {
        return findById(id) != null;
    }

    public ContentItem createItem(String itemId) {
        ContentItem item = new ContentItem(itemId);
        addItem(item);
        return item;
    }

    @Override
    public boolean add(ContentItem o) { return addItem(o); }

    public boolean addItem(ContentItem item) {
        // The check runs before insertion, so the item is compared only against items already in
        // the list.
        if (!item.hasId() || (hasId(item.getId())))
            item.setId(nextFreeId());
        return super.add(item);
    }

    /**
     * Linear scan ignoring case; returns the first match or null.
     */
    public ContentItem findById(String id) {
        for (Object o : this) {
            ContentItem item = (ContentItem) o;
            if (item.getId().equalsIgnoreCase(id)) return item;
        }
        return null;
    }

    /**
     * Two lists are equal when they have the same class and size and their items are pairwise
     * equal in order under ContentItem.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContentItemList items = (ContentItemList) o;
        if (size() != items.size()) return false;
        for (int index = 0; index < size(); index++) {
            ContentItem selfItem = (ContentItem) get(index);
            ContentItem targetItem = (ContentItem) items.get(index);
            if (!Objects.equals(selfItem, targetItem)) return false;
        }
        return true;
    }
}
