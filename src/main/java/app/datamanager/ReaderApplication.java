package app.datamanager;

import app.media.LanguageRegistry;
import app.media.ObserverAdapter;
import app.notification.AlarmReceiver;
import app.reader.R;

/**
 * The application: it loads the app definition and books from the assets off the main thread,
 * then sets the notification alarms.
 */
public class ReaderApplication extends AssistantActivity {
    private LanguageRegistry languageRegistry;

    @Override
    public DataManager getDataManager() {
        return getPageController();
    }

    @Override
    public LanguageRegistry getLanguageRegistry() {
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                getPageController().load();
                getBackend().show();
            }
        }, "library-load").start();
    }
}
