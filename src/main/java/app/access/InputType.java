/*
 * Input kinds for form fields, each paired with its string value. The renderer writes that value
 * as the input's type attribute for the plain kinds, while "list" becomes a select. fromValue
 * looks the string up in a map filled once by the static block and returns null for null or
 * unknown strings.
 */
package app.access;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum InputType
{
    TEXT("text"),
    NUMBER("number"),
    EMAIL_ADDRESS("email"),
    TELEPHONE_NUMBER("tel"),
    URL("url"),
    DROPDOWN_LIST("list");

    private static final Map typesByValue = new HashMap();

    static {
        for (InputType type : EnumSet.allOf(InputType.class)) {
            typesByValue.put(type.getValue(), type);
        }
    }

    private String value;

    InputType(String value) {
        this.value = value;
    }

    public static InputType fromValue(String value) {
        if (value != null) {
            return (InputType) typesByValue.get(value);
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
