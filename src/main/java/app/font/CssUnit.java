/*
 * CSS length units, each tied to the suffix written after a number; a map filled at class load
 * lets fromSuffix turn a suffix back into its unit.
 */
package app.font;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CssUnit {
    PIXELS("px"),
    POINTS("pt"),
    PERCENT("%"),
    RELATIVE_EM("em"),
    RELATIVE_REM("rem"),
    // width & height in viewport units
    RELATIVE_VW("vw"),
    RELATIVE_VH("vh");

    private static final Map UNITS_BY_SUFFIX = new HashMap<>();

    static {
        for (CssUnit unit : EnumSet.allOf(CssUnit.class))
            UNITS_BY_SUFFIX.put(unit.getSuffix(), unit);
    }

    private String suffix;

    CssUnit(String  suffix) {
        this.suffix = suffix;
    }

    public static CssUnit fromSuffix(String suffix) {
        if (suffix != null) {
            // The lookup is case-sensitive: "rem" gives RELATIVE_REM, but "PX", an unknown suffix
            // or null all give null.
            return (CssUnit) UNITS_BY_SUFFIX.get(suffix);
        }
        return null;
    }

    public String getSuffix() {
        return this.suffix;
    }
}
