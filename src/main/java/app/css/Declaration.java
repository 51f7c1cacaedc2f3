/*
 * Holds one CSS property and its value. The value is trimmed when set and becomes "" when set to
 * null. asInt reads the value as a number.
 */
package app.css;

import app.html.StringUtils;

/**
 * One CSS declaration: a property and its trimmed value, with integer access to the value.
 */
public class Declaration {

    private String property; 
    private String value;
    
    public int asInt() { 
        
        // Only a plain integer string parses. A value such as "12px" or an empty value makes
        // parseInt throw, and 0 is returned.
        String source = StringUtils.nullToEmpty(value);
        int number;
        
        try {
            
            number = Integer.parseInt(source);
            
        }
        catch (NumberFormatException error) {
            
            number = 0;
        }
        
        return number;
    }

    public String getProperty() {
        return property;
    }
    public String getValue() {
        return value;
    }
    public void setProperty(String value) {
        property = value;
    }
    public void setValue(String value) {
        
        // Trimming here means parsed values such as " red" from "color: red" are stored without
        // the leading space.
        this.value= (value != null) ?
            value.trim() : "";
    }
}
