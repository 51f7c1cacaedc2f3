package app.playlist;

import app.scripture.BibleSession;
import app.scripture.Document;

public abstract class PlaylistUtils {

    /**
     * 1 when the active book is laid out right to left, otherwise 0 (also when there is no book).
     */
    public static int getOrientation(BibleSession library) {
        Document book = library.getActiveBook();
        // Only a set default style gives 1.
        return book != null && book.isDefaultStyleSet() ? 1 : 0;
    }
}
