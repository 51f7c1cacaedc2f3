package app.media.compose;

/**
 * Receives the action path of a media notification button, e.g.
 * "androidx.media3.ui.notification.play".
 */
public interface PathListener {
    void onPathFound(String path);
}
