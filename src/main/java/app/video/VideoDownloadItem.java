package app.video;

import app.html.DownloadItem;

/**
 * A video file in the download queue.
 */
public abstract class VideoDownloadItem extends DownloadItem
{
}
