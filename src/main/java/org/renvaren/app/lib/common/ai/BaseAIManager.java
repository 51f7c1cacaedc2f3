package org.renvaren.app.lib.common.ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * The assistant chat: the message history per chat key, the reply being streamed, and the
 * requests running. A provider's manager builds the request and reads its stream events.
 */
public class BaseAIManager {
    /**
     * Only runningCalls is locked. The history and pending maps are used without locks, so callers
     * keep them to one thread.
     */
    private final Map<String, Messages> histories = new HashMap<>();
    private final Map<String, StringBuilder> pendingResponses = new HashMap<>();
    /**
     * Guarded by its own monitor. The worker removes its call when it ends, and stopThreads
     * cancels and clears them all.
     */
    private final List<Call<ResponseBody>> runningCalls = new ArrayList<>();
    /**
     * Created lazily under the runningCalls lock. A single thread means a second request waits
     * until the first stream has ended.
     */
    private ExecutorService executor;

    private Messages getHistory(String key) {
        Messages history = histories.get(key);
        if (history == null) {
            history = new Messages();
            histories.put(key, history);
        }
        return history;
    }

    /**
     * Adds the prompt as a user message and returns the whole history to send. Non-empty
     * instructions start a new chat as its system message.
     */
    public Messages addUserMessageToHistory(String key, String prompt, String instructions) {
        Messages history = getHistory(key);
        // Instructions count only for an empty history. Later instructions for the same key are
        // ignored until clearChatHistory.
        if (history.isEmpty() && instructions != null && !instructions.isEmpty()) {
            history.add("system", instructions);
        }
        history.add("user", prompt);
        return history;
    }

    public void appendAssistantResponse(String key, String text) {
        StringBuilder pending = pendingResponses.get(key);
        if (pending == null) {
            pending = new StringBuilder();
            pendingResponses.put(key, pending);
        }
        pending.append(text);
    }

    /**
     * Moves the streamed reply into the history, which then keeps only its last maxMessages
     * messages besides a leading system message.
     */
    public void finalizeAssistantResponse(String key, int maxMessages) {
        // Removing first means a second finalize for the same key adds no further message.
        StringBuilder pending = pendingResponses.remove(key);
        Messages history = getHistory(key);
        if (pending != null) {
            history.add("assistant", pending.toString());
        }
        // Example: with maxMessages 4, a history of one system message and 6 others loses indexes
        // 1 and 2, keeping the system message and the last 4.
        int first = (!history.isEmpty() && "system".equals(history.get(0).get("role"))) ? 1 : 0;
        while (history.size() - first > maxMessages) {
            history.remove(first);
        }
    }

    public void resetPendingAssistantResponse(String key) {
        pendingResponses.remove(key);
    }

    public void clearChatHistory(String key) {
        histories.remove(key);
        pendingResponses.remove(key);
    }

    /**
     * The viewer script for one streamed piece of a reply: "[DONE]" shows the footer, any other
     * text is added to the response.
     */
    public String getJavaScriptToRunInViewer(String response) {
        if ("[DONE]".equals(response)) {
            return "showFooter();";
        }
        // Backslashes are escaped first, so the ones added for quotes are not doubled. Example:
        // a"b, new line, c gives addTextToResponse("a\"b<br>c", 0);
        String text = response.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", "").replace("\n", "<br>");
        return "addTextToResponse(\"" + text + "\", 0);";
    }

    /**
     * Sends the messages and streams the reply to the listener on a background thread.
     */
    public void sendMessages(Messages messages, ResponseListener listener, float temperature, String assistantId) {
        // The call is built on the caller's thread. Only reading the stream runs on the executor.
        final Call<ResponseBody> call = createChatCall(messages, temperature, assistantId);
        if (call == null) {
            listener.onFailure("This AI provider has no chat.");
            return;
        }
        synchronized (runningCalls) {
            runningCalls.add(call);
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
        }
        executor.execute(() -> {
            try {
                readStream(call, listener);
            } finally {
                synchronized (runningCalls) {
                    runningCalls.remove(call);
                }
            }
        });
    }

    private void readStream(Call<ResponseBody> call, ResponseListener listener) {
        try {
            Response<ResponseBody> response = call.execute();
            if (!response.isSuccessful()) {
                // The error body can be read only once, so it is read here for the message.
                String error = response.errorBody() != null ? response.errorBody().string() : "";
                listener.onResponseError("HTTP " + response.code() + " " + error);
                return;
            }
            boolean done = false;
            try (ResponseBody body = response.body();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8))) {
                String line;
                // Reading stops at the first event that ends the reply. Lines without "data:",
                // such as "event:" or blank lines, are skipped.
                while (!done && (line = reader.readLine()) != null) {
                    if (line.startsWith("data:")) {
                        // substring(5) drops "data:", and trim drops the optional space after it.
                        done = onStreamEvent(line.substring(5).trim(), listener);
                    }
                }
            }
            // A stream that closes without an ending event still gets a closing "[DONE]", unless
            // the request was stopped.
            if (!done && !call.isCanceled()) {
                listener.onResponseSuccess("[DONE]");
            }
        } catch (IOException e) {
            // A stopped request ends quietly.
            if (!call.isCanceled()) {
                listener.onFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    /**
     * The provider's chat request, or null when the provider has no chat.
     */
    protected Call<ResponseBody> createChatCall(Messages messages, float temperature, String assistantId) {
        // This default makes sendMessages report that the provider has no chat.
        return null;
    }

    /**
     * Handles the data of one stream event; returns true when the reply has ended.
     */
    protected boolean onStreamEvent(String data, ResponseListener listener) {
        // This default ends the reply at the first data event.
        return true;
    }

    /**
     * Cancels the running requests.
     */
    public void stopThreads() {
        synchronized (runningCalls) {
            for (Call<ResponseBody> call : runningCalls) {
                // A cancelled call makes its execute or read throw IOException, which readStream
                // then drops because isCanceled is true.
                call.cancel();
            }
            runningCalls.clear();
        }
    }
}
