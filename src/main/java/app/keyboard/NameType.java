package app.keyboard;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Ways a name can be shown, each tied to a string value; a map filled at class load lets fromValue
 * resolve "custom" to CUSTOM_TEXT.
 */
public enum NameType {
    KEYBOARD_NAME("keyboard-name"),
    LANGUAGE_NAME("language-name"),
    CUSTOM_TEXT("custom"),
    BLANK("blank");

    /**
     * Declared after the constants, so it exists by the time the static block fills it.
     */
    private static final Map LOOKUP = new HashMap<>();

    static {
        for (NameType nameType : EnumSet.allOf(NameType.class))
            LOOKUP.put(nameType.getValue(), nameType);
    }

    private final String value;


    NameType(String value) {
        this.value= value;
    }

    public static NameType fromValue (String value){
        // Null input and unknown values both give null.
        if (value != null) {
            return (NameType) LOOKUP.get(value);
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }
}
