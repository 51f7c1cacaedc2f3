/*
 * Maps the two orientation strings to enum constants, and fromValue looks them up in a table
 * filled once at class load.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Anchor {
	PORTRAIT("portrait"),
	LANDSCAPE("landscape");
	
    private static final Map lookup = new HashMap();
    
    static {
    	for (Anchor dir : EnumSet.allOf(Anchor.class)) {
    		lookup.put(dir.getValue(), dir);
    	}
    }
	private final String value;
	
	Anchor(String name) {value = name;}
	
	/**
	 * Matching is exact and case-sensitive, so null, "Portrait" or any unknown string gives null.
	 */
	public static Anchor fromValue(String value) {
		Anchor rval = null;
		if (value != null) {
			rval = (Anchor)lookup.get(value);
		}
		return rval;
	}
	
	public String getValue() {
		return value;
	}

}
