package app.html;

import app.media.compose.AudioFileRequest;

/**
 * The chapter downloads of one book, queued together. The request that waits for them rides on
 * every item, so whichever completes can resume it.
 */
public class DownloadBatch extends DownloadQueue
{
  /** The item that runs first; it stands for the batch in the progress display. */
  public DownloadItem build()
  {
    // An empty batch throws IndexOutOfBoundsException.
    return get(0);
  }

  public DownloadBatch getQueue()
  {
    return this;
  }

  public void enqueue(AudioFileRequest request)
  {
    // Only items already in the batch get the request; items added later do not.
    for (DownloadItem item : this) {
      item.setRequest(request);
    }
  }
}
