/*
 * An AnalyticsEvent named "AudioDuration"; attributes and metrics come through with* calls.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioDuration extends AnalyticsEvent {
    public AnalyticsEventAudioDuration() {
        super("AudioDuration");
    }
}
