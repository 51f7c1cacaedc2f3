/*
 * An AnalyticsEvent named "ShareApp"; attributes and metrics come through with* calls.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareApp extends AnalyticsEvent {
    public AnalyticsEventShareApp() {
        super("ShareApp");
    }
}
