package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.contents.ContentScreen;
import app.contents.ContentsContext;
import app.contents.FlaggedText;
import app.scripture.BibleSession;
import app.settings.AppConfig;
import app.settings.TextFileIo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentLoaderTest {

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
    public void sampleContentsFileGivesScreensAndItems() {
        BibleSession session = new BibleSession(AppConfig.SAB);

        FlaggedText result = ContentLoader.loadContentsFile(ASSETS, session);

        assertTrue(result.isEnabled());
        ContentsContext contents = session.getContentsContext();
        assertEquals(5, contents.getResources().size());
        assertEquals(2, contents.getPages().size());
        ContentScreen home = contents.getPages().findById("1");
        assertEquals(4, home.getItems().size());
        assertEquals("C01.JHN.1", home.getItems().get(1).getLinkTarget());
        assertEquals("2", home.getItems().get(3).getLinkTarget());
    }
}
