package app.scripture;

/**
 * The book table under the name the assistant filters use.
 */
public class BookCodeUtils extends BookNames {
}
