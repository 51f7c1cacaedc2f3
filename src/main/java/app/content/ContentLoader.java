/*
 * Static helpers for a book session: they choose the entry to open first, pick a config file name
 * from a list, read and parse the contents file, and forward rendering and translation setup.
 * loadContentsFile gets its text through readContents and streams it into a ContentsHandlerFactory
 * bound to the session's contents context. It reports the result as a FlaggedText holding a
 * success flag and an optional message.
 */
package app.content;

import app.contents.ContentsHandlerFactory;
import app.contents.FlaggedText;
import app.html.StringUtils;
import app.html.Translator;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.settings.TextFileIo;
import app.xml.export.HtmlRenderer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class ContentLoader {

    /**
     * The override is tried only if the "start-at-reference-always" setting is not true, the
     * override has text and there is an active book. If that finds nothing, the
     * "start-at-reference" setting is tried, and last the active chapter, which may itself be
     * null.
     */
    public static BookDocument resolveEntry(BibleSession session, String referenceOverride) {
        Document doc = session.getActiveBook();
        BookDocument found = null;
        if (!session.getSettings().getSettings().isTrue("start-at-reference-always") &&
                StringUtils.hasText(referenceOverride) && doc != null) {
            found = doc.findEntry(referenceOverride);
        }
        if (found == null) {
            String defaultRef = session.getSettings().getSettings().getString("start-at-reference");
            if (StringUtils.hasText(defaultRef) && doc != null) {
                found = doc.findEntry(defaultRef);
            }
        }
        if (found == null) {
            found = session.getActiveChapter();
        }
        return found;
    }

    /**
     * Returns the first match in list order and skips blank entries, or returns "" when nothing
     * matches. The equals test is case-sensitive, so "config.xml" matches only through the
     * ten-character rule, which its dot rules out.
     */
    public static String findConfigFile(List<String> files) {
        for (String f : files) {
            if (!StringUtils.hasText(f)) continue;
            // Either the plain config name or a ten-character name without extension that contains 'c'
            if (f.equals("Config.xml") || (f.contains("c") && !f.contains(".") && f.length() == 10)) {
                return f;
            }
        }
        return "";
    }

    /**
     * Success stays true when no contents file is configured. It is false with a null message when
     * the file reads as empty, and false with a message when parsing throws IOException; other
     * exceptions propagate.
     */
    public static FlaggedText loadContentsFile(TextFileIo io, BibleSession session) {
        boolean success = true;
        String errorMessage = null;
        String contentsFile = session.getContentsContext().getContentsFile();
        if (StringUtils.hasText(contentsFile)) {
            String contents = readContents(io, session, contentsFile);
            if (StringUtils.hasText(contents)) {
                ContentsHandlerFactory handler = new ContentsHandlerFactory();
                handler.setContext(session.getContentsContext());
                try {
                    // getBytes("UTF-8") can throw UnsupportedEncodingException, an IOException, so
                    // it lands in the catch below; the stream is closed after finishParsing.
                    try (InputStream in = new ByteArrayInputStream(contents.getBytes("UTF-8"))) {
                        handler.parseStream(in);
                        handler.finishParsing();
                    }
                } catch (IOException e) {
                    errorMessage = "Could not process contents file: " + contentsFile;
                    success = false;
                }
            } else {
                success = false;
            }
        }
        return new FlaggedText(success, errorMessage);
    }

    public static String readContents(TextFileIo io, BibleSession session, String file) {
        String contents;
        // A dirty session reads plain text; otherwise the builder read is told whether the file
        // name has no extension.
        if (session.isDirty()) {
            contents = io.readText(file);
        } else {
            StringBuilder sb = io.readBuilder(file, TextFileIo.isExtensionless(file));
            contents = sb.toString();
        }
        return contents;
    }

    public static void notifyListener(Document doc, BookDocument target, HtmlRenderer renderer) {
        // With no renderer nothing is prepared and no error is raised.
        if (renderer != null)
            renderer.prepareSections(doc, target);
    }

    public static void reloadSettings(BibleSession session) {
        // Translator.INSTANCE is shared, so swapping its bundle affects every caller that
        // translates afterwards.
        Translator.INSTANCE.setBundle(session.getSettings().getPrefs());
    }

}
