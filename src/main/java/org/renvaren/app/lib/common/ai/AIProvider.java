package org.renvaren.app.lib.common.ai;

import app.audio.SettingList;
import app.html.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One AI provider of the assistant: the service, whether it is enabled, its key, an optional base
 * URL in place of the service's own, the model and its features. The key is kept as the app
 * definition gives it.
 */
public class AIProvider {
    private final AIProviderService providerService;
    /**
     * Returned as the live list, so changes made through getFeatures are the provider's own.
     */
    private final SettingList features = new SettingList();
    private boolean enabled = true;
    /**
     * The key, base URL and model start empty rather than null, so the string checks below need no
     * null guard.
     */
    private String apiKey = "";
    private String customBaseUrl = "";
    private String model = "";

    public AIProvider(AIProviderService providerService) {
        this.providerService = providerService;
    }

    public AIProviderService getProviderService() {
        return providerService;
    }

    public SettingList getFeatures() {
        return features;
    }

    /**
     * True when the provider's features name an assistant set up at the service, which then
     * holds the instructions instead of a system prompt.
     */
    public boolean hasAssistantId() {
        // Only the presence of "assistant-id" is tested, not its value.
        return features.hasSetting("assistant-id");
    }

    public String getAssistantId() {
        return features.getString("assistant-id");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean hasApiKey() {
        // An empty key counts as none.
        return StringUtils.isNotEmpty(apiKey);
    }

    /**
     * The key (or the token a sign-in gave) as a bearer token; no header without one.
     */
    public Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (hasApiKey()) {
            // Without a key the map stays empty, and no Authorization header is sent at all.
            headers.put("Authorization", "Bearer " + apiKey);
        }
        return headers;
    }

    /**
     * The sign-in name and password of a service that gives tokens, from the provider's
     * "username" and "password" features.
     */
    public String getUsername() {
        return features.getString("username");
    }

    public String getPassword() {
        return features.getString("password");
    }

    /**
     * The base URL the app definition gives the provider, else the service's own.
     */
    public String getBaseUrl() {
        // An empty custom URL falls back to the service's URL. With no service, the empty custom
        // URL itself comes back.
        if (StringUtils.isEmpty(customBaseUrl) && providerService != null) {
            return providerService.getBaseUrl();
        }
        return customBaseUrl;
    }

    public String getModel() {
        return model;
    }

    public void setApiKey(String value) {
        apiKey = value;
    }

    public void setCustomBaseUrl(String value) {
        customBaseUrl = value;
    }

    public void setModel(String value) {
        model = value;
    }
}
