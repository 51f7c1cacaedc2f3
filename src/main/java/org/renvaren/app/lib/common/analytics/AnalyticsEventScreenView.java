/*
 * An AnalyticsEvent named "ScreenView"; attributes and metrics come through with* calls.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventScreenView extends AnalyticsEvent {
    public AnalyticsEventScreenView() {
        super("ScreenView");
    }
}
