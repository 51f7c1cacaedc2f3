package app.html;

/**
 * Turns digits of any script, such as Arabic-Indic or Devanagari, into ASCII digits, so numbers
 * in references parse the same in every script.
 */
public class TextNormalizer {
    /**
     * A null text throws. toInteger is the null-safe entry.
     */
    public static String normalize(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Character.digit gives 0 to 9 for any Unicode decimal digit, so an Arabic-Indic three
            // becomes '3'. Digits outside the Basic Multilingual Plane arrive as surrogate pairs
            // and stay unchanged.
            builder.append(Character.isDigit(c) ? (char) ('0' + Character.digit(c, 10)) : c);
        }
        return builder.toString();
    }

    /**
     * The number in any script's digits; 0 when the text is not a number.
     */
    public static int toInteger(String text) {
        return text != null ? StringUtils.toInt(normalize(text)) : 0;
    }
}
