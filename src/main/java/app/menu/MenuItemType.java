/*
 * Lists the menu item kinds with the string value of each. A static map from value to constant is
 * filled once when the enum loads and is used by fromValue.
 */
package app.menu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Menu item categories, each mapped to the string value used to look it up.
 */
public enum MenuItemType {

    DEFAULT("default"),
    ABOUT("about"),
    APP_RATING("app-rating"),
    BOOK("book"),
    CHAT("chat"),
    CONTENTS("contents"),
    DOCUMENT("document"),
    FACEBOOK("facebook"),
    FEED("feed"),
    IMAGE("image"),
    PHONE("phone"),
    PLANS("plans"),
    EMAIL("email"),
    SEARCH("search"),
    SETTINGS("settings"),
    WEBSITE("website"),
    WHATSAPP("whatsapp");

    private final String value;
    private static final Map BY_VALUE = new HashMap();

    static {
        for (MenuItemType menuItemType : EnumSet.allOf(MenuItemType.class)) {
            BY_VALUE.put(menuItemType.getValue(), menuItemType);
        }
    }

    private MenuItemType(String s) {
        value = s;
    }

    /**
     * The lookup is exact and case-sensitive; "About" or any unknown value returns null, as does
     * null.
     */
    public static MenuItemType fromValue(String value) {
        MenuItemType menuItemType = null;

        if (value != null) {
            menuItemType = (MenuItemType) BY_VALUE.get(value);
        }

        return menuItemType;
    }

    public String getValue() {
        return this.value;
    }

}
