/*
 * Records whether a font serves as a fallback; isPrimary is just the negation, so a new instance
 * reports primary until setFallback(true) is called.
 */
package app.font;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FontFallbackInfo {

    private static final Set COMPLEX_SCRIPTS = new HashSet(Arrays.asList(
            "ARABIC", "SYRIAC", "THAANA", "NKO", "MANDAIC", "DEVANAGARI", "BENGALI", "GURMUKHI",
            "GUJARATI", "ORIYA", "TAMIL", "TELUGU", "KANNADA", "MALAYALAM", "SINHALA", "THAI",
            "LAO", "TIBETAN", "MYANMAR", "KHMER", "MONGOLIAN", "BUGINESE", "BALINESE", "SUNDANESE",
            "BATAK", "LEPCHA", "TAI_THAM", "JAVANESE", "CHAM", "TAI_VIET", "MEETEI_MAYEK"
    ));

    /**
     * Default false, which makes every fresh instance primary.
     */
    private boolean fallback = false;

    public boolean isPrimary() {
        return !isFallback();
    }

    public boolean isFallback() {
        return this.fallback;
    }

    public void setFallback(boolean value) {
        this.fallback = value;
    }
}
