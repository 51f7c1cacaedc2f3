/*
 * Declares four notifications, each given a DownloadResult, for a download's start, finish, error
 * and cancellation.
 */
package app.views;

import app.player.DownloadResult;

/**
 * Told how a video download goes.
 */
public interface DownloadCallback {
    void onDownloadStarted(DownloadResult result);

    void onDownloadFinished(DownloadResult result);

    void onDownloadError(DownloadResult result);

    void onDownloadCancelled(DownloadResult result);
}
