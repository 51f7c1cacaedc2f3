/*
 * Holds mutable state for a deep-link feature: a link list created once with the object, a session
 * id, and initialized and debug flags that start false.
 */
package app.deeplink;

public class BranchFeature {

    public static final Integer DEFAULT_TIMEOUT = 21;

    /**
     * Final, and getLinks hands out this same list, so links added by callers change this
     * feature's state.
     */
    private final LinkList links = new LinkList();
    private String sessionId;
    private boolean initialized = false;
    private boolean debugEnabled = false;

    public LinkList getLinks() {
        return links;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;

    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }
}
