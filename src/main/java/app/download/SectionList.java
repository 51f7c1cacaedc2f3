package app.download;

import app.audio.FilesetVariant;
import app.audio.MediaItem;
import app.scripture.BookDocument;

/**
 * Where a chapter's audio file belongs: its book, fileset and media item, and whether its path
 * has been recorded in the downloads database.
 */
public class SectionList
{
  private final BookDocument book;
  private final FilesetVariant filesetVariant;
  private final MediaItem mediaItem;
  /**
   * Starts false; only setSaved changes it, so a new entry counts as not yet recorded.
   */
  private boolean saved = false;

  public SectionList(BookDocument book, FilesetVariant filesetVariant, MediaItem mediaItem)
  {
    // The references are kept as given, not copied.
    this.book = book;
    this.filesetVariant = filesetVariant;
    this.mediaItem = mediaItem;
  }

  public BookDocument getBook()
  {
    return book;
  }

  public FilesetVariant getFilesetVariant()
  {
    return filesetVariant;
  }

  public MediaItem getMediaItem()
  {
    return mediaItem;
  }

  public boolean isSaved()
  {
    return saved;
  }

  public void setSaved(boolean saved)
  {
    this.saved = saved;
  }
}
