/*
 * Lists two text sizes with their string values; fromValue maps a value back through a map filled
 * when the enum loads.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TextSize {
    NORMAL("normal"), LARGE("large");

    private static final Map lookup = new HashMap();

    static {
        for (TextSize m : EnumSet.allOf(TextSize.class))
            lookup.put(m.getValue(), m);
    }

    private final String value;

    TextSize(String value) {
        this.value = value;
    }

    /**
     * Null or unknown values, including "Large", give null rather than NORMAL.
     */
    public static TextSize fromValue(String key) {
        TextSize result = null;

        if (key != null) {
            result = (TextSize) lookup.get(key);
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}
