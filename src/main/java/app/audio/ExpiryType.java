/*
 * Licence expiry modes with their text values, plus a map from text back to the constant.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExpiryType {
    NONE("none"),
    TIME_LIMIT_DAYS("days"),
    EXPIRY_DATE("date");

    private String value;

    private ExpiryType(String v) {
        value = v;
    }

    private static final Map lookup = new HashMap();
    static {
        for (ExpiryType a : EnumSet.allOf(ExpiryType.class))
            lookup.put(a.getValue(), a);
    }

    public String getValue() { return value; }

    /**
     * The match is case-sensitive. Null or an unknown value such as "Days" gives null rather than
     * NONE.
     */
    public static ExpiryType fromValue(String value){
        ExpiryType result = null;

        if (value != null) {
            result = (ExpiryType)lookup.get(value);
        }

        return result;
    }
}
