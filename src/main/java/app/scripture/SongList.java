package app.scripture;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs of a song book in list order.
 */
public class SongList extends ArrayList<Song> {
    /**
     * Replaces the songs with the given ones.
     */
    public void setItems(List<Song> songs) {
        // Songs held before are dropped, not merged with the new ones.
        clear();
        addAll(songs);
    }
}
