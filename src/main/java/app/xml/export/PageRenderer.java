package app.xml.export;

import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;

/**
 * Implementations render one chapter, given its document and book document.
 */
public interface PageRenderer
{
    void render(Document document, BookDocument bookDocument, Chapter chapter);
}
