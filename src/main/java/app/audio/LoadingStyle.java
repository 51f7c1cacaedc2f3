/*
 * Lists loading styles with lowercase string values; the static block builds a value-to-constant
 * map when the enum loads, and getValue returns each constant's string.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LoadingStyle {
    DEFAULT("default"), PICTURE("picture"), PROGRESS("progress"), CUSTOM("custom");

    private static final Map lookup = new HashMap();

    static {
        for (LoadingStyle m : EnumSet.allOf(LoadingStyle.class))
            lookup.put(m.getValue(), m);
    }

    private String value;

    LoadingStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
