/*
 * Link categories, each tied to a string value; a map filled at class load lets fromValue resolve
 * a value such as "custom" to CUSTOM_URI.
 */
package app.deeplink;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LinkType {
    NONE("none"),
    CUSTOM_URI("custom"),
    URL("url"),
    BRANCH_LINK_DOMAIN("branch-link");

    private static final Map LOOKUP = new HashMap<>();

    static {
        // Each value is a key, so two constants sharing a value would leave only the later one
        // findable.
        for (LinkType linkType : EnumSet.allOf(LinkType.class))
            LOOKUP.put(linkType.getValue(), linkType);
    }

    private String value;

    LinkType(String value) {
        this.value = value;
    }

    public static LinkType fromValue(String value) {
        // Null input and unknown values both give null.
        if (value != null) {
            return (LinkType) LOOKUP.get(value);
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
