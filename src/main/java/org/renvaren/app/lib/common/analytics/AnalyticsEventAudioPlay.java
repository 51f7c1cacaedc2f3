/*
 * An AnalyticsEvent named "AudioPlay"; attributes and metrics come through with* calls.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioPlay extends AnalyticsEvent {
    public AnalyticsEventAudioPlay() {
        super("AudioPlay");
    }
}
