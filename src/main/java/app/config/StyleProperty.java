/*
 * A key and value pair whose values starting with "#" are stored upper-cased, and whose equality
 * compares both key and value.
 */
package app.config;

public class StyleProperty {

    private String value;
    private final String key;

    public StyleProperty(String key, String value) {

        this.key = key;

        setValue(value);

    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {

        // value must not be null; "#ff9800" becomes "#FF9800", while "red" is kept as given.
        if (value.startsWith("#")) {
            value = value.toUpperCase();
        }

        this.value = value;

    }

    @Override
    public boolean equals(Object other) {

        StyleProperty entry;
        boolean result = false;

        if (other instanceof StyleProperty) {

            entry = (StyleProperty) other;

            result = (entry.getKey().equals(getKey())
                    && entry.getValue().equals(getValue()));

        }

        return result;

    }

}
