package fonts;

import android.content.Context;

import app.media.AppContext;

/**
 * Stores a chosen font under its setting's preference.
 */
public final class FontUtils {
    private FontUtils() {
    }

    public static void applyFont(Context context, FontInfo font) {
        AppContext app = (AppContext) context.getApplicationContext();
        // apply() writes to disk in the background, while the new value can be read from the
        // preferences at once.
        app.getPreferences().edit().putString(font.getKey(), font.getFamily()).apply();
    }
}
