/*
 * Lists storage policies with camel-case string values and maps those strings back to constants
 * through a static map.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StoragePolicy {
    AUTO("auto"), PREFER_EXTERNAL("preferExternal"), INTERNAL_ONLY("internalOnly");

    private static final Map lookup = new HashMap();

    static {
        for (StoragePolicy m : EnumSet.allOf(StoragePolicy.class))
            lookup.put(m.getValue(), m);
    }

    private final String value;

    StoragePolicy(String value) {
        this.value = value;
    }

    /**
     * Matching is exact, so "preferExternal" works, but "prefer-external", "PreferExternal" and
     * null all give null.
     */
    public static StoragePolicy fromValue(String key) {
        StoragePolicy result = null;

        if (key != null) {
            result = (StoragePolicy) lookup.get(key);
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}
