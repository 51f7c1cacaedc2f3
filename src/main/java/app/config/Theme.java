/*
 * Holds one theme's name, color family, light and dark shade levels, accent color and text color,
 * all as strings. The name is fixed by the constructor, the other values stay null until their
 * setters run, and each Theme gets its own empty ColorScheme.
 */
package app.config;

public class Theme {

    /**
     * ThemeTable.buildThemes fills these from palette rows, for example family "Indigo" with
     * shades "500" and "900".
     */
    private String family;
    private String lightShade;
    private String darkShade;
    private String accentColor;
    private String textColor;

    private String name;

    private final ColorScheme colors;

    public Theme(String name) {

        this.name = name;

        colors = new ColorScheme("");

    }

    public String getAccentColor() {
        return accentColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getDarkShade() {
        return darkShade;
    }

    public String getName() {
        return name;
    }

    public String getFamily() {
        return family;
    }

    public String getLightShade() {
        return lightShade;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setDarkShade(String darkShade) {
        this.darkShade = darkShade;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public void setLightShade(String lightShade) {
        this.lightShade = lightShade;
    }

}
