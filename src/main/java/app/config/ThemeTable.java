/*
 * Static helpers built around a fixed palette in which each row names a theme, its color family,
 * default light and dark shade levels, an accent color and a text color. buildThemes turns every
 * row into a Theme, getFamilyOf maps a theme name back to its family, and resolveColorName turns a
 * family plus a shade level into a color through TextFormat. ensureDefaults seeds an empty
 * ConfigStore file list, and setEntryIfPresent writes a color into a ColorScheme section only when
 * that section exists.
 */
package app.config;

import app.html.TextFormat;
import app.html.StringUtils;
import app.settings.ConfigStore;

public abstract class ThemeTable {

    /**
     * Pro Zeile: Farbbezeichnung, Farbgruppe, Standard-Hellton, Standard-Dunkelton,
     * Akzentfarbe (#RRGGBB), Textfarbe (#RRGGBB).
     */
    private static final String[][] PALETTE = {
            {"White", "White", "1000", "1000", "#FF9800", "#404040"},
            {"Dark Green", "Green", "1000", "1000", "#FF9800", "#FFFFFF"},
            {"Dark Blue", "Blue", "1100", "1100", "#FF4081", "#FFFFFF"},
            {"Royal Blue", "Blue", "900", "1000", "#FF4081", "#FFFFFF"},
            {"Indigo", "Indigo", "500", "900", "#FF5252", "#FFFFFF"},
            {"Dark Indigo", "Indigo", "900", "900", "#FF5252", "#FFFFFF"},
            {"Blue", "Blue", "500", "900", "#FF4081", "#FFFFFF"},
            {"Dark Red", "Red", "1400", "1400", "#03A9F4", "#FFFFFF"},
            {"Purple", "Purple", "500", "900", "#03A9F4", "#FFFFFF"},
            {"Deep Purple", "Deep Purple", "500", "900", "#FF5722", "#FFFFFF"},
            {"Light Blue", "Light Blue", "500", "900", "#FF4081", "#FFFFFF"},
            {"Cyan", "Cyan", "500", "900", "#FFC107", "#FFFFFF"},
            {"Teal", "Teal", "500", "900", "#FF5722", "#FFFFFF"},
            {"Green", "Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"India Green", "India Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Pakistan Green", "Pakistan Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Asparagus Green", "Asparagus Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Dark Olive Green", "Dark Olive Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Shamrock Green", "Shamrock Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Light Green", "Light Green", "500", "900", "#FF5722", "#FFFFFF"},
            {"Lime", "Lime", "600", "900", "#00BCD4", "#FFFFFF"},
            {"Amber", "Amber", "500", "900", "#03A9F4", "#404040"},
            {"Orange", "Orange", "500", "900", "#00BCD4", "#FFFFFF"},
            {"Deep Orange", "Deep Orange", "500", "900", "#FFC107", "#FFFFFF"},
            {"Dark Orange", "Dark Orange", "500", "900", "#FFC107", "#FFFFFF"},
            {"Red", "Red", "500", "900", "#03A9F4", "#FFFFFF"},
            {"Brown", "Brown", "800", "900", "#FFC107", "#FFFFFF"},
            {"Chocolate", "Chocolate", "800", "900", "#FFC107", "#FFFFFF"},
            {"Black", "Black", "500", "500", "#03A9F4", "#FFFFFF"}
    };

    /**
     * Only an empty list is seeded, so existing entries are left as they are; "Normal" is the only
     * one added through addFileWithFlag.
     */
    protected static void ensureDefaults(ConfigStore config) {

        // Ist die Liste der verfügbaren Themen leer, die grundlegenden
        // Themen in der Liste hinterlegen.
        if (config.getFileList().isEmpty()) {

            config.addFileWithFlag("Normal", true);
            config.addFile("Sepia");
            config.addFile("Dark");

        }

    }

    /**
     * Black and White have no numbered shades, so they always get defaultValue. Other families
     * with a positive level are passed to TextFormat.getColorHexForLevel. For example, "Indigo" with "500"
     * calls getColorHexForLevel("Indigo", 500). A level of 0 or less falls back to defaultValue.
     */
    protected static String resolveColorName(String family, String number, String defaultValue) {

        String out;

        // The comparison is case-sensitive, so "black" is not caught here and goes to the level
        // branch instead.
        if (family.equals("Black") || family.equals("White")) {
            out = defaultValue;
        }
        else {

            // There is no upper bound check, so "1400" for "Red" calls getColorHexForLevel("Red",
            // 1400).
            int level = StringUtils.toInt(number);

            if (level > 0) {
                out = TextFormat.getColorHexForLevel(family, level);
            }
            else {
                out = defaultValue;
            }

        }

        return out;

    }

    protected static String getFamilyOf(String label) {

        String result = "";

        // The loop does not stop at a match, so the last row with that name wins; an unknown or
        // differently cased name such as "royal blue" gives "". label must not be null.
        for (String[] rowData : PALETTE) {

            if (label.equals(rowData[0])) {
                result = rowData[1];
            }

        }

        return result;

    }

    /**
     * Returns a new list on each call with one Theme per palette row, 29 in palette order. "Dark
     * Green" becomes family "Green" with shades "1000" and "1000", accent "#FF9800" and text
     * "#FFFFFF".
     */
    public static ThemeList buildThemes() {

        ThemeList list = new ThemeList();
        Theme theme;

        for (String[] row : PALETTE) {

            theme = list.addTheme(row[0]);

            theme.setFamily(row[1]);
            theme.setLightShade(row[2]);
            theme.setDarkShade(row[3]);
            theme.setAccentColor(row[4]);
            theme.setTextColor(row[5]);

        }

        return list;

    }

    protected static void setEntryIfPresent(ColorScheme colorSchema, String sectionName, String key, String colorValue) {

        ColorValue section = colorSchema.findSection(sectionName);
        // Nothing changes when no section matches, whether by exact or case-insensitive name, or
        // when the color is empty; otherwise putEntry updates the key in place or appends it.
        if (section != null && StringUtils.isNotEmpty(colorValue)) {
            section.putEntry(key, colorValue);
        }

    }

}
