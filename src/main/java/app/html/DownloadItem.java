package app.html;

import app.media.compose.AudioFileRequest;

/**
 * One file in the download queue: its remote URL, status, progress and error. Subclasses say
 * which file it is.
 */
public abstract class DownloadItem
{
  private String url;
  /**
   * Null until set, so a new item is neither cancelled nor complete.
   */
  private DownloadStatus status;
  private int progress = 0;
  private String error;
  private int errorCode = 0;
  /**
   * -1 means the system DownloadManager does not hold this download.
   */
  private long downloadId = -1;
  private AudioFileRequest request;

  public abstract String getFileName();

  public abstract String getFilesetId();

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public boolean hasUrl()
  {
    // Goes through getUrl, so subclasses that keep the URL elsewhere are checked the same way.
    return StringUtils.isNotEmpty(getUrl());
  }

  public void setStatus(DownloadStatus status)
  {
    this.status = status;
  }

  public boolean isCancelled()
  {
    return status == DownloadStatus.DOWNLOAD_CANCELLED;
  }

  public int getProgress()
  {
    return progress;
  }

  public void setProgress(int progress)
  {
    this.progress = progress;
  }

  public String getError()
  {
    return error;
  }

  public void setError(String error)
  {
    this.error = error;
  }

  public void setErrorCode(int errorCode)
  {
    this.errorCode = errorCode;
  }

  /**
   * True when the system DownloadManager holds this download under getDownloadId.
   */
  public boolean usesDownloadManager()
  {
    return downloadId >= 0;
  }

  public long getDownloadId()
  {
    return downloadId;
  }

  /** True once the file was downloaded and saved. */
  public boolean isComplete()
  {
    // Only DOWNLOAD_SUCCESSFUL counts; a failed or cancelled item is not complete.
    return status == DownloadStatus.DOWNLOAD_SUCCESSFUL;
  }

  /** The file request that waits for this download; it is resumed when the download completes. */
  public AudioFileRequest getRequest()
  {
    return request;
  }

  public void setRequest(AudioFileRequest request)
  {
    this.request = request;
  }
}
