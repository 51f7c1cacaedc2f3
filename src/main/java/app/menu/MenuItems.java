package app.menu;

import java.util.ArrayList;

/**
 * The items of a popup menu, in the order added: an id reported when it is chosen, an icon and a
 * label.
 */
public class MenuItems extends ArrayList<MenuItems.Item> {

    public void add(int id, int iconRes, String label) {
        add(new Item(id, iconRes, label));
    }

    public static class Item {
        private final int id;
        private final int iconRes;
        private final String label;

        Item(int id, int iconRes, String label) {
            this.id = id;
            this.iconRes = iconRes;
            this.label = label;
        }

        public int getId() {
            return id;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return label;
        }
    }
}
