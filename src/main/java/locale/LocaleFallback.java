package locale;

/**
 * Splits a locale tag such as "pt-BR" or "zh_Hant_TW" so that a translation can fall back to its
 * language ("pt", "zh").
 */
public class LocaleFallback {
    private final String language;

    public LocaleFallback(String tag) {
        // A null tag becomes empty, and an empty language is not valid.
        String value = tag != null ? tag.trim() : "";
        int end = 0;
        // Stops at the first '-' or '_': "pt-BR" gives "pt", and "en", having no separator, stays
        // "en".
        while (end < value.length() && value.charAt(end) != '-' && value.charAt(end) != '_') {
            end++;
        }
        language = value.substring(0, end);
    }

    /**
     * A language part of two or three letters.
     */
    public boolean isValid() {
        // Letters only: "zh" passes, while "" and "1" fail.
        return language.matches("[A-Za-z]{2,3}");
    }

    public String getLanguage() {
        return language;
    }
}
