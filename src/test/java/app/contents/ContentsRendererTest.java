package app.contents;

import static org.junit.Assert.assertTrue;

import app.content.ContentLoader;
import app.html2.OutputFormat;
import app.scripture.BibleSession;
import app.settings.AppConfig;
import app.settings.TextFileIo;
import collection.BookCollectionReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentsRendererTest {

    /** Reads the app's assets, as the app's file store does for a name without a folder. */
    private static final TextFileIo ASSETS = new TextFileIo() {
        @Override
        public StringBuilder readBuilder(String fileName, boolean compressed) {
            return new StringBuilder(readText(fileName));
        }

        @Override
        public String readText(String fileName) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(fileName)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return "";
            }
        }

        @Override
        public List readListOf(String fileName, boolean compressed) {
            return null;
        }
    };

    @Test
    public void homeScreenOfTheSampleContents() throws IOException {
        BibleSession session = new BibleSession(AppConfig.SAB);
        BookCollectionReader reader = new BookCollectionReader();
        reader.setSession(session);
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Config.xml")) {
            reader.parseStream(in);
        }
        reader.finishParsing();
        ContentLoader.loadContentsFile(ASSETS, session);
        ContentScreen home = session.getContentsContext().getPages().findById("1");

        String html = new ContentsRenderer(session, OutputFormat.APP).renderPage(home);

        assertTrue(html.contains("<title>Contents - Home</title>"));
        assertTrue(html.contains("<div class=\"contents-heading-title\">Gospel and letter</div>"));
        assertTrue(html.contains("<div class=\"contents-item-block contents-item-block-base contents-link-ref\""
                + " id=\"I-1\" tabindex=\"0\">"));
        assertTrue(html.contains("<div class=\"contents-title\">John</div>"));
        assertTrue(html.contains("<div class=\"contents-subtitle\">World English Bible</div>"));
        assertTrue(html.contains("<div class=\"contents-item-block contents-item-block-base contents-link-screen\""
                + " id=\"I-3\" tabindex=\"0\">"));
        assertTrue(html.contains("<div class=\"contents-title\">Translations</div>"));
    }
}
