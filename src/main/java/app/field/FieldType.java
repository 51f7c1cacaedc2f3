/*
 * Lists the editor field kinds with their string identifiers; a static block fills a map from each
 * identifier to its constant when the enum loads.
 */
package app.field;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Supported editor field kinds, each mapped to its string identifier.
 */
public enum FieldType {
    
    LIST("list"),
    CHECKBOX("checkbox"),
    TIME("time"),
    FONT("font"),
    RESIZE_KEYBOARD("resize-keyboard");

    private static final Map BY_VALUE= new HashMap();

    static {

        for (FieldType property : EnumSet.allOf(FieldType.class)) {

            BY_VALUE.put(property.getValue(), property);

        }
    }
    
    private String value;
    
    private FieldType(String value) {
        this.value = value;
    }
    
    public String getValue() { 
        
        return value; 
        
    }
}
