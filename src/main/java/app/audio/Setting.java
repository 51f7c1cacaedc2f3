/*
 * One key and its text value, with conversions to and from boolean, float and int.
 */
package app.audio;

import app.html.StringUtils;

public class Setting {

    private String key;
    private String value;

    public Setting(String k, String v) {
        key = k;
        value = v;
    }

    /**
     * Only "true" ignores case; "1", "on" and "yes" must be lowercase, so "Yes" gives false.
     */
    public boolean asBoolean() {
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equals("on") || value.equals("yes");
    }

    /**
     * Empty, null or unparsable text such as "abc" gives 0, while "2.5" gives 2.5.
     */
    public float asFloat() {
        float result = 0;

        if (StringUtils.isNotEmpty(value)) {
            try {
                result = Float.parseFloat(value);
            } catch(NumberFormatException nfe) {
                // not a number: the result stays 0
            }
        }

        return result;
    }

    /**
     * Parses with StringUtils.parseInt, passing 0 as the fallback value.
     */
    public int asInt() {
        int result;

        result = StringUtils.parseInt(value, 0);
        return result;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setBoolean(boolean newValue) {
        value = newValue ? "true" : "false";
    }

    public void setFloat(float newValue) {
        value = String.valueOf(newValue);
    }

    public void setInt(int i) {
        value = Integer.toString(i);
    }

    public void setValue(String v) {
        value = v;
    }
}
