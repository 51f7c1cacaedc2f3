package app.analytics;

import org.renvaren.app.lib.common.analytics.AnalyticsEvent;

/**
 * Receives the events an AnalyticsTracker sends, one listener for each analytics provider.
 */
public interface AnalyticsListener {
    void track(AnalyticsEvent event);

    void flush();

    void close();
}
