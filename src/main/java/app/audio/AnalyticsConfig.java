/*
 * Holds one analytics entry: a name, a label, a provider and a map of string settings that starts
 * empty and is filled by putDefault without overwriting. getValues returns the live map, so
 * callers may change the settings directly.
 */
package app.audio;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsConfig {
    // Settings for one analytics provider entry: name, label and key/value pairs
    private String name;
    private String label;
    private Map values;
    private AnalyticsProvider provider;
    /**
     * New configs start enabled; only disable changes this.
     */
    private boolean enabled = true;

    public AnalyticsConfig(String name) {
        setName(name);
        initValues();
    }

    private void initValues() {
        values = new HashMap();
    }

    public Map getValues() {
        return values;
    }

    public AnalyticsProvider getProvider() {
        return provider;
    }

    public boolean hasKey(String key) {
        boolean result = false;

        if (values != null) {
            result = values.containsKey(key);
        }

        return result;
    }

    public void loadDefaults() {
        // Implement for S3-digest
        putDefault("identity-pool-id", "IDENTITY_POOL_ID");
        putDefault("bucket-id", "BUCKET_ID");
        // 24 * 60 gives "1440", the number of minutes in one day.
        putDefault("digest-period-minutes", Integer.toString(24 * 60));
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Adds the key only when it is absent, so values set earlier are kept, and calling
     * loadDefaults twice changes nothing.
     */
    public void putDefault(String key, String value) {
        if (!hasKey(key)) {
            values.put(key, value);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A disabled provider gets no request handler.
     */
    public void disable() {
        enabled = false;
    }

    public void setProvider(AnalyticsProvider provider) {
        this.provider = provider;
    }
}
