/*
 * Text direction constants with their text codes, and a parser that never returns null.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TextDirection {
    LEFT_TO_RIGHT("LTR"),
    RIGHT_TO_LEFT("RTL");

    private String value;

    private TextDirection(String v) {
        value = v;
    }

    private static final Map lookup = new HashMap();
    static {
        for (TextDirection a : EnumSet.allOf(TextDirection.class))
            lookup.put(a.getValue(), a);
    }

    public String getValue() { return value; }

    /**
     * Tries an exact "LTR" or "RTL" first. Failing that, "rtl" in any case gives right to left,
     * and everything else, including null, empty text or "ltr", gives left to right.
     */
    public static TextDirection fromValue(String value){
        boolean isRtl = false;
        TextDirection result = null;

        if (value != null) {
            result = (TextDirection)lookup.get(value);
        }

        if (result == null) {
            // fall back to a case-insensitive match; anything else is left to right
            if (value != null) {
                if (value.equalsIgnoreCase("rtl")) {
                    isRtl = true;
                }
            }

            if (isRtl) {
                result = TextDirection.RIGHT_TO_LEFT;
            } else {
                result = TextDirection.LEFT_TO_RIGHT;
            }
        }
        return result;
    }

    /**
     * Compares the stored code, so only RIGHT_TO_LEFT answers true.
     */
    public boolean isRightToLeft() {
        boolean result;

        result = value.equals("RTL");
        return result;
    }
}
