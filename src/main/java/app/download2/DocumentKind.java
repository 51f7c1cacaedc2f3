package app.download2;

/**
 * The level a downloads page lists: the collections, the books of one collection, or the
 * chapters of one book.
 */
public enum DocumentKind {
    BOOK_COLLECTION,
    BOOK,
    /**
     * Chapter rows use the chapter number as their id.
     */
    CHAPTER
}
