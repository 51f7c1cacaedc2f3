/*
 * Escapes and unescapes HTML text and rewrites HTML strings with regular expressions and small
 * hand-written scanners, all through static methods with no mutable state. clean either escapes
 * input that holds no tags through encodeText, which decodes entities and then re-escapes, or it
 * repeatedly strips comments, scripts, styles, embedded or form elements, event and srcdoc
 * attributes and unsafe URL attributes until nothing changes. removeImage and removeTags walk the
 * text one character at a time and use findTagEnd to cut out a whole tag while respecting quotes.
 * They then read or drop attributes inside that tag alone. extractImageUrl reads the first
 * og:image or twitter:image meta content.
 */
package app.html;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lightweight helpers for stripping HTML markup and sanitizing safe HTML subsets.
 */
public abstract class HtmlSanitizer {

    /**
     * Only decides whether clean treats the input as markup: a match needs '<', then optional
     * whitespace or '/', then a letter or '!'. So "3 < 4 and 5 > 2" holds no tag, because a digit
     * follows the '<' and its space.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<\\s*/?\\s*[a-zA-Z!][^>]*>");

    /**
     * The pattern is lazy and uses DOTALL, so each comment is removed up to its first "-->", even
     * across lines.
     */
    private static final Pattern COMMENT_PATTERN = Pattern.compile("<!--.*?-->",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The \b keeps names such as "scripts" from matching; the element is removed with its content
     * up to the first closing tag.
     */
    private static final Pattern SCRIPT_PATTERN = Pattern.compile("<script\\b[^>]*>.*?</script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern STYLE_PATTERN = Pattern.compile("<style\\b[^>]*>.*?</style\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The backreference \1 ties the optional closing tag to the same name, so "<form>...</form>"
     * goes as a whole, while "<input>" or "<meta>" with no closing tag is removed alone.
     */
    private static final Pattern EMBED_PATTERN = Pattern.compile(
            "<(object|embed|applet|form|input|button|textarea|select|option|meta|link|base|svg|math)\\b[^>]*>"
                    + "(?:.*?</\\1\\s*>)?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Removes any attribute whose name starts with "on", together with the whitespace or '/'
     * before it and a double-quoted, single-quoted or unquoted value; "<img src=x onerror='f()'>"
     * becomes "<img src=x>".
     */
    private static final Pattern EVENT_ATTR_PATTERN = Pattern.compile(
            "[\\s/]+on[\\w:-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Has the same shape as the event pattern, but matches only the srcdoc attribute.
     */
    private static final Pattern SRCDOC_PATTERN = Pattern.compile(
            "[\\s/]+srcdoc\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 holds the leading whitespace, the name and '=' with its spacing; group 2 holds the
     * raw value with its quotes, so sanitizeUrlAttributes can write a kept attribute back
     * unchanged.
     */
    private static final Pattern URL_ATTR_PATTERN = Pattern.compile(
            "([\\s/]+(?:href|src|poster|data|action|formaction|xlink:href)\\s*=\\s*)(\"[^\"]*\"|'[^']*'|[^\\s>]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the text between '&' and ';'. A named entity needs at least two characters. The
     * numeric form accepts hex digits even without 'x', so "&#1A;" matches here and then fails to
     * parse as decimal.
     */
    private static final Pattern ENTITY_PATTERN = Pattern.compile("&(#x?[0-9A-Fa-f]+|[A-Za-z][A-Za-z0-9]+);");

    /**
     * Extracts the file name from a URL or path, ignoring query and fragment parts.
     */
    private static String fileNameOf(String url) {
        // The query is cut first, then the fragment, and only then the text up to the last '/'. So
        // "/img/a/b.png?v=2#top" yields "b.png", and a value without '/' is returned whole.
        int i = url.indexOf('?');
        if (i >= 0) {
            url = url.substring(0, i);
        }

        i = url.indexOf('#');
        if (i >= 0) {
            url = url.substring(0, i);
        }

        i = url.lastIndexOf('/');
        if (i >= 0) {
            url = url.substring(i + 1);
        }

        return url;
    }

    /**
     * Converts a Unicode code point into a string representation.
     * Returns an empty string for invalid code points.
     */
    private static String codePointToString(int cp) {
        // Rejects negatives, which include the -1 that parseIntOrDefault returns on bad input, and
        // values above the Unicode maximum.
        if (Character.isValidCodePoint(cp)) {
            return new String(Character.toChars(cp));
        }

        return "";
    }

    /**
     * Replaces HTML character entities with their decoded text.
     * Supports decimal (&#NN;), hexadecimal (&#xNN;) and known named entities.
     */
    private static String unescapeEntities(String txt) {
        if (StringUtils.isNotEmpty(txt)) {
            Matcher entityMatcher = ENTITY_PATTERN.matcher(txt);
            // StringBuffer is the type that this form of appendReplacement and appendTail accepts.
            StringBuffer buffer = new StringBuffer(txt.length());

            while (entityMatcher.find()) {
                // quoteReplacement keeps a decoded '$' or '\' from being read as a group
                // reference. Decoded text is not scanned again, so "&amp;lt;" becomes "&lt;", not
                // "<".
                entityMatcher.appendReplacement(buffer, Matcher.quoteReplacement(decodeEntity(entityMatcher.group(1))));
            }

            entityMatcher.appendTail(buffer);
            txt = buffer.toString();
        }

        return txt;
    }

    /**
     * Decodes numeric and known named HTML entities; unknown entities are returned unchanged.
     */
    private static String decodeEntity(String entityName) {
        // Kept so that an unknown name is put back exactly as it appeared.
        String original = "&" + entityName + ";";

        if (StringUtils.isNotEmpty(entityName)) {
            // Process the numeric entities
            if (entityName.startsWith("#x") || entityName.startsWith("#X")) {
                // An unparsable or overflowing number becomes -1, which codePointToString rejects,
                // so the entity is dropped from the text instead of being kept.
                return codePointToString(parseIntOrDefault(entityName.substring(2), 16));
            } else if (entityName.startsWith("#")) {
                return codePointToString(parseIntOrDefault(entityName.substring(1), 10));
            }

            // Process the alphanumeric entities
            switch (entityName) {
                case "amp":
                    return "&";
                case "lt":
                    return "<";
                case "gt":
                    return ">";
                case "quot":
                    return "\"";
                case "apos":
                    return "'";
                case "nbsp":
                    return "\u00A0";
                case "hellip":
                    return "…";
                default:
                    break;
            }
        }

        // Return the original entity
        return original;
    }

    /**
     * Escapes text so it can be safely added as HTML text or attribute content.
     */
    public static String escapeHtml(String str) {
        // Null and empty input are returned as given. The 16 extra characters leave room for a few
        // replacements before the builder has to grow.
        if (str != null && !str.isEmpty()) {
            StringBuilder builder = new StringBuilder(str.length() + 16);

            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);

                switch (ch) {
                    case '&':
                        builder.append("&amp;");
                        break;
                    case '<':
                        builder.append("&lt;");
                        break;
                    case '>':
                        builder.append("&gt;");
                        break;
                    case '"':
                        builder.append("&quot;");
                        break;
                    case '\'':
                        // The apostrophe uses the numeric form; the other four characters use
                        // named entities.
                        builder.append("&#39;");
                        break;
                    default:
                        builder.append(ch);
                        break;
                }
            }

            str = builder.toString();
        }

        return str;
    }

    /**
     * Decodes existing entities and then escapes the text,
     * so entities already present are not double-encoded.
     */
    public static String encodeText(String str) {
        if (StringUtils.isNotEmpty(str)) {
            // Decoding first keeps existing entities from being encoded twice. "Tom &amp; Jerry &
            // co" decodes to "Tom & Jerry & co" and then escapes to "Tom &amp; Jerry &amp; co".
            str = unescapeEntities(str);
            str = escapeHtml(str);
        }

        return str;
    }

    /**
     * Returns the value of the first occurrence of the name that is followed by '=', or null if
     * there is none. Positions are searched in a lowercased copy, but the value is cut from the
     * original, so it keeps its case. A quoted value runs to the matching quote and gives null if
     * that quote never comes; an unquoted value runs to whitespace or '>'.
     */
    private static String findAttributeValue(String html, String attributeName) {
        String source = html.toLowerCase(Locale.ROOT);
        String needle = attributeName.toLowerCase(Locale.ROOT);
        int index = 0;

        while ((index = source.indexOf(needle, index)) >= 0) {
            // Require a word boundary before the attribute name.
            if (index > 0) {
                char ch = source.charAt(index - 1);
                if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_') {
                    index += needle.length();
                    continue;
                }
            }

            int cursor = index + needle.length();

            while (cursor < html.length() && Character.isWhitespace(html.charAt(cursor))) {
                cursor++;
            }

            // A name without '=' is a bare word or an attribute with no value, so the search moves
            // on past it.
            if (cursor >= html.length() || html.charAt(cursor) != '=') {
                index += needle.length();
                continue;
            }

            cursor++;

            while (cursor < html.length() && Character.isWhitespace(html.charAt(cursor))) {
                cursor++;
            }

            if (cursor >= html.length()) {
                return null;
            }

            char quote = html.charAt(cursor);

            if (quote == '"' || quote == '\'') {
                cursor++;
                int end = html.indexOf(quote, cursor);

                if (end >= 0) {
                    return html.substring(cursor, end);
                }

                return null;
            }

            int end = cursor;

            while (end < html.length()) {
                char current = html.charAt(end);

                if (Character.isWhitespace(current) || current == '>') {
                    break;
                }

                end++;
            }

            return html.substring(cursor, end);
        }

        return null;
    }

    /**
     * Returns the first og:image content, else the first twitter:image content, else null; null or
     * empty input also gives null. Each pattern needs property or name before content, with quoted
     * values, and both patterns are compiled on every call. The content is returned raw, with any
     * entities still encoded.
     */
    public static String extractImageUrl(String html) {
        if (StringUtils.isEmpty(html)) {
            return null;
        }

        // Search for Open Graph image property
        Pattern ogPattern = Pattern.compile(
                "<meta\\s+property=[\"']og:image[\"']\\s+content=[\"']([^\"']+)[\"']",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = ogPattern.matcher(html);

        if (matcher.find()) {
            return matcher.group(1);
        }

        // Search for Twitter image property
        Pattern twitterPattern = Pattern.compile(
                "<meta\\s+name=[\"']twitter:image[\"']\\s+content=[\"']([^\"']+)[\"']",
                Pattern.CASE_INSENSITIVE);
        matcher = twitterPattern.matcher(html);

        if (matcher.find()) {
            return matcher.group(1);
        }

        // No image URL found
        return null;
    }

    /**
     * Returns the index of the '>' that ends the tag beginning at start, or -1. Quote tracking
     * keeps a '>' inside a quoted value from ending the tag, so for <img alt="a>b"> the last '>'
     * is returned. A quote that never closes also leads to -1.
     */
    private static int findTagEnd(String s, int start) {
        int i = start + 1;
        char quote = 0;
        boolean inside = false;

        while (i < s.length()) {
            char ch = s.charAt(i);

            if (inside) {
                if (ch == quote) {
                    inside = false;
                }
            } else if (ch == '"' || ch == '\'') {
                inside = true;
                quote = ch;
            } else if (ch == '>') {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * Whitespace after '<' is skipped, so "< /b>" counts as a closing tag.
     */
    private static boolean isClosingTag(String tag) {
        int i = 1; // skip '<'

        while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) {
            i++;
        }

        return i < tag.length() && tag.charAt(i) == '/';
    }

    private static boolean isDangerousUrl(String value) {
        // Entities are decoded first and every character from U+0000 through the space is removed
        // before the prefix check. So " Java\tScript:x" normalizes to "javascript:x" and is
        // caught.
        String normalized = unescapeEntities(value).replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);

        return normalized.startsWith("javascript:")
                || normalized.startsWith("vbscript:")
                || normalized.startsWith("file:")
                || normalized.startsWith("content:")
                || normalized.startsWith("data:text/html")
                || normalized.startsWith("data:application/");
    }

    /**
     * -1 serves as the failure value for entity decoding; it is not a valid code point, so the
     * caller drops such entities.
     */
    private static int parseIntOrDefault(String value, int radix) {
        try {
            return Integer.parseInt(value, radix);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Removes image tags whose src file name matches the given name from the HTML.
     *
     * @param html     source html
     * @param imageUrl image file name to compare against <code>&lt;img src&gt;</code>
     * @return html with the matching image tag removed
     */
    public static String removeImage(String html, String imageUrl) {
        // Returns the input unchanged for null or empty HTML and for a null or blank name.
        if (html == null || html.isEmpty() || imageUrl == null || imageUrl.isBlank()) {
            return html;
        }

        // The name is compared case-insensitively with the file-name part of each src, so it must
        // be a bare file name. A value containing '/' never matches, because fileNameOf strips the
        // path.
        String targetName = imageUrl.toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder(html.length());
        int i = 0;
        int len = html.length();

        while (i < len) {
            char ch = html.charAt(i);

            // Every '<' followed by "img" in any case is handled as an image tag, and every
            // matching tag is removed, not only the first.
            if (ch == '<' && i + 1 < len && html.regionMatches(true, i + 1, "img", 0, 3)) {
                int end = findTagEnd(html, i);

                // For an unterminated tag, the rest of the text is copied unchanged and scanning
                // stops.
                if (end < 0) {
                    builder.append(html.substring(i));
                    break;
                }

                String img = html.substring(i, end + 1);
                String src = findAttributeValue(img, "src");

                // Tags without a readable src are kept.
                if (src == null || !fileNameOf(src).toLowerCase(Locale.ROOT).equals(targetName)) {
                    builder.append(img);
                }

                i = end + 1;
            } else {
                builder.append(ch);
                i++;
            }
        }

        return builder.toString();
    }

    /**
     * Removes the width and height attributes from the opening tags of the given HTML element.
     *
     * @param html    the input string containing HTML code
     * @param element the element name (e.g., "img", "iframe", etc.)
     * @return the html string with the size attributes of that element removed
     */
    public static String removeTags(String html, String element) {
        if (html == null || html.isEmpty()) {
            return html;
        }

        StringBuilder sb = new StringBuilder(html.length());
        int i = 0;
        int len = html.length();

        while (i < len) {
            char ch = html.charAt(i);

            // isTagNamed rejects closing tags and longer names, so only opening tags of exactly
            // this element are rewritten; all other text is copied one character at a time.
            if (ch == '<' && isTagNamed(html, i, element)) {
                int end = findTagEnd(html, i);

                // As in removeImage, an unterminated tag and everything after it are copied
                // unchanged.
                if (end < 0) {
                    sb.append(html.substring(i));
                    break;
                }

                String tag = html.substring(i, end + 1);

                if (!isClosingTag(tag)) {
                    // Each call rewrites the tag from the start, so width is already gone when
                    // height is searched; "<img width=10 />" becomes "<img />".
                    tag = removeAttribute(tag, "width");
                    tag = removeAttribute(tag, "height");
                }

                sb.append(tag);
                i = end + 1;
            } else {
                sb.append(ch);
                i++;
            }
        }

        return sb.toString();
    }

    /**
     * Removes executable and embedded HTML, or escapes the input as plain text when it contains no tags.
     *
     * @param html source HTML or plain text
     * @return sanitized HTML, or escaped plain text when no tags are present
     */
    public static String clean(String html) {
        if (html != null && !html.isEmpty()) {
            // Text with nothing tag-like is treated as plain text and escaped rather than
            // filtered, so every '<' and '>' in it comes out escaped.
            if (!TAG_PATTERN.matcher(html).find()) {
                return encodeText(html);
            }

            String previous;
            // Passes repeat until one changes nothing, because a removal can join fragments into a
            // new match. "<scr<script></script>ipt>alert(1)</script>" becomes
            // "<script>alert(1)</script>" after one pass and disappears in the next. A pass that
            // changes the text only deletes from it, so the loop ends.
            do {
                previous = html;
                html = COMMENT_PATTERN.matcher(html).replaceAll("");
                html = SCRIPT_PATTERN.matcher(html).replaceAll("");
                html = STYLE_PATTERN.matcher(html).replaceAll("");
                html = EMBED_PATTERN.matcher(html).replaceAll("");
                html = EVENT_ATTR_PATTERN.matcher(html).replaceAll("");
                html = SRCDOC_PATTERN.matcher(html).replaceAll("");
                html = sanitizeUrlAttributes(html);
            } while (!html.equals(previous));
        }

        return html;
    }

    /**
     * Drops the whole attribute, leading whitespace included, when its unquoted and trimmed value
     * starts with a blocked scheme; any other attribute is written back unchanged. For <a href = "
     * javascript:x"> the value trims to "javascript:x", so the result is "<a>".
     */
    private static String sanitizeUrlAttributes(String html) {
        Matcher attributeMatcher = URL_ATTR_PATTERN.matcher(html);
        StringBuffer buffer = new StringBuffer(html.length());

        while (attributeMatcher.find()) {
            String prefix = attributeMatcher.group(1);
            String value = attributeMatcher.group(2);
            String unquotedValue = unquote(value).trim();

            if (isDangerousUrl(unquotedValue)) {
                attributeMatcher.appendReplacement(buffer, Matcher.quoteReplacement(""));
            } else {
                attributeMatcher.appendReplacement(buffer, Matcher.quoteReplacement(prefix + value));
            }
        }

        attributeMatcher.appendTail(buffer);

        return buffer.toString();
    }

    /**
     * True only for an opening tag whose name equals element case-insensitively and is followed by
     * whitespace, '>' or '/'; whitespace after '<' is skipped. "<imgs" does not match "img", and
     * neither does a name that ends the text.
     */
    private static boolean isTagNamed(String html, int start, String element) {
        int len = html.length();
        int i = start + 1;

        // Skip whitespace
        while (i < len && Character.isWhitespace(html.charAt(i))) {
            i++;
        }

        if (i < len && html.charAt(i) == '/') {
            return false; // closing tags are not matched
        }

        if (i + element.length() > len) {
            return false;
        }

        if (!html.regionMatches(true, i, element, 0, element.length())) {
            return false;
        }

        // Require a word boundary after the tag name
        int after = i + element.length();
        if (after >= len) {
            return false;
        }

        char ch = html.charAt(after);
        return Character.isWhitespace(ch) || ch == '>' || ch == '/';
    }

    /**
     * Removes each name=value assignment of attr from one tag. An occurrence that is part of a
     * longer name, meaning it follows a letter, digit, '-', '_' or ':', is copied and scanning
     * goes on after it. So is an occurrence that is not followed by '='. Whitespace before a
     * removed attribute stays in the output.
     */
    private static String removeAttribute(String tag, String attr) {
        // The search runs on a lowercased copy, but text is copied from the original, so the
        // remaining attributes keep their case.
        String lowerTag = tag.toLowerCase(Locale.ROOT);
        String lowerAttr = attr.toLowerCase(Locale.ROOT);

        StringBuilder sb = new StringBuilder(tag.length());
        int i = 0;

        while (i < tag.length()) {
            int idx = lowerTag.indexOf(lowerAttr, i);
            if (idx < 0) {
                sb.append(tag.substring(i));
                break;
            }

            // Make sure it's a real attribute name boundary
            if (idx > 0) {
                char prev = lowerTag.charAt(idx - 1);
                if (Character.isLetterOrDigit(prev) || prev == '-' || prev == '_' || prev == ':') {
                    sb.append(tag, i, idx + lowerAttr.length());
                    i = idx + lowerAttr.length();
                    continue;
                }
            }

            int j = idx + lowerAttr.length();

            // Skip whitespace before '='
            while (j < tag.length() && Character.isWhitespace(tag.charAt(j))) {
                j++;
            }

            if (j >= tag.length() || tag.charAt(j) != '=') {
                // Not an attribute assignment; keep scanning
                sb.append(tag, i, idx + lowerAttr.length());
                i = idx + lowerAttr.length();
                continue;
            }

            // Append everything before the attribute
            sb.append(tag, i, idx);

            j++; // skip '='

            while (j < tag.length() && Character.isWhitespace(tag.charAt(j))) {
                j++;
            }

            // When '=' is followed only by whitespace, the loop stops, and nothing from the
            // attribute name onward is copied.
            if (j >= tag.length()) {
                break;
            }

            char quote = tag.charAt(j);

            if (quote == '"' || quote == '\'') {
                // Skip quoted value
                j++;
                // A missing closing quote makes the value run to the end of the tag.
                while (j < tag.length() && tag.charAt(j) != quote) {
                    j++;
                }
                if (j < tag.length()) {
                    j++;
                }
            } else {
                // Unquoted value
                while (j < tag.length()) {
                    char ch = tag.charAt(j);
                    if (Character.isWhitespace(ch) || ch == '>') {
                        break;
                    }
                    j++;
                }
            }

            int before = sb.length();
            int end = j;

            if (before > 0 && Character.isWhitespace(sb.charAt(before - 1))
                    && end < tag.length()
                    && !Character.isWhitespace(tag.charAt(end))) {
                // leave as is
            }

            // Collapse whitespace after the value into one space, unless the tag ends there
            if (end < tag.length() && Character.isWhitespace(tag.charAt(end))) {
                // keep one space
                int k = end;
                while (k < tag.length() && Character.isWhitespace(tag.charAt(k))) {
                    k++;
                }
                if (k < tag.length() && (tag.charAt(k) == '>' || tag.charAt(k) == '/')) {
                    // no space needed
                } else {
                    sb.append(' ');
                }
                end = k;
            }

            // Scanning resumes after the value and any whitespace consumed after it.
            i = end;
        }

        return sb.toString();
    }

    /**
     * Strips one pair of quotes only when both ends carry the same kind. Null input, input shorter
     * than two characters and mismatched input such as 'x" are returned as they are.
     */
    private static String unquote(String s) {
        if (s == null || s.length() < 2) {
            return s;
        }

        char first = s.charAt(0);
        char last = s.charAt(s.length() - 1);

        if (first == '"' && last == '"' || first == '\'' && last == '\'') {
            return s.substring(1, s.length() - 1);
        }

        return s;
    }
}
