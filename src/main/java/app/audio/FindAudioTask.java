package app.audio;

import android.os.AsyncTask;

import app.download.AudioRequest;
import app.html.StringUtils;
import app.media.compose.AudioPathResolver;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Segment;

/**
 * Looks, off the main thread, for the files of a book's downloaded or folder audio. As in
 * AudioBaseFragment.FindFileTask, a found path is stored on the media item and the item is
 * flagged, so playback opens the local file instead of streaming or downloading it.
 */
public class FindAudioTask extends AsyncTask<Void, Void, Void> {
    private AudioPathResolver finder;
    private BibleSession appDefinition;
    private BookDocument book;

    public void setFinder(AudioPathResolver finder) {
        this.finder = finder;
    }

    public void setAppDefinition(BibleSession appDefinition) {
        this.appDefinition = appDefinition;
    }

    public void setBook(BookDocument book) {
        this.book = book;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Sections come back untyped and each is cast to Segment; any other kind of section throws
        // ClassCastException.
        for (Object section : book.getSections()) {
            Segment segment = (Segment) section;
            // Only a segment's main track is searched.
            if (segment.hasMainTrack()) {
                findFile(segment.getMain());
            }
        }
        return null;
    }

    /**
     * Only FCBH, DOWNLOAD and FOLDER items not yet flagged are searched.
     */
    private void findFile(MediaItem item) {
        FilesetKind kind = item.getMediaType();
        // A flagged item already holds a found path, so searching it again would only repeat the
        // work.
        if (item.isFlagged() || (kind != FilesetKind.FCBH && kind != FilesetKind.DOWNLOAD && kind != FilesetKind.FOLDER)) {
            return;
        }
        // With no matching fileset variant there is nothing to build a request from, so the item
        // is left as it is.
        FilesetVariant variant = appDefinition.findMedia(item);
        if (variant != null) {
            String path = finder.findAudio(new AudioRequest(book, variant, item, null), null);
            // A null or empty path leaves the item unflagged and its URL unchanged, so a later run
            // searches it again.
            if (StringUtils.isNotEmpty(path)) {
                item.setUrl(path);
                item.setFlagged(true);
            }
        }
    }
}
