package app.common;

/**
 * Process-wide switches of the app.
 */
public final class AppState {
    /**
     * volatile, so a change made on one thread is seen by audio searches running on background
     * threads.
     */
    private static volatile boolean audioSearchDisabled = false;

    private AppState() {
    }

    /**
     * True when books must not be searched for audio files; off unless the app turns it on.
     */
    public static boolean isAudioSearchDisabled() {
        return audioSearchDisabled;
    }
}
