/*
 * Maps the strings default, custom and prevent to resize modes.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ResizeMode {
	DEFAULT("default"),
	CUSTOM_RESIZING("custom"),
	PREVENT_RESIZING("prevent");
	
    private static final Map lookup = new HashMap();
    
    static {
    	for (ResizeMode mode : EnumSet.allOf(ResizeMode.class)) {
    		lookup.put(mode.getValue(), mode);
    	}
    }
	
    private final String value;
	
	ResizeMode(String name) {
		value = name;
	}
	
    /**
     * Only null gives DEFAULT; an unmatched or differently cased string, such as "Custom", gives
     * null because the table lookup misses, and IconSpec.setResizeMode turns that null into
     * DEFAULT.
     */
    public static ResizeMode fromValue(String value) {
    	ResizeMode rval = DEFAULT;
    	if (value != null) {
    		rval = (ResizeMode)lookup.get(value);
    	}
    	return rval;
    }
	
	public String getValue() {
		return value;
	}
}
