/*
 * Checks the HTML and plain text the reading screen's renderer makes from the sample's John. Each
 * test builds a fresh session through load, which parses an app definition, finishes it and then
 * parses John's SFM asset into the C01 book, so chapters exist before any render call. Rendered
 * strings are matched by substring against exact markup, so a change to class names, ids or link
 * forms in the renderer will fail these tests.
 */
package app.xml.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.html2.OutputFormat;
import app.scripture.Appendix;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.ExtraChapter;
import app.scripture.Notes;
import app.selection.ItemRange;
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
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HtmlRendererTest {

    /**
     * Reads an app definition into a new session and John of its first collection from the
     * sample assets, as BookCollectionReaderTest does.
     */
    private static BibleSession load(InputStream in) throws IOException {
        // The session and reader are new on each call, so no parsed state carries over from one
        // test to the next.
        BibleSession session = new BibleSession(AppConfig.SAB);
        BookCollectionReader reader = new BookCollectionReader();
        reader.setSession(session);
        // The finally block closes the stream even when parsing throws; finishParsing runs only
        // after a parse that returned normally.
        try {
            reader.parseStream(in);
        } finally {
            in.close();
        }
        reader.finishParsing();
        Document collection = session.findBookByCode("C01");
        BookDocument john = collection.findEntry("JHN");
        // The SFM asset opened is the one named by John's chapter-0 heading, so any definition
        // given to load must give C01 a JHN book whose filename names an existing asset.
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(john.getChapterHeading(0)),
                StandardCharsets.UTF_8))) {
            new SfmParser(session).parseBook(lines.lines().collect(Collectors.toList()), john);
        }
        return session;
    }

    private static BibleSession loadSample() throws IOException {
        return load(RuntimeEnvironment.getApplication().getAssets().open("Config.xml"));
    }

    /**
     * The renderer of the reading screen (DataManager.createChapterRenderer).
     */
    private static HtmlRenderer renderer(BibleSession session) {
        return new HtmlRenderer(session, OutputFormat.APP);
    }

    @Test
    public void chapterPageHasHeadingVerseNumbersAndNoteLinks() throws IOException {
        BibleSession session = loadSample();
        Document web = session.findBookByCode("C01");
        BookDocument john = web.findEntry("JHN");

        // The markup asserted below uses V-, X- and F- href prefixes for verse numbers,
        // cross-references and footnotes, with note links lettered a, b in order and numbered from
        // 0.
        String html = renderer(session).renderContent(web, john, john.getChapter(1));

        assertTrue(html.contains("<div id=\"s1\" class=\"txs\">The Word became&nbsp;flesh</div>"));
        assertTrue(html.contains("<a href=\"V-2\" class=\"verse-link\"><span class=\"v\">2</span></a>"));
        assertTrue(html.contains("<div id=\"5\" class=\"txs seltxt\">"));
        assertTrue(html.contains("<a href=\"X-0\"><sup>a</sup></a>"));
        assertTrue(html.contains("<a href=\"F-0\"><sup>b</sup></a>"));
    }

    @Test
    public void footnotePopupShowsTheNoteText() throws IOException {
        BibleSession session = loadSample();
        Document web = session.findBookByCode("C01");
        BookDocument john = web.findEntry("JHN");
        Chapter chapter = john.getChapter(1);
        HtmlRenderer renderer = renderer(session);
        renderer.renderContent(web, john, chapter);

        Appendix footnote = (Appendix) chapter.getNotes().getFootnotes().get(0);
        String html = renderer.renderFootnote(web, footnote, new Notes());

        // The popup wraps the note's reference 1:5 and its text in spans classed fr and ft, and
        // the trailing space of the reference stays inside the fr span.
        assertTrue(html.contains("<span class=\"fr\">1:5 </span><span class=\"ft\">The word translated"
                + " “overcome” can also be translated “comprehended.”</span>"));
    }

    @Test
    public void selectedTextOfTwoVerses() throws IOException {
        BibleSession session = loadSample();
        Document web = session.findBookByCode("C01");
        BookDocument john = web.findEntry("JHN");
        // The selection holds verse ids as strings; only "1" and "2" are added, so the text stops
        // before verse 3.
        ItemRange selection = new ItemRange();
        selection.addId("1");
        selection.addId("2");

        // renderParagraphs gives plain text, not HTML: verses 1 and 2 are joined by a single space
        // and carry no verse numbers.
        String text = renderer(session).renderParagraphs(web, john, john.getChapter(1), selection);

        assertEquals("In the beginning was the Word, and the Word was with God, and the Word was God."
                + " The same was in the beginning with God.", text);
    }

    @Test
    public void referencesAndRangesBecomeLinks() throws IOException {
        BibleSession session = loadSample();
        Document web = session.findBookByCode("C01");
        ExtraChapter crossReference = new ExtraChapter();
        crossReference.setText("\\xo 1:1 \\xt John 1:3-5; 2:1");
        Notes notes = new Notes();

        // Each link made is also stored in notes in the order found, so R-0 and R-1 in the markup
        // match getReference(0) and getReference(1). Worked: "John 1:3-5" becomes JHN.1.3-5, and
        // "2:1", which names no book, still resolves to JHN.2.1.
        String html = renderer(session).renderCrossref(web, crossReference, notes);

        assertTrue(html.contains("<a href=\"R-0\">John 1:3-5</a>"));
        assertTrue(html.contains("<a href=\"R-1\">2:1</a>"));
        assertEquals("JHN.1.3-5", notes.getReference(0).getRefString());
        assertEquals("JHN.2.1", notes.getReference(1).getRefString());
    }

    @Test
    public void rightToLeftVerseNumbersCarryTheMark() throws IOException {
        // The inline definition has one collection, C01, with John set to right-to-left through
        // styles-info; its filename points at the sample's SFM asset so load can parse real
        // chapters.
        String xml = "<app-definition type=\"SAB\"><interface-languages>"
                + "<writing-system code=\"en\" type=\"interface\"/></interface-languages>"
                + "<books id=\"C01\"><book id=\"JHN\"><name>John</name><filename>C01-JHN.SFM</filename>"
                + "<styles-info><text-direction value=\"RTL\"/></styles-info></book></books>"
                + "</app-definition>";
        BibleSession session = load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Document book = session.findBookByCode("C01");
        BookDocument john = book.findEntry("JHN");

        String html = renderer(session).renderContent(book, john, john.getChapter(2));

        // Only the verse number span is checked: the &#x200f; character reference sits inside the
        // v span, before the digit.
        assertTrue(html.contains("<span class=\"v\">&#x200f;2</span>"));
    }
}
