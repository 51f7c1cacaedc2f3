package app.scripture;

/**
 * An appendix in a book.
 */
public class Appendix extends BookPart {
}
