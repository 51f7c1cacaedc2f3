/*
 * Application base that holds app-wide state and builds shared helpers lazily. Resume and pause
 * calls keep an activity count that drives the foreground flag, and permission answers that arrive
 * with no activity resumed wait in two slots for the next resume. Most helpers (preferences,
 * service registry, hooks, backend, playback controller, user store) are created on first request
 * and then reused; several of the create methods can be overridden, while the getters cache what
 * they return. onCreate must run before the pending-file and asset checks, since it creates the
 * set and cache they use, and settings must be set before anything that reads them.
 */
package app.media;

import notification.BaseNotificationFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.analytics.AnalyticsListener;
import app.audio.AnalyticsConfig;
import app.html.FileChecks;
import app.html.StringUtils;
import app.html.TagStack;
import app.input.EditorHelper;
import app.media.compose.AudioService;
import app.media.compose.PlaybackController;
import app.media2.PrefsWrapper;
import app.settings.ProjectSettingsBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.android.common.components.CustomisedWebView;

public abstract class AppContext extends MultiDexApplication {
    private EditorHelper config;
    private FeatureHooks dataStore;

    /**
     * Names of pending files; the set is created in onCreate, queried by hasPendingFiles and
     * trimmed by removePendingFile.
     */
    private Set pendingFiles;
    private SharedPreferences preferences = null;
    private boolean foreground = false;
    private int activityCount = 0;
    private int serviceCount = 0;
    private ServiceRegistry serviceRegistry;

    private ProjectSettingsBase settings;
    private TagStack taskQueue;
    private BaseNotificationFactory backend;
    private UserDataStore userDataStore;
    private PlaybackController remoteSource;
    /**
     * Maps an asset folder path to its listed file names, filled by isAssetFile so a folder that
     * lists successfully is not listed again.
     */
    private Map assetListCache;
    private Section section;
    private InsetsHandler insetsHandler;
    /**
     * -1 means nothing is queued; any other value is a request code that waits until consumeGrant
     * clears it.
     */
    private int pendingGrant = -1;
    private int pendingDenial = -1;

    public TagStack getTaskQueue() {
        return taskQueue;
    }

    public int getServiceCount() {
        return serviceCount;
    }

    public int getActivityCount() {
        return activityCount;
    }

    public abstract DataManager getDataManager();

    public abstract Bridge getBridge();

    public abstract Navigator getNavigator();

    /**
     * Called from onCreate once the session and bridge exist; starts the app's services.
     */
    public abstract void initialize();

    public abstract Class getReceiverClass();

    /**
     * 0 means no own small icon, and the default icon stands in.
     */
    public abstract int getSmallIcon();

    public abstract int getDefaultIconRes();

    /**
     * Created on the first call and the same instance returned afterwards.
     */
    public InsetsHandler getInsetsHandler() {
        if (insetsHandler == null) {
            insetsHandler = new InsetsHandler();
        }
        return insetsHandler;
    }

    public Section getSection() {
        if (section == null) {
            section = new Section(this);
        }
        return section;
    }

    /**
     * The app is in the foreground while one of its activities is resumed.
     */
    public void onActivityResumed() {
        activityCount++;
        markForeground();
    }

    /**
     * The count never drops below zero, so an extra pause does no harm, and the app goes to the
     * background only when the last resumed activity pauses. Example: two resumes and then one
     * pause leave a count of 1 and the app still in the foreground.
     */
    public void onActivityPaused() {
        if (activityCount > 0) {
            activityCount--;
        }
        if (activityCount == 0) {
            markBackground();
        }
    }

    /**
     * A permission answer that arrives while no activity is resumed waits here for the next
     * resume; only the latest grant and the latest denial are kept.
     */
    public void queueGranted(int requestCode) {
        // A later call overwrites an unconsumed code, and passing -1 cannot be told apart from
        // nothing queued.
        pendingGrant = requestCode;
    }

    public boolean hasPendingGrant() {
        return pendingGrant != -1;
    }

    public int pendingGrantCode() {
        return pendingGrant;
    }

    /**
     * Clearing the slot keeps the same grant from being delivered on a later resume.
     */
    public void consumeGrant() {
        pendingGrant = -1;
    }

    public void queueDenied(int requestCode) {
        pendingDenial = requestCode;
    }

    public boolean hasPendingDenial() {
        return pendingDenial != -1;
    }

    public int pendingDenialCode() {
        return pendingDenial;
    }

    public void consumeDenial() {
        pendingDenial = -1;
    }

    public abstract LanguageRegistry getLanguageRegistry();
    public abstract int getLayoutId();

    /**
     * The private "pref" file is wrapped once, and every later call returns that same wrapper.
     */
    public SharedPreferences getPreferences() {
        if (preferences == null) {
            SharedPreferences basePrefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
            preferences = new PrefsWrapper(basePrefs);
        }
        return preferences;
    }

    /**
     * The store is built with the settings present at its first request; a later setSettings does
     * not reach an existing store.
     */
    public UserDataStore getUserDataStore() {
        if (userDataStore == null)
            userDataStore = new UserDataStore(this, getSettings());

        return userDataStore;
    }

    public boolean shouldShowUpdate() {
        AppObserver observer = getObserver();
        return false;
    }

    public boolean hasServices() {
        return serviceCount > 0;
    }

    public boolean hasActivities() {
        return activityCount > 0;
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Reads the enabled flag of the app's menu items, so settings must have been set before this
     * is called.
     */
    public boolean isAnalyticsEnabled() {
        ProjectSettingsBase config = getSettings();
        return config.getApp().getMenuItems().isEnabled();
    }

    /**
     * Relies on onCreate having created the set.
     */
    public boolean hasPendingFiles() {
        return !pendingFiles.isEmpty();
    }

    /**
     * An empty path answers false. Otherwise the asset prefix is removed, the parent folder is
     * listed through the AssetManager, and the file name is matched exactly and case-sensitively
     * against that listing.
     */
    public boolean isAssetFile(String filePath) {

        boolean checkFile =
                StringUtils.isNotEmpty(filePath);
        if (checkFile) {
            // AssetManager.list takes paths relative to the asset root, so the URL prefix is
            // stripped first (java.io.File would fold its "///" into "/").
            String folderPath = FileChecks.getParentDirectory(filePath.replace("file:///android_asset/", ""));
            String fileName = StringUtils.getFileName(filePath);
            // A cached listing is used when present; only a non-null listing is stored, so a
            // failed listing is tried again on the next call.
            String[] fileNames = (String[]) assetListCache.get(folderPath);
            if (fileNames == null) {
                try {
                    AssetManager assets = this.getAssets();
                    if (assets != null) {
                        fileNames = assets.list(folderPath);
                        if (fileNames != null) {
                            assetListCache.put(folderPath, fileNames);
                        }
                    }
                } catch (IOException ex) {
                    // A listing error makes the answer false instead of propagating.
                    fileNames = null;
                }
            }
            if (fileNames != null) {
                for (String f : fileNames) {
                    if (f.equals(fileName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Returns no handler here, so LanguageRegistry registers no listeners unless a subclass
     * overrides this.
     */
    public AnalyticsListener createRequestHandler(AnalyticsConfig serverSettings) {
        return null;
    }
    protected abstract BaseNotificationFactory createBackend();
    public abstract ObserverAdapter createObserverAdapter();

    public boolean isTelemetryEnabled() {
        ProjectSettingsBase config = getSettings();
        return config.getApp().getMenuItems().hasProviders();
    }

    public void removePendingFile(String name) {
        pendingFiles.remove(name);
    }

    public void setSettings(ProjectSettingsBase value) {
        settings = value;
    }

    public void setServiceCount(int value) {
        serviceCount = value;
    }

    public void setActivityCount(int value) {
        activityCount = value;
    }

    public void markBackground() {
        foreground = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files right after the base context is attached, before
        // classes from them are needed.
        MultiDex.install(this);
    }

    public void markForeground() {
        foreground = true;
    }

    public void resetServiceCount() {
        serviceCount = 0;
    }

    public void resetActivityCount() {
        activityCount = 0;
    }

    protected ServiceRegistry createServiceRegistry() {
        return new ServiceRegistry();
    }

    protected FeatureHooks createRemoteSource() {
        return new FeatureHooks(getApplicationContext());
    }

    protected EditorHelper createConfig() {
        return new EditorHelper();
    }

    /**
     * A player made by the app's playback controller; the callback id is the caller's own.
     */
    public AudioService createPlayer(Context context, int callbackId) {
        return getDownloadManager().createPlayer(context);
    }

    public CustomisedWebView createWebView(Context context, int backgroundColor) {
        CustomisedWebView result = new CustomisedWebView(context);
        result.setBackgroundColor(backgroundColor);
        return result;
    }

    /**
     * Checks each activity declared in the package, in the order the package manager lists them,
     * and loads the first whose name contains the given text. No match, an unknown package or a
     * class that fails to load all give null. Example: "Main" matches any activity whose name
     * contains Main.
     */
    public Class findActivityClass(String simpleClassName) {
        try {
            PackageManager pm = this.getPackageManager();
            String mainPackageName = this.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(mainPackageName, PackageManager.GET_ACTIVITIES);
            for (ActivityInfo info : packageInfo.activities) {
                String className = info.name;
                if (className.contains(simpleClassName)) {
                    return Class.forName(className);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
        } catch (ClassNotFoundException ex) {
        }
        return null;
    }

    public Class getLauncherClass() {
        return null;
    }

    public AppObserver getObserver() {
        return null;
    }

    public ProjectSettingsBase getSettings() {
        return settings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The set and cache are created before the startup hook runs, so they exist for anything
        // it calls; the service registry is attached last.
        pendingFiles = new HashSet();
        assetListCache = new HashMap();

        taskQueue = new TagStack();
        StartupHook registryHelper = createRegistryHelper();
        registryHelper.initialize(this);
        getServiceRegistry().onAttach(this);
    }

    public ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            serviceRegistry = createServiceRegistry();
        }
        return serviceRegistry;
    }

    public FeatureHooks getRemoteSource() {
        if (dataStore == null) {
            dataStore = createRemoteSource();
        }
        return dataStore;
    }

    public EditorHelper getConfig() {
        if (config == null) {
            config = createConfig();
        }
        return config;
    }

    /**
     * Searches the declared activities for "Main" again on each call; nothing is cached.
     */
    public Class getMainClass() {
        Class cls = findActivityClass("Main");
        return cls;
    }

    /**
     * Created once with the settings present at the first call; createPlayer builds its players
     * through this controller.
     */
    public PlaybackController getDownloadManager() {
        if (remoteSource == null) {
            remoteSource = new PlaybackController(getSettings());
        }
        return remoteSource;
    }

    public StartupHook createRegistryHelper() {
        return new StartupHook();
    }

    public int getDefaultTheme() {
        return 0;
    }

    /**
     * If createBackend returns null, nothing is cached and the next call tries again.
     */
    public BaseNotificationFactory getBackend() {
        if (backend == null) {
            backend = createBackend();
        }
        return backend;
    }

}
