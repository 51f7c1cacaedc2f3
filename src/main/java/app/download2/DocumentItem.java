/*
 * Holds the display and selection state of one downloads-page row, filled in through its setters.
 * The id is fixed at creation and also serves as the chapter number. The chapter's audio is not
 * stored: it is looked up through the row's book on each call.
 */
package app.download2;

import app.audio.MediaItem;
import app.html.StringUtils;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.Segment;

import java.util.Date;

/**
 * One row of the downloads page: a collection, a book or a chapter, identified by its code (the
 * chapter number for chapter rows).
 */
public class DocumentItem {
    private final String id;
    private final DocumentKind kind;
    private String name = "";
    /**
     * A new row is selectable, unchecked and not downloaded yet, with zero progress and size.
     */
    private DocumentState state = DocumentState.NOT_DOWNLOADED_YET;
    private int progress = 0;
    private boolean selectable = true;
    private boolean checked = false;
    private Document document;
    private BookDocument book;
    private long size = 0;
    /**
     * Stays null until setDate is called; hasDate reports whether it has been set.
     */
    private Date date;

    public DocumentItem(String id, DocumentKind kind) {
        this.id = id;
        this.kind = kind;
    }

    public String getId() {
        return id;
    }

    public DocumentKind getKind() {
        return kind;
    }

    public int getChapterNumber() {
        // Parsed from the id on each call, so an id of "12" gives 12. This is only meaningful for
        // chapter rows.
        return StringUtils.parseInt(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DocumentState getState() {
        return state;
    }

    public void setState(DocumentState state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean hasProgress() {
        // A progress of 0 counts as no progress, so hasProgress is false until a positive value is
        // set.
        return progress > 0;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        // Flips the checked flag whether or not the row is selectable.
        checked = !checked;
    }

    /** The collection. */
    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /** The book, for book and chapter rows. */
    public BookDocument getBook() {
        return book;
    }

    public void setBook(BookDocument book) {
        this.book = book;
    }

    /**
     * The chapter's main audio, for chapter rows; null otherwise.
     */
    public MediaItem getMediaItem() {
        // Uses the chapter number from the id to find the book's segment. The result is null when
        // there is no book or no segment with that number.
        Segment segment = book != null ? book.getSectionByNumber(getChapterNumber()) : null;
        return segment != null ? segment.getMain() : null;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean hasSize() {
        // A size of 0 is treated as unknown.
        return size > 0;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean hasDate() {
        return date != null;
    }
}
