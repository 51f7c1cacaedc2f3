/*
 * Holds one font's names, format and style properties, with values such as font-features,
 * font-language and direction read through the inherited getValue. Names are derived on demand:
 * getDisplayName strips weight and style words from the full name and caches the result, and
 * getFontFeatureSettings turns the font-features property into a CSS feature list. The normalized
 * family holds the file name that getWebFile and getFamilyName return.
 */
package app.font;

import app.css.StyledBase;
import app.html.FileChecks;
import app.html.StringUtils;

import java.util.List;

/**
 * This is a container class for characteristics of a font (family, style, etc.)
 *
 * @see FontFaceList
 */
public class FontFace extends StyledBase {
    private String family;
    private String normalizedFamily;
    private String style;
    private String fullName;
    private String displayName;
    private String localizedFamily;

    public FontFace(String family) {
        setFamily(family);
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public void setNormalizedFamily(String family) {
        // Stores the FileChecks.normalize result, not the raw argument.
        this.normalizedFamily = FileChecks.normalize(family);
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDisplayName() {
        // The cache is rebuilt whenever it is empty, so a full name that strips down to "" is
        // recomputed on every call, and setDisplayName overrides the derived value.
        if (StringUtils.isEmpty(this.displayName)) {
            String name = this.fullName;
            // A null full name becomes "" so the replace calls below cannot throw.
            if (name == null) {
                name = "";
            }
            this.displayName = name;
            this.displayName = this.displayName.replace("Bold", "");
            this.displayName = this.displayName.replace("Italic", "");
            this.displayName = this.displayName.replace("Regular", "");
            // Example: "Book Bold (Web)" loses "Bold" to give "Book  (Web)", the '(' at index 6
            // cuts it to "Book  ", and trim leaves "Book". A '(' at index 0 is kept.
            int parenIdx = this.displayName.indexOf('(');
            if (parenIdx > 0) {
                this.displayName = StringUtils.left(this.displayName, parenIdx);
            }
            this.displayName = this.displayName.trim();
        }
        return this.displayName;
    }

    public void setDisplayName(String id) {
        this.displayName = id;
    }

    public String getFamily() {
        return this.family;
    }

    public String getFontFeatures() {
        // Returns "" instead of null, so hasFontFeatures and getFontFeatureSettings need no null
        // check.
        String value = getValue("font-features");
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        return "";
    }

    /**
     * Builds a {@code font-feature-settings} value from the "font-features" property
     * (see {@link StyledBase} for the property values).
     *
     * Space-separated {@code tag=value} pairs such as {@code liga=1 smcp=0} become
     * {@code "liga" 1, "smcp" 0}. Items without exactly one '=' add no feature.
     */
    public String getFontFeatureSettings() {
        String features = getFontFeatures();

        if (StringUtils.isNotEmpty(features)) {
            StringBuilder sb = new StringBuilder();
            List<String> items = StringUtils.split(features, ' ');
            for (String item : items) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                item = item.trim();
                List<String> bits = StringUtils.split(item, '=');
                if (bits.size() == 2) {
                    // The tag is forced to four characters before being quoted.
                    String tag = StringUtils.toFixedLength(bits.get(0), 4);
                    String value = bits.get(1);
                    sb.append("\"" + tag + "\" " + value);
                }
            }
            return sb.toString();
        } else {
            return "";
        }
    }


    public String getNormalizedFamily() {
        return this.normalizedFamily;
    }

    /**
     * The font file (getNormalizedFamily) when its format (getStyle) is a web format: "woff", or
     * also "woff2" when woff2 is allowed; otherwise "", so callers fall back to the font file.
     */
    public String getWebFile(boolean woff2) {
        // Case is ignored, so "WOFF" qualifies; style "woff2" gives "" when woff2 is false.
        if ("woff".equalsIgnoreCase(this.style) || (woff2 && "woff2".equalsIgnoreCase(this.style))) {
            return this.normalizedFamily;
        }
        return "";
    }

    public String getFamilyName(boolean localized) {
        // Neither branch falls back to the raw family, so the result is null when the chosen field
        // was never set.
        if (localized) {
            return this.localizedFamily;
        } else {
            return this.normalizedFamily;
        }
    }

    public String getStyle() {
        return this.style;
    }

    public String getFontLanguage() {
        // Like getFontFeatures, a missing value comes back as "".
        String value = getValue("font-language");
        if (StringUtils.isNotEmpty(value)) {
            return value;
        } else {
            return "";
        }
    }

    public String getFullName() {
        return this.fullName;
    }

    public boolean hasStyle() {
        return StringUtils.isNotEmpty(this.style);
    }

    public boolean hasFontFeatures() {
        return StringUtils.isNotEmpty(getFontFeatures());
    }

    public boolean hasFontLanguage() {
        return StringUtils.isNotEmpty(getFontLanguage());
    }

    public boolean isRtl() {
        String value = getValue("direction");
        // isNotEmpty guards against null; the comparison is case-sensitive, so "RTL" gives false.
        return StringUtils.isNotEmpty(value) && value.equals("rtl");
    }
}
