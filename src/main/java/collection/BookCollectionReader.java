package collection;

import app.bible.parse.ScriptureXmlHandler;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.settings.ProjectSettingsBase;
import app.xml.XmlElementHandler;
import app.xml.XmlHandlerProvider;

/**
 * Reads an app definition, or the details file of one collection or book, into a session. The
 * document and book are set only for a details file; the handler then adds to them instead of
 * opening new ones.
 */
public class BookCollectionReader extends XmlHandlerProvider {
    private BibleSession session;
    private Document document;
    private BookDocument book;
    private String version = "";

    @Override
    protected XmlElementHandler createHandler() {
        // All fields are read only when the handler is created. Setters called after a parse has
        // begun take effect only after finishParsing.
        ScriptureXmlHandler handler = new ScriptureXmlHandler();
        handler.setVersion(version);
        handler.setLibrary(session);
        // The session must be set before the first parse, because it is dereferenced here.
        handler.setApplicationKind(session.getSettings().getBuilderType());
        handler.setBibleBook(document);
        handler.setCurrentBook(book);
        return handler;
    }

    public void setSession(BibleSession value) {
        session = value;
    }

    /**
     * How a load task is handed the current library; in this app that is always the session.
     */
    public void setSettings(ProjectSettingsBase value) {
        // Any other settings type throws ClassCastException.
        setSession((BibleSession) value);
    }

    public void setDocument(Document value) {
        document = value;
    }

    public void setBook(BookDocument value) {
        book = value;
    }

    /**
     * The running version, against which style declarations with fromVersion/toVersion are
     * checked.
     */
    public void setVersion(String value) {
        version = value;
    }
}
