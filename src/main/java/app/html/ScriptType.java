/*
 * Lists writing scripts, each with a display label, and maps labels back to constants through a
 * map filled once in the static initializer, which runs after all constants exist. fromLabel gives
 * DEFAULT for a null or unknown label.
 */
package app.html;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum ScriptType {
    DEFAULT("Default"),
    BENGALI("Bengali"),
    DEVANAGARI("Devanagari"),
    EASTERN_ARABIC("Arabic"),
    GUJARARTI("Gujararti"),
    GURMUKHI("Gurmukhi"),
    KANNADA("Kannada"),
    KHMER("Khmer"),
    LAO("Lao"),
    LIMBU("Limbu"),
    MALAYALAM("Malayalam"),
    MONGOLIAN("Mongolian"),
    MYANMAR("Myanmar"),
    NKO("N'Ko"),
    ORIYA("Oriya"),
    PERSIAN("Persian"),
    TAMIL("Tamil"),
    TELUGU("Telugu"),
    THAI("Thai"),
    TIBETAN("Tibetan");

    /**
     * Keys are the exact labels, so lookup is case-sensitive: EASTERN_ARABIC is found by "Arabic"
     * and NKO by "N'Ko".
     */
    private static final Map BY_LABEL = new HashMap();
    static {
        Iterator it = EnumSet.allOf(ScriptType.class).iterator();

        while (it.hasNext()) {
            ScriptType item = (ScriptType) it.next();
            BY_LABEL.put(item.getLabel(), item);
        }
    }

    private final String label;

    ScriptType(String lbl) {
        label = lbl;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Thai, Khmer, Lao, Myanmar and Tibetan text puts no spaces between words.
     */
    public boolean usesWordSpaces() {
        return this != THAI && this != KHMER && this != LAO && this != MYANMAR && this != TIBETAN;
    }

    public static ScriptType fromLabel(String lbl) {
        ScriptType item = null;

        if (lbl != null) {
            item = (ScriptType) BY_LABEL.get(lbl);
        }

        return item != null ? item : DEFAULT;
    }

}
