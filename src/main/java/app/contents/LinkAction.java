/*
 * Lists the actions a link can start, each with the label read from a link element's location
 * attribute. fromLabel maps a label back through a map built once at initialisation and gives null
 * for null or unknown labels.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LinkAction {
    /**
     * NONE is the only action that leaves a ContentItem's link type untouched when it is set.
     */
    NONE("none"),
    ABOUT("about"),
    CHAT("chat"),
    DOCUMENT("document"),
    FEED("feed"),
    IMAGE("image"),
    LAYOUT("layout"),
    SETTINGS("settings"),
    PLANS("plans"),
    RADIO("radio"),
    WEBSITE("website");

    private static final Map byLabel = new HashMap();
    private final String label;

    static {
        for (LinkAction mode : EnumSet.allOf(LinkAction.class))
            byLabel.put(mode.getLabel(), mode);
    }

    LinkAction(String label) {
        this.label = label;
    }

    public static LinkAction fromLabel(String label) {
        if (label != null)
            return (LinkAction) byLabel.get(label);
        else
            return null;
    }

    public String getLabel() {
        return label;
    }
}
