package app.scripture;

/**
 * One match of a text search: the reference found and the text around the match, and where the
 * match is (collection id, book code, chapter number and verse) so that it can be opened.
 */
public class SearchResult {

    private final String reference;
    private final String text;
    /**
     * Built with the two-argument constructor, the location stays empty: "" for the ids and verse,
     * and chapter 0.
     */
    private String collectionId = "";
    private String bookCode = "";
    private int chapter;
    private String verse = "";

    public SearchResult(String reference, String text) {
        this.reference = reference;
        this.text = text;
    }

    /**
     * Chains to the two-argument constructor first, then replaces the empty location defaults.
     */
    public SearchResult(String reference, String text, String collectionId, String bookCode, int chapter, String verse) {
        this(reference, text);
        this.collectionId = collectionId;
        this.bookCode = bookCode;
        this.chapter = chapter;
        this.verse = verse;
    }

    public String getReference() {
        return reference;
    }

    public String getText() {
        return text;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getBookCode() {
        return bookCode;
    }

    public int getChapter() {
        return chapter;
    }

    public String getVerse() {
        return verse;
    }
}
