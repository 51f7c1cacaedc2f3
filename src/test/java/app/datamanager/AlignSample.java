package app.datamanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.ai.aero.AeroAIManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import app.export.fragment.Fragment;
import app.export.fragment.FragmentList;
import app.export.phrase.PhraseTextBuilder;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;

/**
 * The Aero example (README): aligns the verses of the sample's John 1 (World English Bible) to a
 * WAV file through AeroAIManager.syncTextAndAudio, at the Aero service of the local server
 * (stubs/server, port 8080), and prints the timing lines. Not a test: run it with
 * `mvn -q test -Dtest=AlignSample`; `-Dwav=<file>` names another WAV than the first one in
 * src/main/assets (or, with none there, the server's John 1 audio), `-Daero=<url>` another service.
 */
@RunWith(RobolectricTestRunner.class)
public class AlignSample {

    @Test
    public void align() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // Loads the sample library, so collection C01 and John are in the app state.
        app.getPageController().loadLibrary(false);
        BibleSession session = app.getAppState();
        Document collection = session.findBookByCode("C01");
        BookDocument john = collection.findEntry("JHN");
        Chapter chapter = john.getChapter(1);
        // These fragments are what gets aligned. Their keys and text are printed first, to set
        // against the timing lines.
        FragmentList verses = new PhraseTextBuilder(session, collection, john, chapter).getFragments(john, chapter);
        for (Fragment verse : verses) {
            System.out.println(verse.getKey() + "\t" + verse.getText());
        }

        // An empty value means no -Dwav was given.
        String wav = System.getProperty("wav", "");
        if (wav.isEmpty()) {
            try (Stream<Path> assets = Files.walk(Paths.get("src/main/assets"))) {
                // Sorted, so the same WAV is picked on every run. Both paths are relative to the
                // working directory, so run from the project root.
                wav = assets.map(Path::toString).filter(name -> name.toLowerCase().endsWith(".wav")).sorted()
                        .findFirst().orElse("stubs/server/data/audio/ENGWEB/JHN-001.wav");
            }
        }
        // The Aero service of the local server, with the sign-in of stubs/server/data/keys.properties.
        AIProvider provider = new AIProvider(null);
        // -Daero overrides the base URL. Otherwise the local server is used.
        provider.setCustomBaseUrl(System.getProperty("aero", "http://localhost:8080/aero/"));
        provider.getFeatures().putSetting("username", "reader");
        provider.getFeatures().putSetting("password", "local-aero-password");
        System.out.println("Aligning " + wav + " at " + provider.getBaseUrl());
        AeroAIManager aero = new AeroAIManager(provider);
        // Every listener outcome completes the future, errors with a prefix, so get returns text
        // either way.
        CompletableFuture<String> result = new CompletableFuture<>();
        aero.syncTextAndAudio(verses, wav, "eng", new ResponseListener() {
            @Override public void onResponseSuccess(String response) { result.complete(response); }
            @Override public void onResponseError(String response) { result.complete("Error: " + response); }
            @Override public void onFailure(String error) { result.complete("Failure: " + error); }
        });
        // Waits at most two minutes. A slower reply throws TimeoutException.
        System.out.println(result.get(2, TimeUnit.MINUTES));
        // Read after the result arrives, when the timing lines are available.
        for (String line : aero.getTimingFileLines()) {
            System.out.println(line);
        }
    }
}
