package app.player;

/**
 * Told once the thing waited for is ready.
 */
public interface ReadyListener {
    /**
     * Carries no value, only the fact that the wait is over.
     */
    void onReady();
}
