/*
 * Collects share-menu choices, each an id, an icon resource id and a label, in a list that addItem
 * fills and getItems hands out.
 */
package share;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of a share menu, in the order they were added.
 */
public class ShareItems {
    private final List<Item> items = new ArrayList<>();

    public void addItem(int id, int iconResId, String label) {
        items.add(new Item(id, iconResId, label));
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes reach this menu.
     */
    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        private final int id;
        private final int iconResId;
        private final String label;

        /**
         * Package-private, so outside this package items come only from addItem.
         */
        Item(int id, int iconResId, String label) {
            this.id = id;
            this.iconResId = iconResId;
            this.label = label;
        }

        public int getId() {
            return id;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getLabel() {
            return label;
        }
    }
}
