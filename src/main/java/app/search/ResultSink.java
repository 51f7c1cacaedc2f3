package app.search;

import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.SearchResult;
import app.xml.export.HtmlRenderer;

/**
 * What a SearchSession reports to and needs from the screen that runs it.
 */
public interface ResultSink {
    /**
     * A verse matched the search.
     */
    void onResultFound(SearchResult result);

    /**
     * The chapter is about to be searched and its text is not read yet: it must be loaded.
     */
    void reportResult(Document request, BookDocument data, Chapter chapter);

    /**
     * The renderer that gives the plain text of the verses searched.
     */
    HtmlRenderer getResultSink();

    /**
     * The book has no content yet: it must be loaded before it is searched.
     */
    void reportFailure(Document document, BookDocument book);
}
