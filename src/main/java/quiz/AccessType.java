/*
 * Maps each access type to the lowercase string stored in quiz settings; a static table built once
 * at class load lets fromValue turn a stored string back into its constant, giving null for null
 * or unknown strings.
 */
package quiz;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AccessType {
    DEFAULT("default"),
    AFTER("after"),
    CODE("code");

    private final String value;
    private static final Map byValue = new HashMap();

    static {
        for (AccessType accessType : EnumSet.allOf(AccessType.class)) {
            byValue.put(accessType.getValue(), accessType);
        }
    }

    AccessType(String value) {
        this.value = value;
    }

    public static AccessType fromValue(String value) {
        if (value != null) {
            return (AccessType) byValue.get(value);
        } else {
            return null;
        }
    }

    public String getValue() {
        return value;
    }
}
