/*
 * Maps the strings stacked and inline to constants. fromValue matches exactly and returns null for
 * null or any other string, and isStacked tests for STACKED.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DisplayMode {
	STACKED("stacked"),
	INLINE("inline");
	
    private static final Map lookup = new HashMap();
    
    static {
    	for (DisplayMode mode : EnumSet.allOf(DisplayMode.class)) {
    		lookup.put(mode.getValue(), mode);
    	}
    }
	
    private final String value;
    
	DisplayMode(String name) {
		value = name;
	}
	
    public static DisplayMode fromValue(String value) {
    	DisplayMode rval = null;
    	if (value != null) {
    		rval = (DisplayMode)lookup.get(value);
    	}
    	return rval;
    }	

	public String getValue() {
		return value;
	}

	public boolean isStacked() {
		return this == STACKED;
	}
}
