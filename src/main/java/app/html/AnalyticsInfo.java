package app.html;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The features an app uses, each with the API level it needs. Built by AnalyticsInfoBuilder.
 */
public class AnalyticsInfo {
    private final Map<String, Integer> features;

    AnalyticsInfo(Map<String, Integer> features) {
        // Copied, so later builder calls leave this info unchanged; insertion order is kept.
        this.features = Collections.unmodifiableMap(new LinkedHashMap<>(features));
    }

    public Map<String, Integer> getFeatures() {
        return features;
    }

    /**
     * The highest API level any feature needs, or 0 with no features.
     */
    public int getRequiredApiLevel() {
        int level = 0;
        for (int featureLevel : features.values()) {
            // E.g. features at 16 and 21 give 21.
            level = Math.max(level, featureLevel);
        }
        return level;
    }
}
