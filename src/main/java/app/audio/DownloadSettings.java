/*
 * Holds the download and caching options for one configuration; the constructor sets the defaults
 * and setters change most fields.
 */
package app.audio;

public class DownloadSettings {
    private String primaryName;
    private String secondaryName;
    private OptionMap extras;
    private boolean active;
    private String label;
    private String cachePath;
    private String cacheKey;
    /**
     * Boxed Boolean, so unlike active it can also be set to null.
     */
    private Boolean enabled;
    private ItemList retryPolicy;
    private UpdateMode updateMode;
    private CacheScope offlineScope;
    private CacheScope streamScope;

    /**
     * Defaults: manual updates, ASSET scope for both offline use and streaming, empty path, key
     * and label, enabled but not active, and an empty retry list and option map.
     */
    public DownloadSettings() {
        primaryName = null;
        secondaryName = null;
        extras = null;

        updateMode = UpdateMode.MANUAL;
        offlineScope = CacheScope.ASSET;
        streamScope = CacheScope.ASSET;
        cachePath = "";
        cacheKey = "";
        enabled = true;
        retryPolicy = new ItemList();

        extras = new OptionMap();
        active = false;
        label = "";
    }

    public void setOfflineScope(CacheScope value) {
        offlineScope = value;
    }

    public void setUpdateMode(UpdateMode value) {
        updateMode = value;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public void setLabel(String tag) {
        label = tag;
    }

    public void setCacheKey(String value) {
        cacheKey = value;
    }

    public void setCachePath(String value) {
        cachePath = value;
    }

    public void setEnabled(Boolean value) {
        enabled = value;
    }

    public void setStreamScope(CacheScope value) {
        streamScope = value;
    }
}
