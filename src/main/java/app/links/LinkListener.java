package app.links;

import annotations.HighlightSet;

import app.annotation.Annotation;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.Notes;
import app.video.VideoItem;

/**
 * The host of the reading pages, told about the links tapped on a page. The index of a footnote,
 * cross reference, link or image is its position in the page's notes.
 */
public interface LinkListener {
    /**
     * The collection is the document the reference belongs to.
     */
    void goToReference(Document collection, LookupOptions reference, int mode);

    void goToScreen(int index, int mode);

    /**
     * The index picks the footnote within the given notes, the same way as for cross references,
     * links and images.
     */
    void showFootnote(Document collection, int index, Notes notes);

    void showCrossReference(Document collection, int index, Notes notes);

    void showLink(Document collection, int index, Notes notes);

    void showCollectionChapter(Document collection, int chapter);

    /**
     * Images take no collection; the notes alone locate them.
     */
    void showImage(int index, Notes notes);

    void showNote(Annotation note);

    void showPlan(HighlightSet progress);

    void onVideoDownload(VideoItem video);

    void onBack();
}
