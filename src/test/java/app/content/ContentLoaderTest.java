package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.contents.ContentScreen;
import app.contents.ContentsContext;
import app.contents.FlaggedText;
import app.scripture.BibleSession;
import app.settings.AppConfig;
import app.media.MediaFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentLoaderTest {

    @Test
    public void sampleContentsFileGivesScreensAndItems() {
        BibleSession session = new BibleSession(AppConfig.SAB);

        FlaggedText result = ContentLoader.loadContentsFile(new MediaFileManager(RuntimeEnvironment.getApplication(), null), session);

        assertTrue(result.isEnabled());
        ContentsContext contents = session.getContentsContext();
        assertEquals(8, contents.getResources().size());
        assertEquals(2, contents.getPages().size());
        ContentScreen home = contents.getPages().findById("1");
        assertEquals(7, home.getItems().size());
        assertEquals("C01.JHN.1", home.getItems().get(1).getLinkTarget());
        assertEquals("2", home.getItems().get(3).getLinkTarget());
    }
}
