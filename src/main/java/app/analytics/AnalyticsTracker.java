/*
 * Passes analytics calls on to a set of listeners. A subclass supplies the listeners, decides when
 * it is ready, and supplies the settings that switch tracking on or off. Each typed track method
 * and each quiz log method passes its event through one gate, which checks readiness and the
 * enabled flag on every call before looping over the listeners; flush and close use the same gate.
 * Because the check runs per call, a settings change takes effect on the next event.
 */
package app.analytics;

import app.audio.AnalyticsSettings;
import app.scripture.BookDocument;
import app.scripture.Document;

import org.renvaren.app.lib.common.analytics.AnalyticsEvent;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAddUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventRegisterUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;

public abstract class AnalyticsTracker {

    /**
     * isReady is checked first, so the settings are fetched only after the subclass reports ready.
     */
    private boolean shouldTrack() {
        return isReady() && getAnalyticsSettings().isEnabled();
    }

    /**
     * The AnalyticsListeners that every track method, flush and close are handed on to.
     */
    public abstract Iterable getListeners();

    protected abstract boolean isReady();

    protected abstract AnalyticsSettings getAnalyticsSettings();

    /**
     * Sends the event to every listener while tracking is on.
     */
    private void dispatch(AnalyticsEvent event) {
        if (shouldTrack()) {
            // The iterable is raw and each element is cast to AnalyticsListener, so another
            // element type throws ClassCastException partway through, after earlier listeners have
            // already received the event.
            for (Object listener : getListeners()) {
                ((AnalyticsListener) listener).track(event);
            }
        }
    }

    public void trackAddUser(AnalyticsEventAddUser event) {
        dispatch(event);
    }

    public void trackAudioDuration(AnalyticsEventAudioDuration event) {
        dispatch(event);
    }

    public void trackAudioPlay(AnalyticsEventAudioPlay event) {
        dispatch(event);
    }

    public void trackRegisterUser(AnalyticsEventRegisterUser event) {
        dispatch(event);
    }

    public void trackScreenView(AnalyticsEventScreenView event) {
        dispatch(event);
    }

    public void trackShareApp(AnalyticsEventShareApp event) {

        dispatch(event);
    }

    public void trackShareContent(AnalyticsEventShareContent event) {
        dispatch(event);
    }

    public void logQuizShown() {
        dispatch(new AnalyticsEvent("QuizShown"));
    }

    /**
     * Both arguments must be non-null. Each gives its book code as a text attribute, while the
     * score goes in as a numeric metric.
     */
    public void logQuizCompleted(Document collection, BookDocument book, int score) {
        dispatch(new AnalyticsEvent("QuizCompleted")
                .withAttribute("collection", collection.getBookCode())
                .withAttribute("book", book.getBookCode())
                .withMetric("score", score));
    }

    public void logQuizUnlocked(Document collection, BookDocument book) {
        dispatch(new AnalyticsEvent("QuizUnlocked")
                .withAttribute("collection", collection.getBookCode())
                .withAttribute("book", book.getBookCode()));
    }

    /**
     * Flush is gated like events: while tracking is off or not ready, no listener is flushed from
     * here, and close below follows the same rule.
     */
    public void flush() {
        if (shouldTrack()) {
            for (Object listener : getListeners()) {
                ((AnalyticsListener) listener).flush();
            }
        }
    }

    public void close() {
        if (shouldTrack()) {
            for (Object listener : getListeners()) {
                ((AnalyticsListener) listener).close();
            }
        }
    }
}
