/*
 * Names four ways to choose a title, each with a label such as "app-name" or "screen". A map built
 * once at initialisation turns a label back into its constant, and fromLabel gives null for null
 * or unknown labels.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TitleMode {
    APP_NAME("app-name"),
    CUSTOM_TITLE("custom"),
    SCREEN_TITLE("screen"),
    NO_TITLE("none");

    private static final Map byLabel = new HashMap();
    private final String label;

    static {
        for (TitleMode m : EnumSet.allOf(TitleMode.class))
            byLabel.put(m.getLabel(), m);
    }

    TitleMode(String label) {
        this.label = label;
    }

    public static TitleMode fromLabel(String label) {
        if (label != null)
            return (TitleMode) byLabel.get(label);
        else
            return null;
    }

    public String getLabel() {
        return label;
    }
}
