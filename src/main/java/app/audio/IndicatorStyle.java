/*
 * Lists indicator styles with hyphenated string values such as "filled-circle"; fromValue maps a
 * value back through a map built when the enum loads.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IndicatorStyle {
    ARROW("arrow"), FILLED_CIRCLE("filled-circle"), OUTLINE_CIRCLE("outline-circle");

    private static final Map lookup = new HashMap();

    static {
        for (IndicatorStyle m : EnumSet.allOf(IndicatorStyle.class))
            lookup.put(m.getValue(), m);
    }

    private final String value;

    IndicatorStyle(String value) {
        this.value = value;
    }

    /**
     * Matching is exact, so "filled_circle" or a null key gives null.
     */
    public static IndicatorStyle fromValue(String key) {
        IndicatorStyle result = null;

        if (key != null) {
            result = (IndicatorStyle) lookup.get(key);
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}
