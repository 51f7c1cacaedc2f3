/*
 * Holds CSS rules in order, with a map from selector to rule that fills as rules are looked up.
 * Rules are created once per selector through getOrCreateRule, and addStyledRule then parses
 * declaration text into them with the patterns compiled once in initialize. findRule tries the map
 * first, then a case-insensitive scan that caches its hit, so the map can hold several spellings
 * for one rule; removeRule clears all of them. merge and mergeAll build new rules and leave their
 * inputs unchanged.
 */
package app.css;

import app.html.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Ordered collection of CssRule instances with lookup by selector, creation, merging, copying and removal helpers.
 */
public class StyleSheet extends ArrayList<CssRule> {
     
    private Map byName;
    private Pattern declarationPattern;
    private Pattern contentPattern;

    private void initialize() {
        
        // Compiled once per style sheet and reused for every parse.
        declarationPattern = Declarations.declarationPattern();
        contentPattern = Declarations.contentPattern();
        byName = new HashMap();
    }  
    
    public static CssRule merge(CssRule targetSelector, CssRule sourceSelector) {
        
        // Starts from a copy of the target, so neither input changes; a null target gives a rule
        // with a null selector and default fields.
        CssRule mergedSelector = new CssRule(targetSelector);
        
        if (sourceSelector != null) {
            
            Declaration declaration;
            ArrayList list = sourceSelector.getDeclarations();
            int d, dCount = list.size();

            // Source values overwrite target values for the same property and keep the target's
            // order; new properties are appended. Target color:red; margin:0 merged with source
            // color:blue gives color:blue; margin:0.
            for (d = 0; d < dCount; d++) {

                declaration = (Declaration) list.get(d);
                mergedSelector.setProperty(declaration.getProperty(), declaration.getValue());
            }
            
        }
        
        return mergedSelector;
    }
            
    public static CssRule mergeAll(CssRule targetSelector, CssRule sourceSelector, CssRule overrideSelector) {
        
        // The override rule is applied last, so for a shared property its value wins over both the
        // target and the source.
        CssRule mergedSelector = merge(targetSelector, sourceSelector);
        
        if (overrideSelector != null) {
            
            Declaration declaration;
            ArrayList list = overrideSelector.getDeclarations();
            int d, dCount = list.size();

            for (d = 0; d < dCount; d++) {

                declaration = (Declaration) list.get(d);
                mergedSelector.setProperty(declaration.getProperty(), declaration.getValue());
            }
            
        }
        
        return mergedSelector;
    }
    
    public void parseDeclarations(CssRule selector, String declarations) {
        
        selector.getDeclarations().parseWith(declarations, declarationPattern, contentPattern);        
    }
          
    public CssRule createRule(String selector) {
        
        // Does not check for an existing rule, so calling this twice with one selector adds two
        // rules; getOrCreateRule looks up first.
        CssRule rule = new CssRule(selector);
                
        add(rule);
        byName.put(selector, rule);
        
        return rule;
    }
    
    public CssRule addRule(String selector, String declarations) { 
        
        return addStyledRule(selector, "", declarations, "");
    }

    public CssRule addStyledRule(String selector, String scope, 
            String declarations, String origin) {
        
        // An existing rule is reused, so its scope and origin are replaced and the new
        // declarations are merged into the old ones rather than replacing them.
        CssRule rule = getOrCreateRule(selector);   
        
        rule.setScope(scope);
        rule.setOrigin(origin);
        
        parseDeclarations(rule, declarations);
        
        return rule;
    }
    
    public CssRule addScopedRule(String scope) {
        
        // The rule gets an empty selector and is not put in the map; findRule returns null for
        // blank selectors, so such rules are reachable only by walking the list.
        CssRule rule = new CssRule("");
        rule.setScope(scope);
        rule.setDirty(true);
        
        add(rule);
        return rule;
        
    }

    public void clear() {
        super.clear();
        if (byName != null) {
            byName.clear();
        }
    }

    public void copyFrom(StyleSheet source) {
        // A fresh map drops every cached selector; it refills as findRule is called.
        initialize();
        clear();
        if (source != null) {
            int i, iCount = source.size();
            for (i = 0; i < iCount; i++) {
                // Each rule is deep-copied through the CssRule copy constructor, so editing the
                // copy leaves the source sheet's rules untouched.
                add(new CssRule((CssRule) source.get(i)));
            }
        }
    }

    public CssRule getOrCreateRule(String selector) {
        
        CssRule rule = findRule(selector);

        if (rule == null) {
            
            rule = createRule(selector);
            
        }

        return rule;        
    }
    
    public CssRule findRule(String selector) {
        
        CssRule result = null;
        CssRule rule;
        
        if (StringUtils.isNotBlank(selector)) {

            // After the exact lookup fails, the scan matches ignoring case and caches the rule
            // under the spelling given. For a rule "Body", findRule("body") scans once and then
            // finds it directly.
            result = (CssRule) byName.get(selector);

            if (result == null) {

                int s, sCount = size();

                for (s = 0; s < sCount; s++) {

                    rule = (CssRule) get(s);

                    if (selector.equalsIgnoreCase(rule.getSelector())) {

                        byName.put(selector, rule);
                        result = rule;
                        break;
                    }
                }
            }
        }
        
        return result;
    }
        
    public void removeRule(CssRule rule) {
            
        if (rule != null) {
            remove(rule);
            // The rule's own selector key and any other spellings cached by findRule are removed.
            byName.remove(rule.getSelector());
            // Any other cached key for this rule, such as a different casing stored by findRule,
            // is removed as well.
            byName.values().removeIf(value -> value == rule);
        }
        
    }
    
    public void removeRuleBySelector(String selector) {
        
        CssRule rule = findRule(selector);
        if (rule != null) {
            removeRule(rule);
        }
        
    }

    public void mirrorAll() {
        
        Object item;
        int i, iCount = size();
        
        for (i = 0; i < iCount; i++) {
            item = get(i);
            ((CssRule) item).mirrorForRtl();
            
        }
    }

    public StyleSheet(StyleSheet target) { 
            
        // copyFrom runs initialize itself, so this constructor needs no separate call.
        copyFrom(target);
    }
    public StyleSheet() {
        initialize();
    }
}
