package app.reader.ui;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.audio.AliasList;
import app.audio.AliasPair;
import app.audio.DownloadPolicy;
import app.audio.MediaItem;
import app.audio.MediaKind;
import app.audio.ProgressType;
import app.audio.VideoDownloadRequest;
import app.calculator.AudioBaseFragment;
import app.calculator.ProgressDialog;
import app.datamanager.AssistantActivity;
import app.datamanager.DataManager;
import app.download.AudioController;
import app.download.AudioItem;
import app.download.MediaDownloader;
import app.input.EditorHelper;
import app.keyboard.TextEvent;
import app.media.BaseActivity;
import app.media.MediaFileManager;
import app.media.PermissionHelper;
import app.media.TextStyler;
import app.media.compose.AudioFileRequest;
import app.media.compose.AudioPathResolver;
import app.media.compose.AudioService;
import app.media.compose.PlaybackController;
import app.media.compose.PlaybackState;
import app.player.DownloadResult;
import app.player.FindCallback;
import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.Segment;
import app.settings.ProjectSettingsBase;
import app.settings2.SettingsHolder;
import app.views.DownloadCallback;
import app.views.ReaderWebView;
import app.views.WebViewCallback;
import app.xml.export.LayoutMode;
import model.PlanLoader;

/**
 * Base of the reading screens: reaches the session (BibleSession), the DataManager, the audio
 * tracker and the downloader that the application holds.
 */
public abstract class BaseReaderFragment extends AudioBaseFragment {

    /**
     * The session, set when the fragment is attached.
     */
    protected BibleSession library;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for subclasses; the getters below call getLibrary afresh instead of reading this
        // field.
        library = getLibrary();
    }

    // ==== Application and session ====
    protected AssistantActivity getReaderApp() {
        // A null host passes the cast; a host of another type throws ClassCastException.
        return (AssistantActivity) getHostApp();
    }

    /**
     * Null while the fragment is not attached.
     */
    protected BibleSession getLibrary() {
        AssistantActivity app = getReaderApp();
        return (app != null) ? app.getAppState() : null;
    }

    protected boolean hasLibrary() {
        return getLibrary() != null;
    }

    protected DataManager getReaderSession() {
        AssistantActivity app = getReaderApp();
        return (app != null) ? app.getPageController() : null;
    }

    /**
     * Needs the fragment attached: getLibrary is null otherwise, as for the other getters that use
     * it unchecked.
     */
    protected SettingsHolder getThemeSettings() {
        return getLibrary().getSettings();
    }

    protected ProjectSettingsBase getAppConfig() {
        return getStyleConfig();
    }

    protected TextStyler getFontManager() {
        return getTextStyler();
    }

    protected boolean isFeatureEnabled(String key) {
        return hasFeature(key);
    }

    protected boolean isFragmentReady() {
        return isAdded() && (getActivity() != null);
    }

    /**
     * Two panes side by side.
     */
    protected boolean isPaged() {
        return getLibrary().getLayoutMode() == LayoutMode.TWO_PANE;
    }

    protected boolean hasBorderImages() {
        return false;
    }

    public int getProgressInterval() {
        return 50;
    }

    // ==== Position in the library ====
    protected Document getPrimaryLocation() {
        return getLibrary().getPrimaryBook();
    }

    protected BookDocument getCurrentBook() {
        return getLibrary().getCurrentChapter();
    }

    protected BookDocument getReaderContext() {
        return getCurrentBook();
    }

    protected Chapter getSelectedVerse() {
        return getLibrary().getCurrentSection();
    }

    protected Binding getCurrentFrame() {
        return getLibrary().getSectionForChapter(getPrimaryLocation(), getCurrentBook());
    }

    /**
     * The section after the current one in the first pane (BibleSession.getNextSectionAfterCurrent
     * is the current one, despite its name).
     */
    protected Binding getNextSectionAfterCurrent() {
        BibleSession library = getLibrary();
        return library.getNextSection(library.getPrimaryBook(), library.getCurrentChapter(), library.getCurrentSection());
    }

    protected Segment getPrimaryLocationSegment(BookDocument book, Chapter chapter) {
        return (book != null) ? book.getActiveSection(chapter) : null;
    }

    // ==== Audio ====
    protected AudioController getAudioController() {
        AssistantActivity app = getReaderApp();
        return (app != null) ? app.getTracker() : null;
    }

    protected AudioController getTimerSettings() {
        return getAudioController();
    }

    /**
     * The player of the tracker's current item, or null.
     */
    protected AudioService getAudioPlayer() {
        AudioController controller = getAudioController();
        // No controller or no current item gives null.
        AudioItem item = (controller != null) ? controller.getCurrentItem() : null;
        return (item != null) ? item.getPlayer() : null;
    }

    protected AudioService getAudioService() {
        return getAudioPlayer();
    }

    /**
     * The other player: the service the tracker holds apart from its items (a radio stream or a
     * player made by createAudioView), or null.
     */
    protected AudioService getPlayer() {
        AudioController controller = getAudioController();
        return (controller != null) ? controller.getService() : null;
    }

    protected PlaybackState getPlaybackState() {
        return stateOf(getAudioPlayer());
    }

    protected PlaybackState getRecordingState() {
        return stateOf(getPlayer());
    }

    /**
     * A stopped or unstarted player counts as OFF, the same as having no player.
     */
    private static PlaybackState stateOf(AudioService player) {
        if (player == null) {
            return PlaybackState.OFF;
        }
        // Playing is tested first, so a player that also reports paused counts as playing.
        if (player.isPlaying()) {
            return PlaybackState.PLAYING;
        }
        return player.isPaused() ? PlaybackState.PAUSED : PlaybackState.OFF;
    }

    protected boolean isMediaPrepared() {
        AudioService player = getAudioPlayer();
        return (player != null) && player.isPrepared();
    }

    protected PlaybackController getPlaybackController() {
        return getPlaybackManager();
    }

    // ==== Files and downloads ====
    protected MediaDownloader getDownloader() {
        DataManager session = getReaderSession();
        return (session != null) ? session.getChapterLoader() : null;
    }

    protected MediaDownloader getAudioFileManager() {
        return getDownloader();
    }

    protected MediaDownloader getAudioFileResolver() {
        return getDownloader();
    }

    protected MediaDownloader getDisplayManager() {
        return getDownloader();
    }

    protected MediaDownloader getDownloadHelper() {
        return getDownloader();
    }

    protected ProjectSettingsBase getFilesetManager() {
        return getStyleConfig();
    }

    protected MediaFileManager getUriHelper() {
        // Unlike getDownloader, this throws when there is no session.
        return getReaderSession().getPreferencesStore();
    }

    protected PermissionHelper getMediaManager() {
        // A new helper on each call, bound to the current activity.
        return new PermissionHelper(getActivity());
    }

    protected String getMediaTempDirectory() {
        return getDownloader().getTempMediaPath("");
    }

    protected boolean isDownloadPending() {
        MediaDownloader downloader = getDownloader();
        return (downloader != null) && downloader.isBusy();
    }

    /**
     * True when the download mode needs no prompt: automatic, or automatic on Wi-Fi while on an
     * unmetered Wi-Fi network.
     */
    protected boolean isAudioDownloadAllowed() {
        DownloadPolicy policy = getConfig().getStyles();
        // Only this mode checks the network; every mode other than AUTOMATIC needs a prompt.
        if (policy == DownloadPolicy.AUTOMATIC_IF_WIFI) {
            ConnectivityManager manager = (ConnectivityManager) requireContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = (manager != null)
                    ? manager.getNetworkCapabilities(manager.getActiveNetwork()) : null;
            // A missing manager or capabilities (as with no active network) counts as not on
            // Wi-Fi.
            return (capabilities != null)
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        return policy == DownloadPolicy.AUTOMATIC;
    }

    /**
     * Looks for a video file in the fileset folders and reports to the download callback: found
     * finishes, a file that must be downloaded starts a user download, anything else is an error.
     */
    public class VideoDownloadTask extends FindFileTask {
        public VideoDownloadTask(VideoDownloadRequest request, DownloadCallback callback) {
            // Each search gets a new random id; the media item carries only the video's file name.
            super(new AudioFileRequest(generateRandomId(), request.getFileset(), MediaKind.VIDEO,
                    videoMedia(request)), new FindCallback() {
                @Override
                public void onFound(AudioFileRequest file) {
                    callback.onDownloadFinished(new DownloadResult(request.getVideo(), true, false));
                }

                @Override
                public void onNotFound(AudioFileRequest file) {
                    // Not found and missing are both reported as errors.
                    callback.onDownloadError(new DownloadResult(request.getVideo(), false, false));
                }

                @Override
                public void onMissing(AudioFileRequest file) {
                    callback.onDownloadError(new DownloadResult(request.getVideo(), false, false));
                }

                @Override
                public void onDownloadRequired(AudioFileRequest file) {
                    // A required download is reported as started, not as an error.
                    callback.onDownloadStarted(new DownloadResult(request.getVideo(), false, true));
                }
            });
        }

        @Override
        protected AudioPathResolver getFileSource() {
            // Looked up on each call, so it follows the downloader's current storage; DownloadTask
            // keeps the storage from its construction.
            return getDownloader().getStorage();
        }
    }

    // ==== Loading a chapter's audio file (ChapterLoadCallback) ====
    protected void hideProgress() {
        // Ending the progress is left to the host's update.
        notifyHostUpdated();
    }

    @Override
    protected void showMessage(String message) {
        super.showMessage(message);
    }

    /**
     * Tells the user the chapter's audio file is not on the device yet; the load resumes once it
     * is.
     */
    static void showFilePending(BaseReaderFragment fragment) {
        fragment.showMessage(fragment.getLocalizedString("Audio_Looking_For_File"));
    }

    /**
     * Shows the indeterminate progress again for the chapter whose file has become available.
     */
    static void prepareChapter(BaseReaderFragment fragment, int index) {
        // Same message as showFilePending; the dialog has no title.
        ProgressDialog dialog = new ProgressDialog("", fragment.getLocalizedString("Audio_Looking_For_File"));
        dialog.setProgressType(ProgressType.INDETERMINATE);
        fragment.showHostProgress(dialog);
    }

    /**
     * Stores the found path on the segment's audio, which is then opened from that path instead of
     * being streamed (as FindFileTask does), and ends the progress.
     */
    static void loadChapterFile(BaseReaderFragment fragment, Segment segment, String path, int index) {
        MediaItem media = segment.getPrimaryTrack();
        // A segment without a primary track still ends the progress.
        if (media != null) {
            media.setUrl(path);
            media.setFlagged(true);
        }
        fragment.hideProgress();
    }

    // ==== Pages built from HTML (plan screens) ====
    private LinearLayout pageContainer;
    private ReaderWebView htmlView;

    /**
     * A page screen: a vertical container holding the page's web view, filled by populate. The
     * other screens build their own views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // -1 is opaque white as an ARGB int, used when the body style gives no background color.
        int background = getStyleColorOr(getBodySelector(), "background-color", -1);
        pageContainer = new LinearLayout(getActivity());
        pageContainer.setOrientation(LinearLayout.VERTICAL);
        pageContainer.setBackgroundColor(background);
        htmlView = new ReaderWebView(getActivity());
        htmlView.setBackgroundColor(background);
        Rect padding = getContentPadding();
        htmlView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        // Height 0 with weight 1: the web view takes all the height the container has.
        pageContainer.addView(htmlView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Runs after the web view exists, so a subclass's populate can set it up and load its
        // page.
        populate();
        return pageContainer;
    }

    protected LinearLayout getContainer() {
        return pageContainer;
    }

    protected ReaderWebView getHtmlView() {
        return htmlView;
    }

    /**
     * Links on the page are not followed: each goes to onCommand without the asset address the
     * page is loaded from.
     */
    protected void setUpHtmlView() {
        htmlView.applyDefaultSettings();
        htmlView.setup(new WebViewCallback() {
            @Override
            public String resolveUrl(String url) {
                return url;
            }

            @Override
            public boolean interceptsLinks() {
                return true;
            }

            @Override
            public void onLinkClicked(String url) {
                onCommand(url.startsWith("file:///android_asset/") ? url.substring(22) : url);
            }

            @Override
            public void onPageLoaded() {
            }

            @Override
            public void onPageFinished() {
            }

            @Override
            public void onScrollChanged() {
            }
        }, getActivity(), null, null);
        htmlView.finishSetup();
    }

    protected void populate() {
    }

    protected void onCommand(String link) {
    }

    public int getPageId() {
        return 0;
    }

    protected String getBodySelector() {
        return "body";
    }

    protected Rect getContentPadding() {
        return new Rect(0, 0, 0, 0);
    }

    protected PlanLoader getPlanLoader() {
        return new PlanLoader(getContext(), getLibrary());
    }

    // ==== Text input (search screens) ====
    /**
     * The app's custom keyboard helper.
     */
    protected EditorHelper getCustomKeyboard() {
        return getHostApp().getConfig();
    }

    /**
     * The keyboard named by the text layout of the active collection, or null.
     */
    protected TextEvent getTextEvent() {
        Document document = getLibrary().getActiveBook();
        String keyboardId = (document != null) ? document.getDefaultTextStyle().getKeyboardId() : "";
        return getConfig().getAudioTracks().findKeyboardById(keyboardId);
    }

    /**
     * True when the text runs right to left, so input and labels are laid out that way.
     */
    protected boolean usesRelativeButtonLayout() {
        return false;
    }

    /**
     * Called with the text of the input button pressed.
     */
    protected void onButtonSelected(String text) {
    }

    /**
     * Replaces the selection of the field, or inserts at its cursor, and leaves the cursor after
     * the text.
     */
    protected void insertTextAtCursor(String text, EditText input) {
        // A null field or null text does nothing.
        if (input != null && text != null) {
            Editable buffer = input.getText();
            // A field with no cursor reports -1; clamping to 0 then inserts at the start.
            int first = Math.max(input.getSelectionStart(), 0);
            int last = Math.max(input.getSelectionEnd(), 0);
            // A selection made backwards has its start after its end; ordering the ends handles
            // it, so start 7 and end 3 replace characters 3 to 7.
            buffer.replace(Math.min(first, last), Math.max(first, last), text);
        }
    }

    /**
     * Fills the bar with one row per set of the app's input buttons; a button shows its name and
     * hands its alias (its name when it has none) to onButtonSelected.
     */
    protected void populateButtons(LinearLayout bar) {
        if (bar == null) {
            return;
        }
        // Cleared first so repeated calls do not stack rows.
        bar.removeAllViews();
        for (Object set : getConfig().getInputButtonSets()) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // The sets and aliases come untyped; anything but AliasList and AliasPair throws
            // ClassCastException.
            for (Object item : ((AliasList) set).getAliases()) {
                AliasPair pair = (AliasPair) item;
                final String text = (pair.getAlias() != null) ? pair.getAlias() : pair.getName();
                Button button = new Button(getActivity());
                button.setText(pair.getName());
                button.setAllCaps(false);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onButtonSelected(text);
                    }
                });
                // Width 0 with weight 1: the buttons of a row share its width equally.
                row.addView(button, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            bar.addView(row);
        }
        // Counts rows, so a set with no buttons still leaves the bar visible.
        bar.setVisibility(bar.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private static MediaItem videoMedia(VideoDownloadRequest request) {
        MediaItem item = new MediaItem();
        item.setFileName(request.getVideo().getFilename());
        return item;
    }
}
