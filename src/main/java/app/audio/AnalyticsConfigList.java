/*
 * Keeps analytics configs in order and names each new one from its provider's code plus a running
 * count of configs that already use that provider.
 */
package app.audio;

import java.util.ArrayList;

public class AnalyticsConfigList extends ArrayList {
    // A list of analytics configs

    private String buildKey(AnalyticsProvider provider) {
        String code = (provider != null ? provider.getCode() : "a");

        // Example: with two configs already using the provider whose code is "fb", the key is
        // "fb3"; a null provider uses "a" and counts only configs whose provider is null.
        return code + (countProvider(provider) + 1);
    }

    public AnalyticsConfig addConfig(AnalyticsProvider provider) {
        // The key is built before add runs, so the count does not include the new entry.
        String key = buildKey(provider);

        AnalyticsConfig result = new AnalyticsConfig(key);
        result.setProvider(provider);

        add(result);

        return result;
    }

    public int countProvider(AnalyticsProvider provider) {
        // Returns the number of elements matching this analytic provider
        int len = size();
        int result = 0;

        for (int i=0; i<len; i++) {
            AnalyticsConfig config = (AnalyticsConfig) get(i);
            if (config.getProvider() == provider) {
                result += 1;
            }
        }

        return result;
    }
}
