/*
 * Lists cache scopes with their string values and maps a value string back to its constant through
 * a map that is filled once when the enum loads.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CacheScope {
    // Cache scope can be [all|asset|none]
    ALL("all"), ASSET("asset"), NONE("none");

    private static final Map lookup = new HashMap();

    static {
        for (CacheScope m : EnumSet.allOf(CacheScope.class)) {
            lookup.put(m.getValue(), m);
        }
    }

    private String value;

    CacheScope(String value) {
        this.value = value;
    }

    /**
     * Null or unrecognised values give null, not NONE.
     */
    public static CacheScope fromValue(String key) {
        CacheScope result = null;

        if (key != null) {
            result = (CacheScope) lookup.get(key);
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}
