/*
 * An AnalyticsEvent named "ShareContent"; attributes and metrics come through with* calls.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareContent extends AnalyticsEvent {
    public AnalyticsEventShareContent() {
        super("ShareContent");
    }
}
