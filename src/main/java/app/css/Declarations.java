/*
 * Keeps a rule body's declarations in their list order, with a map from the exact property name
 * for quick lookup. parse fills the list from text: it masks semicolons inside quoted content
 * values, splits the text into property and value pairs, and stores each through setValue, so a
 * repeated property overwrites the earlier value. toCss walks the list in order and writes one
 * chosen layout. On the way it can swap values for color scheme entries or for var() references.
 * find tries the map first, then falls back to a case-insensitive scan of the list. The list and
 * the map are kept in step by addDeclaration, removeByProperty and clear.
 */
package app.css;

import app.config.ColorScheme;
import app.config.ColorValue;
import app.html.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ordered declarations of one rule body, indexed by property, with parsing and serialization.
 */
public class Declarations extends ArrayList<Declaration> {

    /**
     * Keyed by the property name exactly as added; lookups with other casing fall back to the list
     * scan in find.
     */
    private Map byProperty;
    /**
     * Matches whole words that start with a letter, so in "0 2px 4px Shadow" the words px and
     * Shadow are candidates, while 2px is not.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("\\b([A-Za-z][A-Za-z0-9]*)\\b");

    protected static Pattern contentPattern() {
        
        // Matches a content value in single quotes, allowing backslash-escaped quotes inside; the
        // lazy match stops at the first unescaped closing quote.
        return java.util.regex.Pattern.compile(
            "content\\s*:\\s*'(\\\\'|[^'])*?'");
    }

    protected static Pattern declarationPattern() {
        
        // Group 1 is a property of letters and hyphens, and group 2 is everything up to the next
        // semicolon or the end of the text. For "color: red; margin:0" this gives ("color", "
        // red") and ("margin", "0").
        return java.util.regex.Pattern.compile("((?:[a-zA-Z]|-)+):(.*?)(?:;|$)", 0);
    }
    
    private void initialize() {
        byProperty = new HashMap();
    }

    private static String replaceWords(String value, Map replacements) {

        // With no replacements or a blank value, the input is returned unchanged.
        if (replacements == null || replacements.isEmpty() || StringUtils.isBlank(value)) {
            return value;
        }

        Matcher matcher = WORD_PATTERN.matcher(value);
        StringBuffer result = new StringBuffer();
        boolean changed = false;

        // Only words that have an entry in the map are rewritten; all other text is copied through
        // by the next appendReplacement or by appendTail.
        while (matcher.find()) {
            String token = matcher.group(1);
            String replacement = (String) replacements.get(token);
            if (replacement != null) {
                // quoteReplacement keeps a $ or \ in the replacement from being read as a group
                // reference.
                matcher.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(replacement));
                changed = true;
            }
        }

        // When no word matched, the original string is returned without building a copy.
        if (!changed) {
            return value;
        }

        matcher.appendTail(result);
        return result.toString();
    }

    public void addDeclaration(String property, String value) {
        
        Declaration declaration = new Declaration();
        declaration.setProperty(property);
        declaration.setValue(value);

        // Always appends, so calling this twice with one property leaves two entries, with the map
        // pointing at the later one; setValue avoids this by looking up first.
        add(declaration);
        byProperty.put(property, declaration);

    }
    
    public void setValue(String property, String value) {

        Declaration declaration = find(property);

        if (declaration == null) {
            addDeclaration(property, value);
        }
        else {
            // An existing property keeps its place in the list and only its value changes.
            declaration.setValue(value); 
        }
    }
    
    public void parse(String declarations) {
        
        // Compiles fresh patterns on each call; StyleSheet keeps its own compiled copies and calls
        // parseWith directly.
        parseWith(declarations, declarationPattern(), contentPattern());
    }

    public void clear() {
        super.clear();
        // Keeps the map in step with the list.
        if (byProperty != null) {
            byProperty.clear();
        }
    }
    
    protected void parseWith(String declarations, Pattern declarationPattern, Pattern contentPattern) {

        if (StringUtils.isNotBlank(declarations)) {
            
            // Semicolons inside content strings are masked so the declaration pattern does not split on them.
            StringBuffer escapedDeclarations = new StringBuffer();
            Matcher matcher = contentPattern.matcher(declarations);

            boolean hasEscape = false;

            while (matcher.find()) {
                String content = matcher.group();
                // Only content strings that contain a semicolon are rewritten; every other match
                // is copied unchanged by appendTail.
                if (content.indexOf(';') >= 0) {
                    matcher.appendReplacement(escapedDeclarations, java.util.regex.Matcher.quoteReplacement(
                        content.replace(";", "\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3")));
                    hasEscape= true;
        		}
			}
            matcher.appendTail(escapedDeclarations);
            
            declarations = escapedDeclarations.toString();
            matcher = declarationPattern.matcher(declarations);
            
            // Each pair goes through setValue, so a later duplicate in the text overwrites an
            // earlier one and existing declarations not named in the text stay as they were.
            while (matcher.find()) {
                
                String property = matcher.group(1),
                    value = matcher.group(2);
                
                if (property != null && value != null) {
                    
                    // The placeholder is turned back into semicolons only if some were masked, so
                    // values without masked content are stored as parsed.
                    if (hasEscape) {
                        
                        setValue(property, value.replaceAll("\u00c2\u00a3\u00c2\u00a3\u00c2\u00a3", ";"));
                        
                    }
                    else {
                        
                        setValue(property, value);
                        
                    }
                }
            }
            
        }
    }
    
    public String toCss(ColorScheme colorScheme, String language, 
            OutputFormat format) {
        
        String content, property, value;
        StringBuilder stringBuilder = new StringBuilder();
        Declaration declaration;
        ColorValue colorValue;
            ArrayList list;
            int d, dCount;
            boolean hasImportant;
            // The scheme's word map is fetched once per call and reused for every shorthand
            // property below.
            Map replacements = (colorScheme != null) ? colorScheme.getValueMap(language) : null;

            stringBuilder.setLength(0);
            list = this;

            dCount = list.size();

            for (d = 0; d < dCount; d++) {
                
                declaration = (Declaration) list.get(d);
                property = declaration.getProperty();
                value = declaration.getValue(); 

                if (colorScheme != null) {

                    // Any property whose name contains "color", such as background-color, is
                    // treated as a color: with "Accent !important", the section "Accent" is looked
                    // up and, if found, its value for the language replaces it, with !important
                    // appended again.
                    if (property.contains("color")) {

                        hasImportant = value.contains("!important");
                        colorValue = colorScheme.findSection(value.replace("!important", "").trim());
                        
                        if (colorValue != null) {
                        
                            value = colorValue.getValue(language);
                            
                            if (hasImportant) {
                                
                                value += " !important";    
                                
                            }
                        }

                    }
                    else if (property.equals("box-shadow")
                        || property.equals("background")
                        || property.equals("border-top")
                        || property.equals("border-bottom")
                        || property.equals("border-left")
                        || property.equals("border-right")) {
                        
                        // Words in these shorthand values that have an entry in the scheme's map
                        // are swapped; numbers and other words stay as they are.
                        value = replaceWords(value, replacements);
                        
                    }

                }
                else if (format == OutputFormat.CSS_VARS &&
                        !value.startsWith("#") &&
                        !value.equals(value.toLowerCase())) {

                    // This branch runs only without a color scheme, for CSS_VARS output, when the
                    // value does not start with # and has an uppercase letter. So "Accent" becomes
                    // "var(--Accent)", while "red" is kept.
                    if (property.contains("color")) {

                        value= "var(--" + value + ")";
                        
                    }
                    else if (property.equals("box-shadow") && value.split(" ").length == 4) {
                        // A four-part shadow such as "0 1px 2px Shadow" has its last word wrapped,
                        // giving "0 1px 2px var(--Shadow)".
                        value = value.replaceFirst("([a-zA-Z]+)$", "var(--$1)");
                    }
                    else if ((property.equals("border-top") 
                            || property.equals("border-bottom")) 
                            && value.split(" ").length == 3) {
                        
                        // A three-part border such as "1px solid Divider" becomes "1px solid
                        // var(--Divider)"; border-left and border-right are not rewritten.
                        value = value.replaceFirst("([a-zA-Z]+)$", "var(--$1)");
                        
                    }

                }
                
                // unescape quotes in content values
                
                if (property.equals("content")
                        && value.contains("\\\\'")) {

                    // Each backslash-quote pair becomes a bare quote, so a doubled escape written
                    // \\' comes out as \'.
                    value = value.replaceAll("\\\\'", "\\'");

                }
                
                // Declarations whose value is blank after the steps above are left out of the
                // output.
                if (StringUtils.isNotBlank(value)) {
                
                    switch (format) {

                    case SINGLE_LINE:
                        stringBuilder.append(property);
                        stringBuilder.append(": ");
                        stringBuilder.append(value);
                        stringBuilder.append("; ");
                        break;

                    // Multi-line output puts each declaration on its own line, indented four
                    // spaces and ended with CRLF; the other two formats keep them on one line,
                    // each followed by a space.
                    case MULTI_LINE:
                        stringBuilder.append("    ");
                        stringBuilder.append(property);
                        stringBuilder.append(": ");
                        stringBuilder.append(value);
                        stringBuilder.append(";");
                        stringBuilder.append("\r\n");
                        break;

                    case CSS_VARS:
                        stringBuilder.append(property);
                        stringBuilder.append(": ");
                        stringBuilder.append(value);
                        stringBuilder.append("; ");
                        break;

                    }

                }
                
            }
            
            content = stringBuilder.toString();
        
        return content;
    }

    public String toCssDeclarations(OutputFormat format) {
        
        // Passing no color scheme means only the CSS_VARS rewrites can apply.
        return this.toCss(null, "", format);
    }

    public Declaration find(String property) {
        
        Declaration declaration = (Declaration)
            byProperty.get(property);

        // A match found by the case-insensitive scan is returned but not added to the map, so the
        // same lookup scans again each time.
        if (declaration == null) {

            Declaration item;
            int p, pCount = size();

            for (p = 0; p < pCount; p++) {

                item = (Declaration) get(p);

                if (item.getProperty()
                    .equalsIgnoreCase(property)) {

                    return item;

                }
            }
        }

        return declaration;
    }

    public String getValue(String property) {
        
        Declaration declaration = find(property);
        
        return (declaration != null) ?
            declaration.getValue() : null;
        
    }

    public void removeByProperty(String property) {
        
        Declaration declaration = find(property);
        if (declaration != null) {
            // Removes the Declaration object found; the map entry is removed under the property
            // name as passed in.
            remove(declaration);
            byProperty.remove(property);
        }
    }
    
    public Declarations() {
        
        initialize();
    }
    
    public Declarations(Declarations target) {
        
        initialize();
        
        Declaration declaration;
        ArrayList list = target;
        int d, dCount = list.size();

        for (d = 0; d < dCount; d++) {

            declaration = (Declaration) list.get(d);
            // Uses addDeclaration, so duplicate properties in the source are kept in order as
            // separate entries, each a new Declaration object.
            addDeclaration(declaration.getProperty(), declaration.getValue());
        }        
    }
    
    public Declarations(String declarations) {
        
        initialize();
        parse(declarations);
        
    }

}
