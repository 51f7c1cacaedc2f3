package bookmarks;

import java.util.ArrayList;

/**
 * The session's bookmarks: the reading history, as references. The loaded flag tells whether the
 * history file has been read, so an empty store that was never loaded does not wipe saved history.
 */
public class BookmarkStore extends ArrayList {
    /**
     * A new store counts as not loaded until setLoaded(true) is called.
     */
    private boolean loaded = false;

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
