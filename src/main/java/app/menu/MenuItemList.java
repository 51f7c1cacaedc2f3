package app.menu;

/**
 * An ordered list of menu items that can be switched on or off as a whole.
 */
public class MenuItemList extends java.util.ArrayList {

    private boolean enabled;

    /**
     * True only when an item has the same type and its labels contain the label; items of another
     * type with that label do not count.
     */
    public boolean containsItem(MenuItemType type, String label) {
        MenuConfig parent;
        int p, pCount = size();

        for (p = 0; p < pCount; p++) {
            parent = (MenuConfig) get(p);
            if (parent.getType() == type) {
                if (parent.getLabels().containsValue(label)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Properties ----------------------------
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean value) {
        enabled = value;
    }

    // Constructors ---------------------------
    public MenuItemList() {
        super();
        // A new list starts enabled.
        enabled = true;
    }

}
