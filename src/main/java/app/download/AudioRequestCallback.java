package app.download;

import app.download.base.ChapterDownloadItem;
import app.html.DownloadItem;

/**
 * Follows the download queue: each call comes on the main thread.
 */
public interface AudioRequestCallback
{
  /** The download URL of a chapter could not be fetched; the queue was cleared. */
  void onEventFailed(ChapterDownloadItem item);

  /** A download failed; the queue was cleared. */
  void onFailed(DownloadItem item);

  /**
   * A download was cancelled. Unlike onFailed and onEventFailed, this does not state that the
   * queue was cleared.
   */
  void onCancelled(DownloadItem item);

  /** A download finished and its file was saved. */
  void onComplete(DownloadItem item);

  /** A download made progress. */
  void onStarted(DownloadItem item);

  /** The chapter's file was already on the device, so nothing was downloaded. */
  void onEventError(ChapterDownloadItem item);
}
