package app.media.compose;

import app.html.DownloadItem;

/**
 * Told when a downloaded file has been saved, or saving it failed.
 */
public interface LevelType {
    void onComplete(DownloadItem item);

    void onError(DownloadItem item);
}
