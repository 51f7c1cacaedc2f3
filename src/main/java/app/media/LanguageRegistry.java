/*
 * Tracker whose listeners come from the current analytics settings. updateFromLanguage replaces
 * the settings and rebuilds the listener set from scratch: for enabled settings, the AppContext
 * turns each provider into a handler, and null handlers are dropped. isReady is true once any
 * non-null settings have been stored, even disabled ones.
 */
package app.media;

import android.content.Context;

import app.analytics.AnalyticsListener;
import app.analytics.AnalyticsTracker;
import app.audio.AnalyticsConfig;
import app.audio.AnalyticsSettings;

import java.util.HashSet;

public class LanguageRegistry extends AnalyticsTracker {
    private final HashSet items = new HashSet();
    private AnalyticsSettings language;

    public LanguageRegistry(Context context) {
    }

    @Override
    public AnalyticsSettings getAnalyticsSettings() {
        return language;
    }

    @Override
    public Iterable getListeners() {
        return items;
    }

    @Override
    public boolean isReady() {
        return language != null;
    }

    public void updateFromLanguage(AnalyticsSettings config, AppContext context) {

        language = config;
        // Cleared first, so listeners from earlier settings never survive an update.
        items.clear();
        if (config != null && config.isEnabled()) {
            for (Object provider : language.getProviders()) {
                AnalyticsListener handler = context.createRequestHandler((AnalyticsConfig) provider);
                if (handler != null)
                    items.add(handler);
            }
        }
    }
}
