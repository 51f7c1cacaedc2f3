/*
 * Abstract base for one app project's settings: identity, file and storage options, version data,
 * URLs, and shared lists of processors, projects, uploads and downloads. Subclasses supply
 * getApp(), the item list and populateSettings(). getApp() gives most of the app configuration
 * that the decisions here read. The first getPreferenceScreen() call builds the settings screen
 * once through populateSettings(), which is expected to use the protected add*Setting helpers;
 * each helper adds a field only when its "settings-..." flag is true. Other methods build APK and
 * output file names, expand %name% templates in text, and decide whether a fileset is streamed or
 * downloaded.
 */
package app.settings;

import android.os.Build;

import app.audio.AccessMode;
import app.audio.AnalyticsSettings;
import app.audio.AnalyticsType;
import app.audio.BundleItem;
import app.audio.DatabaseLocation;
import app.audio.DownloadPolicy;
import app.audio.DownloadSettings;
import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.Labels;
import app.audio.MediaItem;
import app.audio.MediaItemList;
import app.audio.MediaKind;
import app.audio.MediaProcessor;
import app.audio.PreferenceStore2;
import app.audio.ProcessContext;
import app.audio.ProcessResult;
import app.audio.SettingList;
import app.audio.StoragePolicy;
import app.audio.StorageMode;
import app.audio.StringTable;
import app.audio.TextDirection2;
import app.audio.TextStyle;

import app.feed.FeedList;

import app.field.FieldList;
import app.field.FieldType;
import app.field.StyleRule;

import app.html.AnalyticsInfo;
import app.html.AnalyticsInfoBuilder;
import app.html.StringUtils;
import app.html.Translator;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.deeplink.BranchFeature;
import media.MediaManager;
import upload.UploadQueue;
import app.video.ProjectList;
import app.language.LanguageInfo;

public abstract class ProjectSettingsBase {
    /**
     * Name table keyed by language; getDefaultName() reads its "default" entry, which feeds file
     * names and the app-name template variable.
     */
    private final BundleItem localizedNames = new BundleItem();
    private final StringTable strings = new StringTable();
    private final PreferenceStore2 preferences = new PreferenceStore2();
    private final Labels interfaceSettings = new Labels();
    private final MediaItemList processors = new MediaItemList();
    private final MediaManager mediaManager = new MediaManager();
    private final FeedList downloadQueue = new FeedList();
    private final ProjectList activeProjects = new ProjectList();
    private final UploadQueue pendingUploads = new UploadQueue();
    /**
     * Final, so it is assigned in the constructor and never replaced.
     */
    private final TextStyle manifest;
    /**
     * Null until the first getPreferenceScreen() call, which creates and fills it; code should go
     * through that getter instead of reading the field.
     */
    private FieldList preferenceScreen;
    private List extraItems;
    /**
     * Created on first getMetadata() call, so that getter never returns null.
     */
    private DownloadSettings metadata = null;
    private String packageName = "";
    private String programId;
    private String downloadDirectory = "";
    private boolean keepLoading = false;
    private String cacheDirectory = "";
    private boolean readOnly = false;
    private boolean offlineMode = false;
    private String privacyUrl = "";
    private boolean allowDownloads = true;
    private String sharedPrefix = "";
    private String fileName = "";
    private int layoutVersion = 1;
    private String supportUrl = "";
    /**
     * Kept at LOLLIPOP or higher, because the constructor and every other write go through
     * setMinApiLevel(), which clamps.
     */
    private int minApiLevel;
    private boolean shareable;
    private StorageMode sharingMode;
    private boolean showSplash = false;
    private int buildType;
    private String versionName;
    private String apiVersion;
    private boolean showWelcome;
    private boolean forceUpdate;
    private String helpUrl = "";
    private StoragePolicy storageLocation;
    private String rateUrl = "";
    private String downloadUrl = "";
    // The iOS build and the project of the app builder; the app itself reads none of them.
    private String ipaFilename, ipaContainerUrl, ipaAssetFilename, ipaBundleId;
    private String projectName, projectDescription, projectGroup;

    /**
     * Sets the build defaults. Version names and the minimum API level go through their setters,
     * so the clamp in setMinApiLevel() applies from the start.
     */
    public ProjectSettingsBase() {
        setVersionName("1.0");
        buildType = 1;
        setApiVersion("1.0");
        shareable = true;
        showWelcome = true;
        forceUpdate = false;
        setMinApiLevel(Build.VERSION_CODES.LOLLIPOP);
        storageLocation = StoragePolicy.PREFER_EXTERNAL;
        sharingMode = StorageMode.DEDICATED;
        manifest = new TextStyle();
    }

    /**
     * Entries are cast to String and used as translation keys by getNotificationReason().
     */
    public abstract List getItemList();

    public abstract boolean isDownloadable();

    /**
     * Called once per instance, with the empty list created by getPreferenceScreen(); later
     * changes to settings do not rebuild the list.
     */
    protected abstract void populateSettings(FieldList destination);

    protected static String localizeKey(String key) {
        return Translator.INSTANCE.translate(key);
    }

    protected static String localizeFormat(String key, Object... args) {
        return Translator.INSTANCE.format(key, args);
    }

    /**
     * Maps two ABI names to short folder names and returns any other name unchanged, e.g.
     * "arm64-v8a" gives "arm64" and "x86" stays "x86".
     */
    private String toAbiFolder(String abi) {
        if (abi.equals("armeabi-v7a")) {
            return "arm";
        } else if (abi.equals("arm64-v8a")) {
            return "arm64";
        }
        return abi;
    }

    /**
     * The folder name used for illustration files.
     */
    public static String getIllustrationsFolder() {
        return "illustrations";
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Picks a format key by how many items there are and fills it with each item's translation.
     * For two items it formats "Notification_Reason_2" with both translated keys; an empty list or
     * one with more than three items gives "".
     */
    public String getNotificationReason() {
        List items = getItemList();

        switch (items.size()) {
            case 1:
                return localizeFormat("Notification_Reason_1",
                        localizeKey((String) items.get(0)));
            case 2:
                return localizeFormat("Notification_Reason_2",
                        localizeKey((String) items.get(0)),
                        localizeKey((String) items.get(1)));
            case 3:
                return localizeFormat("Notification_Reason_3",
                        localizeKey((String) items.get(0)),
                        localizeKey((String) items.get(1)),
                        localizeKey((String) items.get(2)));
        }
        return "";
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public UploadQueue getPendingUploads() {
        return pendingUploads;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setDownloadDirectory(String directory) {
        downloadDirectory = directory;
    }

    public String getDownloadDirectory() {
        return downloadDirectory;
    }

    public String getProgramId() {
        return programId;
    }

    public void setCacheDirectory(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Lazily creates the download settings so callers can change the returned object in place.
     */
    public DownloadSettings getMetadata() {
        if (metadata == null) {
            metadata = new DownloadSettings();
        }
        return metadata;
    }

    public void setSharedPrefix(String sharedPrefix) {
        this.sharedPrefix = sharedPrefix;
    }

    public TextStyle getManifest() {
        return manifest;
    }

    public void setLayoutVersion(int layoutVersion) {
        this.layoutVersion = layoutVersion;
    }

    /**
     * Collects pairs of minimum API level and feature name for the features this app uses. The
     * LOLLIPOP entry with an empty name is always added, along with any summary from the menu
     * items. The Firebase, GeckoView, Keyman and Branch entries are each added only when the
     * matching part of the app configuration says it is in use.
     */
    public AnalyticsInfo getFeatures() {
        AnalyticsInfoBuilder builder = new AnalyticsInfoBuilder();
        builder.addFeature(Build.VERSION_CODES.LOLLIPOP, "");
        AnalyticsInfo extras = getApp().getMenuItems()
                .buildSummary();
        if (extras != null) {
            builder.add(extras);
        }
        if (getApp().getPageSettings().hasFirebaseSdk()) {
            builder.addFeature(AnalyticsType.minSdkVersion, "Firebase");
        }
        if (getApp().isCustomViewer()) {
            builder.addFeature(Build.VERSION_CODES.O, "GeckoView");
        }
        if (supportsKeyboardResize()) {
            builder.addFeature(Build.VERSION_CODES.JELLY_BEAN, "Keyman");
        }
        if (getApp().getSessionStore().isInitialized()) {
            builder.addFeature(BranchFeature.DEFAULT_TIMEOUT, "Branch Deep Linking");
        }
        return builder.build();
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Labels getInterfaceSettings() {
        return interfaceSettings;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public PreferenceStore2 getPreferences() {
        return preferences;
    }

    public void setShowWelcome(boolean showWelcome) {
        this.showWelcome = showWelcome;
    }

    /**
     * Runs every processor in list order with the same processor and context. Each result replaces
     * the previous one, so the returned status is that of the last item, and CONTINUE when the
     * list is empty.
     */
    public ProcessResult runProcessors(MediaProcessor processor, ProcessContext context) {
        ProcessResult status = ProcessResult.CONTINUE;

        for (Object item : processors) {
            status = ((MediaItem) item).process(processor, context);
        }
        return status;
    }

    /**
     * Same name as buildApkFileName() without an ABI suffix.
     */
    public String getApkFileName() {
        return buildApkFileName("");
    }

    /**
     * Starts from the explicit file name or, when that is empty, from a name built from the
     * default app name. A shareable build gets "-" plus the version name, and a non-empty apkExtra
     * gets "-" plus its ABI folder, so "armeabi-v7a" adds "-arm". Each suffix goes in front of
     * ".apk".
     */
    public String buildApkFileName(String apkExtra) {
        String result = getFileName();
        if (StringUtils.isEmpty(result)) {
            result = buildFileNameWithExtension("apk");
        }

        if (isShareable()) {
            result = StringUtils.removeExtension(result) + "-" + getVersionName() + ".apk";
        }

        if (StringUtils.isNotEmpty(apkExtra)) {
            String folder = toAbiFolder(apkExtra);
            result = StringUtils.removeExtension(result) + "-" + folder + ".apk";
        }

        // Makes sure the result ends in .apk, whatever extension the configured file name had.
        String ext = StringUtils.getExtension(result);
        if (!ext.equalsIgnoreCase("apk")) {
            result += ".apk";
        }

        return result;
    }

    /**
     * Gets the list of settings, creating it on first use.
     *
     * @return a list of settings
     */
    public FieldList getPreferenceScreen() {
        if (preferenceScreen == null) {
            preferenceScreen = new FieldList();
            populateSettings(preferenceScreen);
        }
        return preferenceScreen;
    }

    /**
     * The database location decides the path. With TOP_LEVEL it is "/users/". Otherwise the
     * package name is used with dots replaced by dashes, so package "a.b.c" gives
     * "/apps/a-b-c/users/".
     */
    public String getUsersPath() {
        DatabaseLocation dbLocation = getApp().getStylesSet().getDatabaseLocation();

        switch (dbLocation) {
            case TOP_LEVEL:
                return "/users/";
            default:
                return "/apps/" + getPackageName().replace('.', '-') + "/users/";
        }
    }

    /**
     * Maps a template variable name, without its % signs, to its value. Unknown names give "", so
     * expandVariables() removes them from the text. Subclasses can override this to add names.
     */
    protected String resolveVariable(String variable) {
        switch (variable) {
            case "program-type":
                return getApp().getBuilderType().getCode();
            case "program-version":
                return getProgramId();
            case "app-name":
                return getDefaultName();
            case "version-name":
                return getVersionName();
        }
        return "";
    }

    public String getVersionName() {
        return versionName;
    }

    public ProjectList getActiveProjects() {
        return activeProjects;
    }

    protected boolean isShareUsageAllowed() {
        return getApp().getMenuItems().isEnabled();
    }

    public boolean hasDownloadQueue() {
        return downloadQueue != null && !downloadQueue.isEmpty();
    }

    /**
     * Unlike hasDownloadQueue(), no null check is made, because this list is final and created
     * with the object.
     */
    public boolean hasPendingUploads() {
        return !pendingUploads.isEmpty();
    }

    public boolean hasPackageName() {
        return StringUtils.isNotEmpty(packageName);
    }

    /**
     * Calling this builds the settings screen if it has not been built yet.
     */
    public boolean hasPreferenceEntries() {
        return !getPreferenceScreen().isEmpty();
    }

    public boolean hasActiveProjects() {
        return !activeProjects.isEmpty();
    }

    /**
     * Adds a layout-direction list under the interface category. The option labels and option
     * values are parallel arrays: the label at index i selects the TextDirection2 value at index
     * i.
     */
    protected void addLayoutDirectionSetting(FieldList items,
                                             SettingList settings) {
        if (settings.isTrue("settings-app-layout-direction")) {
            StyleRule field = items.addField(FieldType.LIST);
            field.setName("Settings_Category_Interface");
            field.setLabel("Settings_Layout_Direction");
            field.setTooltip("app-layout-direction");
            field.setDefaultValue(settings.getString("app-layout-direction"));
            field.setOptions(new String[]{
                            "Settings_Layout_Direction_LTR",
                            "Settings_Layout_Direction_RTL",
                            "Settings_Layout_Direction_Interface_Language",
                            "Settings_Layout_Direction_Text"
                    }
            );
            field.setOptionValues(new String[]{
                            TextDirection2.LEFT_TO_RIGHT.getValue(),
                            TextDirection2.RIGHT_TO_LEFT.getValue(),
                            TextDirection2.FROM_INTERFACE_LANGUAGE.getValue(),
                            TextDirection2.FROM_TEXT.getValue()
                    }
            );
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    protected void addAudioAccessSetting(FieldList items,
                                         SettingList settings) {
        // Offered only when the page layout has both modes, since with one mode there is nothing
        // to choose.
        if (settings.isTrue("settings-audio-access-method") && getApp().getPageLayout().hasBothModes()) {
            StyleRule field = items.addField(FieldType.LIST);
            field.setName("Settings_Category_Audio");
            field.setLabel("Settings_Audio_Access_Method");
            field.setTooltip("audio-access-method");
            field.setDefaultValue(settings.getString("audio-access-method"));
            field.setOptions(new String[]{
                            "Settings_Audio_Access_Method_Stream",
                            "Settings_Audio_Access_Method_Download"
                    }
            );
            field.setOptionValues(new String[]{
                            AccessMode.STREAM.getValue(),
                            AccessMode.DOWNLOAD.getValue()
                    }
            );
        }
    }

    /**
     * Checks whether audio from the specified fileset may be streamed according to the user's access preference.
     *
     * @return true if the audio may be streamed
     */
    public boolean canPlayAudio(FilesetVariant variant) {
        return isStreamingAllowed(variant, MediaKind.AUDIO);
    }

    /**
     * True when the fileset's audio needs no download: it is bundled or in a folder, or it is
     * streamed. Only a download or FCBH fileset that is not streamed gives false.
     */
    public boolean isDownloaded(FilesetVariant variant) {
        // A null variant counts as downloaded.
        return variant == null || !variant.isDownloadOnly() || canPlayAudio(variant);
    }

    protected void addAudioDownloadSetting(FieldList items,
                                           SettingList settings) {
        // Requires the page layout to offer downloads. Its default is always ALWAYS_PROMPT and not
        // a value from settings, unlike the other list helpers.
        if (settings.isTrue("settings-audio-download-mode") && getApp().getPageLayout().hasDownload()) {
            StyleRule field = items.addField(FieldType.LIST);
            field.setName("Settings_Category_Audio");
            field.setLabel("Settings_Audio_Download_Mode");
            field.setTooltip("audio-auto-download");
            field.setDefaultValue(DownloadPolicy.ALWAYS_PROMPT.getValue());
            field.setOptions(new String[]{
                            "Settings_Audio_Download_Prompt",
                            "Settings_Audio_Download_Automatic",
                            "Settings_Audio_Download_Automatic_Wifi"
                    }
            );
            field.setOptionValues(new String[]{
                            DownloadPolicy.ALWAYS_PROMPT.getValue(),
                            DownloadPolicy.AUTOMATIC.getValue(),
                            DownloadPolicy.AUTOMATIC_IF_WIFI.getValue()
                    }
            );
        }
    }

    /**
     * Do we want a visual highlight around the frame?
     */
    public boolean isShowBorder() {
        return getApp().getSettings().isTrue("show-border");
    }

    protected void addInterfaceLanguageSetting(FieldList items,
                                               SettingList settings) {
        // Sizes the option arrays. The loop below fills one slot for each enabled language, so
        // this count has to match the number of enabled entries the registry iterates over, or
        // slots stay null or the index runs past the end.
        int languageCount = getApp().getFileRegistry().getEnabledCount();
        if (settings.isTrue("settings-interface-language") && languageCount > 1) {
            StyleRule field = items.addField(FieldType.LIST);
            field.setName("Settings_Category_Interface");
            field.setLabel("Settings_Interface_Language");
            field.setTooltip("interface-language");
            // The current interface language code is the pre-selected value.
            field.setDefaultValue(getApp().getCurrentFont()
                    .getCode());
            String[] options = new String[languageCount];
            String[] values = new String[languageCount];

            int i = 0;
            for (Object item : getApp().getFileRegistry()) {
                LanguageInfo language = (LanguageInfo) item;
                if (language.isEnabled()) {
                    // Each label is "Language_" plus the code, used as a translation key, e.g.
                    // code "fr" gives label "Language_fr" and value "fr".
                    options[i] = "Language_" + language.getCode();
                    values[i] = language.getCode();
                    i += 1;
                }
            }

            field.setOptions(options);
            field.setOptionValues(values);
        }
    }

    public boolean isAllowDownloads() {
        return allowDownloads;
    }

    protected void addKeepScreenOnSetting(FieldList items,
                                          SettingList settings) {
        if (settings.isTrue("settings-keep-screen-on")) {
            StyleRule field = items.addField(FieldType.CHECKBOX);
            field.setName("Settings_Category_Interface");
            field.setLabel("Settings_Keep_Screen_On");
            field.setTooltip("keep-screen-on");
            field.setDefaultChecked(false);
        }
    }

    /**
     * Also decides whether getFeatures() lists Keyman.
     */
    public boolean supportsKeyboardResize() {
        return getApp().hasAudioTracks();
    }

    protected void addResizeKeyboardSetting(FieldList items,
                                            SettingList settings) {
        if (settings.isTrue("settings-resize-keyboard") && supportsKeyboardResize()) {
            StyleRule field = items.addField(FieldType.RESIZE_KEYBOARD);
            field.setName("Settings_Category_Interface");
            field.setLabel("Settings_Resize_Keyboard");
            field.setTooltip("resize-keyboard");
            field.setDefaultValue("100% Portrait, 100% Landscape");
        }
    }

    protected void addShareUsageSetting(FieldList items,
                                        SettingList settings) {
        // Read first because the field's default checked state comes from the analytics settings.
        AnalyticsSettings analytics = getApp().getMenuItems();
        if (settings.isTrue("settings-share-usage-data") && isShareUsageAllowed()) {
            StyleRule field = items.addField(FieldType.CHECKBOX);
            field.setName("Settings_Category_Interface");
            field.setLabel("Settings_Share_Usage_Data");
            field.setTooltip("share-usage-data");
            field.setDefaultChecked(analytics.isShareByDefault());
        }
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    protected void addVideoAccessSetting(FieldList items,
                                         SettingList settings) {
        // Also requires at least one active project; without videos the choice is not shown.
        if (hasActiveProjects() && settings.isTrue("settings-video-access-method") && getApp().getPageLayout().hasBothModes()) {
            StyleRule field = items.addField(FieldType.LIST);
            field.setName("Settings_Category_Video");
            field.setLabel("Settings_Video_Access_Method");
            field.setTooltip("video-access-method");
            field.setDefaultValue(settings.getString("video-access-method"));
            field.setOptions(new String[]{
                            "Settings_Video_Access_Method_Stream",
                            "Settings_Video_Access_Method_Download"
                    }
            );
            field.setOptionValues(new String[]{
                            AccessMode.STREAM.getValue(),
                            AccessMode.DOWNLOAD.getValue()
                    }
            );
        }
    }

    /**
     * Checks whether the specified fileset may be streamed according to the user's current access preference.
     *
     * @param variant the desired fileset
     * @param pref    the kind of media, which selects the audio or video preference
     * @return true if the fileset may be streamed
     */
    public boolean isStreamingAllowed(FilesetVariant variant, MediaKind pref) {
        // Only DOWNLOAD or FCBH filesets that list STREAM among their modes can be streamed. When
        // DOWNLOAD is also listed, the user's setting decides, and the default is download. For
        // example, modes {STREAM, DOWNLOAD} with nothing set give false, and modes {STREAM} alone
        // give true. A null variant or any other kind gives false.
        if (variant == null) { return false; }

        FilesetKind kind = variant.getKind();
        if (kind == FilesetKind.DOWNLOAD || kind == FilesetKind.FCBH) {
            Set accessModes = variant.getModes();
            if (accessModes.contains(AccessMode.STREAM)) {
                AccessMode accessMode;
                if (accessModes.contains(AccessMode.DOWNLOAD)) {
                    // The media kind picks the setting key, so audio and video have separate
                    // preferences.
                    String streamSetting = pref.isVideo()
                            ? "video-access-method"
                            : "audio-access-method";
                    String defaultMode = getApp().getSettings()
                            .getString(streamSetting, AccessMode.DOWNLOAD.getValue());
                    accessMode = AccessMode.fromValue(defaultMode);
                } else {
                    accessMode = AccessMode.STREAM;
                }
                return accessMode == AccessMode.STREAM;
            }
        }
        return false;
    }

    /**
     * Clears the processors' cached data and the active project and pending upload lists.
     */
    public void clearCaches() {
        // Leaves the processor list itself in place and clears only its cached data, then empties
        // the two project lists.
        getProcessors().clearCache();

        activeProjects.clear();
        pendingUploads.clear();
    }

    public boolean isShareable() {
        return shareable;
    }

    public boolean hasAvailableItems() {
        return !getItemList().isEmpty();
    }

    public StringTable getStrings() {
        return strings;
    }

    /**
     * Hook for subclasses that need extra template handling; by default it only expands
     * %variables%.
     */
    protected String expandTemplate(String text) {
        return expandVariables(text);
    }

    /**
     * The title from the string table with its %variables% replaced, e.g. "%app-name%
     * %version-name%" can give "Reader 1.0".
     */
    public String getTitle() {
        return expandTemplate(getStrings().getTitle());
    }

    /**
     * Replaces each %name% with resolveVariable(name). The lazy pattern takes the shortest span,
     * so "50% off 60%" matches " off 60", which resolves to "" and leaves "50". quoteReplacement
     * keeps any $ or \ in a value from being read as a group reference.
     */
    public String expandVariables(String text) {
        Pattern pattern = Pattern.compile("%(.+?)%");
        Matcher matcher = pattern.matcher(text);
        StringBuffer result = new StringBuffer(text.length());

        while (matcher.find()) {
            matcher.appendReplacement(result,
                    Matcher.quoteReplacement(resolveVariable(matcher.group(1))));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSharingMode(StorageMode sharingMode) {
        this.sharingMode = sharingMode;
    }

    /**
     * "" when no names are set; otherwise the "default" entry.
     */
    public String getDefaultName() {
        return localizedNames.isEmpty()
                ? ""
                : localizedNames.getValue("default");
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public BundleItem getLocalizedNames() {
        return localizedNames;
    }

    public abstract ConfigStore getApp();

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public MediaItemList getProcessors() {
        return processors;
    }

    public void setRateUrl(String rateUrl) {
        this.rateUrl = rateUrl;
    }

    public FilesetVariant findMedia(MediaItem item) {
        if (item == null) { return null; }

        return getApp().getPageLayout()
                .findByFilesetId(item.getTypeCode());
    }

    public void setShowSplash(boolean showSplash) {
        this.showSplash = showSplash;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setAllowDownloads(boolean allowDownloads) {
        this.allowDownloads = allowDownloads;
    }

    /**
     * Makes a file name out of the app name plus the supplied extension.
     *
     * @return file name suitable for output
     */
    public String buildFileNameWithExtension(String extension) {
        // Chooses the base name: the default app name with spaces turned into underscores, then
        // the package name, then "app". For example "My - App" becomes "My_-_App", then "My_App",
        // before sanitizeFileName runs.
        String result;
        String base = getDefaultName();
        if (!StringUtils.isBlank(base)) {
            // We have defaultName.
            result = base.replace(" ",
                            "_")
                    .replace("_-_",
                            "_");
            result = StringUtils.sanitizeFileName(result);
        } else if (hasPackageName()) {
            // Fall back to using the package.
            result = getPackageName();
        } else {
            // Fall back to a generic name.
            result = "app";
        }

        // Adds the extension only when the name does not already end with it, ignoring case, so
        // "app" with "apk" gives "app.apk".
        String ext = StringUtils.getExtension(result);
        if (!ext.equalsIgnoreCase(extension)) {
            result += "." + extension;
        }

        return result;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public void setStorageLocation(StoragePolicy storageLocation) {
        this.storageLocation = storageLocation;
    }

    public FeedList getDownloadQueue() {
        return downloadQueue;
    }

    public void setBuildType(int buildType) {
        this.buildType = buildType;
    }

    /**
     * Appends a fixed suffix to the given package, so "a.b" gives "a.b.file.provider"; the field
     * packageName is not used.
     */
    public String getFileProviderAuthority(String packageName) {
        return packageName + ".file.provider";
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setIpaFilename(String value) {
        ipaFilename = value;
    }

    public void setIpaContainerUrl(String value) {
        ipaContainerUrl = value;
    }

    public void setIpaAssetFilename(String value) {
        ipaAssetFilename = value;
    }

    public void setIpaBundleId(String value) {
        ipaBundleId = value;
    }

    public void setProjectName(String value) {
        projectName = value;
    }

    public void setProjectDescription(String value) {
        projectDescription = value;
    }

    public void setProjectGroup(String value) {
        projectGroup = value;
    }

    /**
     * Created on first use, so callers always get a list they can add to.
     */
    public List getExtraItems() {
        if (extraItems == null) {
            extraItems = new ArrayList();
        }
        return extraItems;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public int getMinApiLevel() {
        return minApiLevel;
    }

    public void setMinApiLevel(int minApiLevel) {
        // Values below LOLLIPOP are raised to it, e.g. passing 16 stores 21.
        this.minApiLevel = Math.max(minApiLevel, Build.VERSION_CODES.LOLLIPOP);
    }
}
