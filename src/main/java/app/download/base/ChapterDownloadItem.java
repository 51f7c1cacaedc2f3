package app.download.base;

import app.audio.MediaItem;
import app.html.DownloadItem;
import app.scripture.Binding;
import app.scripture.Segment;
import app.scripture.BookDocument;
import app.scripture.Document;

/**
 * The audio of one chapter in the download queue. The file name, fileset and remote URL are
 * those of the chapter's media item, so a URL fetched once stays with the chapter.
 */
public class ChapterDownloadItem extends DownloadItem
{
  private final Document document;
  private final BookDocument book;
  private final int chapter;
  private final MediaItem mediaItem;

  public ChapterDownloadItem(Document document, BookDocument book, int chapter, MediaItem mediaItem)
  {
    this.document = document;
    this.book = book;
    this.chapter = chapter;
    this.mediaItem = mediaItem;
  }

  /** The audio of a segment of the binding's book; the segment's index is its chapter. */
  public ChapterDownloadItem(Binding binding, Segment segment)
  {
    // The binding's testament serves as the item's document.
    this(binding.getTestament(), binding.getBook(), segment.getIndex(), segment.getMain());
  }

  public Document getDocument()
  {
    return document;
  }

  public BookDocument getBook()
  {
    return book;
  }

  public int getChapter()
  {
    return chapter;
  }

  public MediaItem getMediaItem()
  {
    return mediaItem;
  }

  @Override
  public String getFileName()
  {
    return mediaItem.getFileName();
  }

  @Override
  public String getFilesetId()
  {
    // The fileset ID is the media item's type code.
    return mediaItem.getTypeCode();
  }

  @Override
  public String getUrl()
  {
    // The URL lives in the media item's category, so setUrl changes that shared media item, and
    // anyone else holding it sees the URL too.
    return mediaItem.getCategory();
  }

  @Override
  public void setUrl(String url)
  {
    mediaItem.setCategory(url);
  }
}
