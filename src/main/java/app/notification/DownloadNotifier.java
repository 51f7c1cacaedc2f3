package app.notification;

/**
 * Shows how far the audio downloads have got; the app's notification backend is one.
 */
public interface DownloadNotifier {
    void showDownloadProgress(String title, String message, int progress);

    /**
     * Removes the download notification, as when its download is cancelled.
     */
    void hideDownloadProgress();
}
