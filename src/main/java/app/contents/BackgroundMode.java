/*
 * Defines three background modes, each bound to a lowercase label. A label is turned back into its
 * constant through a map that is filled once when the enum is first initialised.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BackgroundMode{
    DEFAULT("default"),
    CUSTOM("custom"),
    NONE("none");

    private static final Map byLabel = new HashMap();
    private final String label;

    static {
        for (BackgroundMode m : EnumSet.allOf(BackgroundMode.class))
            byLabel.put(m.getLabel(), m);
    }

    BackgroundMode(String label) {
        this.label = label;
    }

    /**
     * Returns null for a null or unrecognised label, so callers must supply their own default.
     */
    public static BackgroundMode fromLabel(String label) {
        if (label != null)
            return (BackgroundMode) byLabel.get(label);
        else
            return null;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
