package app.media;

/**
 * What the application hands out to move between books and chapters; the data manager is it.
 */
public interface Navigator {
}
