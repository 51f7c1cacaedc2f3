/*
 * Two inset modes, none and custom, each holding its string value; the strings also go into a
 * private lookup table at class load.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum InsetsMode {
	NONE("none"),
	CUSTOM("custom");
	
    private static final Map lookup = new HashMap();
    
    static {
    	for (InsetsMode mode : EnumSet.allOf(InsetsMode.class)) {
    		lookup.put(mode.getValue(), mode);
    	}
    }
	
    private final String value;
    
	InsetsMode(String name) {value = name;}
	
	public String getValue() {
		return value;
	}

}
