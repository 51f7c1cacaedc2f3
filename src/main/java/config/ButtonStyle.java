package config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How the play button is drawn: the bare arrow, or the arrow on a filled circle.
 */
public enum ButtonStyle {
    ARROW("arrow"), FILLED_CIRCLE("filled-circle");

    /**
     * The map is filled once from all constants and keyed by value, so "arrow" maps to ARROW.
     */
    private static final Map lookup = new HashMap();

    static {
        for (ButtonStyle m : EnumSet.allOf(ButtonStyle.class))
            lookup.put(m.getValue(), m);
    }

    private final String value;

    ButtonStyle(String value) {
        this.value = value;
    }

    /**
     * Gives null for null or unknown values.
     */
    public static ButtonStyle fromValue(String key) {
        ButtonStyle result = null;

        if (key != null) {
            // Matching is exact and case-sensitive, so "Arrow" gives null.
            result = (ButtonStyle) lookup.get(key);
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}
