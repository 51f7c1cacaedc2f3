/*
 * Collects feature names with the API level each needs, in the order they were first added,
 * keeping the highest level for each name. build passes the map to AnalyticsInfo, which copies it.
 */
package app.html;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsInfoBuilder {
    private final Map<String, Integer> features = new LinkedHashMap<>();

    /**
     * A feature added again keeps the higher API level.
     */
    public AnalyticsInfoBuilder addFeature(int apiLevel, String name) {
        Integer level = features.get(name);
        // Adding "x" at 21 and then at 19 keeps 21. Re-putting an existing key leaves its place in
        // the order unchanged.
        features.put(name, level == null ? apiLevel : Math.max(level, apiLevel));
        return this;
    }

    public AnalyticsInfoBuilder add(AnalyticsInfo info) {
        for (Map.Entry<String, Integer> entry : info.getFeatures().entrySet()) {
            // Each feature is routed through addFeature so the higher level wins on overlap.
            addFeature(entry.getValue(), entry.getKey());
        }
        return this;
    }

    public AnalyticsInfo build() {
        return new AnalyticsInfo(features);
    }
}
