package app.xml.export;

import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;

/**
 * Told when the chapter to show changes, given its document and book document, so its text and
 * resources can be loaded.
 */
public interface PageRenderer
{
    void onChapterChanged(Document document, BookDocument bookDocument, Chapter chapter);
}
