/*
 * Lists page transitions with their string values, such as "slide-over" for SLIDE_OVER; the static
 * block builds a value-to-constant map when the enum loads.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PageTransition {
    SLIDE("slide"), DEPTH("depth"), FLOW("flow"), SLIDE_OVER("slide-over"), ZOOM("zoom"), FADE("fade");

    private static final Map lookup = new HashMap();

    static {
        for (PageTransition m : EnumSet.allOf(PageTransition.class))
            lookup.put(m.getValue(), m);
    }

    private String value;

    PageTransition(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
