/*
 * Lists storage locations with their string values; fromValue reads a map that is filled once when
 * the enum loads.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StorageMode {
    // Specifies the desired storage location [dedicated|container|assets]
    DEDICATED("dedicated"), CONTAINER("container"), ASSETS("assets");

    private static final Map lookup = new HashMap();

    static {
        for (StorageMode m : EnumSet.allOf(StorageMode.class)) {
            lookup.put(m.getValue(), m);
        }
    }

    private final String value;

    StorageMode(String value) {
        this.value = value;
    }

    /**
     * Returns null for a null key or for any string other than "dedicated", "container" or
     * "assets"; case matters.
     */
    public static StorageMode fromValue(String key) {
        StorageMode result = null;

        if (key != null) {
            result = (StorageMode) lookup.get(key);
        }

        return result;
    }

    public String getValue() {
        return value;
    }
}
