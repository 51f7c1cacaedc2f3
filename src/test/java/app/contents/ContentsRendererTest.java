/*
 * Loads the sample Config.xml and its contents file into a session, renders contents screen 1 as
 * HTML for OutputFormat.APP, and checks fragments of the output. These cover the page title, a
 * heading, two item blocks with their link classes and ids, and item titles and a subtitle.
 */
package app.contents;

import static org.junit.Assert.assertTrue;

import app.content.ContentLoader;
import app.html2.OutputFormat;
import app.media.MediaFileManager;
import app.scripture.BibleSession;
import app.settings.AppConfig;
import collection.BookCollectionReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ContentsRendererTest {

    @Test
    public void homeScreenOfTheSampleContents() throws IOException {
        BibleSession session = new BibleSession(AppConfig.SAB);
        BookCollectionReader reader = new BookCollectionReader();
        reader.setSession(session);
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Config.xml")) {
            reader.parseStream(in);
        }
        reader.finishParsing();
        // loadContentsFile fills the session's contents context, which the next line reads screen
        // 1 from.
        ContentLoader.loadContentsFile(new MediaFileManager(RuntimeEnvironment.getApplication(), null), session);
        ContentScreen home = session.getContentsContext().getPages().findById("1");

        String html = new ContentsRenderer(session, OutputFormat.APP).renderPage(home);

        assertTrue(html.contains("<title>Contents - Home</title>"));
        assertTrue(html.contains("<div class=\"contents-heading-title\">Gospel and letter</div>"));
        // The last class on each block names its kind of link: contents-link-ref on block I-1 and
        // contents-link-screen on block I-3 below.
        assertTrue(html.contains("<div class=\"contents-item-block contents-item-block-base contents-link-ref\""
                + " id=\"I-1\" tabindex=\"0\">"));
        assertTrue(html.contains("<div class=\"contents-title\">John</div>"));
        assertTrue(html.contains("<div class=\"contents-subtitle\">World English Bible</div>"));
        assertTrue(html.contains("<div class=\"contents-item-block contents-item-block-base contents-link-screen\""
                + " id=\"I-3\" tabindex=\"0\">"));
        assertTrue(html.contains("<div class=\"contents-title\">Translations</div>"));
    }
}
