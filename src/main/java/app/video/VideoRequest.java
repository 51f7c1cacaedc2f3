package app.video;

/**
 * A video to download: its file name and remote URL come from the video item.
 */
public class VideoRequest extends VideoDownloadItem
{
  private final VideoItem video;

  public VideoRequest(VideoItem video)
  {
    this.video = video;
    setUrl(video.getOnlineUrl());
  }

  @Override
  public String getFileName()
  {
    return video.getFilename();
  }

  @Override
  public String getFilesetId()
  {
    return video.getFilesetId();
  }
}
