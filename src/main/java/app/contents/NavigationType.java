/*
 * Names two navigation styles, labelled "up" and "menu". Each label maps back to its constant
 * through a map built once at initialisation, and fromLabel gives null for null or unknown labels.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum NavigationType {
    UP_NAVIGATION("up"),
    MENU_NAVIGATION("menu");

    private static final Map byLabel = new HashMap();
    private final String label;

    static {
        for (NavigationType m : EnumSet.allOf(NavigationType.class))
            byLabel.put(m.getLabel(), m);
    }

    NavigationType(String label) {
        this.label = label;
    }

    public static NavigationType fromLabel(String label) {
        if (label != null)
            return (NavigationType) byLabel.get(label);
        else
            return null;
    }

    public String getLabel() {
        return label;
    }

}
