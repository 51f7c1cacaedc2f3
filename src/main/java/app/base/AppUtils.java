package app.base;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers shared by the reader screens.
 */
public final class AppUtils {
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private static final AtomicInteger lastFragmentId = new AtomicInteger(0);

    private AppUtils() {
    }

    /**
     * A new id for each fragment made in this process.
     */
    public static int nextFragmentId() {
        // incrementAndGet keeps ids unique even when fragments are made on several threads at
        // once.
        return lastFragmentId.incrementAndGet();
    }

    /**
     * Text for use inside a double-quoted script string: backslashes, quotes and line breaks are
     * escaped.
     */
    public static String escapeJs(String text) {
        // Null gives an empty string, never the text "null".
        if (text == null) {
            return "";
        }
        // Backslashes are escaped first, or those added for quotes would be doubled again.
        // Example: a"b then a line break then c becomes a\"b\nc. Carriage returns are dropped.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\r", "").replace("\n", "\\n");
    }
}
