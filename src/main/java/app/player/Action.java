package app.player;

/**
 * A step run once the work before it has finished.
 */
public interface Action {
    /**
     * No result is passed, only that the earlier work has finished.
     */
    void onComplete();
}
