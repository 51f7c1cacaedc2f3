package app.labels;

/**
 * What the title of a study-note block shows: the title of the note collection, the reference of
 * the note, or a custom text in which "%reference%" stands for the reference.
 */
public enum LabelType {
    /**
     * These values are the spellings the "title-type" setting holds, matched case-sensitively.
     */
    COLLECTION_TITLE("collection-title"),
    REFERENCE("reference"),
    CUSTOM("custom");

    private final String value;

    LabelType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or unknown values give null.
     */
    public static LabelType fromValue(String value) {
        for (LabelType type : values()) {
            // Calling equals on the constant keeps a null argument from throwing.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
