/*
 * Lists the two update modes with their string values; DownloadSettings starts with MANUAL.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UpdateMode {
    // Determines how to update content (manual or service)
    MANUAL("manual"), SERVICE("service");

    private static final Map lookup = new HashMap();

    static {
        for (UpdateMode m : EnumSet.allOf(UpdateMode.class))
            lookup.put(m.getValue(), m);
    }

    private String value;

    UpdateMode(String value) {
        this.value = value;
    }

    /**
     * Returns null for null or for any string other than "manual" or "service", so callers must
     * supply their own default.
     */
    public static UpdateMode fromValue(String key) {
        UpdateMode result = null;

        if (key != null) {
            result = (UpdateMode) lookup.get(key);
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}
