/*
 * Times audio playback for analytics. Starting, on resume, stamps the start time and sends a play
 * event through the registry; stopping, on pause, stop or destroy, sends a duration event for the
 * elapsed seconds. A startTime of zero means no timing is running, so a stop without a start, or a
 * second stop, sends nothing. The two event objects are reused for every send and can be replaced
 * through the with methods.
 */
package app.media;

import java.util.Calendar;

import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;

public class AudioPlayTracker {
    private AnalyticsEventAudioDuration durationEvent;
    private AnalyticsEventAudioPlay pendingPlayEvent;
    private long startTime;
    private LanguageRegistry tracker;

    public AudioPlayTracker(LanguageRegistry tracker) {
        this.tracker = tracker;
        pendingPlayEvent = new AnalyticsEventAudioPlay();
        durationEvent = new AnalyticsEventAudioDuration();
        startTime = 0;
    }

    private void sendPlayDuration(int duration, long startTime, long endTime) {
        // Fills the same duration event object each time, so values from the previous send are
        // overwritten.
        durationEvent.withMetric("playDuration", duration)
                .withAttribute("playStart", Long.toString(startTime))
                .withAttribute("playEnd", Long.toString(endTime));
        tracker.trackAudioDuration(durationEvent);
    }

    private void sendPlayEvent() {
        tracker.trackAudioPlay(pendingPlayEvent);
    }

    public void onPause() {
        stopTiming();
    }

    public void onStop() {
        stopTiming();
    }

    public void onResume() {
        startTiming();
    }

    public void onDestroy() {
        stopTiming();
    }

    public void startTiming() {
        startTime = Calendar.getInstance().getTimeInMillis();
        sendPlayEvent();
    }

    public void stopTiming() {
        long endTime = Calendar.getInstance().getTimeInMillis();
        long start = startTime;
        // Duration in whole seconds, rounded to the nearest second
        int duration = (int) (start == 0 ? start : (endTime - start + 500) / 1000);
        startTime = 0;
        if (duration > 0) {
            sendPlayDuration(duration, start, endTime);
        }
    }

    public AudioPlayTracker withDurationEvent(AnalyticsEventAudioDuration audioDuration) {
        durationEvent = audioDuration;
        return this;
    }

    public AudioPlayTracker withPlayEvent(AnalyticsEventAudioPlay audioPlay) {
        pendingPlayEvent = audioPlay;
        return this;
    }
}
