package app.util;

import android.graphics.Color;

import app.media2.ViewUtils;

/**
 * Colour conversions for page scripts.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * A CSS colour as the script array [red, green, blue] that the page's fade() takes, e.g.
     * "#ff8000" gives "[255, 128, 0]". An unreadable colour gives white.
     */
    public static String toRgbString(String color) {
        // Alpha is dropped: only the red, green and blue channels reach the script array.
        int value = ViewUtils.parseColorOrDefault(color, Color.WHITE);
        return "[" + Color.red(value) + ", " + Color.green(value) + ", " + Color.blue(value) + "]";
    }
}
