package org.renvaren.app.lib.common.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: a name with text attributes and numeric metrics, kept in the order they
 * were added. The with* methods return the event so calls can be chained.
 */
public class AnalyticsEvent {
    private final String name;
    /**
     * A repeated key replaces its value but keeps the place it was first added in.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, Double> metrics = new LinkedHashMap<>();

    public AnalyticsEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        // The live maps are returned, not copies.
        return attributes;
    }

    public Map<String, Double> getMetrics() {
        return metrics;
    }

    public AnalyticsEvent withAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public AnalyticsEvent withMetric(String key, double value) {
        metrics.put(key, value);
        return this;
    }
}
