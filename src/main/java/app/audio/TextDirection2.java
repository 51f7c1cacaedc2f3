package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Covers both fixed directions and directions derived from the text or the interface language.
 */
public enum TextDirection2 {
    // Specifies the direction of the text (possibly computed from text, the interface language, fixed to L2R, or fixed to R2L)
    LEFT_TO_RIGHT("ltr"), RIGHT_TO_LEFT("rtl"), FROM_INTERFACE_LANGUAGE("interface-language"), FROM_TEXT("text");

    private static final Map lookup = new HashMap();

    static {
        for (TextDirection2 m : EnumSet.allOf(TextDirection2.class))
            lookup.put(m.getValue(), m);
    }

    private final String value;

    TextDirection2(String value) {
        this.value = value;
    }

    /**
     * Matches the short strings "ltr", "rtl", "interface-language" and "text". Anything else, or
     * null, gives null.
     */
    public static TextDirection2 fromValue(String key) {
        TextDirection2 result = null;

        if (key != null) {
            result = (TextDirection2) lookup.get(key);
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}
