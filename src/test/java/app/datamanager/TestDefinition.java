package app.datamanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An app definition of a test's own: the sample definition with one piece of text replaced,
 * loaded by the app in place of the sample through the "cf" start argument.
 */
public final class TestDefinition {
    private TestDefinition() {
    }

    /**
     * Every occurrence of sampleText is replaced. Where it does not occur, the sample is written
     * unchanged. Fails the test if the load runs past about 30 seconds (600 rounds of 50 ms) or
     * leaves the app unconfigured.
     */
    public static void load(String sampleText, String replacement) throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        String sample;
        try (InputStream in = app.getAssets().open("Config.xml")) {
            sample = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        File config = File.createTempFile("test-config", ".xml");
        config.deleteOnExit();
        Files.write(config.toPath(), sample.replace(sampleText, replacement).getBytes(StandardCharsets.UTF_8));

        DataManager dataManager = app.getPageController();
        // Under the "cf" entry, loadLibrary reads this file in place of the asset.
        dataManager.getCache().put("cf", config.getAbsolutePath());
        Thread load = new Thread(() -> dataManager.loadLibrary(true));
        load.start();
        // The main looper keeps running while the load runs, as it does in the app.
        for (int i = 0; i < 600 && load.isAlive(); i++) {
            load.join(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse("the test's app definition loads", load.isAlive());
        assertTrue(dataManager.getErrorMessage(), dataManager.isConfigured());
    }
}
