/*
 * Holds one editor field's settings as plain properties. A choice field keeps two matching arrays,
 * options for labels and optionValues for values, which getSelectedLabel uses to turn the current
 * value into its label. Check-box fields store their state as the strings "true" and "false",
 * written by setValueChecked and setDefaultChecked and read back by isChecked.
 */
package app.field;

import app.html.StringUtils;

/**
 * Describes one editor field: its type, name, label, tooltip, hint, option labels and values, and its current and
 * default values.
 */
public class StyleRule {

    private FieldType type;
    private String name, hint, label, tooltip, value, defaultValue;
    private String[] options, optionValues;

    /**
     * Finds the value's index in optionValues and returns the label at that index. With
     * optionValues {"s", "m"} and options {"Small", "Medium"}, value "m" gives "Medium". A null
     * value or no match gives "".
     */
    private String labelFor(String value) {
        if (value == null) {
            return "";
        }

        int index = 0;
        // Expects optionValues to be set and options to have at least as many entries as
        // optionValues.
        while (index < optionValues.length) {
            if (value.equals(optionValues[index])) {
                return options[index];
            }
            index++;
        }

        return "";
    }

    // Properties ----------------------------
    public void setOptionValues(String[] value) {
        optionValues = value;
    }

    public boolean isChecked() {
        // Only "true", in any case, counts as checked; a null or any other value gives false.
        return Boolean.parseBoolean(value);
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String[] getOptions() {
        return options;
    }

    public String getSelectedLabel() {
        return labelFor(getValue());
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getHint() {
        return hint;
    }

    public String getLabel() {
        return label;
    }

    public FieldType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String[] getOptionValues() {
        return optionValues;
    }

    public boolean hasName() {
        return StringUtils.isNotBlank(name);
    }

    public boolean hasTooltip() {
        return StringUtils.isNotBlank(tooltip);
    }

    public boolean hasHint() {
        return StringUtils.isNotBlank(hint);
    }

    public boolean hasValue() {
        // Unlike the other checks, an empty or blank value still counts as present; only null does
        // not.
        return value != null;
    }

    public void setName(String value) {
        name = value;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public void setDefaultChecked(boolean value) {
        defaultValue = (value) ? "true" : "false";
    }

    public void setOptions(String[] value) {
        options = value;
    }

    public void setTooltip(String value) {
        tooltip = value;
    }

    public void setHint(String value) {
        hint = value;
    }

    public void setLabel(String value) {
        label = value;
    }

    public void setType(FieldType value) {
        type = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValueChecked(boolean value) {
        this.value = (value) ? "true" : "false";
    }

}
