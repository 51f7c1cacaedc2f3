package imaging;

import android.content.Context;

import app.scripture.BibleSession;

/**
 * Helper for the images a page offers for editing, shared by the screens through the application.
 */
public class ImageEditorHelper {
    private final Context context;
    private final BibleSession session;

    /**
     * Holds the given context and session; reset() does not clear them.
     */
    public ImageEditorHelper(Context context, BibleSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Called before each page render; the helper keeps no editing state between renders yet.
     */
    public void reset() {
    }
}
