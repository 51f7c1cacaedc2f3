/*
 * Three caption alignments, each paired with a lowercase text value; the static map keyed by those
 * values is filled once when the class loads.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Alignment {
    CENTER("center"),
    LEFT("left"),
    RIGHT("right");

    private String value;

    private Alignment(String v) {
        value = v;
    }

    private static final Map lookup = new HashMap();
    static {
        for (Alignment a : EnumSet.allOf(Alignment.class))
            lookup.put(a.getValue(), a);
    }

    public String getValue() { return value; }
}
