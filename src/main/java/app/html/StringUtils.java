package app.html;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for strings shared by the whole app.
 */
public final class StringUtils {

    private StringUtils() {
    }

    // ---- Emptiness ----

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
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

    // ---- Numbers ----

    /** The integer value of the text, or 0 when it is not a number. */
    public static int toInt(String s) {
        return toInt(s, 0);
    }

    /** The integer value of the text, or the default when it is not a number. */
    public static int toInt(String s, int defaultValue) {
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return defaultValue;
    }

    public static int parseInt(String s) {
        return toInt(s);
    }

    public static int parseInt(String s, int defaultValue) {
        return toInt(s, defaultValue);
    }

    /** The number padded with leading zeros to the given number of digits. */
    public static String padNumber(int number, int digits) {
        return String.format(java.util.Locale.US, "%0" + digits + "d", number);
    }

    // ---- Booleans ----

    /** "true"/"yes"/"1" are true, "false"/"no"/"0" false; anything else gives the default. */
    public static boolean toBoolean(String s, boolean defaultValue) {
        if (s != null) {
            String value = s.trim();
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

    // ---- Files ----

    /** The part of a path or URL after its last '/' or '\'. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return pos >= 0 ? path.substring(pos + 1) : path;
    }

    /** The extension of the file name without its dot, or "" when it has none. */
    public static String getExtension(String fileName) {
        String name = getFileName(fileName);
        if (name == null) {
            return "";
        }
        int pos = name.lastIndexOf('.');
        return pos >= 0 ? name.substring(pos + 1) : "";
    }

    // ---- Text ----

    /** The text in Unicode normal form C. */
    public static String normalize(String s) {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /** The text split at each newline. */
    public static List<String> split(String s) {
        return split(s, '\n');
    }

    /** The text split at each separator; empty parts are kept. */
    public static List<String> split(String s, char separator) {
        return split(s, separator, false);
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
        String part = s.substring(start);
        result.add(trim ? part.trim() : part);
        return result;
    }
}
