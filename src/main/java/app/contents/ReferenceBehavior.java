/*
 * Names two behaviours keyed by the labels "contents" and "previous". A static map filled once at
 * initialisation turns a label back into its constant, and fromLabel gives null for a null or
 * unknown label.
 */
package app.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReferenceBehavior {

    ALWAYS_SHOW_CONTENTS("contents"),
    GO_TO_PREVIOUS_REFERENCE("previous");

    private static final Map byLabel = new HashMap();
    private final String label;

    static {
        for (ReferenceBehavior linkMode : EnumSet.allOf(ReferenceBehavior.class))
            byLabel.put(linkMode.getLabel(), linkMode);
    }

    ReferenceBehavior(String label) {
        this.label = label;
    }

    public static ReferenceBehavior fromLabel(String label) {
        if (label != null)
            return (ReferenceBehavior) byLabel.get(label);
        else
            return null;
    }

    public String getLabel() {
        return label;
    }
}
