/*
 * Maps each access mode to its lowercase string value and back; the static block fills a
 * value-to-constant map once when the enum class loads, and fromValue reads it.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AccessMode {
    // AccessMode - permissions for the fileset: download and/or stream
    NONE("none"), DOWNLOAD("download"), STREAM("stream");

    private static final Map lookup = new HashMap();

    static {
        for (AccessMode m : EnumSet.allOf(AccessMode.class))
            lookup.put(m.getValue(), m);
    }

    private final String value;

    AccessMode(String value) {
        this.value = value;
    }

    /**
     * Returns null for a null key or any string not among the three values; matching is exact and
     * case-sensitive, so "Stream" gives null.
     */
    public static AccessMode fromValue(String key) {
        AccessMode result = null;

        if (key != null) {
            result = (AccessMode) lookup.get(key);
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}
