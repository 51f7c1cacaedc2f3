/*
 * Reads app definitions through BookCollectionReader into a BibleSession and checks the
 * collections, books and chapters it builds. read parses the whole stream, then calls
 * finishParsing, and only after that are the session's books queried. The sample definition comes
 * from the test assets as Config.xml; the last test passes inline XML to check that unknown
 * elements do not stop the read.
 */
package collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.Element;
import app.settings.AppConfig;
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
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BookCollectionReaderTest {

    /**
     * Reads a definition into a new session the way DataManager.runTask does.
     */
    static BibleSession read(InputStream in) throws IOException {
        BibleSession session = new BibleSession(AppConfig.SAB);
        BookCollectionReader reader = new BookCollectionReader();
        reader.setSettings(session);
        reader.setVersion("14");
        // The finally block closes the stream whether or not parsing throws, and finishParsing is
        // reached only after a normal parse.
        try {
            reader.parseStream(in);
        } finally {
            in.close();
        }
        reader.finishParsing();
        return session;
    }

    static BibleSession readSample() throws IOException {
        return read(RuntimeEnvironment.getApplication().getAssets().open("Config.xml"));
    }

    @Test
    public void sampleDefinitionGivesCollectionsAndBooks() throws IOException {
        BibleSession session = readSample();

        assertEquals(2, session.getBooks().size());
        Document web = session.findBookByCode("C01");
        assertEquals("World English Bible", web.getTitleProps().getValue("en"));
        // Counts from the sample: two collections, C01 titled World English Bible in en with four
        // entries, and John with two chapters known from the definition alone, before any SFM is
        // parsed.
        assertEquals(4, web.getEntries().size());
        BookDocument john = web.findEntry("JHN");
        assertEquals("John", john.getBookName());
        assertEquals("C01-JHN.SFM", john.getFullName());
        assertEquals(2, john.getChapterCount());
        assertEquals("King James Version", session.findBookByCode("C02").getTitleProps().getValue("en"));
    }

    @Test
    public void sampleBookGivesChaptersAndVerses() throws IOException {
        BibleSession session = readSample();
        BookDocument john = session.findBookByCode("C01").findEntry("JHN");

        // DataManager.loadBookFromAssets reads the asset named by the book's chapter-0 label.
        List<String> lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(john.getChapterHeading(0)),
                StandardCharsets.UTF_8))) {
            lines = reader.lines().collect(Collectors.toList());
        }
        // parseBook fills John's chapters from the lines; after it the chapter list has two
        // entries, chapter 1 holds five verse elements and chapter 2 holds two.
        new SfmParser(session).parseBook(lines, john);

        assertEquals(2, john.getChapters().size());
        List<Element> verses = verses(john.getChapter(1));
        assertEquals(5, verses.size());
        assertTrue(verses.get(0).getValue().startsWith("In the beginning was the Word,"));
        assertEquals(2, verses(john.getChapter(2)).size());
    }

    /**
     * Keeps only elements of type "v", in document order, so elements of any other type are not
     * counted.
     */
    private static List<Element> verses(Chapter chapter) {
        List<Element> verses = new ArrayList<>();
        for (Element element : chapter.getElements()) {
            if (element.getType().equals("v"))
                verses.add(element);
        }
        return verses;
    }

    @Test
    public void unknownElementIsSkipped() throws IOException {
        String xml = "<app-definition type=\"SAB\"><no-such-element value=\"1\">text</no-such-element>"
                + "<books id=\"C01\"><book id=\"JHN\"><no-such-child/><filename>JHN.SFM</filename></book></books>"
                + "</app-definition>";
        // Both the unknown top-level element with text and the unknown empty child of the book are
        // skipped, and the filename that follows that child is still read.
        BibleSession session = read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals("JHN.SFM", session.findBookByCode("C01").findEntry("JHN").getFullName());
    }
}
