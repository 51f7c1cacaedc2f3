/*
 * Abstract base that loads an app definition's data and applies the user's saved choices to it.
 * Subclasses supply the definition through getCurrentLibrary. runTask reads a file through the
 * shared MediaFileManager and feeds its text to a parser, loadPreferences copies stored
 * preferences into the definition's settings, and the create methods build HTML renderers whose
 * base URL is chosen by applyAssetPath. Errors are kept as a single message, set by reportError
 * or, when none is set, taken from the file store's last error. Helpers, databases and the
 * argument cache are created on first use and then reused.
 */
package app.media;

import app.audio.DownloadPolicy;
import app.audio.SettingList;
import app.audio.ToggleSetting;
import app.access.AccessHtmlRenderer;
import collection.BookCollectionReader;
import app.feed.FeedHtmlRenderer;
import app.feed2.FeedManager;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.html2.MessagePage;
import app.html2.OutputFormat;
import app.html2.SettingsPage;
import app.language.LanguageInfo;
import app.media2.InternetChecker;
import app.field.StyleRule;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class DataManager {
    protected Context context;
    private TextDrawer cacheManager;
    /**
     * Created empty by the first getCache call.
     */
    private Map cache;
    /**
     * Null until reportError runs or getErrorMessage fills it from the file store.
     */
    private String errorMessage = null;
    private MediaFileManager preferencesStore;
    private List assetNames;
    /**
     * Guards onLibraryLoaded so its work runs only once per instance.
     */
    private boolean initialized = false;
    /**
     * Opened lazily; it stays null while opening fails, so the next call tries again.
     */
    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;

    public DataManager(Context context) {
        this.context = context;
    }

    protected abstract ProjectSettingsBase getCurrentLibrary();

    public abstract boolean isConfigured();

    public abstract boolean load();

    /**
     * Start arguments (such as "cf", the configuration file) are kept in the cache map.
     */
    protected String getArgument(String name) {
        return (String) getCache().get(name);
    }

    /**
     * A listing error is logged and leaves the result list unchanged, and a null listing adds
     * nothing.
     */
    private void addAssetFileNames(String folder, List result) {
        try {
            AssetManager mgr = context.getAssets();
            String[] files = mgr.list(folder);
            if (files != null) {
                result.addAll(Arrays.asList(files));
            }
        } catch (IOException ex) {
            Log.e("DataManager", "Unable to get list of asset filenames");
        }
    }

    protected void logElapsedTime(String message, long startTime) {
        long endTime = Calendar.getInstance().getTimeInMillis();
        Log.i("AB-DataManager", message + " (" + (endTime - startTime) + "ms)");
    }

    /**
     * Returns true only when non-empty text was parsed to the end. An empty path records an error;
     * empty file text returns false without recording one; an IOException records an error that
     * names the file. The parser gets the definition and the OS release before parsing, and the
     * stream is closed in every case.
     */
    protected boolean runTask(BookCollectionReader processor, String filePath, String fileType)
    {
        boolean isLoaded = false;
        if (StringUtils.isEmpty(filePath)) {
            reportError(fileType + " file not found");
        }
        else {
            long startTime = startTimer();
            String text = getPreferencesStore().readFileText(filePath);
            logElapsedTime(fileType + " loaded", startTime);
            // A fresh timer is started so that parsing time is logged apart from reading time.
            startTime = startTimer();
            if (StringUtils.isNotEmpty(text)) {
                try {
                    InputStream stream = new ByteArrayInputStream(text.getBytes("UTF-8"));
                    try {
                        processor.setSettings(getCurrentLibrary());
                        processor.setVersion(Build.VERSION.RELEASE);

                        processor.parseStream(stream);
                        processor.finishParsing();
                    } finally {
                        stream.close();
                    }
                    isLoaded = true;
                    logElapsedTime(fileType + " completed", startTime);
                } catch (IOException ex) {
                    reportError("Could not process " + fileType + ": " + filePath);
                }
            }
        }
        return isLoaded;
    }

    /**
     * A preference is overwritten only when a value is stored under its key (its getTooltip
     * value). List and font types read a string, checkbox reads a boolean, and any other type
     * keeps its defined value.
     */
    public void applyPreferences() {
        SharedPreferences prefs = getPreferences();
        ArrayList screen = getCurrentLibrary().getPreferenceScreen();
        for (Object item : screen) {
            StyleRule pref = (StyleRule) item;
            String key = pref.getTooltip();
            if (prefs.contains(key)) {
                switch (pref.getType()) {
                    case LIST:
                    case FONT:
                        pref.setValue(prefs.getString(key, null));
                        break;
                    case CHECKBOX:
                        pref.setValueChecked(prefs.getBoolean(key, false));
                        break;
                }
            }
        }
    }

    /**
     * Runs only when the definition offers the setting; with no stored choice, the current value
     * is written back unchanged.
     */
    private void applyLayoutDirection(SharedPreferences sharedPreferences) {
        SettingList settings = getSettings().getSettings();
        if (settings.isTrue("settings-app-layout-direction")) {
            String rightToLeft = sharedPreferences.getString("app-layout-direction",
                    settings.getString("app-layout-direction"));
            settings.setString("app-layout-direction", rightToLeft);
        }
    }
    /**
     * An empty or missing stored value leaves the definition's own access method in place; the
     * video variant below follows the same rule.
     */
    private void applyAudioAccessMethod(SharedPreferences sharedPreferences) {
        String accessMethod = sharedPreferences.getString("audio-access-method", "");
        if (StringUtils.isNotEmpty(accessMethod))
            getSettings().getSettings().setString("audio-access-method", accessMethod);
    }

    /**
     * The stored name becomes a policy through DownloadPolicy.fromValue; an empty value keeps the
     * current mode.
     */
    private void applyAudioAutoDownload(SharedPreferences sharedPreferences) {
        String policyName = sharedPreferences.getString("audio-auto-download", "");
        if (StringUtils.isNotEmpty(policyName)) {
            DownloadPolicy policy = DownloadPolicy.fromValue(policyName);
            getSettings().setAudioDownloadMode(policy);
        }
    }

    /**
     * Chooses the interface language in priority order. A definition with exactly one language
     * always uses it. Otherwise a stored choice is used when the setting is offered and that
     * language exists and is enabled; failing that, when the language list is active, the device
     * language is used if it is enabled. If none applies, the language is left as it was. Example:
     * with en and fr, and fr stored and enabled, fr is used even on an English device.
     */
    private void applyInterfaceLanguage(SharedPreferences sharedPreferences) {
        ToggleSetting languages = getSettings().getFileRegistry();
        int languageCount = languages.size();
        if (languageCount == 1) {
            LanguageInfo language = (LanguageInfo) languages.get(0);
            getSettings().getPrefs().setLanguage(language.getCode());
            return;
        }
        if (getSettings().getSettings().isTrue("settings-interface-language")) {
            String code = sharedPreferences.getString("interface-language", "");
            if (StringUtils.isNotEmpty(code)) {
                LanguageInfo language = languages.findLanguage(code);
                if (language != null && language.isEnabled()) {
                    getSettings().getPrefs().setLanguage(code);
                    return;
                }
            }
        }
        if (languages.isActive()) {
            Locale locale = Locale.getDefault();
            String code = locale.getLanguage();
            LanguageInfo language = languages.findLanguage(code);
            if (language != null && language.isEnabled())
                getSettings().getPrefs().setLanguage(language.getCode());
        }
    }

    /**
     * Copied into the app state only when the setting is offered; an unset value counts as off.
     */
    private void applyKeepScreenOn(SharedPreferences sharedPreferences) {
        SettingList settings = getSettings().getSettings();
        if (settings.isTrue("settings-keep-screen-on")) {
            boolean keepScreenOn = sharedPreferences.getBoolean("keep-screen-on", false);
            getSettings().getAppState().putBoolean("keep-screen-on", keepScreenOn);
        }
    }

    /**
     * An unset value counts as sharing on. This is the same menu-items flag that applyAssetPath
     * reads to choose the base URL.
     */
    private void applyShareUsageData(SharedPreferences sharedPreferences) {
        if (getSettings().getSettings().isTrue("settings-share-usage-data")) {
            boolean shareUsageData = sharedPreferences.getBoolean("share-usage-data", true);
            getSettings().getMenuItems().setEnabled(shareUsageData);
        }
    }

    private void applyVideoAccessMethod(SharedPreferences sharedPreferences) {
        String accessMethod = sharedPreferences.getString("video-access-method", "");
        if (StringUtils.isNotEmpty(accessMethod))
            getSettings().getSettings().setString("video-access-method", accessMethod);
    }

    /**
     * savePreference calls this again, so the settings follow each save.
     */
    public void loadPreferences() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            applyAudioAutoDownload(prefs);
            applyAudioAccessMethod(prefs);
            applyVideoAccessMethod(prefs);
            applyInterfaceLanguage(prefs);
            applyLayoutDirection(prefs);
            applyKeepScreenOn(prefs);
            applyShareUsageData(prefs);
        }
    }

    /**
     * The in-memory mode changes at once, while apply writes the stored value asynchronously.
     */
    public void setAudioAutoDownload(DownloadPolicy value) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("audio-auto-download", value.getValue());
        getSettings().setAudioDownloadMode(value);
        editor.apply();
    }

    /**
     * Stores the value as a string and commits it to disk before returning; all stored preferences
     * are then applied again.
     */
    public void savePreference(StyleRule pref) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pref.getTooltip(), pref.getValue());
        editor.commit();
        loadPreferences();
    }

    /**
     * The feed refresh is scheduled only on the first call, and only for a definition that has a
     * download queue.
     */
    protected void onLibraryLoaded() {
        if (!initialized) {
            ProjectSettingsBase config = getCurrentLibrary();
            if (config.hasDownloadQueue()) {
                FeedManager task = createFeedManager();
                task.scheduleFeedRefresh(getContext());
            }
            initialized = true;
        }
    }

    protected void reportError(String message) {
        errorMessage = message;
    }

    /**
     * Returns the definition's title when its strings carry one; otherwise it asks the file store
     * to update the audio preference and then reads the title again.
     */
    public String getLocale() {
        ProjectSettingsBase config = getCurrentLibrary();
        // The title is null until the first call sets it, and a null title cannot be expanded.
        String result = StringUtils.isEmpty(config.getStrings().getTitle()) ? "" : config.getTitle();
        if (StringUtils.isEmpty(result)) {
            MediaFileManager preferencesHelper = getPreferencesStore();
            preferencesHelper.updateAudioPreference();
            result = config.getTitle();
        }
        return result;
    }

    protected ConfigStore getSettings() {
        return getCurrentLibrary().getApp();
    }

    protected Context getContext() {
        return context;
    }

    protected long startTimer() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public Map getCache() {
        if (cache == null) {
            cache = new HashMap();
        }
        return cache;
    }

    /**
     * A stored message takes precedence; only an empty one falls back to the file store's last
     * error, which then becomes the stored message.
     */
    public String getErrorMessage() {
        if (StringUtils.isEmpty(errorMessage)) {
            errorMessage = getPreferencesStore().getLastError();
        }
        return errorMessage;
    }

    /**
     * The feed manager shares the file store and gets a renderer prepared by createTaskParams.
     */
    public FeedManager createFeedManager() {
        FeedManager task = new FeedManager(getCurrentLibrary(),
                getPreferencesStore());
        task.setView(createTaskParams());
        return task;
    }

    public FeedHtmlRenderer createTaskParams() {
        FeedHtmlRenderer params = new FeedHtmlRenderer(
                getCurrentLibrary(), OutputFormat.APP);
        applyAssetPath(params);
        return params;
    }

    public MediaFileManager getPreferencesStore() {
        if (preferencesStore == null)
            preferencesStore = new MediaFileManager(context, getCurrentLibrary());
        return preferencesStore;
    }

    /**
     * Listed once; an empty listing is kept as well, so later calls never list again.
     */
    protected List getAssetNames() {
        if (assetNames == null) {
            assetNames = listAssetFiles();
        }
        return assetNames;
    }

    /**
     * Only the illustrations folder is listed, and AssetManager.list does not descend into
     * subfolders.
     */
    public List listAssetFiles() {
        ArrayList assetFiles = new ArrayList();
        addAssetFileNames(ProjectSettingsBase.getIllustrationsFolder(), assetFiles);
        return assetFiles;
    }
    public TextDrawer getCacheManager() {
        if (cacheManager == null)
            cacheManager = new TextDrawer(context);
        return cacheManager;
    }

    public MessagePage createDownloader() {
        MessagePage result = new MessagePage(getCurrentLibrary());
        applyAssetPath(result);
        return result;
    }

    /**
     * The file name comes from the definition's getDownloadUrl, and an empty name is logged and
     * gives null. A helper that reports itself unavailable, or an SQL error, also leaves null.
     */
    protected SQLiteDatabase getDatabase() {
        if (readableDatabase == null) {
            String dbFileName = getCurrentLibrary().getDownloadUrl();
            if (StringUtils.isEmpty(dbFileName)) {
                Log.e("DataManager", "Database filename not specified for app");
            } else {
                try {
                    DatabaseHelper dbHelper = new DatabaseHelper(context, dbFileName, true);
                    if (dbHelper.isAvailable())
                        readableDatabase = dbHelper.getReadableDatabase();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return readableDatabase;
    }

    /**
     * Uses the fixed file database.db whatever the definition says, with the same
     * retry-on-next-call rule as getDatabase.
     */
    public SQLiteDatabase openWritableDatabase() {
        if (writableDatabase == null) {
            try {
                DatabaseHelper dbHelper = new DatabaseHelper(context, "database.db", false);
                if (dbHelper.isAvailable())
                    writableDatabase = dbHelper.getWritableDatabase();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return writableDatabase;
    }

    /**
     * Stored preferences are applied to the definition's preference screen before the page is
     * handed out.
     */
    public SettingsPage createSettingsManager() {
        SettingsPage result = new SettingsPage(getCurrentLibrary());
        applyAssetPath(result);
        applyPreferences();
        return result;
    }

    /**
     * Casts the context, so the DataManager must be built with the AppContext instance.
     */
    protected SharedPreferences getPreferences() {
        AppContext app = (AppContext) context;
        return app.getPreferences();
    }

    /**
     * getIdentifier returns 0 for an unknown name, getString then throws NotFoundException, and
     * that exception becomes a null result.
     */
    protected String getStringResource(String name) {
        String packageName = context.getPackageName();
        int resourceId = context.getResources().getIdentifier(name, "string", packageName);
        String value = null;
        try {
            value = context.getResources().getString(resourceId);
        } catch (Resources.NotFoundException ex) {
            value = null;
        }
        return value;
    }

    public String generateUuid() {
        String result = UUID.randomUUID().toString();
        return result;
    }

    public AccessHtmlRenderer createFileManager() {
        AccessHtmlRenderer result = new AccessHtmlRenderer(getCurrentLibrary());
        applyAssetPath(result);
        return result;
    }

    /**
     * The asset URL is used when the app's menu items are enabled and an empty base otherwise; a
     * null renderer is ignored.
     */
    protected void applyAssetPath(HtmlBuilder processor) {
        if (processor != null) {
            ConfigStore config = getSettings();
            if (config.getMenuItems().isEnabled())
                processor.setBaseUrl("file:///android_asset/");
            else
                processor.setBaseUrl("");
        }
    }
    /**
     * Reports false at once when the permission or a connection is missing. Otherwise a checker is
     * built with the listener and the definition's "connectivity-check-url", if any, and no result
     * is sent from here.
     */
    public void checkInternetConnection(Context context,
                                        InternetChecker.ResultListener resultListener) {
        Log.i("DataManager", "Checking internet connection...");
        if (MediaFileManager.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE") &&
                context != null && MediaFileManager.isNetworkConnected(context)) {
            InternetChecker checker = new InternetChecker(resultListener, getSettings().getSettings().getString("connectivity-check-url"));
        } else
            resultListener.onConnectivityResult(false);
    }

}
