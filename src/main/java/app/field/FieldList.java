package app.field;

/**
 * Ordered list of editor fields with helpers to add, find and remove them by name.
 */
public class FieldList extends java.util.ArrayList {

    /**
     * Adds a specified field to the list.
     * @param fieldType the field type
     * @return the created field
     */
    public StyleRule addField(FieldType fieldType) {
        
        // The new field has only its type set; every other property stays null until the caller
        // sets it.
        StyleRule field = new StyleRule();
        field.setType(fieldType);
        
        add(field);
        return field;
    }
    
    /**
     * Finds the last field in the list whose tooltip equals the given name.
     * @param fieldName the field name
     * @return the field, or null if not found
     */
    public StyleRule findByName(String fieldName) {
        
        // Matches on the tooltip, not on the name; when several fields share it, the loop keeps
        // going and returns the last one.
        StyleRule found = null;
        StyleRule field;
        String tooltip;
        
        int f, fCount = size();
        for (f = 0; f < fCount; f++) {
            
            field = (StyleRule) get(f);
            // A blank tooltip is compared as "", so findByName("") matches fields with no tooltip.
            tooltip = (field.hasTooltip()) ?
                field.getTooltip() : "";
            
            if (tooltip.equals(fieldName)) {
                
                found = field;
                
            }            
        }
        
        return found;
    }

    /**
     * Removes a field from the list.
     * @param fieldName the field name
     */
    public void removeByName(String fieldName) {
        
        // Removes only the last match from findByName; earlier fields with the same tooltip stay.
        StyleRule field = findByName(fieldName);
        if (field != null) {
            remove(field);
        }
        
    }
}
