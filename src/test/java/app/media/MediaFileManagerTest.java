package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.settings.TextFileIo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaFileManagerTest {

    private MediaFileManager newStore() {
        return new MediaFileManager(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void readsTheSampleConfigAndBookFromAssets() {
        MediaFileManager store = newStore();

        String config = store.readFileText("Config.xml");
        List<String> book = store.readAssetLines("DbDC01-JHN.SFM");

        assertTrue(config.contains("<"));
        assertNotNull(book);
        assertTrue(book.get(0).startsWith("\\id"));
    }

    @Test
    public void missingAssetGivesNullAndAnError() {
        MediaFileManager store = newStore();

        assertNull(store.readAssetLines("missing.SFM"));
        assertNotNull(store.getLastError());
    }

    @Test
    public void historyWrittenToFilesIsReadBack() {
        MediaFileManager store = newStore();
        String path = new File(new File(store.getDataDirectory(), "history"), "history.xml").getAbsolutePath();

        assertTrue(store.writeHistory(path, "<history/>"));

        assertTrue(store.readText(path).startsWith("<history/>"));
    }

    @Test
    public void compressedTextWrittenThroughTheNativeLibraryIsReadBack() {
        MediaFileManager store = newStore();
        String path = new File(store.getDataDirectory(), "JHN-001").getAbsolutePath();

        assertTrue(TextFileIo.writeLines(Arrays.asList("\\v 1 In the beginning", "\\v 2 Ünïcode"), path));

        assertEquals("\\v 1 In the beginning\n\\v 2 Ünïcode\n", store.readBuilder(path, true).toString());
    }
}
