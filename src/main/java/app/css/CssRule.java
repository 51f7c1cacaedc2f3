/*
 * Models one CSS rule as a selector, a scope, an origin, a style type and a set of setting levels,
 * on top of the declaration block it inherits from StyledBase. Declarations are read and written
 * through getValue, setProperty and removeDeclaration, which go to that block. toCss builds the
 * rule body with the block's serializer and wraps it in the selector and braces. mirrorForRtl
 * rewrites direction-dependent declarations in place. Two rules are equal when their selectors,
 * scopes and declaration values match. The copy constructor carries over every field and re-adds
 * each declaration.
 */
package app.css;

import app.config.ColorScheme;
import app.html.StringUtils;
import app.settings2.SettingLevel;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * One CSS rule: selector, scope, origin, style type and levels together with its declarations, with serialization
 * and right-to-left mirroring.
 */
public class CssRule extends StyledBase {

    /**
     * Both constructors start from a set holding only APP_LEVEL; the copy constructor then takes
     * the source's set object itself.
     */
    private EnumSet levels;
    private String origin, scope, selector;
    private StyleType styleType;
    private boolean predefined;

    /**
     * Origin is compared ignoring case, so "UI" and "ui" both match; a blank or null origin gives
     * false.
     */
    public boolean isUi() {
        return StringUtils.isNotBlank(origin)
            && origin.equalsIgnoreCase("ui");
    }

    public void setLevels(EnumSet value) {
        levels = value;
    }

    public void setOrigin(String value) {
        origin = value;
    }

    public void setScope(String value) {
        scope = value;
    }

    /**
     * Predefined rules come from the built-in default stylesheet.
     */
    public boolean isPredefined() {
        return predefined;
    }

    public void setPredefined(boolean value) {
        predefined = value;
    }

    public void setStyleType(StyleType value) {
        styleType = value;
    }
    
    /**
     * Swaps left and right padding, text alignment and float for right-to-left layouts.
     */
    public void mirrorForRtl() {
        
        String textAlign;
        String floatValue;
        String paddingLeft, paddingRight;

        // Both paddings are read before either is written, so the swap uses the original values.
        // For example, padding-left 4px with no padding-right becomes padding-right 4px, and
        // padding-left is removed.
        paddingLeft = getValue("padding-left");
        paddingRight = getValue("padding-right");
        
        // A side with no source value is removed rather than left in place, so an unmatched
        // padding does not stay on its old side.
        if (paddingRight != null) {
            setProperty("padding-left", paddingRight);
        }
        else {
            removeDeclaration("padding-left");
        }
        if (paddingLeft != null) {
            setProperty("padding-right", paddingLeft);
        }
        else {
            removeDeclaration("padding-right"); 
        }
        
        // Only the exact values left and right are swapped; center, justify or any other value is
        // kept.
        textAlign = getValue("text-align");
        
        if (textAlign != null) {
            
            if (textAlign.equals("left")) {
                setProperty("text-align", "right");
            }
            else if (textAlign.equals("right")) {
                setProperty("text-align", "left");
            } 
        }

        // Float follows the same rule as text-align: only left and right are exchanged.
        floatValue = getValue("float");
        
        if (floatValue != null) {
            
            if (floatValue.equals("left")) {
                setProperty("float", "right");
            }
            else if (floatValue.equals("right")) {
                setProperty("float", "left");
            } 
        }
        
    }
    
    @Override
    public boolean equals(Object obj) {
        
        boolean result;
        String scope1, scope2;
        String selector1, selector2;
                   
        if (obj instanceof CssRule) {

            CssRule targetRule = (CssRule) obj;

            // A blank or null scope is treated as "", so a rule with no scope equals one with an
            // empty scope.
            scope1 = (targetRule.hasScope()) ? targetRule.getScope() : "";
            scope2 = (hasScope()) ? getScope() : "";
            selector1 = targetRule.getSelector();
            selector2 = getSelector();

            result = selector1.equals(selector2) && scope1.equals(scope2);

            // The declaration counts must match first; the loop then only needs to check this
            // rule's properties against the other rule.
            if (result) {
                result = targetRule.getDeclarations().size() == getDeclarations().size();
            }

            if (result) {

                Declaration declaration;
                String value1, value2;
                ArrayList list = getDeclarations();
                int d, dCount = list.size();

                // Each of this rule's declarations must have the same value under the same
                // property in the other rule; the other rule's lookup ignores case when there is
                // no exact match.
                for (d = 0; d < dCount; d++) {

                    declaration = (Declaration) list.get(d);
                    value1 = declaration.getValue();
                    value2 = targetRule.getValue(declaration.getProperty());

                    // A property missing from the other rule gives null here, and the comparison
                    // fails.
                    if (!(value1.equals(value2))) {
                        result = false;
                    }
                }
            }

        }
        else {
            result = false;
        }

        return result;
    }
    
    public EnumSet getLevels() {
        return levels;
    }

    public String getOrigin() {
        return origin;
    }
    
    public String toCss(ColorScheme colorScheme, String language, 
            OutputFormat format, StringBuilder builder) { 
        
        String content;
        
        // The caller's builder is emptied first, so its earlier contents never appear in the
        // result.
        if (builder.length() > 0) {
            
            builder.delete(0, builder.length());
            
        } 
            
        content = toCss(colorScheme, language, format);
        
        // With selector "p" and content "color: red; ", SINGLE_LINE and CSS_VARS give "p { color:
        // red; }". MULTI_LINE puts the opening brace on the selector line and ends the closing
        // brace with CRLF.
        switch (format) {
            
        case SINGLE_LINE:
            builder.append(getSelector());
            builder.append(" { ");
            builder.append(content);
            builder.append("}");
            break;
            
        case MULTI_LINE:
            
            builder.append(getSelector());
            builder.append(" {");
            builder.append("\r\n");

            builder.append(content);

            builder.append("}");
            builder.append("\r\n");
            break;
            
        case CSS_VARS:
            builder.append(getSelector());
            builder.append(" { ");
            builder.append(content);
            builder.append("}");
            break;
            
        }
        
        return builder.toString(); 
    }

    public String getScope() {
        return scope;
    }

    public String getSelector() {
        return selector;
    }

    public StyleType getStyleType() {
        return styleType;
    }

    public boolean hasOrigin() {
        return StringUtils.isNotBlank(origin);
    }

    public boolean hasScope() {
        return StringUtils.isNotBlank(scope);
    }

    public boolean hasSelector() {
        return StringUtils.isNotBlank(selector);
    }

    public boolean hasStyleType() {
        return styleType != StyleType.NONE;
    }

    public boolean isCustom() { 
        return StringUtils.isNotBlank(origin)
            && origin.equalsIgnoreCase("custom");
    }

    public boolean isImported() {
        return StringUtils.isNotBlank(origin)
            && origin.equalsIgnoreCase("imported");
    }

    public boolean isSelectorEmpty() {
        return StringUtils.isBlank(selector);
    }
    
    private void resetDefaults() {
        
        // Called first by both constructors, so a copy made from a null rule still has these
        // defaults.
        levels = EnumSet.of(SettingLevel.APP_LEVEL);
        styleType = StyleType.NONE;
    }
    
    // Constructors -------------------------------
    
    public CssRule(CssRule target) {
        
        resetDefaults();
        
        if (target != null) {
            
            selector = target.getSelector();
            scope = target.getScope();
            origin = target.getOrigin();
            // The levels set is shared and not duplicated: a change to its contents shows in both
            // rules.
            levels = target.getLevels();
            styleType = target.getStyleType();
            predefined = target.isPredefined();

            // The dirty flag is copied as well, so a copy of an edited rule still counts as
            // edited.
            setDirty(target.isDirty());

            Declaration declaration;
            ArrayList list = target.getDeclarations();
            int p, pCount = list.size();

            // Each declaration is re-added through setProperty, so the copy gets its own
            // Declaration objects and editing it leaves the source untouched.
            for (p = 0; p < pCount; p++) {

                declaration = (Declaration) list.get(p);
                setProperty(declaration.getProperty(), declaration.getValue());
            }
            
        }
    }
    
    public CssRule(String selector) {
        
        // A new rule has no origin or scope, is not predefined and is not dirty.
        this.selector = selector;
        resetDefaults();

    }
}
