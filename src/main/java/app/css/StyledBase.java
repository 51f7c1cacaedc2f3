package app.css;

import app.config.ColorScheme;

/**
 * Base for CSS objects that own one Declarations block, delegating property access and serialization to it.
 */
public abstract class StyledBase {
    
    /**
     * Each object owns one block, created in the constructor and never replaced.
     */
    private final Declarations declarations;
    private boolean dirty = false;

    public void setProperty(String property, String value) {
        
        declarations.setValue(property, value);        
    }
    
    public Declaration getDeclaration(String property) {
        
        return declarations.find(property);        
    }
    
    public Declarations getDeclarations() {
        
        return declarations;   
    }
    
    public String toCss(ColorScheme colorScheme, String language, 
            OutputFormat format) {
        
        return getDeclarations().toCss(colorScheme, language, format);
    }
        
    public String toCssDeclarations(OutputFormat format) {
        
        return getDeclarations().toCssDeclarations(format);
    }
    
    public int getIntValue(String property) {
        
        Declaration declaration = getDeclaration(property);
        // A missing property gives 0, the same as a value that is not a plain integer.
        return (declaration != null) ? declaration.asInt() : 0;
    }
    
    public String getValue(String property) {
        
        return declarations.getValue(property);
    }
    
    public boolean hasDeclaration(String property) {
        
        return getDeclaration(property) != null;
    }
    
    public boolean isDirty() {
        
        return dirty;   
    }
    
    public void removeDeclaration(String property) {
        
        Declaration declaration = getDeclaration(property);
        // Only a property that find resolves is passed on for removal.
        if (declaration != null) {
            declarations.removeByProperty(property);
        }
    }
    
    public StyledBase() {
        
        declarations = new Declarations();
    }

    public void parseDeclarations(String declarations) {
        
        // Clears first, so this replaces the whole block; StyleSheet.parseDeclarations instead
        // merges into the existing declarations.
        this.declarations.clear();
        this.declarations.parse(declarations);
    }
    
    public void setDirty(boolean value) {
        
        dirty = value;
    }
}
