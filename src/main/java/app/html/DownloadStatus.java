package app.html;

/**
 * Where a queued download has got to.
 */
public enum DownloadStatus
{
  /**
   * A fresh DownloadItem has no status, which matches none of these.
   */
  FETCHING_DOWNLOAD_LOCATION,
  DOWNLOAD_SUCCESSFUL,
  DOWNLOAD_FAILED,
  DOWNLOAD_CANCELLED
}
