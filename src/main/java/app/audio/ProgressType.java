/*
 * Lists progress indicator types with their string values and builds a value-to-constant map when
 * the enum loads; getValue gives the string form of each constant.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ProgressType {
    // Progress indicator types [none|determinate|indeterminate]
    NONE("none"), DETERMINATE("determinate"), INDETERMINATE("indeterminate");

    private static final Map lookup = new HashMap();

    static {
        for (ProgressType m : EnumSet.allOf(ProgressType.class)) {
            lookup.put(m.getValue(), m);
        }
    }

    private String value;

    ProgressType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
