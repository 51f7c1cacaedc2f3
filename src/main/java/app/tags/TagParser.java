package app.tags;

import java.util.regex.Pattern;

/**
 * Reads HTML tags in rendered text, so that text inside a tag is never split or counted.
 */
public class TagParser {
    /**
     * An opening, closing or empty tag such as "<span class=\"v\">", "</span>" or "<br/>".
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("</?[A-Za-z][A-Za-z0-9]*(\\s[^<>]*)?/?>");

    public static Pattern getPattern() {
        return TAG_PATTERN;
    }

    /**
     * The tag that starts at the '<' at start: the text up to and including the next '>', or to
     * the end of the text when no '>' follows.
     */
    public static String readTag(String text, int start) {
        // start must be within text, or substring throws. An unclosed tag takes the rest of the
        // text, so "<b" at the end gives "<b".
        int end = text.indexOf('>', start);
        return end < 0 ? text.substring(start) : text.substring(start, end + 1);
    }
}
