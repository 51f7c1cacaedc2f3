package catalog;

import app.scripture.BibleSession;

import sfm.SfmParser;

import java.util.List;

/**
 * Parses the lines read for a collection request into the requested book, as an SFM book is
 * parsed from its asset lines.
 */
public class CollectionLoader {

    private final BibleSession session;

    public CollectionLoader(BibleSession session) {
        this.session = session;
    }

    public void load(CollectionRequest request, List<String> lines) {
        // A new parser is made for each call. Only the request's book is used here, not its book
        // id.
        new SfmParser(session).parseBook(lines, request.getBook());
    }
}
