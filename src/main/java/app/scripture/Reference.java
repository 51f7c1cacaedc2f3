package app.scripture;

/**
 * A scripture reference under the name the chapter screen, downloads and renderer use.
 */
public class Reference extends LookupOptions {
    /**
     * Adds no state of its own; each constructor passes its arguments unchanged to LookupOptions.
     */
    public Reference(String text) {
        super(text);
    }

    public Reference(String collectionId, String bookCode, int chapter) {
        super(collectionId, bookCode, chapter);
    }

    public Reference(String bookCode, int chapter, String verses) {
        super(bookCode, chapter, verses);
    }
}
