package org.renvaren.app.lib.common.ai;

/**
 * The AI services an assistant provider can use, by the name the app definition gives them.
 */
public enum AIProviderService {
    OPENAI("openai"),
    ANTHROPIC("anthropic");

    private final String name;

    AIProviderService(String name) {
        this.name = name;
    }

    /**
     * Ignores case; an unknown or null name gives null.
     */
    public static AIProviderService fromString(String name) {
        for (AIProviderService service : values()) {
            if (service.name.equalsIgnoreCase(name)) {
                return service;
            }
        }
        return null;
    }
}
