package app.scripture;

/**
 * An extra page in a book.
 */
public class ExtraChapter extends DocumentItem {
}
