package app.notification;

/**
 * Shows how far the audio downloads have got; the app's notification backend is one.
 */
public interface DownloadNotifier {
    void showDownloadProgress(String title, String message, int progress);
}
