/*
 * Lists what a content item's link points to, with labels read from a link element's type
 * attribute. fromLabel returns null for a null or unknown label.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LinkType {
    NONE("none"),
    LINK_TO_SCREEN("screen"),
    /**
     * Top-level items of this type receive the global show-references setting when parsing ends.
     */
    LINK_TO_REFERENCE("reference"),
    LINK_TO_OTHER("other");

    private static final Map byLabel = new HashMap();
    private final String label;

    static {
        for (LinkType m : EnumSet.allOf(LinkType.class))
            byLabel.put(m.getLabel(), m);
    }

    LinkType(String label) {
        this.label = label;
    }

    public static LinkType fromLabel(String label) {
        if (label != null)
            return (LinkType) byLabel.get(label);
        else
            return null;
    }

    public String getLabel() {
        return label;
    }
}
