package catalog;

import app.scripture.BookDocument;

/**
 * Asks for a book to be read from a collection: the book's asset path and the book it fills.
 */
public class CollectionRequest {

    private final String bookId;
    private final BookDocument book;

    /**
     * Both values are stored as given, and null is not checked.
     */
    public CollectionRequest(String bookId, BookDocument book) {
        this.bookId = bookId;
        this.book = book;
    }

    public String getBookId() {
        return bookId;
    }

    public BookDocument getBook() {
        return book;
    }
}
