package app.media.compose;

/**
 * Reports on an audio clip or slideshow being composed.
 */
public interface ComposeCallback {
    /** Progress: a message and the seconds encoded so far. */
    void a(String message, int seconds);

    /** Done: a message naming the file written. */
    void b(String message);

    void onFailure(String message);
}
