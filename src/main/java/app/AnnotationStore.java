package app;

import android.content.Context;

import app.annotation.Annotation;
import app.annotation.AnnotationHandlerFactory;
import app.annotation.AnnotationList;
import app.annotation.AnnotationType;
import app.datamanager.AssistantActivity;
import app.datamanager.ChapterLinkLoader;
import app.html.DateUtils;
import app.html.FileChecks;
import app.media2.FileUtils;
import app.reader.AnnotationWriter;
import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.Reference;
import app.settings.TextFileIo;

/**
 * The saved annotations of all books: the files in the folder ChapterLinkLoader reads each
 * chapter's annotations from, which AnnotationWriter keeps up to date.
 */
public class AnnotationStore {
    private final Context context;
    private final BibleSession session;

    public AnnotationStore(Context context, BibleSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Each annotation carries its collection, book and chapter in its reference.
     */
    public AnnotationList loadAll() {
        AnnotationList result = new AnnotationList();
        // One folder for all books: annotations under the app's files directory.
        String dir = FileUtils.join(context.getFilesDir().getAbsolutePath(), "annotations");
        for (String name : FileChecks.listFiles(dir)) {
            // Only .xml files are read; any other file is skipped.
            StringBuilder text = name.endsWith(".xml") ? TextFileIo.readFileToBuilder(FileUtils.join(dir, name)) : null;
            if (text != null) {
                // A new factory per file, each appending to the same result list; finishParsing
                // runs before the next file is parsed.
                AnnotationHandlerFactory factory = new AnnotationHandlerFactory();
                factory.setAnnotations(result);
                factory.parseString(text.toString());
                factory.finishParsing();
            }
        }
        return result;
    }

    /**
     * Removes the annotation of the same type, verse and date from its chapter and saves the
     * chapter's list again. An annotation whose book is not in the session is left as it is.
     */
    public void delete(Annotation annotation) {
        Binding place = loadChapter(annotation.getReference());
        if (place == null) {
            return;
        }
        Chapter chapter = place.getChapter();
        // Looked up by type, verse and date to the second. The chapter's own copy is removed, not
        // necessarily the caller's object.
        Annotation saved = chapter.getPageData().findEntry(annotation.getType(), annotation.getSection(), annotation.getDate());
        if (saved != null) {
            chapter.getPageData().remove(saved);
            AnnotationList removed = new AnnotationList();
            removed.add(saved);
            // Only the removed annotation is passed; the chapter's list was already changed above.
            new AnnotationWriter(context, session).deleteAnnotations(place.getTestament(), place.getBook(), chapter, removed);
        }
    }

    /**
     * Gives the note of the same verse and date its new text, or adds the note, dated now, when it
     * has no date yet; then saves the chapter's list again.
     */
    public void saveNote(Annotation note, String text) {
        Binding place = loadChapter(note.getReference());
        if (place == null) {
            return;
        }
        Chapter chapter = place.getChapter();
        // An undated note is always added. A dated note not found in the chapter is added too, and
        // its date is replaced by now.
        Annotation saved = note.hasDate() ? chapter.getPageData().findEntry(AnnotationType.NOTE, note.getSection(), note.getDate()) : null;
        if (saved == null) {
            saved = note;
            saved.setDate(DateUtils.now());
            chapter.getPageData().add(saved);
        }
        saved.setText(text);
        chapter.clearAnchor();
        new AnnotationWriter(context, session).saveNote(place.getTestament(), place.getBook(), chapter, saved);
    }

    /**
     * The collection, book and chapter of the reference, with the chapter's saved annotations
     * read; null when the session does not hold them.
     */
    private Binding loadChapter(Reference reference) {
        // A null reference, an unknown collection or an unknown book all give null.
        Document doc = (reference != null) ? session.lookupBook(reference.getCollectionId()) : null;
        BookDocument book = (doc != null) ? doc.findEntry(reference.getBookCode()) : null;
        if (book == null) {
            return null;
        }
        ((AssistantActivity) context.getApplicationContext()).getPageController().ensureBookLoaded(doc, book);
        Chapter chapter = book.getChapter(reference.getChapter());
        if (chapter == null) {
            return null;
        }
        // Reads the chapter's saved annotations, so the findEntry calls above see them.
        new ChapterLinkLoader(context, session).loadLinks(doc, book, chapter);
        return new Binding(doc, book, chapter);
    }
}
