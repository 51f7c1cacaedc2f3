package app.media2;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import app.html.StringUtils;

import java.io.File;

public abstract class FontLoader {

    /**
     * Loads a font from a file path when that file exists, otherwise from the assets. Gives null
     * when the path is empty or the font cannot be read.
     */
    public static Typeface loadTypeface(Context context, String fontFile) {
        if (StringUtils.isEmpty(fontFile)) {
            return null;
        }
        try {
            File file = new File(fontFile);
            if (file.isFile()) {
                return Typeface.createFromFile(file);
            }
            return Typeface.createFromAsset(context.getAssets(), fontFile);
        } catch (RuntimeException e) {
            Log.e("AB-Fonts", "Unable to load font " + fontFile + ": " + e.getMessage());
            return null;
        }
    }
}
