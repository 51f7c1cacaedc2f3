package app.html;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for strings shared by the whole app.
 */
public final class StringUtils {

    private static final Pattern DIGITS = Pattern.compile("[0-9]+");
    /**
     * Leading white space and a sign are allowed; with lookingAt only the start must match, so "
     * -12x" gives -12.
     */
    private static final Pattern LEADING_INT = Pattern.compile("\\s*[-+]?[0-9]+");
    private static final Pattern NUMBER_OR_RANGE = Pattern.compile("[0-9]+(-[0-9]+)?");
    private static final Pattern NUMBERING = Pattern.compile("\\+[0-9]+$");
    /**
     * Matches an HTML tag, or a backslash marker with an optional '+' ended by '*' or one optional
     * space, so "\wj text\wj*" becomes "text".
     */
    private static final Pattern FORMATTING = Pattern.compile("<[^>]*>|\\\\\\+?[A-Za-z0-9-]+(?:\\*| ?)");
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
    /**
     * Matches a leading backslash, or a trailing run of digits and '*'; one replaceAll removes
     * both ends.
     */
    private static final Pattern MARKER_DECORATION = Pattern.compile("^\\\\|[0-9*]+$");

    private StringUtils() {
    }

    // ---- Emptiness ----

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean notEmpty(CharSequence s) {
        return isNotEmpty(s);
    }

    public static boolean isNonEmpty(CharSequence s) {
        return isNotEmpty(s);
    }

    public static boolean isNotNullOrEmpty(CharSequence s) {
        return isNotEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        // null counts as blank, so isNotBlank(null) is false.
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /** True when the text holds at least one character that is not white space. */
    public static boolean hasText(CharSequence s) {
        return isNotBlank(s);
    }

    public static boolean hasContent(CharSequence s) {
        return hasText(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The text, or the default value as text when the text is empty. */
    public static String valueOrDefault(String s, int defaultValue) {
        // Only null or "" take the default; blank text such as "  " is returned as is.
        return isEmpty(s) ? Integer.toString(defaultValue) : s;
    }

    // ---- Numbers ----

    /** The integer value of the text, or 0 when it is not a number. */
    public static int toInt(String s) {
        return toInt(s, 0);
    }

    /** The integer value of the text, or the default when it is not a number. */
    public static int toInt(String s, int defaultValue) {
        if (s != null) {
            try {
                // Trimmed first, so " 42 " gives 42; a value beyond int range also gives the
                // default.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return defaultValue;
    }

    public static int toIntOrDefault(String s, int defaultValue) {
        return toInt(s, defaultValue);
    }

    /** The number the text starts with, or 0 when it does not start with one: "5a" gives 5. */
    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    /** The number the text starts with, or the default when it does not start with one. */
    public static int parseInt(String s, int defaultValue) {
        Matcher m = s != null ? LEADING_INT.matcher(s) : null;
        // A leading number too big for int still matches but fails in toInt, so the default is
        // returned.
        return m != null && m.lookingAt() ? toInt(m.group(), defaultValue) : defaultValue;
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        return toInt(s, defaultValue);
    }

    /** The integer value of the text, or -1 when it is not a number. */
    public static int parseIntOrNegative(String s) {
        return toInt(s, -1);
    }

    /** The long value of the text, or 0 when it is not a number. */
    public static long parseLong(String s) {
        if (s != null) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                // falls through to 0
            }
        }
        return 0L;
    }

    /** True when the text is one or more ASCII digits. */
    public static boolean isNumeric(String s) {
        // ASCII digits only: a sign, a decimal point or "" give false.
        return s != null && DIGITS.matcher(s).matches();
    }

    /** The n-th (from 0) run of digits in the text, or 0 when there are not so many. */
    private static int numberAt(String s, int index) {
        if (s != null) {
            Matcher m = DIGITS.matcher(s);
            // Counts matches until the one at index; a run too long for int gives 0.
            for (int i = 0; m.find(); i++) {
                if (i == index) {
                    return toInt(m.group());
                }
            }
        }
        return 0;
    }

    /** The first run of digits in the text as a number, or 0 when there is none: "v3-5" gives 3. */
    public static int firstNumber(String s) {
        return numberAt(s, 0);
    }

    public static int getFirstNumber(String s) {
        return firstNumber(s);
    }

    public static int getSecondNumber(String s) {
        return numberAt(s, 1);
    }

    public static int extractNumber(String s) {
        return firstNumber(s);
    }

    public static int extractInt(String s) {
        return firstNumber(s);
    }

    public static int toNumber(String s) {
        return firstNumber(s);
    }

    public static int parseNumber(String s) {
        return firstNumber(s);
    }

    public static int parseRangeStart(String s) {
        return firstNumber(s);
    }

    /** The last run of digits in the text as a number, or 0 when there is none: "3-5" gives 5. */
    public static int lastNumber(String s) {
        int result = 0;
        if (s != null) {
            Matcher m = DIGITS.matcher(s);
            while (m.find()) {
                // Each later run replaces the earlier one, so the last run found wins.
                result = toInt(m.group());
            }
        }
        return result;
    }

    public static int parseRangeEnd(String s) {
        return lastNumber(s);
    }

    public static int parseEndInt(String s) {
        return lastNumber(s);
    }

    /** The index at the end of a command such as "ITEM-3". */
    public static int parseIndex(String s) {
        return lastNumber(s);
    }

    /** The digit string as a number; text that is not a number gives its hash code. */
    public static int parseHash(String s) {
        // s must not be null. The cast keeps the low 32 bits, so "4294967297" gives 1; text beyond
        // long range falls back to the hash code.
        try {
            return (int) Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return s.hashCode();
        }
    }

    /** The value written in the given radix, without a sign. */
    public static String toBase(int value, int radix) {
        // Widened to long before abs, so Integer.MIN_VALUE gives "2147483648" in radix 10 rather
        // than a negative.
        return Long.toString(Math.abs((long) value), radix);
    }

    /** The numbers in the text, separated by commas or white space. */
    public static List<Float> parseFloatList(String s) {
        List<Float> result = new ArrayList<>();
        if (s != null) {
            // Trimmed first so leading white space does not yield an empty first part; "" still
            // yields one empty part, which is skipped below.
            for (String part : s.trim().split("[,\\s]+")) {
                if (!part.isEmpty()) {
                    try {
                        result.add(Float.parseFloat(part));
                    } catch (NumberFormatException e) {
                        // skips what is not a number
                    }
                }
            }
        }
        return result;
    }

    /** The number padded with leading zeros to the given number of digits. */
    public static String padNumber(int number, int digits) {
        return padLeft(Integer.toString(number), digits);
    }

    public static String zeroPad(int number, int digits) {
        return padNumber(number, digits);
    }

    public static String padZeros(int number, int digits) {
        return padNumber(number, digits);
    }

    /** The text padded on the left with zeros to the given length. */
    public static String padLeft(String s, int length) {
        StringBuilder sb = new StringBuilder();
        // Text already at or over the length comes back unchanged, never cut.
        for (int i = s.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    public static String formatDecimal(double value, int decimals) {
        // Locale.US keeps '.' as the decimal point whatever the device language.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** A byte count for people to read, such as "1.5 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        // Starts at -1 so the first division lands on KB: 1536 gives "1.5 KB", 1048576 gives "1.0
        // MB"; past TB the number just grows.
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String formatFileSize(long bytes) {
        return formatSize(bytes);
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(int milliseconds) {
        // Integer division drops the sub-second part: 3725000 gives "1:02:05", 65000 gives "1:05".
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Compares two versions by the groups of the pattern (such as major, minor and patch), each as
     * a number; an empty or missing group counts as 0.
     */
    public static int compareVersions(String version1, String version2, Pattern pattern) {
        Matcher m1 = pattern.matcher(nullToEmpty(version1).trim());
        Matcher m2 = pattern.matcher(nullToEmpty(version2).trim());
        // find, not matches, so the pattern may sit anywhere in the text; the first match is used.
        boolean found1 = m1.find();
        boolean found2 = m2.find();
        // The group count comes from the pattern, so both sides compare the same groups; an
        // unmatched group is null and toInt makes it 0. Groups compare as numbers, so "1.10" ranks
        // above "1.9".
        for (int i = 1; i <= pattern.matcher("").groupCount(); i++) {
            int n1 = found1 ? toInt(m1.group(i)) : 0;
            int n2 = found2 ? toInt(m2.group(i)) : 0;
            if (n1 != n2) {
                return n1 < n2 ? -1 : 1;
            }
        }
        return 0;
    }

    // ---- Booleans ----

    /** "true"/"yes"/"1" are true, "false"/"no"/"0" false; anything else gives the default. */
    public static boolean toBoolean(String s, boolean defaultValue) {
        if (s != null) {
            String value = s.trim();
            // Words ignore case and surrounding white space, so " YES " gives true; "1" and "0"
            // must match exactly.
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1")) {
                return true;
            }
            if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equals("0")) {
                return false;
            }
        }
        return defaultValue;
    }

    public static boolean parseBoolean(String s, boolean defaultValue) {
        return toBoolean(s, defaultValue);
    }

    /** "true" or "false", as stored in settings and written in scripts. */
    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    public static String boolToString(boolean value) {
        return booleanToString(value);
    }

    public static String fromBoolean(boolean value) {
        return booleanToString(value);
    }

    public static String toJsBoolean(boolean value) {
        return booleanToString(value);
    }

    // ---- Files ----

    /** The part of a path or URL after its last '/' or '\'. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Whichever separator comes last wins, so mixed paths work; with neither, pos is -1 and
        // the whole text is returned.
        int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return pos >= 0 ? path.substring(pos + 1) : path;
    }

    public static String fileNameOf(String path) {
        return getFileName(path);
    }

    /** The file name of a path, for log messages. */
    public static String l(String path) {
        return getFileName(path);
    }

    /** The file name of a URL, without its query or fragment. */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        // The name ends at the first '?' or '#', whichever comes first: "a/b.mp3#t?x" gives
        // "b.mp3".
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return getFileName(url.substring(0, end));
    }

    /** The extension of the file name without its dot, or "" when it has none. */
    public static String getExtension(String fileName) {
        String name = getFileName(fileName);
        if (name == null) {
            return "";
        }
        int pos = name.lastIndexOf('.');
        // Uses the last dot of the file name only: "a.tar.gz" gives "gz", "v1.2/file" gives "".
        return pos >= 0 ? name.substring(pos + 1) : "";
    }

    public static String getFileExtension(String fileName) {
        return getExtension(fileName);
    }

    public static boolean hasExtension(String fileName, String extension) {
        return getExtension(fileName).equalsIgnoreCase(extension);
    }

    /** The path without the extension of its file name. */
    public static String removeExtension(String path) {
        String name = getFileName(path);
        int pos = name.lastIndexOf('.');
        // The cut is measured from the end of the path so the folder is kept: "dir.x/a.b.mp3"
        // gives "dir.x/a.b".
        return pos < 0 ? path : path.substring(0, path.length() - name.length() + pos);
    }

    /** The file name of a path without its extension. */
    public static String getBaseName(String path) {
        return removeExtension(getFileName(path));
    }

    public static String labelFromFilename(String fileName) {
        return getBaseName(fileName);
    }

    /** The path trimmed and with '/' as its separator. */
    public static String normalizePath(String path) {
        return path == null ? null : path.trim().replace('\\', '/');
    }

    public static String normalizeFileName(String fileName) {
        return normalizePath(fileName);
    }

    /** The name trimmed and in Unicode normal form C. */
    public static String normalizeName(String name) {
        return name == null ? null : normalize(name.trim());
    }

    /** The text with each character that a file name may not hold replaced by '_'. */
    public static String sanitizeFileName(String fileName) {
        // Each character is replaced by exactly one '_', so the length is kept.
        return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /** The text with each character other than a letter or digit replaced by '_'. */
    public static String toSafeName(String s) {
        return s.replaceAll("[^\\p{L}\\p{N}]", "_");
    }

    // ---- Links and commands ----

    /**
     * The command of a link from a page: a local (file:) URL loses its folder part, and %-escapes
     * are decoded ('+' stays). Other URLs are only decoded.
     */
    public static String decodeLink(String url) {
        if (url == null) {
            return "";
        }
        String s = url.trim();
        if (s.startsWith("file:")) {
            // The folder is cut before decoding, so an encoded "%2F" in the name stays part of it.
            s = s.substring(s.lastIndexOf('/') + 1);
        }
        return decodePercent(s);
    }

    private static String decodePercent(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A run of adjacent escapes is decoded as one byte sequence so multi-byte UTF-8 works:
            // "%C3%A9" gives "é". Bytes that are not valid UTF-8 become U+FFFD.
            if (isEscape(s, i)) {
                bytes.reset();
                while (isEscape(s, i)) {
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 3;
                }
                sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static boolean isEscape(String s, int i) {
        // Both hex digits must lie inside the text; any other '%' is kept as is, so "100%" stays.
        return i + 2 < s.length() && s.charAt(i) == '%'
                && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0;
    }

    public static String decodeUrl(String url) {
        return decodeLink(url);
    }

    public static String normalizeCommand(String command) {
        return decodeLink(command);
    }

    public static String getFormattedString(String href) {
        return decodeLink(href);
    }

    public static String extractLinkTarget(String link) {
        return decodeLink(link);
    }

    /** The decoded link, or null for null. */
    public static String normalizeUrl(String url) {
        return url == null ? null : decodeLink(url);
    }

    // ---- Verse ids ----

    /** True for an element id that names a verse, such as "12", "12a" or "v12-14b+2". */
    public static boolean isVerseId(String id) {
        if (isEmpty(id)) {
            return false;
        }
        int start = id.charAt(0) == 'v' ? 1 : 0;
        // After an optional 'v' a digit must follow; "v" alone is false.
        return id.length() > start && Character.isDigit(id.charAt(start));
    }

    /**
     * The verse part of an element id: the "+" suffix is cut, then anything after the first
     * number or range, so "v12-14b+2" gives "v12-14".
     */
    public static String getVerseId(String id) {
        String result = id;
        int plus = result.indexOf('+');
        // plus > 0, so a '+' at the very start is not cut. id must not be null; text with no
        // digits keeps everything left after the cut.
        if (plus > 0) {
            result = result.substring(0, plus);
        }
        Matcher m = NUMBER_OR_RANGE.matcher(result);
        if (m.find()) {
            result = result.substring(0, m.end());
        }
        return result;
    }

    /** True for a fragment key that starts with a verse number, such as "3a". */
    public static boolean isVerseKey(String key) {
        // Unlike isVerseId, a leading 'v' is not allowed: "v3" is false.
        return isNotEmpty(key) && Character.isDigit(key.charAt(0));
    }

    /** The verse number or range a fragment key starts with: "3a" gives "3". */
    public static String verseKeyOf(String key) {
        // A range is kept whole: "3-5b" gives "3-5".
        return getVerseId(key);
    }

    /** True for a label with a sequence number, such as "12+2". */
    public static boolean isNumbered(String label) {
        // Only a '+' followed by digits at the very end counts: "12+" is false.
        return label != null && NUMBERING.matcher(label).find();
    }

    /** The label without its sequence number: "12+2" gives "12". */
    public static String stripNumbering(String label) {
        // label must not be null; a label without a sequence number is returned unchanged.
        return NUMBERING.matcher(label).replaceFirst("");
    }

    /** True for a value that names a file (has an extension). */
    public static boolean isResolvedValue(String value) {
        // The value is trimmed first, so "a/b.mp3 " counts; "Gen" does not.
        return isNotBlank(value) && isNotEmpty(getExtension(value.trim()));
    }

    /** The file name that a resolved value names. */
    public static String getResolvedValue(String value) {
        return getFileName(value.trim());
    }

    /** The text made fit for an HTML id: characters other than letters, digits, '-' and '_' become '_'. */
    public static String toIdentifier(String s) {
        return s == null ? "" : s.replaceAll("[^\\p{L}\\p{N}_-]", "_");
    }

    // ---- Text ----

    /** The text in Unicode normal form C. */
    public static String normalize(String s) {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /** A marker or style name without its backslash, level number or closing '*': "\s2" gives "s". */
    public static String normalizeMarker(String marker) {
        // Trimmed first so trailing spaces do not hide the decoration: "\add*" gives "add"; a
        // marker of only digits gives "".
        return marker == null ? "" : MARKER_DECORATION.matcher(marker.trim()).replaceAll("");
    }

    public static String normalizeStyle(String style) {
        return normalizeMarker(style);
    }

    /** The text without HTML tags and USFM markers. */
    public static String stripFormatting(String s) {
        return s == null ? "" : FORMATTING.matcher(s).replaceAll("");
    }

    /** The text with control characters removed. */
    public static String cleanText(String s) {
        // \p{Cntrl} here covers only the ASCII controls 0x00 to 0x1F and 0x7F.
        return s == null ? null : s.replaceAll("\\p{Cntrl}", "");
    }

    /** The text with each control character (line breaks and tabs too) replaced by a space. */
    public static String filter(String s) {
        // Each control becomes one space, so the length is kept.
        return s == null ? null : s.replaceAll("\\p{Cntrl}", " ");
    }

    public static String removeDigits(String s) {
        return s.replaceAll("[0-9]", "");
    }

    /** The text with its \\uXXXX escapes turned into characters. */
    public static String unescape(String s) {
        Matcher m = UNICODE_ESCAPE.matcher(s);
        StringBuffer sb = new StringBuffer(s.length());
        while (m.find()) {
            char c = (char) Integer.parseInt(m.group(1), 16);
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The apostrophe as a numeric reference keeps single-quoted attribute values
                // intact.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The first characters of the text, at most length of them. */
    public static String left(String s, int length) {
        // A negative length gives "".
        return s.length() <= length ? s : s.substring(0, Math.max(0, length));
    }

    public static String truncate(String s, int length) {
        return left(s, length);
    }

    public static String substringTo(String s, int end) {
        return left(s, end);
    }

    /** The last characters of the text, at most count of them. */
    public static String lastChars(String s, int count) {
        return s.length() <= count ? s : s.substring(s.length() - count);
    }

    /** The text cut or padded with spaces to exactly the length. */
    public static String toFixedLength(String s, int length) {
        StringBuilder sb = new StringBuilder(left(s, length));
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** The text in groups of size characters separated by spaces: "ABCDEF" gives "AB CD EF". */
    public static String groupCharacters(String s, int size) {
        StringBuilder sb = new StringBuilder();
        // size must be at least 1; the last group may be shorter: "ABCDE" in twos gives "AB CD E".
        for (int i = 0; i < s.length(); i += size) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(s, i, Math.min(s.length(), i + size));
        }
        return sb.toString();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masked to 0 to 255 first, so byte -1 gives "FF".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static int countChar(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /** True when the text is not empty and every character is c. */
    public static boolean consistsOf(String s, char c) {
        return isNotEmpty(s) && countChar(s, c) == s.length();
    }

    /**
     * True for a filter with text: "C01" (a collection) as well as "C01|JHN" (a book in it); the
     * parts are split at '|'.
     */
    public static boolean hasSeparator(String s) {
        return isNotEmpty(s);
    }

    /** True when the first letter of the text is upper case. */
    public static boolean isCapitalized(String s) {
        // Non-letters are skipped, so "3 John" is true; text with no letter gives false.
        for (int i = 0; s != null && i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) {
                return Character.isUpperCase(s.charAt(i));
            }
        }
        return false;
    }

    /** True for a character that belongs inside a word besides letters and digits: marks, joiners and '_'. */
    public static boolean isWordChar(char c) {
        // The zero-width non-joiner and joiner are format characters, not marks, so they are
        // listed on their own.
        int type = Character.getType(c);
        return c == '_' || c == '\u200C' || c == '\u200D'
                || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    /** True when the first character with a strong direction is right-to-left. */
    public static boolean isRtl(String s) {
        for (int i = 0; s != null && i < s.length(); i++) {
            // Digits, spaces and punctuation have weak or neutral direction and are skipped; text
            // with no strong character gives false.
            byte d = Character.getDirectionality(s.charAt(i));
            if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
            if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
        }
        return false;
    }

    /** The part at the index when the text is split at '-', or "" when there is none. */
    public static String getPart(String s, int index) {
        // index must not be negative.
        List<String> parts = split(s, '-');
        return index < parts.size() ? parts.get(index) : "";
    }

    // ---- Lists ----

    /** The text split into its lines. */
    public static List<String> split(String s) {
        return splitLines(s);
    }

    /** The text split at "\r\n", "\n" or "\r"; empty lines are kept. */
    public static List<String> splitLines(String s) {
        List<String> result = new ArrayList<>();
        if (s != null) {
            // Limit -1 keeps trailing empty lines, so "a\n" gives ["a", ""]; "\r\n" is tried first
            // so it counts as one break.
            Collections.addAll(result, s.split("\r\n|\n|\r", -1));
        }
        return result;
    }

    /** The text split at each separator; empty parts are kept. */
    public static List<String> split(String s, char separator) {
        return split(s, separator, false);
    }

    public static List<String> splitOn(String s, char separator) {
        return split(s, separator);
    }

    public static List<String> splitBy(String s, char separator) {
        return split(s, separator);
    }

    /** The text split at each separator, each part trimmed when asked. */
    public static List<String> split(String s, char separator, boolean trim) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) >= 0) {
            String part = s.substring(start, pos);
            result.add(trim ? part.trim() : part);
            start = pos + 1;
        }
        // The last part is always added: "a,," gives ["a", "", ""] and "" gives [""]; null gives
        // an empty list.
        String part = s.substring(start);
        result.add(trim ? part.trim() : part);
        return result;
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            // A null item is written as "null".
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    public static void sortStrings(List<String> list) {
        // Natural String order is case-sensitive by UTF-16 code unit, so "Z" sorts before "a".
        Collections.sort(list);
    }

    /** Sorts the list longest first, so a longer word is met before a shorter one it holds. */
    public static void sortByLength(List<String> list) {
        // List.sort is stable, so strings of equal length keep their order.
        list.sort(Comparator.comparingInt(String::length).reversed());
    }

    /** Removes repeated entries from the list, keeping the first of each in place. */
    public static <T> void removeDuplicates(List<T> list) {
        // The list must allow clear and addAll; equality follows equals and hashCode.
        List<T> unique = new ArrayList<>(new LinkedHashSet<>(list));
        list.clear();
        list.addAll(unique);
    }
}
