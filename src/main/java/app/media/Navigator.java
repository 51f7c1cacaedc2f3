package app.media;

/**
 * What the application hands out to move between books and chapters; the data manager is it.
 */
public interface Navigator {
    /**
     * Brings the saved reading state in step with the session: the plans' dates and the readings
     * read.
     */
    void update();
}
