package app.download;

import app.audio.FilesetVariant;
import app.audio.MediaItem;
import app.audio.MediaKind;
import app.media.compose.AudioFileRequest;
import app.scripture.BookDocument;

/**
 * A request for the audio file of a book's media item, made for one playlist item (or none). Each
 * request gets the next number, so a newer search replaces an older one.
 */
public class AudioRequest extends AudioFileRequest {
    /**
     * Shared by all requests and kept for the life of the process, so ids keep rising from 1.
     */
    private static int lastRequestId = 0;

    private final BookDocument book;
    private final AudioItem audioItem;
    private boolean found = false;

    public AudioRequest(BookDocument book, FilesetVariant variant, MediaItem media, AudioItem audioItem) {
        // Pre-increment: the first request gets id 1 and the next gets 2.
        super(++lastRequestId, variant, MediaKind.AUDIO, media);
        this.book = book;
        this.audioItem = audioItem;
    }

    public BookDocument getBook() {
        return book;
    }

    /** The playlist item the file is for; null for a file played on its own. */
    public AudioItem getAudioItem() {
        return audioItem;
    }

    /** The chapter of the item's segment; 0 without one. */
    public int getChapterNumber() {
        // The segment's index is used as the chapter number.
        return ((audioItem != null) && (audioItem.getSegment() != null)) ? audioItem.getSegment().getIndex() : 0;
    }

    /** Records whether the file was already on the device when it was looked up. */
    public void setFound(boolean found) {
        this.found = found;
    }
}
