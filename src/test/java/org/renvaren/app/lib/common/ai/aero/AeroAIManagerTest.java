package org.renvaren.app.lib.common.ai.aero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.ResponseListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.export.fragment.FragmentList;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Forced alignment through the Aero service: sign-in, the job with the phrases and the audio,
 * then the status until the timings come back.
 */
public class AeroAIManagerTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void syncTextAndAudioSignsInSubmitsAndReturnsTheTimingLines() throws Exception {
        // Responses are served in queue order: token, then job, then status. The manager's
        // requests must follow that order.
        server.enqueue(json("{\"access_token\":\"token-1\"}"));
        server.enqueue(json("{\"task_id\":\"task-7\"}"));
        server.enqueue(json("{\"state\":\"SUCCESS\",\"result\":["
                + "{\"start\":0,\"end\":1.25,\"filename\":\"1.wav\",\"text\":\"In the beginning\"},"
                + "{\"start\":1.25,\"end\":2.5,\"filename\":\"2.wav\",\"text\":\"The same\"}]}"));
        AIProvider provider = new AIProvider(AIProviderService.OPENAI);
        // The manager reaches this server through the provider's base URL, and signs in with the
        // username and password from the provider's features.
        provider.setCustomBaseUrl(server.url("/").toString());
        provider.getFeatures().putSetting("username", "reader");
        provider.getFeatures().putSetting("password", "secret");
        File audio = File.createTempFile("chapter", ".wav");
        audio.deleteOnExit();
        // Only four bytes, since the server here never reads the audio. What matters is the temp
        // file's name in the upload.
        Files.write(audio.toPath(), new byte[] {'R', 'I', 'F', 'F'});
        FragmentList phrases = new FragmentList();
        phrases.add("1", "In the beginning was the Word.");
        phrases.add("2", "The same was in the beginning with God.");

        AeroAIManager aero = new AeroAIManager(provider);
        CompletableFuture<String> result = new CompletableFuture<>();
        // Every outcome completes the future. Errors carry a prefix, so a failure shows up in the
        // assertEquals message.
        aero.syncTextAndAudio(phrases, audio.getPath(), "eng", new ResponseListener() {
            @Override public void onResponseSuccess(String response) { result.complete(response); }
            @Override public void onResponseError(String response) { result.complete("error: " + response); }
            @Override public void onFailure(String error) { result.complete("failure: " + error); }
        });

        assertEquals("OK", result.get(20, TimeUnit.SECONDS));
        // Each line holds start and end with three decimals, then a tab and the phrase id. For
        // example, 1.25 becomes "1.250".
        assertEquals(Arrays.asList("0.000\t1.250\t1", "1.250\t2.500\t2"), aero.getTimingFileLines());
        RecordedRequest token = server.takeRequest();
        assertEquals("/token", token.getPath());
        // The credentials are sent form-encoded.
        assertEquals("username=reader&password=secret", token.getBody().readUtf8());
        RecordedRequest job = server.takeRequest();
        assertEquals("/force_alignment", job.getPath());
        // The bearer token is the access_token from the first response.
        assertEquals("Bearer token-1", job.getHeader("Authorization"));
        String parts = job.getBody().readUtf8();
        assertTrue(parts, parts.contains("\"text\":\"In the beginning was the Word.\""));
        assertTrue(parts, parts.contains("name=\"mms_lang\""));
        assertTrue(parts, parts.contains("filename=\"" + audio.getName() + "\""));
        // The status path ends with the task_id returned for the job.
        assertEquals("/force_alignment_status/task-7", server.takeRequest().getPath());
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
