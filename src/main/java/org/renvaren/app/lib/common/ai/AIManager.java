package org.renvaren.app.lib.common.ai;

/**
 * A manager that talks to one AI provider.
 */
public class AIManager extends BaseAIManager {
    /**
     * Set once in the constructor. The provider managers read it to build each request.
     */
    private final AIProvider provider;

    public AIManager(AIProvider aiProvider) {
        this.provider = aiProvider;
    }

    public AIProvider getProvider() {
        return provider;
    }
}
