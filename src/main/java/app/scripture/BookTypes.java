package app.scripture;

/**
 * The book table under the name the renderer and the configuration handler use.
 */
public class BookTypes extends BookNames {
}
