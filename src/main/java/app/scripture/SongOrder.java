package app.scripture;

/**
 * Orders of a song book's list: by the book's own order (its text entries) or by song title (its
 * secondary entries). The key is the form kept in a fragment's arguments.
 */
public enum SongOrder {
    /**
     * The keys are saved in fragment arguments; renaming one makes saved arguments fall back to
     * BY_SONG_NUMBER.
     */
    BY_SONG_NUMBER("song-number"),
    BY_SONG_TITLE("song-title");

    private final String key;

    SongOrder(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * An unknown or null key gives BY_SONG_NUMBER.
     */
    public static SongOrder fromKey(String key) {
        for (SongOrder order : values()) {
            // Calling equals on the stored key keeps a null argument from throwing; it simply
            // matches nothing.
            if (order.key.equals(key)) {
                return order;
            }
        }
        return BY_SONG_NUMBER;
    }
}
