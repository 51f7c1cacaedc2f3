package app.player;

/**
 * Told that a file search is still running, so a progress dialog can be shown.
 */
public interface ProgressListener {
    /**
     * No amount is passed; each call only says the search goes on.
     */
    void onProgress();
}
