/*
 * Holds a name, an optional qualifier and a mutable value; the two-argument constructor leaves the
 * qualifier null, which AttributeList treats as different from any non-null qualifier.
 */
package app.audio;

import app.html.StringUtils;

public class Attribute {
    private String name;
    private String qualifier;
    private String value;

    public Attribute(String name, String qualifier, String value) {
        this.name = name;
        this.qualifier = qualifier;
        this.value = value;
    }

    public Attribute(String name, String value) {
        this(name, null, value);
    }

    public String getValue() {
        return value;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getName() {
        return name;
    }

    /**
     * hasValue and hasQualifier rely on StringUtils.hasText rather than a plain null check.
     */
    public boolean hasValue() {
        return StringUtils.hasText(value);
    }

    public boolean hasQualifier() {
        return StringUtils.hasText(qualifier);
    }

    public void setValue(String value) {
        this.value = value;
    }
}
