/*
 * Callback pair reporting when a DownloadItem starts and when it finishes.
 */
package app.media.compose;

import app.html.DownloadItem;

public interface ItemCallback {
    void onItemFinished(DownloadItem item);

    void onItemStarted(DownloadItem item);
}
