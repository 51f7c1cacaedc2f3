package app.datamanager;

import app.annotation.AnnotationHandlerFactory;
import app.annotation.AnnotationXmlExporter;
import app.html.FileChecks;
import app.media2.FileUtils;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.settings.TextFileIo;

import android.content.Context;

/**
 * Reads each chapter's saved annotations (the file AnnotationXmlExporter names) into the
 * chapter's page data.
 */
public class ChapterLinkLoader {

    /**
     * Told when notifyListener runs.
     */
    public interface Callback {
        default void onComplete() {
        }
    }

    private final Context context;

    public ChapterLinkLoader(Context context, BibleSession session) {
        this.context = context;
    }

    /**
     * Annotations are read only into a chapter that holds none yet, so loading a book again does
     * not add them twice or replace ones not yet saved.
     */
    public void loadLinks(Document doc, BookDocument book, Chapter chapter) {
        if (chapter.hasPageData()) {
            return;
        }
        String path = getAnnotationFilePath(doc, book, chapter);
        // A chapter with no annotation file is left without page data, so a later call tries
        // again.
        if (FileChecks.exists(path)) {
            StringBuilder text = TextFileIo.readFileToBuilder(path);
            // A failed read leaves the chapter as a missing file would.
            if (text != null) {
                AnnotationHandlerFactory factory = new AnnotationHandlerFactory();
                // Parsed annotations go straight into the chapter's own page data, so the factory
                // must be given it before parsing starts.
                factory.setAnnotations(chapter.getPageData());
                factory.parseString(text.toString());
                factory.finishParsing();
            }
        }
    }

    public String getAnnotationFilePath(Document doc, BookDocument book, Chapter chapter) {
        // Under the app's private files folder, in "annotations", with the file name built the
        // same way AnnotationXmlExporter builds it.
        String dir = FileUtils.join(context.getFilesDir().getAbsolutePath(), "annotations");
        return FileUtils.join(dir, AnnotationXmlExporter.fileName(doc, book, chapter));
    }

    public void notifyListener(Callback callback) {
        // A null callback is allowed and ignored.
        if (callback != null) {
            callback.onComplete();
        }
    }
}
