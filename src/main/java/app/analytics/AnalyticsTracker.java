package app.analytics;

import app.audio.AnalyticsSettings;

import java.util.Iterator;

import org.renvaren.app.lib.common.analytics.AnalyticsEventAddUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventRegisterUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;

// Listener dispatch is not available: when tracking is on, any registered listener
// makes a tracking call throw a NullPointerException.
public abstract class AnalyticsTracker {

    /**
     * Tracking needs both a ready tracker and enabled settings; isReady is checked first, so the
     * settings are not read before the tracker is ready.
     */
    private boolean shouldTrack() {
        return isReady() && getAnalyticsSettings().isEnabled();
    }

    /**
     * Every track method and flush and close act only on the first listener this iterator returns.
     */
    public abstract Iterable getListeners();

    protected abstract boolean isReady();

    protected abstract AnalyticsSettings getAnalyticsSettings();

    /**
     * With no listeners registered, or when tracking is off, this call returns without doing
     * anything.
     */
    public void trackAddUser(AnalyticsEventAddUser event) {
        if (shouldTrack()) {
            Iterator iterator = getListeners().iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.a_2.a(iterator.next());
                throw null;
            }
        }
    }

    public void trackAudioDuration(AnalyticsEventAudioDuration event) {
        if (shouldTrack()) {
            Iterator iterator = getListeners().iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.a_2.a(iterator.next());
                throw null;
            }
        }
    }

    public void trackAudioPlay(AnalyticsEventAudioPlay event) {
        if (shouldTrack()) {
            Iterator iterator = getListeners().iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.a_2.a(iterator.next());
                throw null;
            }
        }
    }

    public void trackRegisterUser(AnalyticsEventRegisterUser event) {
        if (shouldTrack()) {
            Iterator iterator = getListeners().iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.a_2.a(iterator.next());
                throw null;
            }
        }
    }

    public void trackScreenView(AnalyticsEventScreenView event) {
        if (shouldTrack()) {
            Iterator iterator = getListeners().iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.a_2.a(iterator.next());
                throw null;
            }
        }
    }

    public void trackShareApp(AnalyticsEventShareApp event) {

        if (shouldTrack()) {
            Iterator iterator = getListeners().iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.a_2.a(iterator.next());
                throw null;
            }
        }
    }

    public void trackShareContent(AnalyticsEventShareContent event) {
        if (shouldTrack()) {
            Iterator iterator = getListeners().iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.a_2.a(iterator.next());
                throw null;
            }
        }
    }

    /**
     * Flush follows the same gate as the track methods, so it does nothing while tracking is off.
     */
    public void flush() {
        if (shouldTrack()) {
            Iterator iterator = getListeners().iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.a_2.a(iterator.next());
                throw null;
            }
        }
    }

    /**
     * Close is gated like the others, so it does nothing while the tracker is not ready or is
     * disabled.
     */
    public void close() {
        if (shouldTrack()) {
            Iterator iterator = getListeners().iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.a_2.a(iterator.next());
                throw null;
            }
        }
    }
}
