package org.renvaren.app.lib.common.ai;

/**
 * The AI services an assistant provider can use, by the name the app definition gives them.
 */
public enum AIProviderService {
    /**
     * The base URLs end in a slash, so a relative chat path such as "messages" is appended after
     * /v1/.
     */
    OPENAI("openai", "https://api.openai.com/v1/"),
    ANTHROPIC("anthropic", "https://api.anthropic.com/v1/");

    /**
     * The name as the app definition writes it, in lower case.
     */
    private final String name;
    private final String baseUrl;

    AIProviderService(String name, String baseUrl) {
        this.name = name;
        this.baseUrl = baseUrl;
    }

    /** The service's own address, which the chat paths are relative to. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Ignores case; an unknown or null name gives null.
     */
    public static AIProviderService fromString(String name) {
        for (AIProviderService service : values()) {
            // equalsIgnoreCase gives false for null, so a null name matches nothing and ends in
            // null.
            if (service.name.equalsIgnoreCase(name)) {
                return service;
            }
        }
        return null;
    }
}
