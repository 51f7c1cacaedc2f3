/*
 * Marker record holding a name, a category set and a style type. When categories are set they
 * decide inline status, and the style is consulted only when categories are null.
 */
package app.zalnolio;

import app.css.StyleType;

import java.util.EnumSet;

public class UsfmMarker {

    private String name;
    private EnumSet categories;
    private StyleType style;
    private boolean initialized = false;

    public UsfmMarker(String name) {

        this.name = name;
    }

    /**
     * These null-tolerant helpers let callers of the MarkerMap lookups skip null checks: an
     * unknown marker has no categories and is not inline.
     */
    public static EnumSet categoriesOf(UsfmMarker m) {
        if (m != null) {
            return m.getCategories();
        }
        return EnumSet.noneOf(MarkerTag.class);
    }

    public static boolean isInlineOf(UsfmMarker m) {
        return (m != null && m.isInline());
    }

    /**
     * Returns the stored set itself, not a copy, so changes made through the returned set affect
     * this marker.
     */
    public EnumSet getCategories() {
        if (categories != null)
            return categories;
        return EnumSet.noneOf(MarkerTag.class);
    }

    public boolean isInline() {
        if (categories != null) {
            return categories.contains(MarkerTag.INLINE);
        } else {
            return (style == StyleType.CHARACTER_STYLE);
        }
    }

    public void setCategories(EnumSet tags) {
        this.categories = tags;
    }

    public void setStyle(StyleType s) {
        this.style = s;
    }


}
