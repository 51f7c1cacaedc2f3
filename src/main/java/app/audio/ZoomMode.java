/*
 * Maps the strings default, allow and prevent to zoom modes.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ZoomMode {
	DEFAULT("default"),
	ALLOW_ZOOM("allow"),
	PREVENT_ZOOM("prevent");
	
    private static final Map lookup = new HashMap();
    
    static {
    	for (ZoomMode mode : EnumSet.allOf(ZoomMode.class)) {
    		lookup.put(mode.getValue(), mode);
    	}
    }
	
    private final String value;
	
	ZoomMode(String name) {value = name;}
	
    /**
     * Null gives DEFAULT, but an unmatched or differently cased string gives null because
     * lookup.get misses; IconSpec.setZoomMode turns that null back into DEFAULT.
     */
    public static ZoomMode fromValue(String value) {
    	ZoomMode rval = DEFAULT;
    	if (value != null) {
    		rval = (ZoomMode)lookup.get(value);
    	}
    	return rval;
    }
	
	public String getValue() {
		return value;
	}
}
