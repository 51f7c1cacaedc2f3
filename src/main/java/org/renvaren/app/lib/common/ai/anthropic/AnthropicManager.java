/*
 * Builds a streamed Anthropic messages request from a chat history and reads its events back.
 * BaseAIManager.sendMessages calls createChatCall, then, on its background thread, passes the data
 * of each "data:" line to onStreamEvent until that returns true. The listener gets the reply in
 * text pieces that end in one "[DONE]" or one error.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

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
 * Assistant chat through the Anthropic messages endpoint, streamed as "content_block_delta"
 * events until "message_stop". System messages go in the request's system field.
 */
public class AnthropicManager extends AIManager {
    /**
     * Sent as max_tokens, so a reply stops after at most 1024 tokens.
     */
    private static final int MAX_TOKENS = 1024;
    private final Gson gson = new Gson();

    public AnthropicManager(AIProvider aiProvider) {
        super(aiProvider);
    }

    @Override
    protected Call<ResponseBody> createChatCall(Messages messages, float temperature, String assistantId) {
        AIProvider provider = getProvider();
        // System messages are pulled out of the list and appended in order into one text for the
        // separate system field. Every other message goes into the messages array as its role and
        // content.
        StringBuilder system = new StringBuilder();
        JsonArray chat = new JsonArray();
        for (Map<String, String> message : messages) {
            if ("system".equals(message.get("role"))) {
                system.append(message.get("content"));
            } else {
                chat.add(gson.toJsonTree(message));
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("model", provider.getModel());
        body.addProperty("max_tokens", MAX_TOKENS);
        body.addProperty("temperature", temperature);
        body.addProperty("stream", true);
        if (system.length() > 0) {
            body.addProperty("system", system.toString());
        }
        body.add("messages", chat);
        Map<String, String> headers = new HashMap<>();
        // This endpoint reads the key from x-api-key, so the provider's bearer headers are not
        // used. The version header goes with every request.
        headers.put("x-api-key", provider.getApiKey());
        headers.put("anthropic-version", "2023-06-01");
        return AIApiClient.getAIServiceRetrofit(provider).create(AIChatService.class)
                .sendChat("messages", headers, AIParts.json(body, gson));
    }

    @Override
    protected boolean onStreamEvent(String data, ResponseListener listener) {
        JsonObject event = JsonParser.parseString(data).getAsJsonObject();
        String type = event.has("type") ? event.get("type").getAsString() : "";
        switch (type) {
            case "content_block_delta":
                JsonObject delta = event.getAsJsonObject("delta");
                if (delta.has("text")) {
                    listener.onResponseSuccess(delta.get("text").getAsString());
                }
                return false;
            // Returning true stops BaseAIManager.readStream, so it sends no second "[DONE]" of its
            // own.
            case "message_stop":
                listener.onResponseSuccess("[DONE]");
                return true;
            case "error":
                listener.onResponseError(data);
                return true;
            // Any other event type is passed over, and reading goes on.
            default:
                return false;
        }
    }
}
