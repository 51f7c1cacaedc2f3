/*
 * Builds a streamed OpenAI responses request from a chat history and reads its events back.
 * BaseAIManager.sendMessages calls createChatCall, then, on its background thread, passes the data
 * of each "data:" line to onStreamEvent until that returns true. The name set through setUser goes
 * with every request. The listener gets the reply in text pieces that end in one "[DONE]" or one
 * error.
 */
package org.renvaren.app.lib.common.ai.openai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;
import retrofit2.Call;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIChatService;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIParts;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;

/**
 * Assistant chat through the OpenAI responses endpoint, streamed as typed events
 * ("response.output_text.delta" pieces, then "response.completed" or a closing "[DONE]").
 */
public class OpenAIManager extends AIManager {
    private final Gson gson = new Gson();
    /**
     * Empty until setUser is called; it is sent as the request's user field.
     */
    private String user = "";

    public OpenAIManager(AIProvider aiProvider) {
        super(aiProvider);
    }

    /** A new anonymous user name that tells the service's users apart. */
    public String generateRandomUserName() {
        // Only returns the name, "user-" plus a random UUID; it takes effect once it is passed to
        // setUser.
        return "user-" + UUID.randomUUID();
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    protected Call<ResponseBody> createChatCall(Messages messages, float temperature, String assistantId) {
        AIProvider provider = getProvider();
        JsonObject body = new JsonObject();
        body.addProperty("model", provider.getModel());
        // The whole history goes in as input, with system messages kept as entries with their
        // role, unlike the separate system field of the Anthropic request.
        body.add("input", gson.toJsonTree(messages));
        body.addProperty("temperature", temperature);
        body.addProperty("stream", true);
        body.addProperty("user", user);
        // An assistant set up at the service holds the instructions.
        if (assistantId != null && !assistantId.isEmpty()) {
            JsonObject prompt = new JsonObject();
            prompt.addProperty("id", assistantId);
            body.add("prompt", prompt);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + provider.getApiKey());
        // The path is relative to the provider's base URL, so a custom base URL moves the endpoint
        // with it.
        return AIApiClient.getAIServiceRetrofit(provider).create(AIChatService.class)
                .sendChat("responses", headers, AIParts.json(body, gson));
    }

    @Override
    protected boolean onStreamEvent(String data, ResponseListener listener) {
        // The stream may close with a "[DONE]" line, which is not JSON.
        if ("[DONE]".equals(data)) {
            listener.onResponseSuccess("[DONE]");
            return true;
        }
        JsonObject event = JsonParser.parseString(data).getAsJsonObject();
        String type = event.has("type") ? event.get("type").getAsString() : "";
        switch (type) {
            case "response.output_text.delta":
                listener.onResponseSuccess(event.get("delta").getAsString());
                return false;
            // Returning true stops reading, so a "[DONE]" line after this event is never passed
            // on, and the listener gets only one.
            case "response.completed":
                listener.onResponseSuccess("[DONE]");
                return true;
            case "error":
            case "response.failed":
                listener.onResponseError(data);
                return true;
            default:
                return false;
        }
    }
}
