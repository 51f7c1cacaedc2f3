/*
 * Lists the style kinds with their string names and a static map from name to constant, filled
 * once when the enum loads. fromName returns null for a null or unknown name, and the match is
 * case-sensitive.
 */
package app.css;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StyleType {

    NONE("none"), 
    PARAGRAPH_STYLE("paragraph"), 
    CHARACTER_STYLE("character"); 
    
    private String name;
    private static final Map BY_NAME = new HashMap();

    static {

        for (StyleType styleType : EnumSet.allOf(StyleType.class)) {            
            BY_NAME.put(styleType.getName(), styleType );
        }
    }

    private StyleType(String s) { name = s; }

    public static StyleType fromName(String name) {

        StyleType styleType = null;

        if (name != null) {

            styleType = (StyleType) BY_NAME.get(name);

        }        

        return styleType;
    }

    public String getName() { 
        
        return this.name; 
        
    }
    
}
