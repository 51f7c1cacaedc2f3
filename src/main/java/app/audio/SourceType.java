/*
 * Names the two sources, assets and storage, each carrying the lowercase string from getValue,
 * which also goes into a private lookup table at class load.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SourceType {
    ASSETS("assets"),
    STORAGE("storage");
    
    private String value;
    private static final Map lookup = new HashMap();
    
    static {
    	for (SourceType type : EnumSet.allOf(SourceType.class)) {
    		lookup.put(type.getValue(), type);
    	}
    }
    
    SourceType(String value) {
    	this.value = value;
    }
    
    public String getValue() {
    	return value;
    }
}
