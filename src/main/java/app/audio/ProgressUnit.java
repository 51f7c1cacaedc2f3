/*
 * Lists two progress units, each with a lowercase string value; a static map from value to
 * constant is filled when the enum loads.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ProgressUnit {
    PIXELS("pixels"), PERCENT("percent");

    private static final Map lookup = new HashMap();

    static {
        for (ProgressUnit m : EnumSet.allOf(ProgressUnit.class))
            lookup.put(m.getValue(), m);
    }

    private String value;

    ProgressUnit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
