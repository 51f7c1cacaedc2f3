/*
 * Round-trips the annotations of one chapter through XML. The sample Config.xml is loaded into a
 * session, John's SFM text is parsed into the book, and a note and a highlight are added to
 * chapter 1. The annotations are written with AnnotationXmlExporter and read back with
 * AnnotationHandlerFactory into a fresh AnnotationList. The assertions check the file name and
 * that type, text, date, reference, section and colour come back unchanged.
 */
package app.annotation;

import static org.junit.Assert.assertEquals;

import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.settings.AppConfig;
import collection.BookCollectionReader;
import sfm.SfmParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnnotationXmlExporterTest {

    @Test
    public void chapterAnnotationsSurviveSaveAndLoad() throws IOException {
        BibleSession session = new BibleSession(AppConfig.SAB);
        BookCollectionReader reader = new BookCollectionReader();
        reader.setSession(session);
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Config.xml")) {
            reader.parseStream(in);
        }
        reader.finishParsing();
        Document web = session.findBookByCode("C01");
        BookDocument john = web.findEntry("JHN");
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(john.getChapterHeading(0)),
                StandardCharsets.UTF_8))) {
            new SfmParser(session).parseBook(lines.lines().collect(Collectors.toList()), john);
        }
        // Chapter 1 is the one behind the 001 in the expected file name and the .1. in the
        // expected reference.
        Chapter chapter = john.getChapter(1);
        Annotation note = new Annotation(AnnotationType.NOTE);
        note.setSection("3");
        // The text holds a newline and an ampersand, so the round trip checks that both survive
        // being written as XML and parsed again.
        note.setText("All things were made\nthrough him & for him");
        note.setDate(new GregorianCalendar(2024, 4, 17, 9, 30, 0).getTime());
        chapter.getPageData().add(note);
        Annotation highlight = new Annotation(AnnotationType.HIGHLIGHT);
        highlight.setSection("5");
        highlight.setColor("2");
        chapter.getPageData().add(highlight);

        String xml = new AnnotationXmlExporter().writeXml(web, john, chapter);
        AnnotationList loaded = new AnnotationList();
        AnnotationHandlerFactory factory = new AnnotationHandlerFactory();
        factory.setAnnotations(loaded);
        factory.parseStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        factory.finishParsing();

        // The name joins the collection code C01, the book code JHN and chapter 1 padded to three
        // digits, with an a- prefix and .xml suffix.
        assertEquals("a-C01-JHN-001.xml", AnnotationXmlExporter.fileName(web, john, chapter));
        assertEquals(2, loaded.size());
        Annotation loadedNote = loaded.get(0);
        assertEquals(AnnotationType.NOTE, loadedNote.getType());
        assertEquals("All things were made\nthrough him & for him", loadedNote.getText());
        assertEquals(note.getDate(), loadedNote.getDate());
        // The reference is rebuilt from collection C01, book JHN, chapter 1 and the note's section
        // 3.
        assertEquals("C01.JHN.1.3", loadedNote.getReference().getRefString());
        Annotation loadedHighlight = loaded.get(1);
        assertEquals(AnnotationType.HIGHLIGHT, loadedHighlight.getType());
        assertEquals("5", loadedHighlight.getSection());
        assertEquals("2", loadedHighlight.getColor());
    }
}
