package app.download.base;

import app.audio.FilesetVariant;
import app.html.StringUtils;
import app.media.MediaFileManager;
import app.scripture.BibleSession;
import app.scripture.BookDocument;

/**
 * What every media downloader has: the session whose filesets it downloads and the app's file
 * store.
 */
public abstract class DownloaderBase
{
  private final BibleSession session;
  private final MediaFileManager mediaManager;

  protected DownloaderBase(BibleSession session, MediaFileManager mediaManager)
  {
    // Both are kept for subclasses, which reach them only through getSession and getMediaManager.
    this.session = session;
    this.mediaManager = mediaManager;
  }

  /**
   * The folder for downloaded media of the given folder name.
   */
  public abstract String getMediaFolder(String folderName);

  /**
   * The path of the chapter's audio file on the device, or "" when it is not there.
   */
  public abstract String getAudioFilePath(BookDocument document, FilesetVariant filesetVariant, String fileName);

  protected BibleSession getSession()
  {
    return session;
  }

  protected MediaFileManager getMediaManager()
  {
    return mediaManager;
  }

  /**
   * A DOWNLOAD fileset's files lie under its address (the "address" of the audio source).
   */
  protected String getDownloadUrl(FilesetVariant filesetVariant, String fileName)
  {
    String address = StringUtils.nullToEmpty(filesetVariant.getDescription());
    // A slash is added only when the address lacks one: "base/" and "base" with "01.mp3" both give
    // "base/01.mp3".
    return address.endsWith("/") ? address + fileName : address + "/" + fileName;
  }

  /**
   * A fileset that carries its own key (the "key" of the audio source) is fetched with it.
   */
  protected boolean isProtected(FilesetVariant filesetVariant)
  {
    // Any non-empty version marks the fileset as protected; its content is not checked here.
    return StringUtils.isNotEmpty(filesetVariant.getVersion());
  }
}
