package app.datamanager;

import app.media.LanguageRegistry;
import app.media.ObserverAdapter;
import app.notification.AlarmReceiver;
import app.reader.R;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The application: it loads the app definition and books from the assets off the main thread,
 * then sets the notification alarms.
 */
public class ReaderApplication extends AssistantActivity implements Configuration.Provider {
    private LanguageRegistry languageRegistry;

    @Override
    public DataManager getDataManager() {
        // The page controller also serves as the data manager, so both getters give the same
        // object.
        return getPageController();
    }

    @Override
    public LanguageRegistry getLanguageRegistry() {
        // Created on first call and then kept for the application's life.
        if (languageRegistry == null) {
            languageRegistry = new LanguageRegistry(this);
        }
        return languageRegistry;
    }

    /**
     * 0: the app has no layout of its own, as getDefaultTheme gives no theme of its own.
     */
    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public ObserverAdapter createObserverAdapter() {
        return new ObserverAdapter(null);
    }

    @Override
    public Class getReceiverClass() {
        return AlarmReceiver.class;
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.ic_notification;
    }

    @Override
    public int getDefaultIconRes() {
        return R.drawable.ic_notification;
    }

    @Override
    public void initialize() {
        // Loading runs on its own named thread so the main thread is not held up; show() runs only
        // after load() returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getPageController().load();
                getBackend().show();
            }
        }, "library-load").start();
    }

    /**
     * WorkManager starts on first use with this configuration (the feed refresh), as the
     * libraries' own start-up provider is not in this manifest.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The default configuration, with no custom worker factory or executor.
        return new Configuration.Builder().build();
    }
}
