package app.reader;

import android.content.Context;
import android.util.Log;

import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.annotation.AnnotationXmlExporter;
import app.datamanager.ChapterLinkLoader;
import app.html.FileChecks;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saves a chapter's annotations to the file ChapterLinkLoader reads them back from. The
 * annotations handed in are already added to (or removed from) the chapter's page data, so each
 * call writes the chapter's whole list; a chapter left with none loses its file.
 */
public class AnnotationWriter {
    private final ChapterLinkLoader loader;

    public AnnotationWriter(Context context, BibleSession session) {
        this.loader = new ChapterLinkLoader(context, session);
    }

    /**
     * The argument is not written: like the three methods below, this rewrites the chapter from
     * its page data, which already holds the change.
     */
    public void saveHighlights(Document collection, BookDocument book, Chapter chapter, AnnotationList highlights) {
        writeChapter(collection, book, chapter);
    }

    public void saveBookmark(Document collection, BookDocument book, Chapter chapter, Annotation bookmark) {
        writeChapter(collection, book, chapter);
    }

    public void saveNote(Document collection, BookDocument book, Chapter chapter, Annotation note) {
        writeChapter(collection, book, chapter);
    }

    public void deleteAnnotations(Document collection, BookDocument book, Chapter chapter, AnnotationList annotations) {
        writeChapter(collection, book, chapter);
    }

    /**
     * A null chapter (the introduction page) has no annotation file.
     */
    private void writeChapter(Document collection, BookDocument book, Chapter chapter) {
        if (chapter == null) {
            return;
        }
        String path = loader.getAnnotationFilePath(collection, book, chapter);
        // Removing the file rather than writing an empty one leaves the reader with no annotations
        // for the chapter.
        if (chapter.getPageData().isEmpty()) {
            FileChecks.delete(path);
            return;
        }
        // The chapter's folder may not exist before its first annotation.
        FileChecks.ensureDirectory(FileChecks.getParent(path));
        String xml = new AnnotationXmlExporter().writeXml(collection, book, chapter);
        try {
            // Files.write truncates by default, so the whole earlier file is replaced.
            Files.write(new File(path).toPath(), xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged; the next save of this chapter writes the full list
            // again from its page data.
            Log.e("AnnotationWriter", "Could not save annotations to " + path, e);
        }
    }
}
