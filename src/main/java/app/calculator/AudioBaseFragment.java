/*
 * Shared base for fragments: it reaches the app-wide settings, style configuration and preference
 * store through the host activity's application object, styles views from named style attributes,
 * and prepares audio in an AudioService from an asset, a local file or a stream URL. FindFileTask
 * searches for a media file on a worker thread. It records its request id in the preference store,
 * so only the most recently created search delivers its result to its FindCallback.
 * buildBottomNavFor creates a bottom navigation bar at the end of the subclass's content container
 * and a thin spacer view at its top. The show and hide methods then toggle both on the UI thread.
 * Most accessors return null once the fragment is detached, and subclasses supply the containers
 * by overriding getContentContainer and getInsetLayout.
 */
package app.calculator;

import app.media.compose.AudioFileRequest;

import app.audio.DialogButton;
import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.IconSpec;
import app.audio.MediaItem;
import app.audio.PreferenceStore;
import app.audio.ProgressType;
import app.audio.SettingList;
import app.audio.TextDirection;

import app.media.AppContext;
import app.media.BaseActivity;
import app.media.MediaFileManager;
import app.media.TextStyler;
import app.media.compose.AudioPathResolver;
import app.media.compose.AudioService;
import app.media.compose.PlaybackController;
import app.media.compose.PrepareResult;

import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;

import app.player.FindCallback;
import app.player.ProgressListener;

import app.menu.MenuConfig;
import app.menu.MenuItemList;
import app.menu.MenuItemType;

import app.html.StringUtils;
import app.html.TagStack;
import app.html.Translator;

import app.language.LanguageInfo;

import app.media2.FileUtils;
import app.media2.ViewUtils;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.EnumSet;
import java.util.Random;

/**
 * Implements the bar's item listener so that buildBottomNavFor can register the fragment itself on
 * each bar it builds; selections are then forwarded to navListener.
 */
public abstract class AudioBaseFragment extends Fragment
        implements NavigationBarView.OnItemSelectedListener {

    // ==== Shared Fields ====
    protected int fragmentId;
    private DownloadManager downloadManager = null;
    private MediaFileManager hostSession = null;
    /**
     * Null until buildBottomNavFor builds a bar; hasBottomNav and the show and hide methods test
     * this before touching it.
     */
    protected BottomNavigationView bottomNav;
    /**
     * Full-width strip, 4 dp high, inserted at index 0 of the content container; created lazily by
     * ensureSpacerView and set back to null by removeSpacer so that a later call can rebuild it.
     */
    protected View spacerView;
    /**
     * Filled by buildBottomNavFor from the activity only when it is still null and the activity
     * implements the interface, so a listener assigned earlier by a subclass is kept.
     */
    protected MenuItemSelectionListener navListener;

    /**
     * Records the last requested state rather than the view's actual visibility: hideBottomNav
     * clears it even when there is no bar, and showBottomNav sets it before the UI-thread change
     * runs.
     */
    private boolean barVisible = false;

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ==== Text Styling ====
    protected void applyTextStyle(ProjectSettingsBase settings,
                                  @NonNull TextView textView, String key, @Nullable Typeface typeface) {

        // Typeface first, then the text colour from the key's "color" attribute (grey when missing
        // or unparsable), then a rounded background taken from its "background-color" attribute
        // (white by default).
        getTextStyler().applyTypefaceByName(settings, textView, key, typeface);

        // Text color
        textView.setTextColor(
                ViewUtils.parseColorOrDefault(
                        settings.getApp().resolveAttribute(key, "color"),
                        Color.GRAY
                )
        );

        // Background with a border of the same color
        int bgColor = ViewUtils.parseColorOrDefault(
                settings.getApp().resolveAttribute(key, "background-color"),
                Color.WHITE
        );

        // The stroke uses the fill colour, so the 1-pixel border blends into the background and
        // only the 5-pixel corner rounding shows; both values are in pixels, not dp.
        GradientDrawable border = new GradientDrawable();
        border.setColor(bgColor);
        border.setCornerRadius(5);
        border.setStroke(1, bgColor);

        textView.setBackground(border);
    }

    /**
     * Sets only the font family, using the caller's context; unlike applyTextStyle it leaves
     * colour and background alone.
     */
    public void applyTextStyleWithContext(
            ProjectSettingsBase settings, @NonNull TextView textView,
            String key, @NonNull Context context) {
        getTextStyler().applyFontFamily(settings, textView, key, context);
    }

    protected Typeface getTypeface(ProjectSettingsBase settings, String key) {
        return getTextStyler().resolveTypeface(settings, key, getContext());
    }

    /**
     * Every styling helper goes through this shared instance, so overriding it changes the styler
     * for all of them at once.
     */
    protected TextStyler getTextStyler() {
        return TextStyler.INSTANCE;
    }

    /** dp → pixels */
    protected int dpToPx(int dp) {
        // Uses the activity's display metrics; the spacer height (4 dp) and the icon lookup size
        // (24 dp) both pass through here.
        return ViewUtils.dpToPx(getActivity(), dp);
    }

    /**
     * A missing "fragment-id" key gives 0, while a fragment with no arguments bundle at all keeps
     * whatever fragmentId already held.
     */
    protected void readFragmentArgs() {
        Bundle args = getArguments();
        if (args != null) {
            fragmentId = args.getInt("fragment-id", 0);
        }
    }

    /**
     * Returns the same 0 that readFragmentArgs falls back to when the key is absent.
     */
    public int getDefaultFragmentId() {
        return 0;
    }

    protected int getFragmentId() {
        return fragmentId;
    }

    // Escapes text for use inside a double-quoted string
    protected static String escapeString(String text) {
        // Null becomes an empty string. Backslashes are doubled before quotes are escaped, so the
        // backslashes added for quotes are not doubled again. Carriage returns are dropped and
        // line feeds become a backslash followed by n. For example, the input a"b followed by a
        // newline and c comes out as a\"b\nc.
        if (text == null) {
            return "";
        }
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
    }

    // ==== Context & Core Access ====
    protected AppContext getHostApp() {
        // The application object is cast to AppContext; this returns null before attach and after
        // detach, and every getter below that starts here inherits that null.
        Context context = getActivity();
        return (context != null) ? (AppContext) context.getApplicationContext() : null;
    }

    /**
     * A plain cast, so it yields null while detached and throws if the hosting activity is not a
     * BaseActivity.
     */
    protected BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    protected SettingList getAudioSource() {
        ConfigStore config = getConfig();
        return (config != null) ? config.getSettings() : null;
    }

    protected ProjectSettingsBase getStyleConfig() {
        AppContext app = getHostApp();
        return (app != null) ? app.getSettings() : null;
    }

    /**
     * The accessor chain runs getHostApp → getStyleConfig → getConfig → getSettingsStore or
     * getAudioSource, and each link returns null when the one before it did.
     */
    protected ConfigStore getConfig() {
        ProjectSettingsBase settings = getStyleConfig();
        return (settings != null) ? settings.getApp() : null;
    }

    /**
     * Holds the "file-to-find" and "audio-download-needed" entries; the methods that read or write
     * them dereference the result directly, so they need an attached fragment.
     */
    protected PreferenceStore getSettingsStore() {
        ConfigStore config = getConfig();
        return (config != null) ? config.getAppState() : null;
    }

    protected TagStack getTagStack() {
        AppContext app = getHostApp();
        return (app != null) ? app.getTaskQueue() : null;
    }

    /**
     * Dereferences the host without a check, so it must only be called while attached.
     */
    protected void requestHostRefresh() {
        getHostActivity().requestInsets();
    }

    protected SharedPreferences getPreferences() {
        AppContext app = getHostApp();
        return (app != null) ? app.getPreferences() : null;
    }

    protected AssetManager getAssetManager() {
        Context context = getActivity();
        return (context != null) ? context.getAssets() : null;
    }

    protected String getLocalizedString(String key) {
        return Translator.INSTANCE.translate(key);
    }

    /**
     * Alias of getLocalizedString; both go to the shared Translator.
     */
    protected String localize(String key) {
        return getLocalizedString(key);
    }

    protected String getFormattedString(String key, Object... args) {
        return Translator.INSTANCE.format(key, args);
    }

    /**
     * The default 0x0 is fully transparent in ARGB, so a missing attribute makes the coloured view
     * see-through.
     */
    protected int getStyleColor(String key, String attributes) {
        return getStyleColorOr(key, attributes, 0x0);
    }

    /**
     * Unlike hasFeature, this does not check for a detached fragment before reaching the style
     * configuration.
     */
    protected int getStyleColorOr(String key, String attrs, int defaultValue) {
        return ViewUtils.parseColorOrDefault(getStyleConfig().getApp().resolveAttribute(key, attrs), defaultValue);
    }

    /**
     * Reports false while detached instead of failing.
     */
    protected boolean hasFeature(String key) {
        ProjectSettingsBase settings = getStyleConfig();
        if (settings != null) {
            return settings.getApp().hasOption(key);
        }
        return false;
    }

    /**
     * Does nothing unless a subclass returns a layout from getInsetLayout, because the base
     * version returns null.
     */
    protected void requestInsetsRefresh() {
        LinearLayout container = getInsetLayout();
        if (container != null) {
            ViewCompat.requestApplyInsets(container);
        }
    }

    // ==== File & Audio Utils ====
    private int getFileToFindId() {
        // -1 means no search has been recorded; handleResult compares this stored id against each
        // finishing task's request id.
        return getSettingsStore().getInt("file-to-find", -1);
    }

    /**
     * nextInt(89999) yields 0 to 89998, so ids fall between 10000 and 99998 inclusive; each call
     * uses a fresh Random, and nothing prevents two calls from returning the same id.
     */
    protected static int generateRandomId() {
        return new Random().nextInt(89999) + 10000;
    }

    /**
     * Returns NONE when preparation was started or when nothing was attempted. For example, a
     * flagged item with an empty URL leaves both status and prepared untouched. Otherwise it
     * returns the manager's load status, or FILE_NOT_FOUND when the item is neither local nor
     * streamable.
     */
    protected PrepareResult prepareAudio(MediaItem item, AudioService manager) {
        // Use the best audio source for preparing the audio file named in the media item
        PrepareResult status = PrepareResult.NONE;
        boolean prepared = false;
        // A null source falls through to the ASSETS branch below.
        FilesetVariant source = getSourceFor(item);
        String audioFileName;

        // An alternate name, when present, replaces the file name for both the asset path and the
        // download URL.
        if (item.hasAlternateName()) {
            audioFileName = item.getAlternateName(); // Получаем имя
        } else {
            audioFileName = item.getFileName(); // Получаем имя
        }

        // Cleared before every preparation; nothing in this method sets it back to true.
        setAudioDownloadNeeded(false);

        // ===== Определение типа источника =====
        FilesetKind sourceType = (source != null) ? source.getKind() : FilesetKind.ASSETS;

        // ===== Подготовка файла в зависимости от типа источника =====
        switch (sourceType) {
            // The name is resolved under the "audio" folder; on failure the toast includes the
            // manager's status message.
            case ASSETS:
                String assetPath = resolveAudioPath(audioFileName); // Путь к файлу
                prepared = manager.addAssetFile(getAssetManager(), assetPath);
                if (!prepared) {
                    showErrorToast("Failed to open audio file: " + manager.getStatusMessage());
                    status = manager.getLoadStatus();
                }
                break;

            // These three source kinds share one path. They use a local file when a search has
            // already found one, stream when the style configuration allows it, and otherwise
            // report FILE_NOT_FOUND.
            case DOWNLOAD:
            case FCBH:
            case FOLDER:
                // The flag and URL are set together by FindFileTask.doInBackground when it finds
                // an audio file locally.
                if (item.isFlagged()) {
                    // ===== Подготовка файла из файловой системы =====
                    String filePath = item.getUrl(); // Получаем путь
                    // An empty path skips preparation and leaves status at NONE.
                    if (StringUtils.isNotEmpty(filePath)) {
                        // Путь задан, пробуем подготовить файл
                        prepared = manager.addFile(getContext(), filePath);
                        if (!prepared) {
                            showErrorToast("Failed to prepare audio file");
                            status = manager.getLoadStatus();
                        }
                    }
                } else if (getStyleConfig().canPlayAudio(source)) {
                    // ===== Проверка на поддержку потоковой передачи аудио =====
                    // Аудиофайл можно подготовить для прослушивания из сети
                    Log.i("AB-Audio", "Preparing audio file for streaming: " +
                            StringUtils.fileNameOf(audioFileName));

                    // ===== Установка URL для потоковой передачи =====
                    if (!item.hasCategory() && source.getKind() == FilesetKind.DOWNLOAD) {
                        // URL не задан -> строим его из источника
                        item.setCategory(buildDownloadUrl(source, audioFileName));
                    }
                    // For DOWNLOAD sources the URL is built once and stored in the item's
                    // category, so later calls reuse it; FCBH and FOLDER items must already carry
                    // one.
                    String audioUrl = item.getCategory(); // Получаем URL
                    Log.d("AB-Audio", "Stream URL: " + audioUrl);

                    // No error toast is shown here, unlike the other two failure paths.
                    prepared = manager.addUri(audioUrl);
                    if (!prepared) {
                        status = manager.getLoadStatus();
                    }
                } else {
                    // Reached when the item is not flagged as local and the style configuration
                    // refuses to play from this source.
                    status = PrepareResult.FILE_NOT_FOUND; // Файл не найден
                }
                break;
        }

        // The item's progress is its volume (the definition's volume attribute, 100 by default).
        if (prepared) {
            // Volume is applied before prepare, and both run only after a source was successfully
            // added to the manager.
            manager.setVolumePercent(item.getProgress());
            manager.prepare();
        }

        return status;
    }

    private String resolveAudioPath(String fileName) {
        return FileUtils.resolveFilePath(getContext(), fileName, "audio");
    }

    /**
     * A null item skips prepareAudio entirely. The manager's own state then decides the result, so
     * NONE coming back means the manager is prepared or still preparing.
     */
    protected PrepareResult prepareAudioOrFail(MediaItem item, AudioService manager) {
        // Use the best audio source to prepare the file named in the media item
        // If the file preparation fails, error information will be provided
        PrepareResult status = PrepareResult.NONE;
        if (item != null) {
            // ===== Подготовка файла =====
            status = prepareAudio(item, manager);
        }
        // Checked only when no failure was reported, which catches cases where prepareAudio
        // attempted nothing.
        if (status == PrepareResult.NONE) {
            // ===== Проверка на успешность подготовки =====
            if (!manager.isPrepared() && !manager.isPreparing()) {
                // Файл не подготовлен
                showErrorToast("Failed to prepare audio file");
                status = manager.getLoadStatus();
            }
        }
        return status;
    }

    /**
     * Lets FindFileTask read the id saved by the most recent saveFileToFind call.
     */
    static int getFindIdOf(AudioBaseFragment fragment) {
        return fragment.getFileToFindId();
    }

    /**
     * An inner class, so each task holds the fragment. Its lifecycle runs onPreExecute on the UI
     * thread, doInBackground on a worker thread, then onPostExecute or, after cancel, onCancelled.
     * Subclasses supply only the resolver through getFileSource.
     */
    public abstract class FindFileTask extends AsyncTask<String, Integer, String> {
        private final AudioFileRequest file;
        private final FindCallback callback;
        /**
         * Stays null when streaming is allowed for the request, so the resolver then receives no
         * progress callback and no dialog appears.
         */
        private ProgressListener progressListener = null;
        private boolean progressShown = false;
        /**
         * Guards deliverResult so the callback hears about a failed or cancelled search at most
         * once.
         */
        private boolean completed = false;

        /**
         * Saving the id at construction means that creating a newer task supersedes this one even
         * before either is executed.
         */
        public FindFileTask(AudioFileRequest file, FindCallback callback) {
            this.file = file;
            this.callback = callback;
            saveFileToFind(file);
        }

        /**
         * Runs on the UI thread before the search. The listener built here is called from the
         * worker thread, and publishProgress routes each call back to onProgressUpdate on the UI
         * thread.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            FilesetVariant source = file.getVariant();
            if (!getStyleConfig().isStreamingAllowed(source, file.getKind())) {
                progressListener = new ProgressListener() {
                    @Override
                    public void onProgress() {
                        // The value is ignored; any call just means the search is slow enough to
                        // need a dialog.
                        publishProgress(0);
                    }
                };
            }
        }

        /**
         * Any kind other than AUDIO or VIDEO returns null.
         */
        @Override
        protected String doInBackground(String... params) {
            String audioPath = null;
            switch (file.getKind()) {
                case AUDIO:
                    MediaItem item = file.getItem();
                    audioPath = findAudioPath(file, progressListener);
                    if (StringUtils.isNotEmpty(audioPath)) {
                        // Файл найден, сохраняем путь к нему
                        item.setUrl(audioPath);
                        item.setFlagged(true);
                    }
                    break;
                case VIDEO:
                    // The video path is returned, but unlike the audio case the item is left
                    // unchanged.
                    audioPath = findVideoPath(file, progressListener);
                    break;
            }
            return audioPath;
        }

        protected String findAudioPath(AudioFileRequest file,
                                       ProgressListener callback) {
            // Use the best file source to find the audio for the named file
            AudioPathResolver source = getFileSource();
            // Null when the subclass has no resolver, which handleResult treats as not found.
            return (source != null) ?
                    source.findAudio(file, callback): null;
        }


        protected String findVideoPath(AudioFileRequest file,
                                       ProgressListener callback) {
            // Use the best file source to find the video for the named file
            AudioPathResolver source = getFileSource();
            return (source != null) ?
                    source.findVideo(file, callback): null;
        }

        /**
         * Supplies the resolver used by both find methods; it is called on the worker thread.
         */
        protected abstract AudioPathResolver getFileSource();

        @Override
        protected void onProgressUpdate(@NonNull Integer... params) {
            handleProgress(params);
        }

        @Override
        protected void onPostExecute(String audioPath) {
            handleResult(audioPath);
        }

        /**
         * Called instead of onPostExecute once cancel has been requested, such as from the
         * dialog's button.
         */
        @Override
        protected void onCancelled(String audioPath) {
            handleCancelled(audioPath);
        }

        /**
         * Marks that a dialog was shown, so handleResult dismisses the host's message when the
         * search ends.
         */
        protected void handleProgress(@NonNull Integer... params) {
            progressShown = true;
            showProgressDialog();
        }

        /**
         * An untitled, indeterminate dialog with only a cancel button, posted to the host through
         * showHostProgress.
         */
        private void showProgressDialog() {
            String message = getProgressTitle();
            ProgressDialog dialog =
                    new ProgressDialog( "", message);
            dialog.setProgressType(ProgressType.INDETERMINATE);
            dialog.setButtons(EnumSet.of(DialogButton.CANCEL));
            dialog.setListener(new DialogListener() {
                @Override
                public void onCheckChanged(
                        DialogHandle dialog, int which, boolean isChecked) {
                    // Check changes go to the shared default handling; only button presses are
                    // handled here.
                    DialogListenerDefaults.onCheckChanged(
                            this, dialog, which, isChecked);
                }

                @Override
                public void onButtonClicked(DialogHandle dialog,
                                            DialogButton button) {
                    // Any button cancels the search
                    cancel(true);
                }
            });

            showHostProgress(dialog);
        }

        /**
         * DOWNLOAD and FCBH sources report onMissing when streaming is allowed and
         * onDownloadRequired otherwise, even if the task was cancelled. Other sources report
         * onNotFound only when not cancelled. Completed is set in every case.
         */
        private void deliverResult() {
            if (!completed) {
                FilesetKind source = file.getVariant().getKind();
                if (source == FilesetKind.DOWNLOAD
                        || source == FilesetKind.FCBH) {
                    // The file source allows downloading the file being sought
                    if (getStyleConfig().isStreamingAllowed(file.getVariant(), file.getKind())) {
                        callback.onMissing(file);
                    } else {
                        callback.onDownloadRequired(file);
                    }
                } else if (!isCancelled()) {
                    // The file was not found
                    callback.onNotFound(file);
                }
                completed = true;
            }
        }

        /**
         * Every kind other than VIDEO uses the audio wording.
         */
        private String getProgressTitle() {
            String message;
            switch (file.getKind()) {
                case VIDEO:
                    message = getLocalizedString("Video_Looking_For_File");
                    break;
                default:
                    message = getLocalizedString("Audio_Looking_For_File");
                    break;
            }
            return message;
        }

        /**
         * Unlike handleResult, this does not compare request ids, so a cancelled task still
         * reports through deliverResult.
         */
        protected void handleCancelled(String audioPath) {
            deliverResult();
        }

        /**
         * Example: task A saves id 12345, then task B saves 23456. When A finishes, the stored
         * 23456 does not match 12345, so A's result is only logged and B alone drives the
         * callback.
         */
        protected void handleResult(String audioPath) {
            // The background search has ended
            if (progressShown) {
                // Dismisses the dialog that handleProgress raised.
                notifyHostUpdated();
            }
            if (file.getRequestId() == getFindIdOf(AudioBaseFragment.this)) {
                // The search result is based on the last request for a file
                if (StringUtils.isNotEmpty(audioPath)) {
                    // File found in a local folder
                    callback.onFound(file);
                } else {
                    // File is missing or is not in a local folder
                    deliverResult();
                }
            } else {
                // The search result is for an older file so ignore it
                Log.d("AB-Audio", "Find file #" + file.getRequestId() +
                    ": Result ignored since we have launched a more recent search");
            }
        }
    }

    // ==== UI & Navigation ====
    public interface MenuItemSelectionListener {
        /**
         * Returning true accepts the selection; the activity is adopted as this listener when it
         * implements the interface.
         */
        boolean onMenuItemSelected(MenuItem item);
    }

    protected boolean isBarVisible() {
        return barVisible;
    }

    protected boolean hasBottomNav() {
        return bottomNav != null;
    }

    /**
     * Posted to the UI thread so it can be called from a worker thread; nothing happens while
     * detached.
     */
    protected void showHostMessage(String title, String message) {
        BaseActivity host = getHostActivity();
        if (host != null) {
            host.runOnUiThread(() ->
                    host.showErrorMessage(title, message));
        }
    }

    protected void showHostDialog(ProgressDialog dialog) {
        BaseActivity host = getHostActivity();
        if (host != null) {
            host.runOnUiThread(() ->
                    host.showMessage(dialog));
        }
    }

    /**
     * The state flag is set only when a bar exists. The visibility change, spacer and insets
     * refresh run together in one UI-thread step, and exceptions from posting are swallowed.
     */
    protected void showBottomNav() {
        Activity activity = getActivity();
        if (hasBottomNav() && (activity != null)) {
            try {
                barVisible = true;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        bottomNav.setVisibility(View.VISIBLE);
                        showSpacer();
                        requestInsetsRefresh();
                    }
                });
            } catch (Exception ignored) { }
        }
    }

    /**
     * The spacer is hidden only when no other child of the content container remains visible.
     */
    protected void hideBottomNav() {
        Activity activity = getActivity();
        barVisible = false;
        if (hasBottomNav() && (activity != null)) {
            try {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        bottomNav.setVisibility(View.GONE);
                        hideSpacerIfIdle();
                        requestInsetsRefresh();
                    }
                });
            } catch (Exception ignored) { };
        }
    }

    /**
     * Dismisses whatever message or progress dialog the host is currently showing.
     */
    protected void notifyHostUpdated() {
        BaseActivity host = getHostActivity();
        if (host != null) {
            host.runOnUiThread(() ->
                    host.dismissMessage());
        }
    }

    protected void updateHostProgress( final int progress ) {
        BaseActivity host = getHostActivity();
        if (host != null) {
            host.runOnUiThread(() ->
                    host.updateMessageProgress(progress));
        }
    }

    /**
     * Goes through displayMessage, while showHostDialog uses showMessage; both post to the UI
     * thread.
     */
    protected void showHostProgress(ProgressDialog dialog) {
        BaseActivity host = getHostActivity();
        if (host != null) {
            host.runOnUiThread(() ->
                    host.displayMessage(dialog));
        }
    }

    /**
     * Null here. Subclasses that use the spacer or bottom navigation must override it, because
     * ensureSpacerView, hasVisibleSiblings and removeSpacer dereference it without checking.
     */
    protected LinearLayout getContentContainer() {
        return null;
    }

    protected LinearLayout getInsetLayout() {
        return null;
    }

    /**
     * An exclusive group always keeps one item checked, so exclusivity is switched off to clear
     * every item and then restored. Group 0 is the Menu.NONE group the items were added to.
     */
    private static void uncheckAllItems(BottomNavigationView view) {
        view.getMenu().setGroupCheckable(0, true, false);
        for (int i = 0; i < view.getMenu().size(); i++) {
            view.getMenu().getItem(i).setChecked(false);
        }
        view.getMenu().setGroupCheckable(0, true, true);
    }

    /**
     * Override to hide item types; hidden entries still use up one of the five positions and one
     * id.
     */
    protected boolean isItemVisible(MenuItemType item) {
        return true;
    }

    /**
     * Returning false tells the bar not to mark the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Without a host that takes them, every selection is refused.
        return (navListener != null) ? navListener.onMenuItemSelected(item) : false;
    }

    /**
     * The bottom bar is itself a child of the container, so a visible bar counts as a visible
     * sibling of the spacer.
     */
    protected boolean hasVisibleSiblings() {
        ViewGroup container = getContentContainer();
        for (int index = 0; index < container.getChildCount(); index++) {
            View child = container.getChildAt(index);
            if ((child != spacerView) && (child.getVisibility() == View.VISIBLE)) {
                return true;
            }
        }
        return false;
    }

    protected void hideSpacerIfIdle() {
        if ((spacerView != null) && !hasVisibleSiblings()) {
            spacerView.setVisibility(View.GONE);
        }
    }

    protected void hideSpacer() {
        if (spacerView != null) {
            spacerView.setVisibility(View.GONE);
        }
    }

    /**
     * Alias of removeSpacer.
     */
    protected void removeSpacerView() {
        removeSpacer();
    }

    /**
     * Clearing the field lets a later ensureSpacerView create and insert a fresh spacer.
     */
    protected void removeSpacer() {
        if (spacerView != null) {
            getContentContainer().removeView(spacerView);
            spacerView = null;
        }
    }

    /**
     * Index 0 places the spacer above all existing content, while buildBottomNavFor appends the
     * bar at the end.
     */
    protected void ensureSpacerView() {
        if (spacerView == null) {
            View spacer = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx( 4));
            params.setMargins(0, 0, 0, 0);
            spacer.setLayoutParams(params);
            spacer.setPadding( 0, 0, 0, 0);

            ViewGroup container = getContentContainer();
            container.addView(spacer, 0);
            spacerView = spacer;
            applyBackgroundStyle(spacer);
        }
    }

    protected void applySpacerStyle() {
        applyBackgroundStyle( spacerView);
    }

    /**
     * Fills the view with the "ui.background" background colour, combined with the
     * ToolbarShadowColor resource for the current language; a null view is ignored.
     */
    protected void applyBackgroundStyle(View view) {
        if (view != null) {
            String bgColor = getConfig().resolveAttribute("ui.background", "background-color");
            ViewUtils.setViewBackground(
                    view,
                    ViewUtils.createBackgroundDrawable(bgColor,
                    getConfig().getResources().getValue("ToolbarShadowColor",
                    getConfig().getLanguageCode())));
        }
    }

    /**
     * Creates the spacer first if needed, so showing works even after removeSpacer.
     */
    protected void showSpacer() {
        ensureSpacerView();
        if (spacerView != null) {
            spacerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty entry selects the item of the given type that has no labels.
     */
    protected void buildBottomNav(MenuItemType currentTab) {
        buildBottomNavFor(currentTab, "");
    }

    /**
     * Builds nothing unless the menu configuration is enabled, style attributes exist, and both
     * the container and the activity are available. Only the first five configuration entries can
     * become items, matching the five-item limit of a Material bottom navigation bar.
     */
    protected void buildBottomNavFor(MenuItemType type, String entry) {
        MenuItemList menuConfigs = getConfig().getStyleAttributesMap();
        if (menuConfigs.isEnabled()) {
            if (getConfig().hasStyleAttributes()) {
                ViewGroup container = getContentContainer();
                FragmentActivity activity = getActivity();
                if (navListener == null && activity instanceof MenuItemSelectionListener) {
                    navListener = (MenuItemSelectionListener) activity;
                }
                if ((container != null) && (activity != null)) {
                    BottomNavigationView bar =
                            new BottomNavigationView(activity);
                    bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    bar.setLayoutTransition(new LayoutTransition());
                    bar.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
                    container.addView(bar);

                    int checkedId = 0;
                    int itemIndex = 0;
                    for (Object menuConfig : menuConfigs) {
                        MenuConfig item = (MenuConfig) menuConfig;
                        // Entries past the fifth are skipped, but the index still advances.
                        if (itemIndex < 5) {
                            if (isItemVisible(item.getType())) {
                                String itemTitle = item.getTitle(
                                        getConfig().getCurrentFont().getCode());
                                // Item ids follow the position in the menu configuration
                                int itemId = itemIndex + 5000;
                                MenuItem menuItem = bar.getMenu().add(Menu.NONE, itemId, Menu.NONE, itemTitle);
                                // Prefers an icon variant of exactly 24 dp square and falls back
                                // to the largest variant.
                                if (item.hasItems()) {
                                    int size = dpToPx(24);
                                    IconSpec mediaIcon = item.getItems().findVariant(size, size);
                                    mediaIcon = (mediaIcon != null) ? mediaIcon : item.getItems().getLargestVariant();
                                    Bitmap iconMap = ViewUtils.loadAssetBitmap(getAssetManager(), mediaIcon.getUrl());
                                    Drawable drawable = new BitmapDrawable(getResources(), iconMap);

                                    menuItem.setIcon(drawable);
                                }
                                // The item is preselected when its type matches and either its
                                // first label equals entry, or entry is empty and it has no
                                // labels. For example, with entry "news", the matching-type item
                                // whose first label is "news" wins.
                                boolean useDefault = (item.getType() == type) && ((item.getLabels().hasValue() &&
                                        (entry != null) && entry.equals(item.getLabels().firstAvailableValue())) ||
                                        ((StringUtils.isNullOrEmpty(entry)) && !item.getLabels().hasValue()));
                                if (useDefault) {
                                    checkedId = itemId;
                                }
                            }
                        }
                        itemIndex++;
                    }
                    // Ids start at 5000, so 0 means nothing matched. Clearing the checks stops the
                    // bar from showing its first item as selected by default.
                    if (checkedId > 0) {
                        bar.setSelectedItemId(checkedId);
                    } else {
                        uncheckAllItems(bar);
                    }
                    // Registered after the initial selection, so setting the preselected item does
                    // not fire navListener.
                    bar.setOnItemSelectedListener(this);
                    bottomNav = bar;
                    barVisible = true;
                    applyBottomNavStyle();
                    requestInsetsRefresh();
                    showSpacer();
                }
            }
        }
    }

    /**
     * Uses transparent as the background default and copies the same colour to the system
     * navigation bar.
     */
    protected void applyBottomNavStyle() {
        BottomNavigationView navBar = bottomNav;
        if (navBar != null) {
            int backgroundColor = getStyleColor("ui.bottom-navigation.", "background-color");
            navBar.setBackgroundColor(backgroundColor);
            BaseActivity host = getHostActivity();
            if (host != null) {
                host.setNavigationBarColor(backgroundColor);
            }

            // A ColorStateList takes the first matching state set, and the empty set matches
            // everything, so the selected entry must come first.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_selected}, // selected
                    new int[] { } // default
            };

            // Defaults are black when selected and dark grey otherwise; the text colours below use
            // the same pattern.
            int[] colors = new int[] {
                    ViewUtils.parseColorOrDefault( getStyleConfig().getApp().resolveAttribute(
                            "ui.bottom-navigation.item.icon.selected", "color"), Color.BLACK), // selected
                    ViewUtils.parseColorOrDefault( getStyleConfig().getApp().resolveAttribute(
                            "ui.bottom-navigation.item.icon", "color"), Color.DKGRAY)        // default
            };
            ColorStateList iconColors = new ColorStateList(states, colors);
            navBar.setItemIconTintList(iconColors);

            colors = new int[] {
                    ViewUtils.parseColorOrDefault( getStyleConfig().getApp().resolveAttribute(
                            "ui.bottom-navigation.item.text.selected", "color"), Color.BLACK), // selected
                    ViewUtils.parseColorOrDefault( getStyleConfig().getApp().resolveAttribute(
                            "ui.bottom-navigation.item.text", "color"), Color.DKGRAY)        // default
            };
            ColorStateList textColors = new ColorStateList(states, colors);
            navBar.setItemTextColor(textColors);

            // Restyles the spacer so it follows the current background attributes.
            applySpacerStyle();
        }
    }

    /**
     * The bottom padding is replaced, not added to, with the navigation bar height. Turning off
     * clipping lets items scroll under that padding. The insets are returned unconsumed, and the
     * immediate request applies them without waiting for a layout pass.
     */
    protected void applyRecyclerInsets(RecyclerView view) {
        view.setClipToPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            target.setPadding(
                    target.getPaddingLeft(),
                    target.getPaddingTop(),
                    target.getPaddingRight(),
                    systemBars.bottom
            );
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Same handling as applyRecyclerInsets, for a ListView.
     */
    protected void applyListInsets(ListView view) {
        view.setClipToPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            target.setPadding(
                    target.getPaddingLeft(),
                    target.getPaddingTop(),
                    target.getPaddingRight(),
                    systemBars.bottom
            );
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Each side uses the larger of the system bar and display cutout safe inset; for example, a
     * system left inset of 0 with a cutout inset of 80 pads the left by 80. Top padding is kept,
     * the bottom comes from getBottomPadding, and the values are also passed to the app's insets
     * handler.
     */
    protected void applySystemInsets( final View content) {
        ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
                Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                DisplayCutoutCompat cutout = insets.getDisplayCutout();
                int leftInset = (cutout != null) ? cutout.getSafeInsetLeft() : 0;
                int rightInset = (cutout != null) ? cutout.getSafeInsetRight() : 0;
                int startInset = Math.max(statusInsets.left, leftInset);
                int endInset = Math.max(statusInsets.right, rightInset);
                int bottomInset = getBottomPadding(view, insets);
                // === Apply final padding ===
                view.setPadding(startInset, view.getPaddingTop(), endInset, bottomInset);
                getHostApp().getInsetsHandler().setInsets( startInset, endInset, statusInsets.bottom);
                return insets; // allow propagation
            }
        });
    }

    /**
     * The default keeps the current bottom padding, so the base class never changes it; override
     * to use the insets.
     */
    protected int getBottomPadding(View view, WindowInsetsCompat insets) {
        return view.getPaddingBottom();
    }

    // ==== Audio & Progress ====
    protected void setAudioDownloadNeeded(boolean flag) {
        // Cleared at the start of every prepareAudio call.
        getSettingsStore().putBoolean("audio-download-needed", flag);
    }

    protected boolean isAudioDownloadNeeded() {
        return getSettingsStore().getBoolean("audio-download-needed", false);
    }

    protected PlaybackController getPlaybackManager() {
        return getHostApp().getDownloadManager();
    }

    /**
     * May return null, which prepareAudio treats as an asset source.
     */
    protected FilesetVariant getSourceFor(MediaItem item) {
        return getStyleConfig().findMedia(item);
    }

    /**
     * Standard form decoding: "%20" and "+" both become spaces. A malformed percent sequence
     * raises IllegalArgumentException, which this method does not catch.
     */
    protected String decodeUrl(String path) {
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Не выполняется
        }
        return path;
    }

    /**
     * Same decoding as decodeUrl, for arbitrary text.
     */
    protected String decodeText(String text) {
        try {
            text = URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Не выполняется
        }
        return text;
    }

    /**
     * Adds a slash only when the base lacks one, then encodes spaces (and only spaces) across the
     * whole string. For example, base "music" and file "My Song.mp3" give "music/My%20Song.mp3".
     */
    protected String buildDownloadUrl(FilesetVariant source, String audioFileName) {
        String baseUrl = source.getDescription();
        baseUrl += (baseUrl.endsWith("/") ? "" : "/");
        baseUrl += audioFileName;
        return baseUrl.replaceAll(" ", "%20");
    }

    protected AudioService getAudioPlayer( int callbackId) {
        return getHostApp().createPlayer(getActivity(), callbackId);
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    // ==== Keyboard ====
    protected void showKeyboard(EditText editText) {
        // Asks only for an implicit show, and is skipped entirely when a subclass suppresses the
        // keyboard.
        if ((editText != null) && !isKeyboardSuppressed()) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    /**
     * Uses the field's window token, so it only works while the field is attached to a window.
     */
    protected void hideKeyboard(EditText editText) {
        if (editText != null) {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        }
    }

    protected boolean isKeyboardSuppressed() {
        return false;
    }

    /**
     * Overwriting the stored id makes every older FindFileTask's result be ignored in
     * handleResult.
     */
    protected void saveFileToFind(AudioFileRequest request) {
        // Сохраняем идентификатор файла перед его поиском
        if (request != null) {
            getSettingsStore().putInt (
                    "file-to-find", request.getRequestId());
        }
    }

    // ==== UI Utils ====
    protected void showHostToast(String message) {
        BaseActivity host = getHostActivity();
        if (host != null) {
            host.runOnUiThread(() ->
                    host.showPlainMessage(message));
        }
    }

    protected void showMessage(String message) {
        showSnackbar(message, Snackbar.LENGTH_SHORT);
    }

    /**
     * Anchored to the activity's content root view.
     */
    protected void showSnackbar(String message, int duration) {
        Activity activity = getActivity();
        if (activity != null) {
            Snackbar.make(activity.findViewById(android.R.id.content),
                    message, duration).show();
        }
    }

    /**
     * Posted to the UI thread, so it can be called from a worker thread. A known left-to-right or
     * other non-right-to-left language goes to the host's plain message, while a null or
     * right-to-left language uses a platform Toast.
     */
    protected void showErrorToast(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    LanguageInfo language = getStyleConfig().getApp().getCurrentFont();
                    if ((language != null) && (language.getTextDirection() != TextDirection.RIGHT_TO_LEFT)) {
                        showHostToast(message);
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // ==== Device Orientation & Logging ====
    protected boolean isContextAttached() {
        return (getContext() != null);
    }

    /**
     * The tag combines the concrete class name and fragment id, for example "PlayerFragment-3".
     */
    protected void logDebug(String message) {
        Log.d(getClass().getSimpleName() +
                "-" + getFragmentId(), message);
    }

    /**
     * Needs both an attached host and a visible action bar.
     */
    protected boolean isHostReady() {
        BaseActivity host = getHostActivity();
        return (host != null) && host.isActionBarVisible();
    }

    protected int getScreenHeight()
    {
        return ViewUtils.getScreenHeight(getActivity());
    }

    protected int getScreenWidth()
    {
        return ViewUtils.getScreenWidth(getActivity());
    }

    /**
     * Strictly wider than tall, so a square screen counts as portrait.
     */
    protected boolean isLandscape()
    {
        return getScreenWidth() > getScreenHeight();
    }

    protected boolean isPortrait() {
        return !isLandscape();
    }

    protected int getStatusBarHeight() {
        BaseActivity host = getHostActivity();
        return (host != null) ? host.getStatusBarHeight() : 0;
    }

    protected int getActionBarHeight() {
        BaseActivity host = getHostActivity();
        return (host != null) ? host.getActionBarHeight() : 0;
    }

    protected void lockLandscape() {
        Activity activity = getActivity();
        if (activity != null) {
            // The sensor variant still allows both landscape directions.
            activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.i("Orientation", "Screen orientation locked to Landscape");
        }
    }

    protected void lockPortrait() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            Log.i("Orientation", "Screen orientation locked to Portrait");
        }
    }

    protected void unlockOrientation() {
        Activity activity = getActivity();
        if (activity != null) {
            // Hands the orientation choice back to the system.
            activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Log.i("Orientation", "Screen orientation unlocked");
        }
    }
}
