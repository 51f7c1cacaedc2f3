/*
 * Parses a string of name="value" pairs into a raw list of Attribute objects, and keeps text with
 * no pairs as one attribute under a default name. All lookups scan the list in order and stop at
 * the first match.
 */
package app.zalnolio;

import app.audio.Attribute;
import app.html.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Attributes2 extends ArrayList {
    private String defaultName;

    public Attributes2(String atts) {
        super();
        parse(atts, null);
    }

    public Attributes2(String atts, String defaultName) {
        super();
        parse(atts, defaultName);
    }

    private void parse(String atts, String defaultName) {
        this.defaultName = defaultName;
        if (StringUtils.isNotEmpty(atts)) {
            // Names are runs of lowercase letters, colons and hyphens, and each value stops at the
            // next quote. So level="2" style="a b" yields two attributes, while uppercase or
            // unquoted names are skipped.
            Pattern p = Pattern.compile("\\s*([a-z:-]+)=\"(.*?)\"");
            Matcher m = p.matcher(atts.trim());
            while (m.find())
                this.addAttribute(m.group(1), m.group(2));
            // no name="value" pairs found: keep the whole text under the default name
            if (this.isEmpty() && StringUtils.isNotEmpty(defaultName)) {
                this.addAttribute(getDefaultName(), atts.trim());
            }
        }
    }

    private String getDefaultName() {
        return defaultName;
    }

    public void addAttribute(String name, String value) {
        this.add(new Attribute(name, value));
    }

    /**
     * Returns the first attribute with that name, so any later duplicates are never reached;
     * returns null when none matches.
     */
    public Attribute findAttribute(String name) {
        for (Object value : this) {
            Attribute att = (Attribute) value;
            if (att.getName().equals(name)) return att;
        }
        return null;
    }

    public boolean getBoolean(String name) {
        String value = getValue(name);
        return StringUtils.toBoolean(value, false);
    }

    public String getValue(String name) {
        Attribute att = findAttribute(name);
        return (att != null) ? att.getValue() : null;
    }

    /**
     * Unlike getValue, an absent name gives the caller's default instead of null, while a present
     * attribute's value is returned even if it is empty.
     */
    public String getValueOrDefault(String name, String defaultValue) {
        Attribute att = findAttribute(name);
        return (att != null) ? att.getValue() : defaultValue;
    }

    public boolean hasAttribute(String name) {
        return (findAttribute(name) != null);
    }
}
