/*
 * Names four background placements, each paired with the lowercase string from getValue and also
 * entered into a private string-to-constant table at class load.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BackgroundType {
    NONE("none"),
    CENTER("center"),
    BOTTOM("bottom"),
    TOP("top");
    
    private String value;
    private static final Map lookup = new HashMap();
    
    static {
    	for (BackgroundType type : EnumSet.allOf(BackgroundType.class)) {
    		lookup.put(type.getValue(), type);
    	}
    }
    
    BackgroundType(String value) {
    	this.value = value;
    }
    
    public String getValue() {
    	return value;
    }
}
