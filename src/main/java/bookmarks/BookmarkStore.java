package bookmarks;

import java.util.ArrayList;

/**
 * The session's bookmarks.
 */
public class BookmarkStore extends ArrayList {
}
