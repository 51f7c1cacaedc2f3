/*
 * Lists the kinds a content item can have, each with the label used in a contents-item type
 * attribute. Labels map back to kinds through a map that is built once at initialisation.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ItemKind {
    DEFAULT("default"),
    HEADING("heading"),
    CAROUSEL("carousel"),
    GRID("grid"),
    FEED("feed"),
    VIDEO("video");

    private static final Map byLabel = new HashMap();
    private final String label;

    static {
        for (ItemKind m : EnumSet.allOf(ItemKind.class))
            byLabel.put(m.getLabel(), m);
    }

    ItemKind(String label) {
        this.label = label;
    }

    /**
     * Null or unknown labels give null, which the parser treats as keeping the item's current
     * kind.
     */
    public static ItemKind fromLabel(String label) {
        if (label != null)
            return (ItemKind) byLabel.get(label);
        else
            return null;
    }

    public String getLabel() {
        return label;
    }

    /**
     * ContentScreen.hasFeedItems relies on this to find feed items at the top level of a screen.
     */
    public boolean isFeed() { return this == FEED; }

    @Override
    public String toString() {
        return label;
    }
}
