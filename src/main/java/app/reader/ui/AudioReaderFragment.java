/*
 * Hosts a book reader with one or two swipeable page panes, an audio toolbar and text-selection
 * bars, and keeps page highlighting in step with audio playback. Playback starts in
 * showAndInitializePlayer, which queues the segment's audio items on the AudioController;
 * playWhenReady and prepareAndPlay hand them to locateAudioFile, and onAudioFileFound or a
 * download prepares each player. When a player is ready, onAudioSessionReady and onAudioItem start
 * it, together with a ToolbarUpdater thread. That thread posts ticks to messageHandler, so verse
 * highlighting and the seek bar update on the main thread. Completion listeners call
 * advancePlayback, which plays the next item or applies the repeat mode, while shared fields such
 * as currentItem, loopHistory and the bar views carry state between these steps. The panes must be
 * built through loadBookState and layoutPanes before pager or separator methods run, and
 * updateAudioToolbar re-posts itself onto the main thread when called from another thread.
 */
package app.reader.ui;

import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.IconSpec;
import app.audio.MediaItem;
import app.audio.TextSize;
import app.media.AudioPlayTracker;
import app.common.CommonDrawableIds;
import app.media.LanguageRegistry;
import app.datamanager.DrawableIds;
import app.datamanager.StringIds;
import app.download.AudioController;
import app.download.AudioEventListener;
import app.download.AudioItem;
import app.download.AudioRequest;
import app.html.StringUtils;
import app.media.compose.AudioFileRequest;
import app.media.compose.AudioService;
import app.media.compose.ComposeCallback;
import app.media.compose.PlaybackState;
import app.media2.InternetChecker;
import app.media2.ViewUtils;
import app.player.Action;
import app.player.AudioPlayerController;
import app.player.AudioProgress;
import app.player.FindCallback;
import playback.RepeatMode;
import app.position.ScrollPosition;
import app.selection.ItemRange;
import app.pager.PlaylistSource;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Binding;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.Segment;
import app.scripture.TextToken;
import app.settings2.TabSetup;
import app.ui.ControlsHolder;
import app.ui.RepeatButton;
import app.media.compose.PathListener;
import app.media.compose.PlaybackController;
import app.scripture.PlayMode;
import app.xml.export.LayoutMode;
import app.calculator.AudioBaseFragment;
import app.css.CssRule;
import app.css.StyleSheet;
import app.scripture.VerseList;
import app.ui.RepeatModeListener;
import app.zalnolio.MarkerMap;
import app.widgets.PositionListener;
import app.widgets.SearchButton;
import config.ButtonStyle;
import app.audio.SettingList;
import app.html.FileChecks;
import app.language.LanguageInfo;
import app.media.BaseActivity;
import app.media.MediaFileManager;
import media.MediaIcons;
import menu.ShareMenu;
import app.export.phrase.ExportSettings;
import app.export.phrase.PhraseTextBuilder;
import share.ShareItems;
import app.settings2.PageSequence;
import app.settings2.TabStyle;
import app.media2.FileUtils;
import widget.PagerScroller;
import app.common.ShareHelper;
import app.datamanager.ViewIds;
import app.audio.PageTransition;
import app.scripture.NamedBinding;
import ui.TransitionView;
import app.media.compose.AudioPlayerUtils;
import app.html.DownloadItem;
import app.download.base.ChapterDownloadItem;
import styles.IconSet;
import app.media.TextStyler;
import app.plans.PlanEntry;
import app.audio.DialogButton;
import app.audio.DownloadPolicy;
import app.audio.ProgressType;
import app.calculator.DialogListener;
import app.calculator.DialogListenerDefaults;
import app.calculator.DialogHandle;
import app.calculator.ProgressDialog;
import app.media.compose.PrepareResult;
import app.settings.ConfigStore;
import app.settings2.DocumentState;
import app.settings2.TimingDisplayMode;
import app.video.VideoItem;
import app.audio.MediaType;
import app.download.AudioRequestCallback;
import app.download.MediaDownloader;
import app.html.DownloadBatch;
import app.media.MediaIds;
import app.media.compose.MediaComposer;
import app.player.PositionMode;
import app.player.TransitionSpec;
import app.playlist.PlaylistUtils;
import app.video.VideoRequest;
import app.audio.InsetsMode;
import app.datamanager.LayoutIds;
import app.menu.MenuItemType;
import network.NetworkUtils;
import app.storage.StorageLocation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ImageButton;
import android.animation.LayoutTransition;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.animation.AlphaAnimation;
import android.graphics.Paint;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.animation.AnimationSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;

/**
 * Reader screen with one or two page pagers and an audio bar. It reacts to pager size changes and
 * audio focus changes.
 *
 * Reader fragment with audio playback. It lays out one or two pagers with a separator, follows
 * playback to highlight verses or files, drives the seek bar and shows the download and share
 * dialogs. The static forward methods expose private methods to other classes in the package.
 */
public class AudioReaderFragment extends PaneHostFragment implements CustomViewPager.OnSizeChangeListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Delay before startPlayback runs again after skipToSegment has moved playback while audio was
     * playing.
     */
    private static final int SINGLE_FILE_SUSPEND_REFRESH_DELAY_MS = 2000;
    /**
     * Delay before onPageChanged re-highlights the current item after skipToSegment moved playback
     * while audio was paused.
     */
    private static final int SCRIPTURE_COPY_MESSAGE_DELAY_MS = 1500;
    /**
     * Minimum scroll step, in dp, that handleScrollGesture counts toward hiding or showing the
     * bars; smaller steps are ignored.
     */
    private static final int PANEL_SWIPE_DELTA_THRESHOLD = 4;
    /**
     * Icon edge, in dp, of the repeat and settings buttons; createNavButton and createRepeatButton
     * size their buttons from it and the tap-target size.
     */
    private static final int BUTTON_ICON_SIZE_DP = 24;
    private static final int BUTTON_PADDING_DP = 12;
    /**
     * Icon tint used by updateRepeatButtonTint when repeat is on; REPEAT_COLOR_INACTIVE is used
     * when it is off.
     */
    private static final int REPEAT_COLOR_ACTIVE = 0xffB20000;
    private static final int REPEAT_COLOR_INACTIVE = Color.GRAY;
    /**
     * Weight that swapPanelWeights gives the pane that keeps the space. PANEL_WEIGHT_PRIMARY also
     * serves as the 1 px size of the collapsed pane, and PANEL_WEIGHT_SECONDARY as the start index
     * 0 in updateTabColors.
     */
    private static final int PANEL_WEIGHT_PRIMARY = 1;
    private static final int PANEL_WEIGHT_SECONDARY = 0;
    /**
     * Range of the seek bars. Progress is the played fraction times 2000, so 500 means one quarter
     * of the duration.
     */
    private static final int MAX_SEEK = 2000;
    /**
     * Weight given to a pager whose size is fixed in pixels after the separator is dragged; 1.0 is
     * used for views that fill the rest of a row.
     */
    private static final float LINEAR_LAYOUT_WEIGHT_MIN = 0.0f;
    private static final float LINEAR_LAYOUT_WEIGHT_MAX = 1.0f;
    /**
     * Book cached by getCurrentBook2 while isLoading is false; it is filled on first use and then
     * reused.
     */
    private BookDocument currentBook;
    /**
     * Book id this fragment shows, taken from getBookId by loadBookState. It is also the fallback
     * entry name when a swipe leaves no current book.
     */
    private String bookKey;
    private View rootView;
    /**
     * Draggable handle drawn over the pane separator in bottomFrame. Its touch listener resizes
     * the panes, and layoutSeparator centres it on the split.
     */
    private View separatorHandle;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private AudioPlayerController audioPlayerController;
    private PlaylistSource primaryAdapter;
    private PlaylistSource secondaryAdapter;
    private LinearLayout pagerContainer;
    private LinearLayout contentLayout;
    /**
     * Offset between the raw touch coordinate and the primary pane size, recorded on ACTION_DOWN.
     * ACTION_MOVE subtracts it, so the pane edge keeps the same distance from the finger.
     */
    private float dividerPosition;
    /**
     * ViewPager's private scroller field, opened by reflection in configurePager so a
     * PagerScroller with its own duration can replace the default scroller.
     */
    private Field reflectedField;
    private int dividerOffset;
    /**
     * Time of the last ACTION_DOWN on the separator; the touch listener compares it with ACTION_UP
     * to tell a tap (under 175 ms) from a drag.
     */
    private long lastUpdateTime;
    /**
     * The audio toolbar: the footer row in the paged picture-story layout, or the two-row control
     * layout otherwise. hasControlsRow treats null as having no toolbar, and clearBottomViews or
     * removeSpacerView set it back to null.
     */
    private LinearLayout audioBar;
    private float startOffsetX;
    private float scrollPosition;
    /**
     * Row that holds the pagers. It is contentLayout itself unless border images wrap the panes,
     * and isPagerSwapped tests exactly that difference.
     */
    private LinearLayout bottomBar;
    /**
     * Frame over the pages that holds the toolbar, the hint label, the second bar and the
     * separator overlay. canHideBars and areBarsVisible are based on it.
     */
    private FrameLayout bottomFrame;
    private TextView titleView;
    private View emptyView;
    /**
     * Line view placed between the two pagers by layoutTwoPane; applyThemeColors colours it and
     * repositionSeparator skips its work while it is null.
     */
    private View errorView;
    private AppCompatImageButton firstButton;
    /**
     * First of the two short grip lines drawn across the separator handle; emptyView is the
     * second. Both take the same touch listener as the handle.
     */
    private View dividerView;
    private AppCompatImageButton nextButton;
    /**
     * Verse key to jump to once the current item's player is prepared. applyPageState consumes it
     * and then clears it, so the jump happens only once.
     */
    private String currentFileName;
    private AppCompatImageButton fastForwardButton;
    /**
     * Verse range that REPEAT_SELECTION plays again. It is built by startRepeatSelection or
     * setPageState, and updateCurrentAudioItem compares its end with the verse now playing.
     */
    private ItemRange loopHistory;
    private AppCompatImageButton audioSettingsButton;
    private RepeatButton repeatControl;
    private AppCompatImageButton bookmarkButton;
    private AppCompatImageButton centerButton;
    private AppCompatImageButton speedButton;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton menuButton;
    private AppCompatImageButton searchButton;
    private AppCompatImageButton shareButton;
    private AppCompatImageButton layoutButton;
    private AppCompatImageButton infoButton;
    private AppCompatImageButton downloadButton;
    private TextView timeView;
    private TextView messageView;
    private LinearLayout tabBar;
    private TabLayout tabLayout;
    private AudioProgress audioProgress;
    private TextView elapsedTimeView;
    private TextView remainingTimeView;
    private TextView speedView;
    /**
     * Text-select bar built by buildTextSelectBar; null until the first tryStartPlaylist call.
     */
    private ControlsHolder primaryGesture;
    private ControlsHolder secondaryGesture;
    private boolean splitScreen = false;
    private boolean controlsVisible = true;
    /**
     * Pane that has focus: 0 for the primary pager, above 0 for the secondary. It picks the page
     * fragment and the document used by share, copy and note actions.
     */
    private int currentPageIndex = 0;
    /**
     * Timed verse token now highlighted. The skip and navigation methods seek from its index, and
     * clearSelectedItems removes its highlight.
     */
    private TextToken currentItem = null;
    /**
     * Source name of the multi-file item now highlighted; updateCurrentAudioItem highlights a new
     * name only when it differs from this one.
     */
    private String currentSegmentId = null;
    /**
     * Host activity as a page listener, set in onAttach; told about primary-pager page changes
     * that the fragment did not start itself.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    /**
     * Host activity as the audio event listener, set in onAttach. It receives play, pause,
     * settings-menu and book-change events.
     */
    private AudioEventListener audioCallback = null;
    /**
     * True while showCurrentPage moves the primary pager in code. The page listeners then neither
     * notify the host, restart audio nor move the secondary pager.
     */
    private boolean isPageChanging = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isLoading = false;
    /**
     * Primary pager position after the last page change; preloadAdjacentBooks refreshes the pages
     * on either side of it.
     */
    private int currentBookIndex = 0;
    private boolean audioStarted = false;
    private ScrollPosition previousReference = null;
    private ScrollPosition nextReference = null;
    /**
     * Scroll distance summed in one direction by handleScrollGesture; it is reset when the
     * direction reverses or when a hide or show fires.
     */
    private int accumulatedSwipe = 0;
    /**
     * Set while the layout is being rebuilt in onCreateView, onConfigurationChanged or
     * syncCurrentPassage; updateAudioToolbar then skips sliding the panels out for PLAYING.
     */
    private boolean configurationChanging = false;
    /**
     * Flag reported by isAudioFocusHeld and changed only through setAudioFocusHeld, which
     * refreshes the insets; the insets listener then keeps bottom padding for the bar.
     */
    private boolean audioFocusHeld = false;
    /**
     * Main-thread receiver for ToolbarUpdater ticks: 0 updates the highlighted verse or file, 1
     * redraws the cover image, 2 refreshes the seek bar or progress.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    updateCurrentAudioItem();
                    break;
                case 1:
                    refreshCoverImage();
                    break;
                case 2:
                    refreshPlaybackMode();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Handler that updateAudioToolbar uses to run itself again on the main thread when it is
     * called from another thread.
     */
    private final Handler mainHandler2 = new Handler(Looper.getMainLooper());
    /**
     * Second row of the control bar, holding elapsed time, seek bar and duration; updateSeekBar
     * shows or hides it.
     */
    private LinearLayout bottomBar3;
    /**
     * Last reference scrolled to in the primary pane by showDeferredItem; a repeat of the same
     * reference is skipped. activePlan plays the same part for the secondary pane.
     */
    private ScrollPosition currentSelection = null;
    private ScrollPosition activePlan = null;
    /**
     * Set while the secondary pager is being dragged by hand, through setPagingSuspended. When
     * that drag settles, the primary pager is moved to match.
     */
    private boolean autoPlay = false;
    private boolean transportEnabled = true;
    /**
     * Primary pane size saved by swapPanelWeights before the pane collapses; a tap on the
     * separator while a pane is collapsed restores this size.
     */
    private int pageIndex;
    private AppCompatImageButton fourthButton;
    private AppCompatImageButton nextButton2;
    private AppCompatImageButton prevButton;
    private AudioPlayerController audioControl;
    /**
     * Seek bar of whichever toolbar was built: book-wide in the footer row, chapter-wide in the
     * control bar.
     */
    private AudioProgress seekBar;
    private TextView elapsedLabel;
    private TextView durationLabel;
    /**
     * True once slidePanelsOut has slid the toolbar away or animateToolbar has scheduled a
     * slide-out; isToolbarShowing reports false in the footer layout while it is set.
     */
    private boolean animating = false;
    private PositionListener positionListener;
    private View toolbarView;
    private AppCompatImageButton favoriteButton;
    private TextView elapsedView;
    /**
     * Highlight-colour bar built by buildHighlightBar, with one button per highlight style and one
     * that clears the highlight.
     */
    private ControlsHolder audioSettings;
    private TextView audioHintLabel;
  private String currentEntryName;
  private View bar;
  /**
   * Page transformer made by createSlideTransition and set on each pager by configurePager.
   */
  private TransitionSpec audioPlayer;
  /**
   * Scroller that configurePager puts into the pager by reflection; applyScrollerDuration sets its
   * page-turn time.
   */
  private PagerScroller mediaController;
  /**
   * Thickness, in dp, of the four border strips that layoutPanes adds around the panes when border
   * images are on.
   */
  private static final int BORDER_SIZE = 8;
  private View topBorder;
  private View leftBorder;
  private View rightBorder;
  private View bottomBorder;
  private AppCompatImageButton copyButton;
  private AppCompatImageButton textOnImageButton;
  private AppCompatImageButton actionButton;
  private AppCompatImageButton loopButton;
  /**
   * Host activity as the selected-text listener, set in onAttach; the highlight colour buttons
   * report the chosen style number to it.
   */
  private ChapterFragment.OnSelectedTextListener pendingPageInfo = null;
   private TransitionView transitionView;
   private LinearLayout bottomBar2;
   /**
    * Handler for delayed page syncs, delayed restarts and hiding the repeat hint. showRepeatHint
    * removes every pending post on it, delayed restarts included.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   private boolean pendingRequest = false;
    /**
     * Read by isAutoPlay. When false, updateAudioToolbar returns at once and createCloseListener
     * does not advance playback.
     */
    private boolean autoAdvance = true;
	/**
	 * Page count of the book, plus one for an introduction, computed on first use by
	 * getCurrentIndex; -1 means not computed yet.
	 */
	private int activeBookIndex = -1;
	/**
	 * Polling thread now running; startProgressPolling replaces it and releaseResources stops it.
	 */
	private ToolbarUpdater listener = null;
	private float dividerStart;
	private AppCompatImageButton audioButton;
	private AppCompatImageButton fontButton;
	private AppCompatImageButton repeatButton;
	private int selectedPosition = -1;
	private boolean bookSwipeBetweenBooks = false;
	private ScrollPosition pendingReference = null;

    /**
     * Calls the left page's highlightSelectedVerse with an empty colour and 0, where
     * highlightPhrase passes the theme colour and a flag. clearSelectedItems and clearSelection
     * call it on the previous key before a new highlight, and the caption is hidden afterwards
     * whether or not a key was given.
     */
    private void showStatusMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            ChapterFragment pageFragment = getLeftPageFragment();
            if (pageFragment != null) {
                pageFragment.highlightSelectedVerse(message, "", 0, true);
            }
        }
        hideStatusMessage();
    }

    /**
     * Cuts the audio for the selected reference into a new file and continues by operation.
     * Operation 1 shares the new audio file. Operation 2 passes the file to downloadVideo, which
     * encodes the page images into a video over it. Other values export but do nothing afterwards.
     */
    private void requestAudioFile(LookupOptions audioRequest, String filePath, int operation) {
        String outputPath = getOutputFilePath(audioRequest, operation);
        ComposeCallback findListener = new ComposeCallback() {
            @Override
            public void a(String fileName, int progress) {
            }

            @Override
            public void b(String filePath) {
                // The output path was fixed by getOutputFilePath before the export began, so this
                // callback reuses it instead of the path it is given.
                switch (operation) {
                    case 1:
                        hideProgress();
                        shareAudio(outputPath, audioRequest);
                        break;
                    case 2:
                        downloadVideo(audioRequest, outputPath);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(String fileName) {
                hideProgress();
            }
        };
        // A content URI is turned into a file path before export, because the exporter is given a
        // path string.
        if (filePath != null && filePath.startsWith("content://")) {
            Uri uri = Uri.parse(filePath);
            filePath = FileUtils.getPathFromUri(getContext(), uri);
        }
        // The clip is cut from the segment of the chapter now shown, not from a chapter named in
        // the reference.
        Binding currentSection = getCurrentFrame();
        Chapter chapter = currentSection.getChapter();
        getAudioFileManager().exportAudio(audioRequest, chapter.getSegment(),
                filePath, outputPath, findListener, true);
    }

    /**
     * Pager index of the given book at the selected chapter; -1 for a null book, which callers
     * treat as no page.
     */
    private int findBookIndex(BookDocument book) {
        if (book != null) {
            return getItemPosition(book, getSelectedVerse());
        } else {
            return -1;
        }
    }

    /**
     * Playback resumes after a skip only if the controller's state is exactly PAUSED.
     */
    private boolean canResume() {
        return isAudioPaused();
    }

    /**
     * After 100 ms, stops the image animation of the left page; onAudioItem uses this when the new
     * player was not paused.
     */
    private void postPlaybackRefresh() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                ChapterFragment pageFragment = getLeftPageFragment();
                if (pageFragment != null) {
                    pageFragment.stopImage();
                }
            }
        }, 100);
    }

    /**
     * Attaches play and duration analytics events to the player's progress listener. This happens
     * only when the menu option is enabled and the service already has a listener, which
     * applyTextStyle installs.
     */
    private void logAudioPlayAnalytics(AudioItem audioItem) {
        AudioService audioService = audioItem.getPlayer();
        if (getThemeSettings().getMenuItems().isEnabled() && audioService.hasProgressListener()) {
            BibleSession bookService = getLibrary();
            BookDocument currentBook = bookService.getActiveChapter();
            Document primaryDoc = bookService.findBookContainingChapter(currentBook);
            MediaItem audioSource = audioItem.getMedia();
            if ((primaryDoc != null) && (audioSource != null)) {
                String languageCol = primaryDoc.getBookCode();
                Chapter currentVerse = getSelectedVerse();
                // The fileset note is preferred as the media id; the media item's own id is used
                // when no fileset or no note exists.
                FilesetVariant m = getSourceFor(audioSource);
                String damId = "";
                if (m != null) {
                    damId = m.getNote();
                }
                if (StringUtils.isEmpty(damId)) {
                    damId = audioSource.getId();
                }
                // Reported as "server" when the fileset manager can play the variant, and "local"
                // otherwise.
                String access = getFilesetManager().canPlayAudio(m) ? "server" : "local";
                String bookAbbrev;
                // A book with an abbreviation reports it; otherwise its short name is used.
                if (currentBook.hasAbbreviation()) {
                    bookAbbrev = currentBook.getAbbreviation();
                } else {
                    bookAbbrev = currentBook.getShortName();
                }
                AnalyticsEventAudioPlay audioPlayEvent = new AnalyticsEventAudioPlay();
                audioPlayEvent.withAttribute("damId", damId)
                        .withAttribute("access", access)
                        .withAttribute("bookCol", languageCol)
                        .withAttribute("bookId", currentBook.getBookCode())
                        .withAttribute("bookAbbrev", bookAbbrev)
                        .withAttribute("chapter", currentVerse.getOffsetText());
                AnalyticsEventAudioDuration audioDurationEvent = new AnalyticsEventAudioDuration();
                audioDurationEvent.withAttribute("damId", damId)
                        .withAttribute("bookCol", languageCol)
                        .withAttribute("bookId", currentBook.getBookCode())
                        .withAttribute("bookAbbrev", bookAbbrev)
                        .withAttribute("chapter", currentVerse.getOffsetText());
                audioService.getProgressListener().withPlayEvent(audioPlayEvent).withDurationEvent(audioDurationEvent);
            }
        }
    }

    /**
     * Removes the highlight of a token's key; null tokens are skipped.
     */
    private void showAudioStatus(TextToken textToken) {
        if (textToken != null) {
            showStatusMessage(textToken.getKey());
        }
    }

    /**
     * Polls with a PollTask on a daemon timer every limit divided by the timer count, e.g. 2000 ms
     * over 4 counts gives 500 ms. A count of 0 throws ArithmeticException, and a count above the
     * limit gives a 0 ms period, which Timer rejects.
     */
    private void startSleepTimer(int AUDIO_TIME_LIMIT) {
        Timer timer = new Timer(true);
        final long CHECK_INTERVAL = AUDIO_TIME_LIMIT / getTimerSettings().getCount();
        timer.schedule(new PollTask(this, timer), CHECK_INTERVAL, CHECK_INTERVAL);
    }

    /**
     * Size of the primary pane along the split: its height in landscape, where the panes are
     * stacked vertically, and its width otherwise.
     */
    private int getPagerSize() {
        if (isLandscape()) return primaryPager.getMeasuredHeight();
        return primaryPager.getMeasuredWidth();
    }

    /**
     * True when the secondary pane has been squeezed under 30 px along the split; the separator
     * tap then restores the saved size instead of collapsing a pane.
     */
    private boolean isPagerTooSmall() {
        return (isLandscape() && (secondaryPager.getMeasuredHeight() < 30)) ||
                (isPaged() && (secondaryPager.getMeasuredWidth() < 30));
    }

    /**
     * Lets the secondary pane take the rest of the row after the primary pane has been given a
     * fixed size.
     */
    private void expandPager() {
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
        params.weight = 1f;
        secondaryPager.setLayoutParams(params);
        updatePagerLayout();
    }

    /**
     * Shows the preparing state and looks up the item's file. The given action is stored as the
     * request's retry action, so it runs again if the request is retried.
     */
    private void prepareAndPlay(AudioItem audioItem, Action context) {
        AudioFileListener callback = new AudioFileListener(this, audioItem);
        updateAudioToolbar(PlaybackState.PREPARING);
        FilesetVariant alternativeMedia = getSourceFor(audioItem.getMedia());
        AudioRequest d = new AudioRequest(getCurrentBook(), alternativeMedia, audioItem.getMedia(), audioItem);
        d.setRetryAction(context);
        locateAudioFile(d, callback);
    }

    /**
     * Play-button size from the stored setting, NORMAL when unset; it also decides the tap-target
     * size in getButtonSizePx.
     */
    private TextSize loadAudioButtonSize() {
        String buttonSize = getSettingsStore().getString("audio-play-button-size",
                TextSize.NORMAL.getValue());
        return TextSize.fromValue(buttonSize);
    }

    /**
     * True when the primary pane has been squeezed under 30 px along the split, the state that
     * syncPanelsLayout leaves it in.
     */
    private boolean isControlTooSmall() {
        return (isLandscape() && (primaryPager.getMeasuredHeight() < 30)) ||
                (isPaged() && (primaryPager.getMeasuredWidth() < 30));
    }

    /**
     * After 100 ms, resumes the left page's image; onAudioItem uses this when the player was
     * paused rather than newly started.
     */
    private void scheduleUiUpdate() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                ChapterFragment pageFragment = getLeftPageFragment();
                if (pageFragment != null) {
                    pageFragment.resumeImage();
                }
            }
        }, 100);
    }

    /**
     * Stores the tab for pane 0, stops playback and hides the bars, preloads the chapter and
     * clears highlights. Then refreshes both pagers' swipe rules and the pages on either side.
     */
    private void updateAfterTabChange(int tabPosition) {
        BibleSession service = getLibrary();
        if (service != null) {
            service.setTabIndex(0, tabPosition);
            Log.d("AB-BookFragment", "updateAfterTabChange " + tabPosition);
            stopPlaybackAndReset();
            clearPlaylists();
            Binding currentSection = getCurrentFrame();
            getAudioFileManager().preload(currentSection.getBook(), currentSection.getChapter());
            updateAudioToolbar(PlaybackState.PAUSED);
            service.resetHighlights();
            if (primaryPager != null) {
                updateSwipeable(primaryPager, currentSection.getBook());
                preloadAdjacentPages(primaryPager);
            }
            if (secondaryPager != null) {
                updateSwipeable(secondaryPager, currentSection.getBook());
                preloadAdjacentPages(secondaryPager);
            }
        }
    }

    /**
     * Empties and hides the caption; the view keeps its place in the layout.
     */
    private void hideStatusMessage() {
        if (messageView != null) {
            messageView.setText("");
            messageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Decides how a request's audio file is found. A request without a fileset variant is treated
     * as app assets.
     */
    private void locateAudioFile(AudioRequest audioRequest, FindCallback findListener) {
        FilesetVariant dataset = audioRequest.getVariant();
        FilesetKind datasetType = FilesetKind.ASSETS;
        if (dataset != null) {
            datasetType = dataset.getKind();
        }
        Log.d("AB-Audio", "Find file #" + audioRequest.getRequestId());
        switch (datasetType) {
            // Downloaded, folder and FCBH files are checked on the device first. If the file is
            // not there, a DownloadTask searches for it and reports to the same callback.
            case DOWNLOAD:
            case FOLDER:
            case FCBH:
                MediaItem sourceMedia = audioRequest.getItem();
                Document primaryDoc = getPrimaryLocation();
                LookupOptions lookupOptions = new LookupOptions(
                        primaryDoc.getBookCode(), audioRequest.getBook().getBookCode(), audioRequest.getChapterNumber());
                boolean isAvailable = getAudioFileManager().ensureFileAvailable(sourceMedia, lookupOptions);
                audioRequest.setFound(isAvailable);
                if (isAvailable) {
                    Log.d("AB-Audio", "Find file #" + audioRequest.getRequestId() + ": Already have path to file on device");
                    findListener.onFound(audioRequest);
                } else {
                    Log.d("AB-Audio", "Find file #" + audioRequest.getRequestId() + ": Search for file on device");
                    new DownloadTask(this, audioRequest, findListener).execute();
                }
                break;
            case ASSETS:
                // Asset files count as found at once; copyAudioFile extracts one when a real path
                // is needed.
                Log.d("AB-Audio", "Find file #" + audioRequest.getRequestId() + ": Look in app assets");
                findListener.onFound(audioRequest);
                break;
            // Other fileset kinds reach no callback, so the caller hears nothing back.
            default:
                break;
        }
    }

    private float getAudioSpeed() {
        return getThemeSettings().getSettings().getFloat("audio-speed");
    }

    private boolean isPlayingNow() {
        return (getPlaybackState() == PlaybackState.PLAYING);
    }

    /**
     * Re-tints the transport buttons with the same icon ids that addControlButtons assigned; a
     * change to one list needs the same change in the other. Play-button and icon colours come
     * from the theme, or white in the paged picture-story layout.
     */
    private void updateIconColors() {
        int playButtonColor = getThemeColor("ui.bar.audio.play.icon");
        if (audioControl != null) {
            audioControl.setIconColor(playButtonColor);
        }
        int iconColor = getThemeColor("ui.bar.audio.icon");
        setButtonIcon(firstButton, getPreviousChapterIconRes(), iconColor);
        setButtonIcon(nextButton, getNextVerseIconRes(), iconColor);
        setButtonIcon(prevButton, getNextIconRes(), iconColor);
        setButtonIcon(nextButton2, getRewindIconRes(), iconColor);
        setButtonIcon(fastForwardButton, getForwardIconRes(), iconColor);
        setButtonIcon(fourthButton, getPreviousIconRes(), iconColor);
        setButtonIcon(bookmarkButton, CommonDrawableIds.bookmarkIcon, iconColor);
        setButtonIcon(centerButton, DrawableIds.centerIcon, iconColor);
        if (audioSettingsButton != null) {
            setButtonIcon(audioSettingsButton, getRepeatIconRes(), iconColor);
        }
        if (repeatControl != null) {
            repeatControl.setImageColor(iconColor);
        }
    }

    /**
     * Finds the current chapter's main audio file and then cuts and shares it by operation. A file
     * that must be downloaded is downloaded first, with a retry that resumes at onFound.
     */
    private void downloadAudioFile(LookupOptions downloadRequest, int operation) {
        FindCallback downloadListener = new FindCallback() {
            @Override
            public void onDownloadRequired(AudioFileRequest downloadTask) {
                hideProgress();
                // The retry re-enters onFound with the same task, so a download that succeeds
                // can continue with the copy. The cast below requires the task to be an
                // AudioRequest.
                downloadTask.setRetryAction(new Action() {
                    @Override
                    public void onComplete() {
                        onFound(downloadTask);
                    }
                });
                downloadAudioFile((AudioRequest) downloadTask);
            }

            @Override
            public void onFound(AudioFileRequest downloadTask) {
                // A file with a URL is used directly; without one the file is an asset, copied to
                // a temp path first, and a failed copy passes null on.
                String filePath = downloadTask.getItem().getUrl();
                if (filePath == null) {
                    filePath = copyAudioFile(downloadTask.getItem().getFileName());
                }
                requestAudioFile(downloadRequest, filePath, operation);
            }

            @Override
            public void onNotFound(AudioFileRequest downloadTask) {
                hideProgress();
                showAudioNotFound(downloadTask.getItem().getFileName());
            }

            // A missing file takes the same path as one that must be downloaded.
            @Override
            public void onMissing(AudioFileRequest downloadTask) {
                onDownloadRequired(downloadTask);
            }
        };
        Binding currentFrame = getCurrentFrame();
        Segment segment = currentFrame.getChapter().getSegment();
        findAudioFile(segment, downloadListener);
    }

    /**
     * An audio file of the assets has no path of its own: the clip is cut from a copy in the temp
     * media folder. Returns that copy's path, or null when the asset cannot be read.
     */
    private String copyAudioFile(String fileName) {
        String copy = getDownloader().getTempMediaPath(fileName);
        FileChecks.createFolder(FileChecks.getParent(copy));
        // The stream is closed by try-with-resources, and REPLACE_EXISTING overwrites a copy left
        // by an earlier share.
        try (InputStream in = getContext().getAssets().open(FileUtils.resolveFilePath(getContext(), fileName, "audio"))) {
            Files.copy(in, Paths.get(copy), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (IOException e) {
            Log.e("AB-Audio", "Cannot copy the audio file " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Looks up the section before the selected chapter and loads it into the reader session.
     * Returns null at the start with nothing loaded; skipToSegment and moveToNextSegment use it to
     * step back.
     */
    private Binding createPlaybackFromBook() {
        Chapter currentChapter = getSelectedVerse();
        BibleSession bibleService = getLibrary();
        Document primaryDoc = getPrimaryLocation();
        Binding audioSection = bibleService.getPreviousSection(primaryDoc,
                getCurrentBook2(), currentChapter);
        if (audioSection != null) {
            getReaderSession().loadFromLocation(audioSection);
        }
        return audioSection;
    }

    /**
     * Runs when a single-file picture book's audio reaches another page. It stops the player,
     * resumes the controller according to the page segment's play mode, turns to the page and, if
     * audio was playing, starts playback again after 2000 ms.
     */
    private void onPlaybackCompleted(AudioService player, BookDocument book, int chapterNumber) {
        PlaybackState playbackState = getPlaybackState();
        // The playing state is read before releaseResources and stop change it.
        boolean wasPlaying = (playbackState == PlaybackState.PLAYING);
        releaseResources();
        if (AudioController.isActive(player)) {
            player.stop();
        }
        Chapter chapter = book.getChapter(chapterNumber);
        if (chapter != null) {
            Segment segment = chapter.getSegment();
            if (segment != null) {
                switch (segment.getMode()) {
                    // A page that continues the previous page's audio needs no new audio; a page
                    // that plays its own file also loads that file.
                    case CONTINUE_FROM_PREVIOUS:
                        break;
                    case PLAY_FILE:
                        resumeAudio();
                        loadPageContent(chapter, null);
                        break;
                    default:
                        resumeAudio();
                        break;
                }
            } else {
                resumeAudio();
            }
            setCurrentSegment(chapter);
            showCurrentPage(true);
            if (wasPlaying) {
                scheduleSuspendRefresh(2000);
            }
        }
    }

    /**
     * Colours the toolbar. The paged picture-story layout gets a translucent black bar and
     * caption; other layouts get the theme's bar colour. A theme colour such as "#336699" gains an
     * opaque alpha and becomes "#FF336699".
     */
    private void applyBarBackground() {
        if (hasControlsRow()) {
            if (canUseDualPane()) {
                int translucentBlack = Color.argb(60, 0, 0, 0);
                audioBar.setBackgroundColor(translucentBlack);
                if (messageView != null) {
                    messageView.setTextColor(Color.WHITE);
                    messageView.setBackgroundColor(translucentBlack);
                }
                if (bottomBar != null){
                    bottomBar.setBackgroundColor(translucentBlack);
                }
            } else {
                String backgroundColor = getThemeSettings().resolveAttribute("ui.bar.audio", "background-color");
                if (StringUtils.isNotEmpty(backgroundColor)) {
                    String parsedColor = backgroundColor.replace("#", "#" + "FF");
                    audioBar.setBackgroundColor(Color.parseColor(parsedColor));
                }
            }
            updateIconColors();
        }
    }

    /**
     * Book id from the current book, then the stored key, then the "book-id" argument.
     * Bundle.getString gives null when the argument is missing, and "" is returned only when there
     * are no arguments.
     */
    private String getBookId() {
        BookDocument book = getCurrentBook();
        if (book != null) {
            return book.getBookCode();
        }
        if (StringUtils.isNotEmpty(bookKey)) {
            return bookKey;
        }
        BaseBundle args = getArguments();
        if (args != null) {
            return args.getString("book-id");
        }
        return "";
    }

    /**
     * Picks the raw resource id used for generated clips: the long one for lengths above 10000 ms,
     * e.g. 12000 gives the long one and exactly 10000 the short one.
     */
    private int chooseSeekStep(long remaining) {
        if (remaining > 10000L) {
            return StringIds.seekStepLong;
        }
        return StringIds.seekStepShort;
    }

    /**
     * True while the text-select bar's button row is visible; the bars then stay hidden when a
     * scroll ends.
     */
    private boolean hasActiveGesture() {
        return (primaryGesture != null) && (primaryGesture.isButtonRowVisible());
    }

    private void setAudioListener(AudioService player) {
        if (player != null) {
            player.setCompletionListener(createPlayerListener());
        }
    }

    private void stopPlayerUi() {
        ChapterFragment pageFragment = getCurrentPageFragment();
        if (pageFragment != null) {
            pageFragment.clearHighlights();
        }
    }

    /**
     * Reads a colour from the theme style, grey when unset; the paged picture-story layout uses
     * white on its dark bar.
     */
    private int getThemeColor(String textStyle) {
        if (canUseDualPane()) {
            return Color.WHITE;
        }
        String textColor = getThemeSettings().resolveAttribute(textStyle, "color");
        return ViewUtils.parseColorOrDefault(textColor, Color.GRAY);
    }

    /**
     * Tab icon image closest to 24 dp, or the default image when no size fits, loaded from app
     * assets.
     */
    private BitmapDrawable createButtonIcon(TabSetup drawable) {
        int iconSize = dpToPx(24);
        IconSpec iconSpec = drawable.getIcons().getBestFit(iconSize, iconSize);
        if (iconSpec == null) iconSpec = drawable.getIcons().getDefault();
        Bitmap bitmap = ViewUtils.loadAssetBitmap(getAssetManager(), iconSpec.getUrl());
        return new BitmapDrawable(getResources(), bitmap);
    }

    private boolean isLoading() {
        return isLoading;
    }

    private void setPlaybackPaused(boolean paused) {
        ChapterFragment pageFragment = getLeftPageFragment();
        if (pageFragment != null) {
            pageFragment.setAudioPaused(paused);
        }
    }

    /**
     * Installs a play tracker as the service's progress listener; logAudioPlayAnalytics attaches
     * events only to a service that has one.
     */
    private void applyTextStyle(AudioService service) {
        if (service != null) {
            LanguageRegistry trackerData = getReaderApp().getLanguageRegistry();
            service.setProgressListener(new AudioPlayTracker(trackerData));
        }
    }

    /**
     * Adds a full-size pager to the container with the given weight. The id is based on the child
     * count, so the two pagers of one container get different ids, which the fragment adapters
     * need to keep their state apart.
     */
    private CustomViewPager createPager(LinearLayout container, float weight) {
        CustomViewPager pager = new CustomViewPager(getActivity());
        pager.setId(container.getChildCount() + 453543);
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, weight);
        pager.setLayoutParams(pagerParams);
        pager.setPadding(0, 0, 0, 0);
        pager.setSwipeable(!getLibrary().isSwipeLocked());
        container.addView(pager);
        return pager;
    }

    /**
     * Chapter audio length in ms. The stored segment duration comes first. When it is 0, the
     * player's duration is used for file-based segments and cached when the segment allows it;
     * otherwise 5000 ms for default-length segments, else the effective duration. A chapter
     * without a segment gives 0.
     */
    private long getSegmentDuration(Chapter chapter) {
        long duration = 0l;
        Segment segment = chapter.getSegment();
        if (segment != null) {
            duration = segment.getDurationMillis();
            if (duration == 0) {
                if (segment.usesAudioFile()) {
                    AudioService audioService = getAudioPlayer();
                    if (audioService != null) {
                        duration = audioService.getDuration();
                        if (segment.shouldStoreDuration()) {
                            segment.getPrimaryTrack().setDuration(duration);
                        }
                    }
                } else if (segment.isDefaultLength()) {
                    duration = 5000;
                } else {
                    duration = segment.getEffectiveDuration();
                }
            }
        }
        return duration;
    }

    /**
     * Moves to the first page of the next book of the same collection and starts its audio, but
     * only when that first page has audio.
     */
    private void moveToNextBook(boolean shouldPlay) {
        BibleSession bookService = getLibrary();
        BookDocument nextBook = bookService.findBookContainingChapter(getCurrentBook2()).getNextEntry(getCurrentBook2());
        if (nextBook != null) {
            getLibrary().loadChapterVerses(nextBook);
            List<Chapter> pages = getPageList(nextBook);
            if ((pages != null) && (!pages.isEmpty())) {
                Chapter firstChapter = pages.get(0);
                if (firstChapter.hasAudio()) {
                    getLibrary().setCurrentChapter(nextBook);
                    setCurrentSegment(firstChapter);
                    showCurrentPage(true);
                    showAndInitializePlayer(shouldPlay);
                }
            }
        }
    }

    /**
     * Borders need extra buttons in the theme, the library's border tag for the current binding
     * and the "border-enabled" setting, which is on by default.
     */
    private boolean isBorderEnabled() {
        if (getThemeSettings().hasExtraButtons()) {
            Binding currentBinding = getLibrary().getCurrentBinding();
            boolean enabled = getLibrary().shouldShowBorderFor(currentBinding);
            if (enabled) {
                enabled = getSettingsStore().getBoolean("border-enabled", true);
            }
            return enabled;
        }
        return false;
    }

    /**
     * Offers the current mode, "stop at end of page" and "repeat page", plus "repeat selection"
     * when the chapter has verse numbering and verses are selected. The button shows when repeat
     * is enabled; otherwise it is INVISIBLE, keeping its space, if the speed button exists, and
     * GONE if not.
     */
    private void updateRepeatControl() {
        boolean showRepeatMode = isAudioRepeatEnabled();
        if (showRepeatMode) {
            EnumSet repeatModes = EnumSet.noneOf(RepeatMode.class);
            Binding currentFrame = getCurrentFrame();
            BookDocument currentBook = currentFrame.getBook();
            Chapter currentSelection = currentFrame.getChapter();
            RepeatMode mode = getLibrary().getRepeatMode(currentBook, currentSelection);
            repeatModes.add(mode);
            repeatModes.add(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
            repeatModes.add(RepeatMode.REPEAT_PAGE);
            if (currentSelection != null) {
                if (currentSelection.hasBookNumbering() &&
                        getLibrary().isVerseSelected()) {
                    repeatModes.add(RepeatMode.REPEAT_SELECTION);
                }
            }
            if (repeatControl != null) {
                repeatControl.setRepeatMode(getRepeatModeSetting());
                repeatControl.setAvailableRepeatModes(repeatModes);
            }
        }
        if (repeatControl != null) {
            boolean showSpeedControl = isAudioSpeedEnabled();
            int speedVisibility = (showSpeedControl) ? View.INVISIBLE : View.GONE;
            int visibility = (showRepeatMode) ? View.VISIBLE : speedVisibility;
            repeatControl.setVisibility(visibility);
        }
    }

    /**
     * Plays a generated clip for a segment without its own file: 5000 ms, or the segment's
     * effective length unless it uses the default. The player plays a raw resource chosen by
     * length; a player that fails to attach is released and comes back null.
     */
    private void playSegment(Segment segment) {
        long duration = 5000l;
        if (!segment.isDefaultLength()) {
            duration = segment.getEffectiveDuration();
        }
        AudioService audioService = createAudioPlayer(duration);
        setAudioListener(audioService);
        if (audioService != null) {
            try {
                final long durationCopy = duration;
                audioService.setCallbacks(new AudioService.PlaybackCallbacks() {
                    @Override
                    public void onError(AudioService audioPlayer, int what, String extra) {
                        AudioPlayerUtils.dispatchError(this, audioPlayer, what, extra);
                    }

                    @Override
                    public void onPrepared(AudioService audioPlayer) {
                        long currentDuration = audioPlayer.getDuration();
                        // Seeks so only the wanted length remains, e.g. a 15000 ms resource for
                        // 12000 ms starts at 3000. A resource shorter than the wanted length plays
                        // from its start.
                        long startTime = Math.max(0, currentDuration - durationCopy);
                        if ((startTime > 0) && (startTime < currentDuration)) {
                            setPlayerPosition(audioPlayer, startTime);
                        }
                        AudioItem bookPage = createAudioHelper(audioPlayer);
                        bookPage.setGenerated(true);
                        bookPage.setLength(durationCopy);
                        Binding currentFrame = getCurrentFrame();
                        // The clip becomes a generated item of the wanted length, and the next
                        // file is prepared without starting it.
                        scheduleFileAction(currentFrame.getChapter(), false);
                    }
                });
                audioService.prepare();
            } catch (Exception e) {
                audioService.release();
            }
        }
    }

    private Segment findSegment(Binding audioSection) {
        return getPrimaryLocationSegment(audioSection.getBook(), audioSection.getChapter());
    }

    /**
     * Moves to the section after the current one. A section in another book is used only with
     * "book-swipe-between-books". With autoPlay set, a section without audio is not moved to.
     */
    private Binding advanceSegment(boolean shouldPlay, boolean autoPlay) {
        Binding nextSegment = getNextSectionAfterCurrent();
        if (nextSegment != null) {
            Chapter nextChapter = null;
            Chapter selectedChapter = null;
            Chapter segmentChapter = nextSegment.getChapter();
            BookDocument segmentBook = nextSegment.getBook();
            BookDocument currentBook = getCurrentBook2();
            if ((segmentBook == currentBook) || isFeatureEnabled("book-swipe-between-books")) {
                nextChapter = segmentChapter;
            }
            if (nextChapter != null) {
                if (nextChapter.hasAudio() || !autoPlay) {
                    getLibrary().setCurrentChapter(nextSegment.getBook());
                    setCurrentSegment(nextChapter);
                    showCurrentPage(true);
                    if (nextChapter.hasAudio()) {
                        showAndInitializePlayer(shouldPlay);
                    }
                    selectedChapter = nextChapter;
                }
            }
            // The returned binding's chapter is left null when nothing was moved to; callers test
            // this with Binding.isChapterPresent.
            nextSegment.setChapter(selectedChapter);
        }
        return nextSegment;
    }

    /**
     * Finds the book in the primary collection and makes it current, even when it is null. It then
     * loads its content, links, details and verse list as needed.
     */
    private BookDocument selectBookById(String bookId) {
        BookDocument book = null;
        Document primaryDoc = getPrimaryLocation();
        if (primaryDoc != null) {
            book = primaryDoc.findEntry(bookId);
            getLibrary().setCurrentChapter(book);
            if (book != null) {
                if (!book.hasContent()) {
                    getReaderSession().loadBookAndLinks(primaryDoc,book);
                }
                if (book.needsIndex()) {
                    getReaderSession().loadBookDetails(primaryDoc, book);
                }
                getLibrary().loadChapterVerses(book);
            }
        }
        return book;
    }

    /**
     * Seeks a new player to the selected verse, or in a single-file picture book to the token for
     * the shown page. Without either, the player keeps its position.
     */
    private void updateSegmentPosition(Binding audioSection, Segment segment, AudioService audioPlayer) {
        if (segment.hasVerses()) {
            BibleSession bibleService = getLibrary();
            TextToken startToken = segment.getVerses().first();
            // An unanchored first token is given the whole file's length as its end offset.
            if (!startToken.isAnchored()) {
                startToken.setEndOffset((int) audioPlayer.getDuration());
            }
            TextToken pageToken;
            if (bibleService.isVerseSelected()) {
                pageToken = segment.getVerses().findByKey(bibleService.getSelectedVerseId());
            } else if (BookDocument.isSingleFilePictureDocument(audioSection.getBook())) {
                int startVerse = audioSection.getChapter().getNumber();
                pageToken = segment.getVerses().findByChapter(startVerse);
            } else {
                pageToken = null;
            }
            if (pageToken != null) {
                setPlayerPosition(audioPlayer, pageToken.getStartOffset());
            }
        }
    }

    /**
     * Starts a new repeat range holding the current verse or page id, only in REPEAT_SELECTION. A
     * range that already holds the id is kept, so the same selection is not reset.
     */
    private void startRepeatSelection() {
        RepeatMode repeatMode = getRepeatModeSetting();
        if (repeatMode == RepeatMode.REPEAT_SELECTION) {
            Binding currentSection = getCurrentFrame();
            Segment segment = findSegment(currentSection);
            String segmentId = getSegmentId(currentSection.getChapter(), segment);
            if ((loopHistory != null) && (loopHistory.containsId(segmentId))) {
                return;
            }
            loopHistory = new ItemRange();
            loopHistory.addId(segmentId);
        }
    }

    private int getRewindIconRes() {
        return DrawableIds.ic_skip_back;
    }

    /**
     * Finds the book with this id in the secondary collection, loads it if empty and makes it
     * current. Null means the secondary collection lacks it, and layoutPanes then falls back to
     * one pane.
     */
    private BookDocument openBookById(String bookId) {
        Document fragment = getSecondaryLocation();
        BookDocument book = null;
        if (fragment != null) {
            book = fragment.findEntry(bookId);
            if (book != null) {
                if (!book.hasContent()) {
                    getReaderSession().loadBookAndLinks(fragment, book);
                }
                getLibrary().setCurrentChapter(book);
            }
        }
        return book;
    }

    private int getPreviousIconRes() {
        return DrawableIds.ic_verse_previous;
    }

    private int getNextIconRes() {
        return DrawableIds.ic_chapter_next;
    }

    private int getForwardIconRes() {
        return DrawableIds.ic_skip_forward;
    }

    private int getNextVerseIconRes() {
        return DrawableIds.ic_verse_next;
    }

    private int getPreviousChapterIconRes() {
        return DrawableIds.ic_chapter_previous;
    }

    /**
     * Transport actions for single-file picture books, where one audio file runs through the book
     * and each page is a chapter. Codes as in addControlButtons: 0 previous section, 1 previous
     * token, 2 next token, 3 next section, 4 and 5 seek 10 back or forward. Playing audio is
     * paused first and resumed at the end.
     */
    private void skipToSegment(int action, AudioService player) {

        Binding binding = getCurrentFrame();
        BookDocument book = binding.getBook();
        Chapter oldChapter = binding.getChapter();
        Chapter newChapter;
        Segment segment = findSegment(binding);
        int itemIndex = -1;
        // Without a current token the index stays -1, so "previous" does nothing and "next" starts
        // at the first token.
        if (currentItem != null && segment != null) {
            itemIndex = segment.getVerses().indexOf(currentItem);
        }

        int oldBook = oldChapter.getNumber();

        boolean playing = AudioController.isPlaying(player);
        if (playing) {
            pauseOnFocusLoss();
        }

        clearSelectedItems();

        boolean changed = false;
        switch (action) {
            case 0:
                Binding newFrame = createPlaybackFromBook();
                if (Binding.isChapterPresent(newFrame)) {
                    newChapter = newFrame.getChapter();
                    int newBook = newChapter.getNumber();
                    boolean newBook2 = book != newFrame.getBook();
                    if (newBook2) {
                        book = newFrame.getBook();
                        getLibrary().setCurrentChapter(book);
                    }
                    setPlayerChapter(player, book, newBook);
                    // A new book, or one without timings, needs a full player restart. Otherwise
                    // the player seeks inside the same file to the new page's first token.
                    if (newBook2 || !book.hasTimings()) {
                        showAndInitializePlayer(playing);
                        changed = true;
                    } else {
                        Segment newSegment = findSegment(newFrame);

                        if (newSegment != null) {
                            if (newSegment.hasVerses()) {
                                TextToken newItem = newSegment.getVerses().findByChapter(newBook);
                                if (newItem != null) {
                                    setPlayerPosition(player, newItem.getTime());
                                    currentItem = newItem;
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                int swipeFactor = itemIndex - 1;
                if (swipeFactor >= 0) {
                    if (segment.hasVerses()) {
                        TextToken newItem = (TextToken) segment.getVerses().get(swipeFactor);
                        int position = StringUtils.toInt(newItem.getChapterId());
                        // The token's chapter id is its page. A token on the same page is only
                        // sought to and highlighted; a token on another page also turns the page.
                        if (position == oldBook) {
                            openSegment(player, newItem);
                        } else {
                            setPlayerChapter(player, book, position);
                            setPlayerPosition(player, newItem.getTime());
                            currentItem = newItem;
                            changed = true;
                        }
                    }
                }
                break;
            case 2:
                if (segment != null) {
                    if (segment.hasVerses()) {
                        int position = itemIndex + 1;
                        if (position < segment.getVerses().size()) {
                            TextToken newItem = (TextToken) segment.getVerses().get(position);
                            position = StringUtils.toInt(newItem.getChapterId());
                            if (position == oldBook) {
                                openSegment(player, newItem);
                            } else {
                                setPlayerChapter(player, book, position);
                                setPlayerPosition(player, newItem.getTime());
                                currentItem = newItem;
                                changed = true;
                            }
                        }
                    }
                }
                break;
            case 3:
                Binding newFrame2 = findNextPlayItem();
                if (Binding.isChapterPresent(newFrame2)) {
                    newChapter = newFrame2.getChapter();
                    int newBook = newChapter.getNumber();
                    boolean newBook2 = book != newFrame2.getBook();
                    if (newBook2) {
                        book = newFrame2.getBook();
                        getLibrary().setCurrentChapter(book);
                    }
                    setPlayerChapter(player, book, newBook);
                    if (newBook2 || !book.hasTimings()) {
                        showAndInitializePlayer(false);
                        changed = true;
                    } else {
                        Segment newSegment = findSegment(newFrame2);
                        if (newSegment != null) {
                            if (newSegment.hasVerses()) {
                                TextToken newItem = newSegment.getVerses().findByChapter(newBook);
                                if (newItem != null) {
                                    setPlayerPosition(player, newItem.getTime());
                                    currentItem = newItem;
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                break;
            case 4:
                if (player != null) {
                    int time = 10;
                    // The page is found from the new time, so seeking across a page boundary turns
                    // the page without animation.
                    long curtime = player.positionBefore(time);
                    int newBook = book.findChapterAtTime(curtime);
                    Chapter prevChapter = binding.getChapter();

                    Chapter seekToChapter = book.getChapter(newBook);
                    if (seekToChapter != prevChapter) {
                        setCurrentSegment(seekToChapter);
                        showCurrentPage(false);
                    }

                    player.seekTo(curtime);
                    updateProgress(binding);
                }
                break;
            case 5:
                if (player != null) {
                    int time = 10;
                    long curtime = player.positionAfter(time);
                    int newBook = book.findChapterAtTime(curtime);
                    Chapter prevChapter = binding.getChapter();

                    Chapter seekToChapter = book.getChapter(newBook);
                    if (seekToChapter != prevChapter) {
                        setCurrentSegment(seekToChapter);
                        showCurrentPage(false);
                    }

                    player.seekTo(curtime);
                    updateProgress(binding);
                }
                break;
        }
        // Playback that moved restarts after 2000 ms; playback that did not move resumes at once.
        // A move while paused re-highlights after 1500 ms.
        if (playing) {
            if (changed) {
                scheduleSuspendRefresh(SINGLE_FILE_SUSPEND_REFRESH_DELAY_MS);
            } else {
                onAudioSessionReady();
            }
        } else if (changed) {
            schedulePageSync(SCRIPTURE_COPY_MESSAGE_DELAY_MS);
        }
    }

    /**
     * Builds the transport row in the order: previous chapter, rewind, previous verse, play/pause,
     * next verse, fast-forward, next chapter. The click codes are 0 previous chapter, 1 previous
     * verse, 2 next verse, 3 next chapter, 4 rewind, 5 fast-forward, all ignored while the play
     * button is not clickable.
     */
    private void addControlButtons(LinearLayout audioBar) {
        createPlayPauseButton();
        int startIcon = getPreviousChapterIconRes();
        firstButton = createToolbarButton(startIcon, 0, 1);
        fourthButton = createToolbarButton(getPreviousIconRes(), 2, 2);
        nextButton = createToolbarButton(getNextVerseIconRes(), 2, 2);
        prevButton = createToolbarButton(getNextIconRes(), 1, 0);
        fastForwardButton = createToolbarButton(getForwardIconRes(), 0, 1);
        nextButton2 = createToolbarButton(getRewindIconRes(), 0, 1);
        ArrayList<ImageButton> buttons = new ArrayList<ImageButton>();
        buttons.add(firstButton);
        buttons.add(nextButton2);
        buttons.add(fourthButton);
        buttons.add(audioControl);
        buttons.add(nextButton);
        buttons.add(fastForwardButton);
        buttons.add(prevButton);

        for (ImageButton btn : buttons) {
            audioBar.addView(btn);
        }

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerClickable()) {
                    dispatchSkipCommand(0);
                }
            }
        });

        fourthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerClickable()) {
                    dispatchSkipCommand(1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerClickable()) {
                    dispatchSkipCommand(2);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerClickable()) {
                    dispatchSkipCommand(3);
                }
            }
        });

        nextButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerClickable()) {
                    dispatchSkipCommand(4);
                }
            }
        });

        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerClickable()) {
                    dispatchSkipCommand(5);
                }
            }
        });
    }

    /**
     * Repeat is shown when the feature is on and the book is not a picture story.
     */
    private boolean isAudioRepeatEnabled() {
        Binding binding = getCurrentFrame();
        return isFeatureEnabled("audio-repeat-mode-button") && !BookDocument.isPictureStoryDocument(binding.getBook());
    }

    /**
     * Stored repeat mode. When none is stored, the button's current mode is used, or "continue to
     * next page" when there is no button.
     */
    private RepeatMode getRepeatModeSetting() {
        RepeatButton btn = repeatControl;
        RepeatMode defaultMode = btn != null ? btn.getRepeatMode() : RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        return RepeatMode.fromValue(getPreferences().getInt("repeat-mode", defaultMode.getValue()));
    }

    /**
     * The speed control needs both the feature setting and a player that supports speed.
     */
    private boolean isAudioSpeedEnabled() {
        return isFeatureEnabled("settings-audio-speed") && AudioService.isSupported();
    }

    /**
     * Sets the speed and replaces the completion listener with the close listener. Called after
     * setAudioListener, as onResume does, the close listener is the one that stays.
     */
    private void applyPlaybackSpeed(AudioService player) {
        if (player != null) {
            player.setCompletionListener(createCloseListener());
            player.setPlaybackSpeed(getAudioSpeed());
        }
    }

    /**
     * A speed chosen from the audio bar: the current item's player takes it at once.
     */
    public void applyAudioSpeed() {
        // Applies to the current item's player only; other queued players get the speed when they
        // are prepared in applyPageState.
        AudioService player = getAudioPlayer();
        if (player != null) {
            player.setPlaybackSpeed(getAudioSpeed());
        }
    }

    /**
     * Moves to the section that createPlaybackFromBook returns, the one before the current
     * section, with the same rules as advanceSegment. The binding's chapter is null when nothing
     * was moved to, and the reader session records the section as the last location.
     */
    private Binding moveToNextSegment(boolean changePage, boolean loop) {
        Binding frame = createPlaybackFromBook();
        if (frame != null) {
            Chapter chapter = frame.getChapter();
            BookDocument chapterBook = frame.getBook();
            BookDocument bookNow = getCurrentBook2();
            Chapter selected = null;
            if (chapterBook != bookNow && !isFeatureEnabled("book-swipe-between-books")) {
                chapter = null;
            }

            if (chapter != null) {
                getReaderSession().setLastLocation(frame);
                if (chapter.hasAudio() || !loop) {
                    getLibrary().setCurrentChapter(frame.getBook());
                    setCurrentSegment(chapter);
                    showCurrentPage(true);
                    if (chapter.hasAudio()) {
                        showAndInitializePlayer(changePage);
                    }
                    selected = chapter;
                }
            }

            frame.setChapter(selected);
        }
        return frame;
    }

    /**
     * Encodes the chapter's images into a unique mp4 in the audio media folder over the given
     * audio file, then shares it. Progress is only logged, and a failure hides the progress
     * dialog.
     */
    private void downloadVideo(LookupOptions options, String file) {
        String folder = createUniqueMediaPath(options, "mp4");
        ComposeCallback callback = new ComposeCallback() {
            @Override
            public void a(String current, int progress) {
                Log.d("Video", current + " " + progress);
            }

            @Override
            public void b(String path) {
                hideProgress();
                shareVideo(folder, options);
            }

            @Override
            public void onFailure(String error) {
                hideProgress();
            }
        };
        Binding binding = getCurrentFrame();
        BookDocument book = binding.getBook();
        Chapter chapter = book.getChapter(options.getChapter());
        getDisplayManager().encodeImagesToVideo(options, chapter, file, folder, callback);
    }

    private boolean isContinuousPlayback(Chapter chap) {
        Segment segment = chap != null ? chap.getSegment() : null;
        if (segment != null) {
            // Walk back through chapters that continue from the previous one
            while (segment != null && segment.getMode() == PlayMode.CONTINUE_FROM_PREVIOUS) {
                chap = getCurrentBook2().getPreviousChapter(chap);
                if (chap != null) {

                    segment = chap.getSegment();
                } else {

                    segment = null;
                }
            }
        }

        // A null chapter or a chain that ends without a segment gives false.
        return segment != null && segment.isContinuous();
    }

    /**
     * When the seek bar shows and its progress is 0, the player is positioned from the seek bar.
     * Otherwise the position follows the selected verse or page.
     */
    private void handleSegmentChange(Binding binding, Segment segment, AudioService player) {

        if (shouldShowSeekBar(binding)) {
            if (!hasProgress()) {
                seekToProgress(seekBar.getProgress());
                return;
            }
        }

        updateSegmentPosition(binding, segment, player);
    }

    /**
     * Maps seek-bar progress to a time in the chapter, e.g. 500 of 2000 over 60000 ms is 15000 ms.
     * The label updates even without a player.
     */
    private void seekToProgress(int progress) {
        Chapter chapter = getCurrentFrame().getChapter();
        if (chapter != null) {
            AudioService player = getAudioPlayer();
            long duration = getSegmentDuration(chapter);
            int position = (int) ((double) progress / seekBar.getMax() * duration);
            if (player != null) {
                setPlayerPosition(player, position);
            }
            updatePositionLabel(position);
        }
    }

    /**
     * Rebuilds the panes when the presence of border images no longer matches the layout, with
     * configurationChanging set so the toolbar does not slide away meanwhile.
     */
    private void syncCurrentPassage() {
        if (isPagerSwapped() != hasBorderImages()) {
            configurationChanging = true;
            layoutPanes(getCurrentBook2());
            configurationChanging = false;
        }
    }

    /**
     * Hides the bars at start for books marked full screen or with full-screen video.
     */
    private void stopPlaybackIfActive() {
        if (canHideBars()) {
            BookDocument book = getCurrentBook2();
            if (book != null) {
                if (book.isFullScreen() || book.hasFullScreenVideo()) {
                    hideBars();
                }
            }
        }
    }

    /**
     * Collapses w_View to weight 0 and 1 px and gives p_View all the space, after saving the
     * primary pane size in pageIndex so a later tap can restore it.
     */
    private void swapPanelWeights(View p_View, View w_View) {

        pageIndex = getPagerSize();

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) w_View.getLayoutParams();
        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) p_View.getLayoutParams();

        param.weight = PANEL_WEIGHT_SECONDARY;
        param2.weight = PANEL_WEIGHT_PRIMARY;

        if (isLandscape()) {
            param.height = PANEL_WEIGHT_PRIMARY;
        } else {
            param.width = PANEL_WEIGHT_PRIMARY;
        }
        w_View.setLayoutParams(param);
        p_View.setLayoutParams(param2);
        repositionSeparator();
    }

    /**
     * Collapses the primary pane into the secondary.
     */
    private void syncPanelsLayout() {
        swapPanelWeights(secondaryPager, primaryPager);
    }

    /**
     * Locks the orientation. The book's "lock-orientation" setting is overridden by a book that
     * needs portrait, and both are overridden by a portrait lock on the two-pane layout while it
     * is active. Other non-null values unlock, and null leaves the orientation as it is.
     */
    private void applyOrientationLock() {
        BookDocument book = getCurrentBook2();
        if (book != null) {
            String orientation = book.getGlossary().getString("lock-orientation");
            if (book.requiresPortrait()) {
                orientation = "portrait";
            }
            // Two-pane layouts may be restricted to portrait by the app definition, through the
            // "lock-orientation" setting of the two-pane layout
            String twoPaneLock = getThemeSettings().getLayoutSettings().getOrCreateForLayout(LayoutMode.TWO_PANE).getSettings().getString("lock-orientation");
            if ("portrait".equalsIgnoreCase(twoPaneLock) && getPlaybackSettings() == LayoutMode.TWO_PANE) {
                orientation = "portrait";
            }
            if (orientation != null) {
                if (orientation.equalsIgnoreCase("portrait")) {
                    lockPortrait();
                    return;
                }
                if (orientation.equalsIgnoreCase("landscape")) {
                    lockLandscape();
                    return;
                }
                unlockOrientation();
            }
        }
    }

    private void setPlayerPosition(AudioService player, long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    private void updatePositionLabel(long time) {
        if (elapsedLabel != null) {
            String timeText = formatTime(time);
            elapsedLabel.setText(timeText);
        }
    }

    private void setButtonVisible(ImageButton btn, boolean visible) {
        if (btn != null) {
            btn.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks the transport enabled, then sends single-file picture books to skipToSegment. Other
     * books: 0 goes back to a section start, 3 moves to the next heading, and other codes step by
     * verse or seek.
     */
    private void dispatchSkipCommand(int action) {
        AudioService player = getAudioPlayer();
        setTransportEnabled(true);
        if (BookDocument.isSingleFilePictureDocument(getCurrentFrame().getBook())) {
            skipToSegment(action, player);
            return;
        }
        switch (action) {
            case 0:
                refreshAudioState();
                break;
            case 3:
                refreshCurrentAudio();
                break;
            default:
                navigateSegment(action);
                break;
        }
    }

    private boolean hasControlsRow() {
        return audioBar != null;
    }

    /**
     * Runs on each tick while the toolbar is visible. Paged picture stories show book-wide
     * progress; other books update the chapter seek bar. Nothing changes without a seek bar, a
     * book, or with the controller off.
     */
    private void refreshPlaybackMode() {
        Binding binding = getCurrentFrame();
        BookDocument book = binding.getBook();
        AudioController controller = getAudioController();
        PlaybackState state = controller != null ? controller.getState() : PlaybackState.OFF;
        if (seekBar != null) {
            if (book != null) {

                if (state != PlaybackState.OFF) {
                    if (isPaged() && BookDocument.isPictureStoryDocument(book)) {
                        updateProgress(binding);
                        return;
                    }
                    updateSeekBar(binding);
                }
            }
        }
    }

    private void setTransportEnabled(boolean enabled) {
        transportEnabled = enabled;
    }

    /**
     * Colours the tab strip from the "ui.book.tabs" styles, with a light indicator in the dark
     * theme. Icon and text colours default to opaque black and are the same in every state.
     */
    private void updateTabColors() {
        int bgColor = getStyleColor("ui.book.tabs", "background-color");
        tabLayout.setBackgroundColor(bgColor);
        if (getThemeSettings().isDarkTheme()) {
            int indicatorColor = 0xffcccccc;
            tabLayout.setSelectedTabIndicatorColor(indicatorColor);
        } else {
            int indicatorColor = getStyleColor("ui.book.tabs", "color");
            tabLayout.setSelectedTabIndicatorColor(indicatorColor);
        }
        // The first state matches an unchecked tab and the second a checked one; the empty set
        // matches anything left.
        int[] checkedState = new int[]{-android.R.attr.state_checked};
        int[] uncheckedState = new int[]{android.R.attr.state_checked};
        int[] defaultState = new int[]{};
        int[][] states = new int[][]{checkedState, uncheckedState, defaultState};
        int iconColor = ViewUtils.parseColorOrDefault(getThemeSettings().resolveAttribute("ui.book.tabs.icon", "color"), 0xff000000);
        int[] iconColors = new int[]{iconColor, iconColor, iconColor};
        ColorStateList iconColorStateList = new ColorStateList(states, iconColors);
        tabLayout.setTabIconTint(iconColorStateList);
        int textColor = ViewUtils.parseColorOrDefault(getThemeSettings().resolveAttribute("ui.book.tabs.text", "color"), 0xff000000);
        int[] textColors = new int[]{textColor, textColor, textColor};
        ColorStateList textColorStateList = new ColorStateList(states, textColors);
        tabLayout.setTabTextColors(textColorStateList);
        // Tabs with custom views are tinted one by one, because the strip-wide tints do not reach
        // them.
        for (int i = PANEL_WEIGHT_SECONDARY; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tintTab(tab, iconColor, textColor);
            }
        }
    }

    /**
     * Pause button of the paged picture-story footer. updateAudioToolbar shows it in two-pane
     * layouts and the play button otherwise.
     */
    private ImageButton createPauseButton() {
        int color = DrawableIds.ic_pause;
        centerButton = createToolbarButton(color, 0, 10);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioCallback.onPauseClicked();
            }
        });
        return centerButton;
    }

    private ImageButton createPlayButton() {
        int color = CommonDrawableIds.ic_play;
        bookmarkButton = createToolbarButton(color, 0, 10);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioCallback.onPlayClicked();
            }
        });
        return bookmarkButton;
    }

    /**
     * Play/pause control shared by both toolbar layouts; a click toggles by the control's shown
     * state.
     */
    private void createPlayPauseButton() {
        audioControl = createPlayPauseControl(14, 10);
        audioControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
    }

    /**
     * Background style name for a pager: one per pane in two-pane mode, the page background
     * otherwise.
     */
    private String getPaneStyleName(CustomViewPager pager) {
        if (getPlaybackSettings() == LayoutMode.TWO_PANE) {
            if (pager == primaryPager) {
                return "ui.pane1";
            }
            return "ui.pane2";
        }
        return "ui.background";
    }

    /**
     * Seeks to the token's time when there is a token, then makes it current and highlights it
     * with flag 2; a null token clears the current item.
     */
    private void openSegment(AudioService player, TextToken segId) {
        if (segId != null) {
            setPlayerPosition(player, segId.getTime());
        }

        currentItem = segId;
        highlightItem(segId, 2);
    }

    /**
     * Freezes the primary pager when the secondary pane points to a book the primary collection
     * lacks.
     */
    private void disablePagerSwipe() {
        primaryAdapter.setSuspended(true);
        primaryPager.setSwipeable(false);
    }

    /**
     * Turns the primary pager to the current book and chapter, refreshes the page and aligns the
     * secondary pager, then tells the host which book is shown. A smooth turn first notifies the
     * position listener with 1000.
     */
    private void showCurrentPage(boolean smoothScroll) {
        if (primaryPager != null) {
            if (smoothScroll) {
                int delay = 1000;
                notifyPositionChanged(delay);
            }
            // The flag keeps the page listeners from treating this move as a swipe.
            isPageChanging = true;
            BookDocument book = getCurrentBook2();
            int index = findBookIndex(book);
            primaryPager.setCurrentItem(index, smoothScroll);

            ChapterFragment fragment = primaryAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.refreshPage();
            }
            if (secondaryPager != null) {
                syncRightPager(smoothScroll);
            }
            isPageChanging = false;
            audioCallback.onBookChanged(book);
        }
    }

    /**
     * Creates a player and adds the tracker and completion listener. Both media notification
     * actions call togglePlayback, which decides play or pause by the current state.
     */
    private AudioService createPlayer() {
        PlaybackController pm = getPlaybackController();
        Context context = getContext();
        AudioService player = pm.createPlayer(context);
        applyTextStyle(player);
        setAudioListener(player);
        PathListener listener = new PathListener() {
            @Override
            public void onPathFound(String path) {
                if (path.equals("androidx.media3.ui.notification.play")) {
                    togglePlayback();
                } else if (path.equals("androidx.media3.ui.notification.pause")) {
                    togglePlayback();
                }
            }
        };
        pm.setListener(listener);
        return player;
    }

    /**
     * When a player finishes, its item is detached and the player released. The item is played
     * again from the start when a repeat is pending, otherwise playback advances. A player the
     * controller does not know is left as it is.
     */
    private AudioService.CompletionListener createPlayerListener() {

        AudioService.CompletionListener listener = new AudioService.CompletionListener() {
            @Override
            public void onCompletion(AudioService player) {
                AudioController pm = getAudioController();
                if (pm != null) {
                    AudioItem item = pm.getItem(player);
                    if (item != null) {
                        boolean repeat = item.isRepeatPending();
                        item.setPlayer(null);
                        player.release();
                        if (repeat) {
                            replayCurrentAudio();
                        } else {
                            advancePlayback();
                        }
                    }
                } else {
                    player.release();
                }
            }

        };
        return listener;
    }

    /**
     * Nav-style toolbar button. id and resId go in as start and end margins. Its width wraps
     * content and its height is the icon plus half the spare tap-target space, e.g. 24 + (56 − 24)
     * / 2 = 40 dp.
     */
    private AppCompatImageButton createNavButton(int id, int resId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AppCompatImageButton btn = new AppCompatImageButton(activity);
            int iconSize = BUTTON_ICON_SIZE_DP;
            int buttonSize = dpToPx(iconSize);
            int padding = BUTTON_PADDING_DP;
            padding = dpToPx(padding);
            int tapTarget = getButtonSizePx();
            int sideWidth = (tapTarget - buttonSize) / 2;
            int parent = -2;
            layoutButton(btn, id, resId, parent, buttonSize + sideWidth, 0);
            int color = -7829368;
            int rId = getOrientationLayoutId();
            setButtonIcon(btn, rId, color);
            applyRippleBackground(btn);
            btn.setPadding(padding, 0, padding, 0);
            return btn;
        } else {
            return null;
        }
    }

    private RepeatButton createRepeatButton(int id, int resId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            RepeatButton btn = new RepeatButton(activity);
            int iconSize = BUTTON_ICON_SIZE_DP;
            int buttonSize = dpToPx(iconSize);
            int padding = BUTTON_PADDING_DP;
            padding = dpToPx(padding);
            int tapTarget = getButtonSizePx();
            int sideWidth = (tapTarget - buttonSize) / 2;
            int parent = -2;
            layoutButton(btn, id, resId, parent, buttonSize + sideWidth, 0);
            int color = -7829368;
            btn.setImageColor(color);
            applyRippleBackground(btn);
            btn.setPadding(padding, 0, padding, 0);
            return btn;
        } else {
            return null;
        }
    }

    /**
     * While loading, the book is looked up on every call; otherwise the first result is cached in
     * currentBook and reused.
     */
    private BookDocument getCurrentBook2() {
        BookDocument book = null;
        if (this.isLoading()) {
            book = getCurrentBook();
        } else {
            if (currentBook == null) {
                currentBook = getCurrentBook();
            }
            book = currentBook;
        }
        return book;
    }

    /**
     * Puts the repeat on or off icon on the text-select bar's bookmarks button, tinted active or
     * grey.
     */
    private void updateRepeatButtonTint(boolean active) {
        int rid = active ? DrawableIds.ic_repeat_on : DrawableIds.ic_repeat_off;

        int fillColor = REPEAT_COLOR_INACTIVE;
        if (active) {
            fillColor = REPEAT_COLOR_ACTIVE;
        }
        setButtonIcon(shareButton, rid, fillColor);
    }

    private void setCurrentSegment(Chapter chapter) {
        getLibrary().setCurrentSection(chapter);
    }

    // Scrolling far enough one way hides the bars, the other way shows them again
    private void handleScrollGesture(ScrollPosition state) {
        // Bars react only when bottomFrame exists and a scroll state is given. A finished scroll
        // shows them again unless a bar is open or audio is playing.
        if (canHideBars() && state != null) {
            if (state.isScrollEnded()) {
                accumulatedSwipe = 0;
                boolean primary = getAudioController().getState() == PlaybackState.PLAYING;
                if (!hasActiveGesture() && !isSecondaryBarReady() && !primary) {
                    showBars();
                }
            } else {
                int delta = state.getScrollY() - state.getOldScrollY();
                int threshold = PANEL_SWIPE_DELTA_THRESHOLD;
                threshold = dpToPx(threshold);
                // A step whose direction reverses the running sum restarts the sum. Hiding needs
                // 12 dp down and showing 32 dp up, e.g. three 5 dp steps down reach 15 dp and hide
                // the bars.
                if (Math.abs(delta) > threshold) {
                    boolean sign = accumulatedSwipe > 0 && delta < 0;
                    boolean scrollDown = accumulatedSwipe < 0 && delta > 0;
                    if (sign || scrollDown) {
                        accumulatedSwipe = delta;
                    } else {
                        accumulatedSwipe += delta;
                    }

                    int hideThreshold = dpToPx(12);
                    int showThreshold = dpToPx(32);
                    if (accumulatedSwipe >= hideThreshold && areBarsVisible()) {
                        hideBars();
                        accumulatedSwipe = 0;
                    } else if (accumulatedSwipe <= -showThreshold && !areBarsVisible()) {
                        boolean primary = getAudioController().getState() == PlaybackState.PLAYING;
                        if (!hasActiveGesture() && !isSecondaryBarReady() && !primary) {
                            showBars();
                            accumulatedSwipe = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Second row of the control bar: elapsed time, a seek bar over the chapter, and total time.
     * Each label's minimum width fits "00:00" plus padding, so the bar does not shift as the
     * numbers change.
     */
    private void addTimeSeekRow(LinearLayout layout) {
        TextView elapsedView = new TextView(getActivity());
        LinearLayout.LayoutParams _elapsedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _elapsedParams.setMargins(0, 0, 0, 0);
        elapsedView.setLayoutParams(_elapsedParams);
        elapsedView.setPadding(dpToPx(12), dpToPx(3), dpToPx(8), dpToPx(3));
        elapsedView.setTextColor(Color.GRAY);
        elapsedView.setMinWidth(measureTimeWidth(elapsedView) + elapsedView.getPaddingLeft() + elapsedView.getPaddingRight());
        layout.addView(elapsedView);

        seekBar = new AudioProgress(getActivity());
        LinearLayout.LayoutParams _progressParams = new LinearLayout.LayoutParams(0, dpToPx(30));
        _progressParams.weight = LINEAR_LAYOUT_WEIGHT_MAX;
        _progressParams.setMargins(0, 0, 0, 0);
        seekBar.setLayoutParams(_progressParams);
        seekBar.setMax(MAX_SEEK);
        seekBar.setOnSeekBarChangeListener(new AudioProgress.ProgressChangeListener() {
            @Override
            public void onProgressChanged(AudioProgress audioProgress, int progress) {
                seekToProgress(progress);
            }
        });
        layout.addView(seekBar);

        TextView durationView = new TextView(getActivity());
        LinearLayout.LayoutParams _durationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _durationParams.setMargins(0, 0, 0, 0);
        durationView.setLayoutParams(_durationParams);
        durationView.setPadding(dpToPx(8), dpToPx(3), dpToPx(12), dpToPx(3));
        durationView.setTextColor(Color.GRAY);
        durationView.setMinWidth(measureTimeWidth(durationView) + durationView.getPaddingLeft() + durationView.getPaddingRight());
        layout.addView(durationView);

        elapsedLabel = elapsedView;
        durationLabel = durationView;
    }

    private Binding resolveLocation(Document primaryBook) {
        return getLibrary().getSectionForChapter(primaryBook, getCurrentBook2());
    }

    private void disableSwipe() {
        secondaryAdapter.setSuspended(true);
        secondaryPager.setSwipeable(false);
    }

    /**
     * Arguments carry the book id and a random fragment id; readFragmentArgs and getBookId read
     * them back.
     */
    public static AudioReaderFragment newInstance(String bookID) {
        AudioReaderFragment fragment = new AudioReaderFragment();
        Bundle args = new Bundle();
        args.putString("book-id", bookID);
        args.putInt("fragment-id", AudioBaseFragment.generateRandomId());
        fragment.setArguments(args);
        return fragment;
    }

    private void notifyPositionChanged(int direction) {
        PositionListener listener = positionListener;
        if (listener != null) {
            listener.onPositionChanged(direction);
        }
    }

    /**
     * Returns the manual-drag flag of the secondary pager.
     */
    static boolean isMediaReady(AudioReaderFragment fragment) {
        return fragment.autoPlay;
    }

    static boolean canShowAudio(AudioReaderFragment fragment) {
        return fragment.isControlTooSmall();
    }

    /**
     * Footer row of the paged picture-story layout: play/pause, a book-wide seek bar, elapsed
     * time, play and pause buttons, and the speed button when speed is enabled. A right-to-left
     * setting reverses the whole order.
     */
    private void buildAudioRow(LinearLayout layout) {
        ArrayList<View> toolItems = new ArrayList<>();
        boolean isRtl = isLayoutRightToLeft();
        createPlayPauseButton();
        audioControl.setPadding(20, 6, 12, 6);
        toolItems.add(audioControl);

        seekBar = new AudioProgress(getActivity());
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        seekParams.weight = LINEAR_LAYOUT_WEIGHT_MAX;
        seekParams.setMargins(0, 0, 0, 0);
        seekBar.setLayoutParams(seekParams);
        int space = dpToPx(12);
        seekBar.setPadding(space, 6, space, 6);
        seekBar.setMax(MAX_SEEK);
        seekBar.setOnSeekBarChangeListener(new AudioProgress.ProgressChangeListener() {
            @Override
            public void onProgressChanged(AudioProgress progress, int position) {
                onSeekProgress(progress, position);
            }
        });
        toolItems.add(seekBar);

        elapsedView = new TextView(getActivity());
        LinearLayout.LayoutParams elapsedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        elapsedParams.setMargins(0, 0, 0, 0);
        elapsedView.setLayoutParams(elapsedParams);
        elapsedView.setPadding(20, 6, 24, 6);
        elapsedView.setTextColor(Color.WHITE);
        toolItems.add(elapsedView);

        toolItems.add(createPlayButton());
        toolItems.add(createPauseButton());

        if (isAudioSpeedEnabled()) {
            audioSettingsButton = createToolbarButton(getOrientationLayoutId(), 0, 1);
            toolItems.add(audioSettingsButton);
            audioSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    audioCallback.onShowAudioSettingsMenu(audioSettingsButton);
                }
            });
        }

        if (isRtl) {
            Collections.reverse(toolItems);
        }

        for (View item : toolItems) {
            layout.addView(item);
        }
    }

    private Binding getCurrentBinding() {
        return getLibrary().getCurrentBinding();
    }

    /**
     * Hides a bar's button row and refreshes the insets so the page no longer leaves room for it.
     */
    private void stopTransport(ControlsHolder sidePanel) {
        if (sidePanel != null) {
            sidePanel.getButtonRow().setVisibility(View.GONE);
            requestInsetsRefresh();
        }
    }

    /**
     * Steps through the verses of the current segment: 1 previous and 2 next, moving to a
     * neighbouring section at either end; 4 and 5 seek 10 back or forward. Audio playing
     * beforehand is paused during the step and resumed after it.
     */
    private void navigateSegment(int direction) {
        Binding location = getCurrentBinding();
        Segment segment = findSegment(location);
        if (segment != null) {
            VerseList items = segment.getVerses();
            TextToken current = currentItem;
            int pos = -1;
            if (current != null) {
                pos = items.indexOf(current);
            }
            boolean wasPlaying = isPlayingNow();
            if (wasPlaying) {
                pauseOnFocusLoss();
            }
            AudioService player = getAudioPlayer();
            switch (direction) {
                case 4:
                    if (player != null) {
                        player.seekBackward(10);
                        refreshPlaybackMode();
                    }
                    break;
                case 2:
                    pos++;
                    TextToken nextItem = null;
                    if (pos < items.size()) {
                        nextItem = (TextToken) items.get(pos);
                    }
                    navigateTo(direction, nextItem);
                    break;
                case 5:
                    if (player != null) {
                        player.seekForward(10);
                        refreshPlaybackMode();
                    }
                    break;
                case 1:
                    pos--;
                    TextToken prevItem = null;
                    if (pos >= 0) {
                        prevItem = (TextToken) items.get(pos);
                    }
                    navigateTo(direction, prevItem);
                    break;
            }

            if (wasPlaying) {
                onAudioSessionReady();
            }
        }
    }

    /**
     * Sets the primary pane height to the requested size, clamped to at least 0 and at most
     * content minus root height. The secondary pane takes the rest. Returns false, changing
     * nothing, when the secondary pane is collapsed and the request is larger than the current
     * height.
     */
    private boolean scrollHeightOrSkip(int direction) {
        direction = Math.max(0, direction);
        int contentHeight = contentLayout.getMeasuredHeight();
        int maxHeight = Math.min(direction, contentHeight - rootView.getMeasuredHeight());
        LinearLayout.LayoutParams _primaryParams = (LinearLayout.LayoutParams) primaryPager.getLayoutParams();
        int height = _primaryParams.height;
        // MATCH_PARENT counts as the full content height for this comparison.
        if (height == -1) {
            height = contentHeight;
        }
        int otherHeight = secondaryPager.getMeasuredHeight();
        if (otherHeight < 1 && maxHeight > height) return false;
        // A negative limit leaves the primary height as it was, but the separator is still placed
        // again.
        if (maxHeight >= 0) {
            _primaryParams.height = maxHeight;
            _primaryParams.weight = LINEAR_LAYOUT_WEIGHT_MIN;
        }
        expandPager();
        primaryPager.setLayoutParams(_primaryParams);
        layoutSeparator(_primaryParams.height);
        return true;
    }

    /**
     * Re-themes the pages on either side of the current one, if they are resumed, so a swipe does
     * not show old colours.
     */
    private void resumeAdjacentPages(CustomViewPager adjacent) {
        if (adjacent != null) {
            PlaylistSource adapter = (PlaylistSource) adjacent.getAdapter();
            if (adapter != null) {
                int index = adjacent.getCurrentItem();
                if (index < adapter.getCount() - 1) {
                    ChapterFragment adjacentChapter = (ChapterFragment) adapter.instantiateItem(adjacent, index + 1);
                    if (adjacentChapter.isResumed()) {
                        adjacentChapter.applyColorTheme();
                    }
                }
                if (index > 0) {
                    ChapterFragment adjacentChapter = (ChapterFragment) adapter.instantiateItem(adjacent, index - 1);
                    if (adjacentChapter.isResumed()) {
                        adjacentChapter.applyColorTheme();
                    }
                }
            }
        }
    }

    static View getToolbarView(AudioReaderFragment fragment) {
        return fragment.toolbarView;
    }

    static boolean canScrollPage(AudioReaderFragment fragment) {
        return fragment.isPageScrollEnabled();
    }

    /**
     * Builds the paged picture-story footer in bottomFrame with the title bar and caption label,
     * on a black page background. The slide-out state starts cleared.
     */
    private void buildAudioFooter(LinearLayout layout) {
        LinearLayout footer = new LinearLayout(getActivity());
        FrameLayout.LayoutParams _audioParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        _audioParams.setMargins(0, 0, 0, 0);
        _audioParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        footer.setLayoutParams(_audioParams);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(2, 8, 2, 8);
        bottomFrame.addView(footer);
        audioBar = footer;
        addBottomBar();
        addHintLabel(bottomFrame);
        layout.setBackgroundColor(Color.BLACK);
        buildAudioRow(footer);
        animating = false;
    }

    private Binding getCurrentLocation() {
        Document primaryBook = resolveBookInfo();
        return resolveLocation(primaryBook);
    }

    /**
     * Highlights a key in the theme's highlight colour on the left page, phrase-style when
     * "audio-highlight-phrase" is on. The page is told the toolbar height as a bottom inset while
     * the toolbar shows.
     */
    private void highlightPhrase(String phrase, int color) {
        ChapterFragment chapterBase = getLeftPageFragment();
        if (chapterBase != null) {
            boolean isPhrase = isFeatureEnabled("audio-highlight-phrase");
            String bgColor = getThemeSettings().resolveAttribute("highlighting", "background-color");
            int inset = isToolbarShowing() ? audioBar.getMeasuredHeight() : 0;
            chapterBase.setBottomInset(inset);
            chapterBase.highlightSelectedVerse(phrase, bgColor, color, isPhrase);
        }
    }

    /**
     * "Back" for verse-timed books. In the first 3 s of an item it goes to the previous section. A
     * segment without verses restarts. With headings it goes to the start of the current heading
     * section, or the one before when already there. Plain verses go to the first verse.
     */
    private void refreshAudioState() {
        Binding location = getCurrentBinding();
        Chapter chapter = location.getChapter();
        Segment segment = findSegment(location);
        if (segment != null) {
            VerseList items = segment.getVerses();
            boolean resetItem = true;
            boolean isPortion = segment.hasVerses();
            MarkerMap markers = getThemeSettings().getMarkerMap();
            boolean wasPlaying = isPlayingNow();
            if (wasPlaying) {
                pauseOnFocusLoss();
            }
            long elapsed = currentTimeMs();
            TextToken nextItem = null;
            if (elapsed < 3000) {
                // Less than three seconds in: fall back to the previous section below
            } else if (!isPortion) {
                restartPlayback();
                resetItem = false;
            } else if (chapter.hasVersion()) {
                String itemValue = resolveFileName(chapter, segment);
                String current = chapter.findSectionStart(itemValue, markers);
                // Already at the start of a heading section, the section before it is used
                // instead.
                if (StringUtils.isNotEmpty(current) && current.equals(itemValue)) {
                    itemValue = chapter.findPreviousValue(itemValue);
                    current = StringUtils.isNotEmpty(itemValue) ? chapter.findSectionStart(itemValue, markers) : "";
                }
                if (StringUtils.isNotEmpty(current)) {
                    if (current.equals(chapter.findVersion())) {
                        nextItem = items.first();
                    } else {
                        nextItem = items.findAfter(chapter.findPreviousValue(current));
                    }
                }
                if (nextItem != null) {
                    resetItem = false;
                }
            } else {
                int first = -1;
                if (currentItem != null) {
                    first = items.indexOf(currentItem);
                }
                // At the first verse, or with no current verse, nothing moves, because resetItem
                // is cleared below.
                if (first > 0) {
                    nextItem = items.first();
                }
                resetItem = false;
            }
            clearSelectedItems();
            if (nextItem != null) {
                AudioService player = getAudioPlayer();
                openSegment(player, nextItem);
            } else if (resetItem) {
                currentItem = null;
                Binding nextSegment = moveToNextSegment(wasPlaying, false);
                if (Binding.isChapterPresent(nextSegment)) {
                    Segment portion = findSegment(nextSegment);
                    if (portion != null && portion.hasVerses()) {
                        VerseList portionItems = portion.getVerses();
                        Chapter portionChapter = nextSegment.getChapter();
                        String headingKey = portionChapter.findLastSectionStart(markers);
                        TextToken item = null;
                        if (StringUtils.isNotEmpty(headingKey)) {
                            if (headingKey.equals(portionChapter.findVersion())) {
                                item = portionItems.first();
                            } else {
                                String previousKey = portionChapter.findPreviousValue(headingKey);
                                item = portionItems.findAfter(previousKey);
                            }
                        } else {
                            item = portionItems.first();
                        }
                        AudioService player = getAudioPlayer();
                        openSegment(player, item);
                    }
                }
            }
            // If playing, resume playing
            if (wasPlaying && canResume()) {
                onAudioSessionReady();
            } else {
                updatePlayState2();
            }
        }
    }

    private boolean scrollByOffset(int offset) {
        if (isLandscape()) {
            return scrollHeightOrSkip(offset);
        } else {
            return scrollWidthOrSkip(offset);
        }
    }

    static View getSecondaryView(AudioReaderFragment fragment) {
        return fragment.dividerView;
    }

    static void refreshState(AudioReaderFragment fragment) {
        fragment.syncPanelsLayout();
    }

    /**
     * Wraps a player in a new controller item; null when there is no controller.
     */
    private AudioItem createAudioHelper(AudioService player) {
        AudioController controller = getAudioController();
        if (controller != null) {
            AudioItem helper = controller.createItem();
            helper.attachService(player);
            return helper;
        }
        return null;
    }

    /**
     * Builds the two-row control bar. Row 1 is repeat, transport and settings, with repeat and
     * settings swapped under right-to-left. Row 2 is the time and seek row, hidden until
     * updateSeekBar shows it. The hint label goes into contentLayout, below the pages.
     */
    private void buildControlBar(LinearLayout layout) {
        boolean isRtl = isLayoutRightToLeft();
        ensureSpacerView();

        LinearLayout toolRow = new LinearLayout(getActivity());
        int height = getButtonSizePx();
        LinearLayout.LayoutParams _toolParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        _toolParams.setMargins(0, 0, 0, 0);
        toolRow.setLayoutParams(_toolParams);
        toolRow.setGravity(Gravity.CENTER);
        toolRow.setOrientation(LinearLayout.HORIZONTAL);
        toolRow.setLayoutTransition(new LayoutTransition());
        layout.addView(toolRow);
        audioBar = layout;

        // The row is forced left to right, so the order set here holds whatever the view direction
        // is.
        layout.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        View firstBtn = null;
        View lastBtn = null;
        audioSettingsButton = createNavButton(0, 0);
        repeatControl = createRepeatButton(0, 0);
        repeatControl.setRepeatMode(getRepeatModeSetting());
        audioHintLabel = new TextView(getActivity());
        audioHintLabel.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(12));
        audioHintLabel.setGravity(Gravity.CENTER);
        contentLayout.addView(audioHintLabel);
        audioHintLabel.setVisibility(View.GONE);
        if (isRtl) {
            toolRow.addView(firstBtn = audioSettingsButton);
            firstBtn.setVisibility(View.VISIBLE);
        } else {
            toolRow.addView(firstBtn = repeatControl);
            firstBtn.setVisibility(View.VISIBLE);
        }
        LinearLayout controlsWrapper = new LinearLayout(getActivity());
        LinearLayout.LayoutParams _controlsParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, LINEAR_LAYOUT_WEIGHT_MAX);
        _toolParams.setMargins(0, 0, 0, 0);
        controlsWrapper.setLayoutParams(_controlsParams);
        controlsWrapper.setGravity(Gravity.CENTER);
        controlsWrapper.setOrientation(LinearLayout.HORIZONTAL);
        toolRow.addView(controlsWrapper);
        addControlButtons(controlsWrapper);

        if (isRtl) {
            toolRow.addView(lastBtn = repeatControl);
            lastBtn.setVisibility(View.VISIBLE);
        } else {
            toolRow.addView(lastBtn = audioSettingsButton);
            lastBtn.setVisibility(View.VISIBLE);
        }
        if (isAudioSpeedEnabled()) {
            audioSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    audioCallback.onShowAudioSettingsMenu(audioSettingsButton);
                }
            });
        } else {
            // Without speed, the settings button is INVISIBLE, keeping its space, when repeat is
            // on and GONE when it is off; the repeat button follows the same rule the other way
            // round.
            int displayProp = isAudioRepeatEnabled() ? View.INVISIBLE : View.GONE;
            audioSettingsButton.setVisibility(displayProp);
        }
        if (isAudioRepeatEnabled()) {
            repeatControl.setListener(new RepeatModeListener() {
                @Override
                public void onRepeatModeChanged(RepeatMode mRepeatMode) {
                    applyPlaybackMode(mRepeatMode);
                }
            });
        } else {
            int displayProp = isAudioSpeedEnabled() ? View.INVISIBLE : View.GONE;
            repeatControl.setVisibility(displayProp);
        }

        // Layout row 2
        bottomBar3 = new LinearLayout(getActivity());
        LinearLayout.LayoutParams _bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _bottomParams.setMargins(0, 0, 0, 18);
        bottomBar3.setLayoutParams(_bottomParams);
        bottomBar3.setGravity(Gravity.CENTER);
        bottomBar3.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(bottomBar3);
        addTimeSeekRow(bottomBar3);
        bottomBar3.setVisibility(View.GONE);
    }

    private Document getPrimaryDocument() {
        return getLibrary().getPrimaryBook();
    }

    private void highlightItem(TextToken item, int flags) {
        if (item != null) {
            highlightPhrase(item.getKey(), flags);
        }
    }

    /**
     * "Forward" for verse-timed books: the first verse of the next heading section, or the first
     * verse when none is current. Past the end it moves to the first verse of the next section.
     */
    private void refreshCurrentAudio() {
        Binding location = getCurrentBinding();
        Chapter chapter = location.getChapter();
        Segment segment = findSegment(location);
        if (segment != null) {
            VerseList items = segment.getVerses();
            boolean wasPlaying = isPlayingNow();
            if (wasPlaying) {
                pauseOnFocusLoss();
            }
            String itemValue = resolveFileName(chapter, segment);
            TextToken nextItem = null;
            if (segment.hasVerses()) {
                if (currentItem == null) {
                    nextItem = items.first();
                } else {
                    nextItem = items.findAfter(chapter.findHeadingFor(itemValue, getThemeSettings().getMarkerMap()));
                }
            }
            clearSelectedItems();
            if (nextItem == null) {
                currentItem = null;
                Binding nextSegment = advanceSegment(wasPlaying, false);
                if (Binding.isChapterPresent(nextSegment)) {
                    Segment portion = findSegment(nextSegment);
                    if (portion != null && portion.hasVerses()) {
                        nextItem = portion.getVerses().first();
                        AudioService player = getAudioPlayer();
                        openSegment(player, nextItem);
                    }
                }
            } else {
                AudioService player = getAudioPlayer();
                openSegment(player, nextItem);
            }
            // If playing, resume playing
            if (wasPlaying && canResume()) {
                onAudioSessionReady();
            } else {
                updatePlayState2();
            }
        }
    }

    /**
     * Width version of scrollHeightOrSkip. Under the right-to-left setting the separator is placed
     * at content width minus the primary width, the mirrored edge.
     */
    private boolean scrollWidthOrSkip(int direction) {
        direction = Math.max(0, direction);
        int contentWidth = contentLayout.getMeasuredWidth();
        int maxWidth = Math.min(direction, contentWidth - rootView.getMeasuredWidth());
        LinearLayout.LayoutParams _primaryParams = (LinearLayout.LayoutParams) primaryPager.getLayoutParams();
        int width = _primaryParams.width;
        if (width == -1) {
            width = contentWidth;
        }
        int otherWidth = secondaryPager.getMeasuredWidth();
        if (otherWidth < 1 && maxWidth > width) return false;
        if (maxWidth >= 0) {
            _primaryParams.width = maxWidth;
            _primaryParams.weight = LINEAR_LAYOUT_WEIGHT_MIN;
        }
        expandPager();
        primaryPager.setLayoutParams(_primaryParams);
        width = _primaryParams.width;
        if (isLayoutRightToLeft()) {
            width = contentLayout.getMeasuredWidth() - _primaryParams.width;
        }
        layoutSeparator(width);
        return true;
    }

    static View getRightView(AudioReaderFragment fragment) {
        return fragment.emptyView;
    }

    static void adjustPosition(AudioReaderFragment fragment, int event) {
        fragment.dispatchSkipCommand(event);
    }

    /**
     * Adds a tab as an icon, text, or both, with its title in the theme language; tabs of other
     * styles are added blank.
     */
    private void addTab(TabSetup setup) {
        if (setup != null) {
            TabLayout.Tab mTab = tabLayout.newTab();
            String theme = getThemeSettings().getLanguageCode();
            String title = setup.getTitle().getValueOrDefault(theme);
            switch (setup.getStyle()) {
                case IMAGE:
                    setTabIcon(setup, mTab);
                    break;
                case TEXT:
                case BOTH:
                    createTabView(setup, mTab, title);
                    break;
                default:
                    break;
            }
            tabLayout.addTab(mTab);
        }
    }

    /**
     * Completion listener set by applyPlaybackSpeed: releases the player, clears the controller's
     * service and advances only when autoAdvance is on.
     */
    private AudioService.CompletionListener createCloseListener() {
        return new AudioService.CompletionListener() {
            @Override
            public void onCompletion(AudioService mp) {
                mp.release();
                AudioController controller = getAudioController();
                controller.setService(null);
                if (autoAdvance) {
                    advancePlayback();
                }
            }
        };
    }

    private Document getSecondaryLocation() {
        return getLibrary().getSecondBook();
    }

    /**
     * Passes the font size to the pages on either side of the current one.
     */
    private void refreshAdjacentPages(CustomViewPager pager, int mode) {
        if (pager != null) {
            PlaylistSource adapter = (PlaylistSource) pager.getAdapter();
            int index = pager.getCurrentItem();
            if (index > 0) {
                syncPageItemPosition(pager, index - 1, mode);
            }
            if (adapter != null && index < adapter.getCount() - 1) {
                syncPageItemPosition(pager, index + 1, mode);
            }
        }
    }

    static float getDividerPosition(AudioReaderFragment fragment) {
        return fragment.dividerPosition;
    }

    static void triggerTogglePlayback(AudioReaderFragment fragment) {
        fragment.togglePlayback();
    }

    /**
     * Colour button with a rounded swatch of the selector's background, or white for the clear
     * button. It has a white stroke when the theme's language code is "Dark" and grey otherwise.
     */
    private void addColorButton(LinearLayout rowView, SearchButton button, String selector) {
        String theme = getThemeSettings().getLanguageCode();
        String color = "#FFFFFF";
        if (StringUtils.isNotEmpty(selector)) {
            color = getThemeSettings().resolveAttributeFor(selector, "background-color", theme);
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(color));
        shape.setCornerRadius(5f);
        int strokeColor = Color.GRAY;
        if (theme.equals("Dark")) {
            strokeColor = Color.WHITE;
        }
        shape.setStroke(1, strokeColor);
        ViewUtils.setViewBackground(button, shape);
        // The tag is the highlight number of the selector: 1 for "div.hlp1", 0 for the empty one.
        button.setTag(StringUtils.getFirstNumber(selector));
        rowView.addView(button);
        setClickHandler(button);
    }

    /**
     * Plain player with the current speed and the close listener, set as the controller's service.
     */
    private AudioService createAudioView() {
        AudioService player = new AudioService(getContext());
        applyPlaybackSpeed(player);
        AudioController controller = getAudioController();
        if (controller != null) {
            controller.setService(player);
        }
        return player;
    }

    /**
     * Opens the given token. Without one, direction 1 ends on the last verse of the previous
     * section and direction 2 on the first verse of the next.
     */
    private void navigateTo(int direction, TextToken item) {
        clearSelectedItems();
        if (item != null) {
            AudioService player = getAudioPlayer();
            openSegment(player, item);
        } else {
            currentItem = null;
            Binding nextSegment = null;
            switch (direction) {
                case 1:
                    nextSegment = moveToNextSegment(false, false);
                    if (Binding.isChapterPresent(nextSegment)) {
                        Segment portion = findSegment(nextSegment);
                        if (portion != null && portion.hasVerses()) {
                            item = portion.getVerses().last();
                            AudioService player = getAudioPlayer();
                            openSegment(player, item);
                        }
                    }
                    break;
                case 2:
                    nextSegment = advanceSegment(false, false);
                    if (Binding.isChapterPresent(nextSegment)) {
                        Segment portion = findSegment(nextSegment);
                        if (portion != null && portion.hasVerses()) {
                            item = portion.getVerses().first();
                            AudioService player = getAudioPlayer();
                            openSegment(player, item);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * A paused control starts the repeat range, then plays an already prepared item or prepares
     * it; a playing control pauses. Other states, such as preparing, are ignored.
     */
    private void togglePlayback() {
        PlaybackState state = audioControl.getAudioState();
        setTransportEnabled(true);
        switch (state) {
            case PAUSED:
                AudioController controller = getAudioController();
                AudioItem currentItem = controller.getCurrentItem();
                boolean isPrepared = (currentItem != null) ? currentItem.isPrepared() : false;
                startRepeatSelection();
                if (controller.isAudioReady() && isPrepared) {
                    Log.i("AB-Audio", "Play button pressed: audio already prepared");
                    onAudioSessionReady();
                } else {
                    Log.i("AB-Audio", "Play button pressed: need to prepare audio");
                    showAndInitializePlayer(true);
                }
                break;
            case PLAYING:
                Log.i("AB-Audio", "Pause button pressed");
                pauseOnFocusLoss();
                break;
            default:
                break;
        }
    }

    /**
     * Verse-timed segments show the verse buttons and hide seek; other segments show seek, except
     * picture stories, and hide the verse buttons. Chapter buttons stay visible.
     */
    private void updateButtonVisibility() {
        Binding location = getCurrentBinding();
        Segment segment = findSegment(location);
        if (segment != null && segment.hasVerses()) {
            setButtonVisible(firstButton, true);
            setButtonVisible(prevButton, true);
            setButtonVisible(nextButton, true);
            setButtonVisible(fourthButton, true);
            setButtonVisible(fastForwardButton, false);
            setButtonVisible(nextButton2, false);
        } else {
            setButtonVisible(firstButton, true);
            setButtonVisible(prevButton, true);
            setButtonVisible(nextButton, false);
            setButtonVisible(fourthButton, false);
            boolean isPictureStory = BookDocument.isPictureStoryDocument(location.getBook());
            setButtonVisible(fastForwardButton, !isPictureStory);
            setButtonVisible(nextButton2, !isPictureStory);
        }
    }

    static ItemRange getSessionHelper(AudioReaderFragment fragment) {
        return fragment.loopHistory;
    }

    static void refreshLayout(AudioReaderFragment fragment) {
        fragment.releasePagers();
    }

    /**
     * Tag above 0 applies that highlight number; 0 clears the highlight. The bars close afterwards
     * in both cases.
     */
    private void setClickHandler(SearchButton colorButton) {
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textView = (TextView) view;
                int colorValue = (Integer) textView.getTag();
                if (colorValue > 0) {
                    pendingPageInfo.onIndexSelected(colorValue);
                } else {
                    pendingPageInfo.onSelectionCleared();
                }
                AudioReaderFragment.this.clearPlaylists();
            }
        });
    }

    /**
     * Builds the highlight bar: one button per "div.hlpN" style plus one clear button. Each button
     * is the width over the button count minus two margins, e.g. 1000 px over 4 buttons with 8 px
     * margins gives 234 px.
     */
    private void buildHighlightBar() {
        audioSettings = createPageView("ui.bar.text-select");
        addPageView(audioSettings, hasActiveGesture());
        LinearLayout colorRow = audioSettings.getLeftContainer();
        StyleSheet stylesheet = collectHelpDivisions();
        int paddingLeft = dpToPx(4);
        int paddingRight = dpToPx(4);
        int width = getScreenHeight() - dpToPx(16) - 12 - dpToPx(10);
        int colorButtonWidth = width / (stylesheet.size() + 1) - (paddingLeft * 2);
        int colorButtonHeight = dpToPx(36);
        for (Object entry : stylesheet) {
            CssRule rule = (CssRule) entry;
            SearchButton colorButton = createPageButton(colorButtonWidth, colorButtonHeight, paddingLeft, paddingRight);
            addColorButton(colorRow, colorButton, rule.getSelector());
        }
        SearchButton colorButton = createPageButton(colorButtonWidth, colorButtonHeight, paddingLeft, paddingRight);
        addColorButton(colorRow, colorButton, "");
    }

    private void ensureTextSelectBar() {
        // The highlight bar is built and themed once. Later calls reuse it.
        if (audioSettings == null) {
            buildHighlightBar();
            applyColorTheme();
        }
        // The text-select bar's button row is hidden before the highlight bar is shown.
        stopTransport(this.primaryGesture);
        showPageView(audioSettings);
    }

  /**
   * Logs the share, then shares the file. With scoped storage it is first copied into the media
   * store under a unique name.
   */
  private void shareAudio(String filePath, final LookupOptions options) {
    ShareHelper shareHelper = new ShareHelper(this.getActivity(), this.getStyleConfig());
    this.logEvent("audio", options);
    if (MediaFileManager.supportsScopedStorage()) {
      final String ext = StringUtils.getExtension(filePath);
      final String base = this.buildMediaBaseName(options);
      String mediaFileName = base + "." + ext;
      final String uniqueFileName = FileUtils.makeUnique(this.getUriHelper().getMediaDirectory(mediaFileName), mediaFileName);
      final Uri uri = this.getUriHelper().copyToMediaStore(filePath, uniqueFileName, mediaFileName);
      FileChecks.verify(filePath);
      shareHelper.shareUri(this.getLocalizedString("Share_Audio"), uri);
    } else {
      shareHelper.sharePath(this.getLocalizedString("Share_Audio"), filePath);
    }
  }

  static ChapterFragment.OnSelectedTextListener getPendingPageInfo(AudioReaderFragment fragment) {
    return fragment.pendingPageInfo;
  }

  static void processSelection(AudioReaderFragment fragment, ItemRange range) {
    fragment.setPageState(range);
  }

  private AppCompatImageButton createToolbarButton(int iconRes, int startMargin, int endMargin) {
    return this.createImageButton(iconRes, startMargin, endMargin, -2, -2, 0, -7829368);
  }

  /**
   * The book with the same code in the secondary collection, or null when either is missing.
   */
  private BookDocument findCurrentEntry() {
    BookDocument book = this.getCurrentBook2();
    if (book != null) {
      Document entry = this.getSecondaryLocation();
      if (entry != null) {
        return entry.findEntry(book.getBookCode());
      }
    }
    return null;
  }

  private void layoutButton(AppCompatImageButton button, int startMargin, int endMargin, int width, int height, int weight) {
    LinearLayout.LayoutParams params = null;
    if (weight > 0) {
      params = new LinearLayout.LayoutParams(width, height, (float) weight);
    } else {
      params = new LinearLayout.LayoutParams(width, height);
    }

    params.setMargins(startMargin, 0, endMargin, 0);
    button.setLayoutParams(params);
    button.setScaleType(AppCompatImageButton.ScaleType.FIT_CENTER);
  }

  static Handler getUiHandler(AudioReaderFragment fragment) {
    return fragment.messageHandler;
  }

  static void handlePlayAudioClick(AudioReaderFragment fragment) {
    fragment.onPlayAudioClicked();
  }

  /**
   * Adds 40 dp of side padding to image-only tabs. It relies on the TabLayout's first child being
   * the tab strip and on the sequence matching the tabs by index.
   */
  private void applyTabIconPadding(final PageSequence tabSetups) {
    for (int index = 0; index < this.tabLayout.getTabCount(); ++index) {
      TabSetup tabSetup = (TabSetup) tabSetups.get(index);
      if (tabSetup.getStyle() == TabStyle.IMAGE) {
        View content = ((ViewGroup) this.tabLayout.getChildAt(0)).getChildAt(index);
        content.setPadding(this.dpToPx(40), 0, this.dpToPx(40), 0);
        content.requestLayout();
      }
    }
  }

  /**
   * Tints and sets an icon; a null button or a missing drawable leaves the button unchanged.
   */
  private void setButtonIcon(AppCompatImageButton button, int iconRes, int color) {
    if (button != null) {
      Resources resources = this.getResources();
      final Drawable drawable = ResourcesCompat.getDrawable(resources, iconRes, null);
      if (drawable != null) {
        button.setImageDrawable(ViewUtils.tintDrawable(drawable, color));
      }
    }
  }

  private AppCompatImageButton createImageButton(int resId, int startMargin, int endMargin, int width, int height, int weight, int tintColor) {
    FragmentActivity activity = this.getActivity();
    if (activity != null) {
      AppCompatImageButton button = new AppCompatImageButton(activity);
      this.layoutButton(button, startMargin, endMargin, width, height, weight);
      this.setButtonIcon(button, resId, tintColor);
      this.applyRippleBackground(button);
      final int pad5 = this.dpToPx(5);
      final int pad8 = this.dpToPx(8);
      button.setPadding(pad5, pad8, pad5, pad8);
      return button;
    } else {
      return null;
    }
  }

  static void setCurrentEntryName(AudioReaderFragment fragment, String name) {
    fragment.currentEntryName = name;
  }

  /**
   * Tap-target edge: 76 dp for the large play-button setting, 56 dp otherwise.
   */
  private int getButtonSizePx() {
    final int standardSize = 56;
    final int largeSize = 76;
    int size = this.loadAudioButtonSize() == TextSize.LARGE ? largeSize : standardSize;
    return this.dpToPx(size);
  }

  /**
   * The play/pause control's style and size come from settings. Its box is the button plus 2 dp at
   * each side and 4 dp above and below.
   */
  private AudioPlayerController createPlayPauseControl(int startMargin, int endMargin) {
    FragmentActivity activity = this.getActivity();
    if (activity != null) {
      AudioPlayerController playButton = new AudioPlayerController(activity);
      playButton.setButtonStyle(ButtonStyle.fromValue(getSettingsStore().getString("audio-play-button-style", ButtonStyle.ARROW.getValue())));
      playButton.setButtonSize(this.loadAudioButtonSize());
      final int dp4 = this.dpToPx(4);
      final int dp2 = this.dpToPx(2);
      final int buttonSizeInPixels = playButton.getButtonSizeInPixels();
      final int layoutSize = buttonSizeInPixels + dp2 * 2;
      final int heightSize = buttonSizeInPixels + dp4 * 2;
      this.layoutButton(playButton, startMargin, endMargin, layoutSize, heightSize, 0);
      playButton.setIconColor(-7829368);
      this.applyRippleBackground(playButton);
      playButton.setPadding(dp4, dp2, dp4, dp2);
      return playButton;
    } else {
      return null;
    }
  }

  private void applyRippleBackground(AppCompatImageButton button) {
    Context activity = this.getActivity();
    if (activity != null) {
      // The selectable background attribute is resolved from the activity theme, and the
      // TypedArray is recycled after use.
      TypedArray attrs = activity.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
      int rippleResId = attrs.getResourceId(0, 0);
      button.setBackgroundResource(rippleResId);
      attrs.recycle();
    }
  }

  private PlaylistSource createPagerAdapter(final Document entry, final int startIndex, final int endIndex) {
    return new PlaylistSource(this.getConfig(), this.getChildFragmentManager(), this.getLibrary(), entry, startIndex, endIndex);
  }

  static void setTouchDownX(AudioReaderFragment fragment, float x) {
    fragment.startOffsetX = x;
  }

  private void notifyPagesChanged() {
    ChapterFragment leftFragment = this.getLeftPageFragment();
    if (leftFragment != null) {
      leftFragment.updateLayout();
    }

    ChapterFragment pageFragment = this.getSecondaryFragment();
    if (pageFragment != null) {
      pageFragment.updateLayout();
    }
  }

  /**
   * Fragment of the pane with focus.
   */
  public ChapterFragment getCurrentPageFragment() {
    return this.pickAdapter(this.currentPageIndex);
  }

  /**
   * With verse numbering, offers share items 100 text, 101 audio and 102 video, as the collection
   * allows. The same codes reach handleAudioCommand. Without numbering, text is shared directly
   * when allowed.
   */
  private void showShareMenu() {
    SettingList setting = resolveBookInfo().getSettings();
    Chapter chapter = this.getCurrentLocation().getChapter();
    if (chapter != null && chapter.hasBookNumbering()) {
      ShareItems shareItems = new ShareItems();
      if (setting.isTrue("bc-allow-share-text")) {
        LanguageInfo languageInfo = this.getThemeSettings().getCurrentFont();
        boolean isRtl = languageInfo != null && languageInfo.getTextDirection().isRightToLeft();
        shareItems.addItem(100, isRtl ? DrawableIds.shareTextAlt : DrawableIds.shareText, this.getLocalizedString("Share_Text"));
      }
      if (setting.isTrue("bc-allow-share-audio")) {
        shareItems.addItem(101, MediaIcons.shareAudioIcon, this.getLocalizedString("Share_Audio"));
      }
      if (setting.isTrue("bc-allow-share-video")) {
        shareItems.addItem(102, MediaIcons.shareVideoIcon, this.getLocalizedString("Share_Video"));
      }
      final ShareMenu menu = new ShareMenu((BaseActivity) this.getActivity(), this.getLibrary());
      menu.setHeader(this.getShareTitle());
      menu.setTextSize(this.getDefaultTextSize());
      menu.show(shareItems, 0, this.getContentContainer(), true);
    } else if (setting.isTrue("bc-allow-share-text")) {
      ChapterFragment fragment = this.getCurrentPageFragment();
      if (fragment != null) {
        fragment.shareAndClear();
      }
    }
  }

  /**
   * Builds the text-select bar. Play-audio, repeat-selection, text-on-image, highlight, note and
   * bookmark buttons depend on feature flags; copy and share are added in every case. Each button
   * has width 0 and weight 1, so they share the row equally.
   */
  private void buildTextSelectBar(Document entry) {
    this.primaryGesture = this.createPageView("ui.bar.text-select");
    this.addPageView(this.primaryGesture, this.hasActiveGesture());
    this.startFadeIn(this.primaryGesture, this.getAudioSource());
    List<AppCompatImageButton> buttons = new ArrayList<>();
    ViewGroup buttonContainer = this.primaryGesture.getLeftContainer();
    final int color = ViewUtils.parseColorOrDefault(this.getThemeSettings().resolveAttribute("ui.bar.text-select.icon", "color"), -7829368);
    if (this.isFeatureEnabled("text-select-play-audio")) {
      this.loopButton = this.createImageButton(MediaIcons.playAudioIcon, 1, 1, 0, -2, 1, color);
      buttons.add(this.loopButton);
      this.loopButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          onPlayAudioClicked();
        }
      });
      if (this.isFeatureEnabled("audio-repeat-selection-button")) {
        this.closeButton = this.createImageButton(DrawableIds.repeatSelection, 1, 1, 0, -2, 1, color);
        buttons.add(this.closeButton);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            AudioReaderFragment.this.getThemeSettings().setRepeatMode(RepeatMode.REPEAT_SELECTION);
            setPageState(null);
          }
        });
      }
    }

    if (this.isFeatureEnabled("text-on-image")) {
      this.textOnImageButton = this.createImageButton(DrawableIds.textOnImage, 1, 1, 0, -2, 1, color);
      buttons.add(this.textOnImageButton);
      this.textOnImageButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          showTextOnImage();
        }
      });
    }

    if (this.isFeatureEnabled("annotation-highlights")) {
      this.favoriteButton = this.createImageButton(DrawableIds.highlights, 1, 1, 0, -2, 1, color);
      buttons.add(this.favoriteButton);
      this.favoriteButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          AudioReaderFragment.this.ensureTextSelectBar();
        }
      });
    }

    if (this.isFeatureEnabled("annotation-notes")) {
      this.copyButton = this.createImageButton(DrawableIds.notes, 1, 1, 0, -2, 1, color);
      buttons.add(this.copyButton);
      this.copyButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          addNote();
        }
      });
    }

    if (this.isFeatureEnabled("annotation-bookmarks")) {
      this.shareButton = this.createImageButton(DrawableIds.bookmarks, 1, 1, 0, -2, 1, color);
      buttons.add(this.shareButton);
      this.shareButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          resumePlayer();
        }
      });
    }

    this.actionButton = this.createImageButton(MediaIcons.playIcon, 1, 1, 0, -2, 1, color);
    buttons.add(this.actionButton);
    this.actionButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        stopFragmentPlayback();
      }
    });
    this.downloadButton = this.createImageButton(MediaIcons.downloadIcon, 1, 1, 0, -2, 1, color);
    buttons.add(this.downloadButton);
    this.downloadButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        showShareMenu();
      }
    });

    final int count = buttons.size();
    for (int j = 0; j < count; ++j) {
      AppCompatImageButton button = (AppCompatImageButton) buttons.get(j);
      buttonContainer.addView(button);
    }
  }

  /**
   * Pads the root view for system bars and, in landscape, display cutouts. While isBarVisible
   * holds, the bottom padding is 0. Otherwise the bottom bar inset is kept when a toolbar,
   * scrolling pages, playing audio or held focus needs it.
   */
  private void setupWindowInsets() {
    if (this.rootView != null) {
      ViewCompat.setOnApplyWindowInsetsListener(this.rootView, new OnApplyWindowInsetsListener() {
        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
          Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
          final DisplayCutoutCompat cutoutCompat = isLandscape()
            ? insets.getDisplayCutout()
            : null;
          final int leftCutout = cutoutCompat != null ? cutoutCompat.getSafeInsetLeft() : 0;
          final int rightCutout = cutoutCompat != null ? cutoutCompat.getSafeInsetRight() : 0;
          final int left = Math.max(systemBars.left, leftCutout);
          final int right = Math.max(systemBars.right, rightCutout);
          final int bottom;
          if (AudioReaderFragment.this.isBarVisible()) {
            int currentTopPadding = view.getPaddingTop();
            view.setPadding(left, currentTopPadding, right, 0);
            return insets;
          } else {
            boolean showBottomPadding = hasControlsRow()
              || isPageScrollEnabled()
              || AudioReaderFragment.this.isToolbarShowing()
              || isPlayingNow()
              || AudioReaderFragment.this.isAudioFocusHeld();
            bottom = showBottomPadding ? systemBars.bottom : 0;
            final int top = view.getPaddingTop();
            view.setPadding(left, top, right, bottom);
            return insets;
          }
        }
      });
    }
  }

  private List getPageList(BookDocument entry) {
    return this.getLibrary().loadChapterVerses(entry);
  }

  /**
   * Count of pages in the book, which createPagerAdapter is given as its page count.
   */
  private int getPageIndex(BookDocument page) {
    return this.getLibrary().loadChapterVerses(page).size();
  }

  static void setTouchDownY(AudioReaderFragment fragment, float y) {
    fragment.scrollPosition = y;
  }

  /**
   * Sets a pager's background, transition, adapter and start page. For the primary pager it also
   * updates the swipe target, the audio toolbar and the tabs. A book with no page index freezes
   * that pager.
   */
  private void configurePager(CustomViewPager pager, PlaylistSource adapter, BookDocument entry) {
    final int pageNumber = pager == this.primaryPager ? 1 : 0;
    // Song books in paged mode get a black background instead of the pane style.
    if (BookDocument.isSongBookDocument(entry) && this.isPaged()) {
      pager.setBackgroundColor(-16777216);
    } else {
      String key = this.getPaneStyleName(pager);
      int color = ViewUtils.parseColorOrDefault(this.getThemeSettings().resolveAttribute(key, "background-color"), -1);
      pager.setBackgroundColor(color);
    }

    this.audioPlayer = this.createSlideTransition();
    pager.setPageTransformer(false, this.audioPlayer);
    if (pageNumber != 0) {
      if (entry != null && entry.hasLayoutEntries() && !this.hasLayoutEntries() && (entry.isPortraitLayout() || entry.isLandscapeLayout())) {
        this.releasePlayer();
      }

      this.getReaderSession().applySwipeTarget(adapter.getDocument(), Math.max(0, this.findBookIndex(entry)));
      this.refreshAudioToolbar();
    }

    pager.setAdapter(adapter);
    int index = this.findBookIndex(entry);
    if (index >= 0) {
      this.updateSwipeable(pager, entry);
      pager.setCurrentItem(index, false);
    } else if (pageNumber != 0) {
      this.disablePagerSwipe();
    } else if (pager == this.secondaryPager) {
      this.disableSwipe();
    }

    if (pageNumber != 0) {
      this.updateTabs();
    }

    // Swap the pager's private scroller through reflection
    try {
      this.reflectedField = ViewPager.class.getDeclaredField("mScroller");
      this.reflectedField.setAccessible(true);
      DecelerateInterpolator interpolator = new DecelerateInterpolator();
      this.mediaController = new PagerScroller(pager.getContext(), interpolator);
      this.applyScrollerDuration();
      this.reflectedField.set(pager, this.mediaController);
    } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException ignored) {
    }

  }

  private void updateAdjacentPages(CustomViewPager pager, int index) {
    if (pager != null) {
      final PlaylistSource adapter = (PlaylistSource) pager.getAdapter();
      int currentItem = pager.getCurrentItem();
      if (currentItem > 0) {
        this.syncPageItemVolume(pager, currentItem - 1, index);
      }

      if (adapter != null && currentItem < adapter.getCount() - 1) {
        currentItem++;
        this.syncPageItemVolume(pager, currentItem, index);
      }
    }

  }

  /**
   * Refreshes a resumed primary page by index; out-of-range indexes are ignored.
   */
  private void refreshPageAt(int index) {
    if (index >= 0 && index < this.primaryAdapter.getCount()) {
      ChapterFragment fragment = (ChapterFragment) this.primaryAdapter.instantiateItem(this.primaryPager, index);
      if (fragment.isResumed()) {
        fragment.updatePageState();
      }
    }
  }

  static void setLastTouchTime(AudioReaderFragment fragment, long time) {
    fragment.lastUpdateTime = time;
  }

  private void addSidePageListener() {
    this.secondaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageScrollStateChanged(int state) {
        // A drag marks this pager as moved by hand; its return to idle (state 0) then brings the
        // primary pager to its chapter. Any return to idle clears the mark.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
          setPagingSuspended(AudioReaderFragment.this, true);
        } else if (AudioReaderFragment.this.primaryPager != null && state == 0 && autoPlay) {
          syncLeftPager();
          setPagingSuspended(AudioReaderFragment.this, false);
        } else if (state == 0) {
          setPagingSuspended(AudioReaderFragment.this, false);
        }

      }

      // Any scroll of the secondary pager lifts the suspension set when it pointed at a missing
      // book.
      public void onPageScrolled(int index, float page, int positionOffset) {
        secondaryAdapter.setSuspended(false);
      }

      public void onPageSelected(int page) {
        releasePagers();
      }
    });
  }

  /**
   * Takes the selected reference and clears the selection before the export. Mode 2 (video) first
   * shows the "creating" dialog, and both modes then close the bars.
   */
  private void setToolbarMode(int mode) {
    final ChapterFragment fragment = this.getCurrentPageFragment();
    if (fragment != null) {
      if (mode == 2) {
        this.showCreatingDialog(mode);
      }

      LookupOptions entry = fragment.getSelectedReference();
      fragment.clearSelection();
      this.downloadAudioFile(entry, mode);
    }

    clearPlaylists();
  }

  /**
   * Custom tab view with icon id 10 and text id 20, the ids tintTab looks up. Stacked tabs put the
   * icon above the text and the others beside it.
   */
  private void createTabView(TabSetup tabSetup, TabLayout.Tab tab, String text) {
    final LinearLayout layout = new LinearLayout(this.getActivity());
    final int orientation = tabSetup.getMode().isStacked() ? 1 : 0;
    layout.setOrientation(orientation);
    layout.setGravity(17);
    if (tabSetup.getStyle() == TabStyle.BOTH) {
      final ImageView image = new ImageView(this.getActivity());
      image.setId(10);
      image.setImageDrawable(this.createButtonIcon(tabSetup));
      int color = ViewUtils.parseColorOrDefault(this.getConfig().resolveAttribute("ui.book.tabs.icon", "color"), -16777216);
      image.setImageTintList(ColorStateList.valueOf(color));
      final LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(-2, -2);
      final int margin = this.dpToPx(8);
      if (orientation != 0) {
        imgParams.setMargins(0, 0, 0, margin);
      } else {
        imgParams.setMargins(0, 0, margin, 0);
      }

      layout.addView(image, imgParams);
    }

    final TextView tabText = new TextView(this.getActivity());
    tabText.setId(20);
    tabText.setText(text);
    this.applyTextStyleWithContext(this.getStyleConfig(), tabText, "ui.book.tabs.text", this.getContext());
    layout.addView(tabText);
    tab.setCustomView(layout);
  }

  static void setCurrentSelection(AudioReaderFragment fragment, ScrollPosition reference) {
    fragment.currentSelection = reference;
  }

  /**
   * Touch handling for the separator handle and its two grip lines; other views are not consumed.
   * A drag resizes the panes, and a tap collapses the primary pane or restores a collapsed one.
   */
  private View.OnTouchListener createTouchListener() {
    return new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        if (v != separatorHandle
          && v != dividerView
          && v != emptyView) {
          return false;
        }
        int rawX;
        switch (event.getAction()) {

          case MotionEvent.ACTION_DOWN:
            lastUpdateTime = SystemClock.elapsedRealtime();
            startOffsetX = event.getX();
            scrollPosition = event.getY();
            // E.g. grabbing at raw x 420 with a 400 px primary pane stores 20, so a move to 520
            // sets the pane to 500.
            if (AudioReaderFragment.this.isLandscape()) {
              dividerPosition = event.getRawY() - AudioReaderFragment.this.getPagerSize();
            } else {
              dividerPosition = event.getRawX() - AudioReaderFragment.this.getPagerWidth();
            }
            applyThemeColors(true);
            break;
          case MotionEvent.ACTION_UP:
            float horizontalMoveThreshold = 3.0F;
            float verticalMoveThreshold = 3.0F;
            long ACTION_UP_TIME_THRESHOLD_MILLS = 175L; // Threshold for detecting quick action

            float selectedPage = AudioReaderFragment.this.startOffsetX;
            boolean isStationaryTouch = (
              selectedPage < event.getX() + horizontalMoveThreshold &&
                selectedPage > event.getX() - horizontalMoveThreshold) &&
              (
                AudioReaderFragment.this.scrollPosition < event.getY() + verticalMoveThreshold &&
                  AudioReaderFragment.this.scrollPosition > event.getY() - verticalMoveThreshold
              );
            // A tap is an up within 3 px of the down position on both axes and within 175 ms.
            if (isStationaryTouch && SystemClock.elapsedRealtime() - AudioReaderFragment.this.lastUpdateTime < ACTION_UP_TIME_THRESHOLD_MILLS) {
              if (AudioReaderFragment.this.isPagerTooSmall() || isControlTooSmall()) {
                scrollHeightOrSkip(AudioReaderFragment.this.pageIndex);
              } else if (canSwipePages()) {
                syncPanelsLayout();
              }
            }
            // Make sure the view is marked as clicked for any OnClickListeners
            v.performClick();
            applyThemeColors(false);
            break;
          case MotionEvent.ACTION_MOVE:
            if (AudioReaderFragment.this.isLandscape()) {
              rawX = (int) (event.getRawY() - dividerPosition);
              scrollHeightOrSkip(rawX);
            } else {
              rawX = (int) (event.getRawX() - dividerPosition);
              if (AudioReaderFragment.this.isLayoutRightToLeft()) {
                // Under right-to-left the drag is measured from the right edge, so the width is
                // the content width minus the raw position.
                rawX = AudioReaderFragment.this.contentLayout.getMeasuredWidth() - rawX;
              }

              scrollWidthOrSkip(rawX);
            }
            break;
        }

        return true;
      }
    };
  }

  /**
   * Builds the phrase text of the page's tokens, using the "audio-phrase-end-chars" setting, with
   * sections on; structure is on when the segment has verses.
   */
  private void startPhraseAudio(BookDocument book, Chapter entry, Segment verse) {
    final ExportSettings options = new ExportSettings();
    options.setEndChars(getSettingsStore().getString("audio-phrase-end-chars", ""));
    options.setBook(book);
    options.setTask(this.getLibrary());
    options.setSectionsEnabled(true);
    options.setStructured(!verse.getVerses().isEmpty());
    final PhraseTextBuilder builder = new PhraseTextBuilder(options, getThemeSettings().getMarkerMap());
    builder.fillTokenText(book, entry);
  }

  /**
   * Player on a raw resource chosen by chooseSeekStep. It is released and null is returned if the
   * resource cannot be attached.
   */
  private AudioService createAudioPlayer(long duration) {
    AudioService player = new AudioService(this.getContext());
    int step = this.chooseSeekStep(duration);
    boolean attached = player.addRawResource(this.getActivity(), step);
    if (!attached) {
      player.release();
      player = null;
    }

    return player;
  }

  /**
   * Primary pager listener. A finished scroll aligns the secondary pager, and a selected page
   * updates the host, tabs and secondary pager.
   */
  private void addMainPageListener() {
    this.primaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageScrollStateChanged(int state) {
        if (AudioReaderFragment.this.secondaryPager != null && state == 0) {
          syncRightPager(false);
        }

      }

      public void onPageScrolled(int index, float page, int positionOffset) {
        primaryAdapter.setSuspended(false);
      }

      public void onPageSelected(int position) {
        releasePagers();
        BookDocument oldBook = AudioReaderFragment.this.getLibrary().getCurrentChapter();
        // Pages moved by the fragment itself do not notify the host.
        if (!AudioReaderFragment.this.isPageChanging) {
          AudioReaderFragment.this.pageChangeListener.onPageSelected(position);
        }

        currentBookIndex = position;
        refreshPageState();
        // A swipe while playing plays the new chapter's own audio.
        if (!AudioReaderFragment.this.isPageChanging && isPlayingNow()) {
          showAndInitializePlayer(true);
        }
        BookDocument newBook = AudioReaderFragment.this.getLibrary().getCurrentChapter();
        // A page in another book changes the entry name and rebuilds the tabs.
        if (oldBook != newBook) {
          currentEntryName = newBook != null ? newBook.getBookCode() : bookKey;
          updateTabs();
        }

        if (AudioReaderFragment.this.secondaryPager != null && !AudioReaderFragment.this.isPageChanging) {
          syncRightPager(false);
        }

      }
    });
  }

  /**
   * When a segment's stored length is longer than the player's file, adds a generated, seekable
   * item for the rest, e.g. 65000 ms over a 60000 ms file adds 5000 ms.
   */
  private void scheduleAudioPlayback(Segment verse, AudioService audioService) {
    if (verse != null && !verse.hasNoDuration()) {
      long currentPos = audioService.getDuration();
      long target = verse.getDurationMillis();
      long segmentDuration = target - currentPos;
      if (segmentDuration > 0L) {
        AudioItem player = this.createAudioHelper(this.createAudioPlayer(segmentDuration));
        player.setDurationMillis(segmentDuration);
        player.setSeekable(true);
      }
    }

  }

  private void scheduleFragmentRefresh() {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      public void run() {
        ChapterFragment fragment = AudioReaderFragment.this.getLeftPageFragment();
        if (fragment != null) {
          fragment.refreshPage();
        }

      }
    }, 100L);
  }

  /**
   * Shares the video with the reference's share subject as text; with scoped storage the file is
   * copied into the media store first.
   */
  private void shareVideo(String filePath, LookupOptions options) {
    ShareHelper shareHelper = new ShareHelper(this.getActivity(), this.getStyleConfig());
    this.logEvent("text-video", options);
    String title = this.getLibrary().getShareSubject(options);
    if (MediaFileManager.supportsScopedStorage()) {
      String base = this.buildMediaBaseName(options);
      String mediaFileName = base + ".mp4";
      String uniqueFileName = FileUtils.makeUnique(this.getUriHelper().getMediaDirectory(mediaFileName), mediaFileName);
      Uri uri = this.getUriHelper().copyToMediaStore(filePath, uniqueFileName, mediaFileName);
      FileChecks.verify(filePath);
      shareHelper.shareUriWithText(this.getLocalizedString("Share_Video"), uri, title);
    } else {
      shareHelper.sharePathWithText(this.getLocalizedString("Share_Video"), filePath, title);
    }
  }

   /**
    * Places a bar's button row at the bottom of bottomFrame over the pages, or as a row of the
    * content container.
    */
   private void addPageView(ControlsHolder config, boolean bottom) {
      View bar = config.getButtonRow();
      if (bottom) {
         FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
         p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
         bar.setLayoutParams(p);
         bottomFrame.addView(bar);
         return;
      }
      bar.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      getContentContainer().addView(bar);
   }

   /**
    * Caption label centred at the bottom of bottomFrame, with side margins of 10% of the screen
    * height; showMessageText lowers its bottom margin to 40 when a caption shows.
    */
   private void addHintLabel(FrameLayout hintParent) {
      messageView = new TextView(getActivity());
      FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      int marginH = (int) (getScreenHeight() * 0.1);
      p.setMargins(marginH, 0, marginH, 100);
      p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      messageView.setLayoutParams(p);
      messageView.setGravity(Gravity.CENTER);
      messageView.setPadding(20, 6, 20, 6);
      TextStyler.INSTANCE.applyFontFamily(getLibrary(), messageView, "ui.selector.book", getActivity());
      messageView.setText("");
      messageView.setVisibility(View.INVISIBLE);
      hintParent.addView(messageView);
   }

   // Falls back to the last chapter when the requested number is past the end of the book.
   private Chapter getPageAt(BookDocument book, int chapterNumber) {
      // E.g. chapter 60 of a 50-chapter book gives chapter 50. A missing chapter 0 or below gives
      // null.
      if (book != null) {
         Chapter chapter = book.getChapter(chapterNumber);
         if (chapter == null && chapterNumber > 0) {
            int lastChapter = book.getLastChapterNumber();
            if (lastChapter > 0 && chapterNumber > lastChapter) {
               return book.getChapter(lastChapter);
            }
         }
         return chapter;
      }
      return null;
   }

   private void setTabIcon(TabSetup tab, TabLayout.Tab iconTab) {
      if (!tab.getIcons().isEmpty()) {
         iconTab.setIcon(createButtonIcon(tab));
      }
   }

   /**
    * Pauses the web views of both visible pages; called whenever a pager selects a new page.
    */
   private void releasePagers() {
      ChapterFragment visPage = getLeftPageFragment();
      if (visPage != null) {
         visPage.pauseWebView();
      }
      ChapterFragment secondPage = getSecondaryFragment();
      if (secondPage != null) {
         secondPage.pauseWebView();
      }
   }

   /**
    * Paged picture stories fade between pages while playing and slide over while paused; other
    * books slide.
    */
   private void updateTransition(PlaybackState state) {
      if (transitionView != null) {
         PageTransition transType = PageTransition.SLIDE;
         if (isPaged() && BookDocument.isPictureStoryDocument(getCurrentBook2())) {
            transType = (state == PlaybackState.PLAYING) ? PageTransition.FADE : PageTransition.SLIDE_OVER;
         }
         transitionView.setTransition(transType);
      }
   }

   static void setActiveSession(AudioReaderFragment self, ScrollPosition session) {
      self.activePlan = session;
   }

   static void updatePlaying(AudioReaderFragment self, boolean playing) {
      self.setPlayerEnabled(playing);
   }

   private void tintTab(TabLayout.Tab tab, int iconColor, int textColor) {
      View customView = tab.getCustomView();
      if (customView != null) {
         ImageView img = (ImageView) customView.findViewById(10);
         if (img != null) {
            img.setImageTintList(ColorStateList.valueOf(iconColor));
         }
         TextView title = (TextView) customView.findViewById(20);
         if (title != null) {
            title.setTextColor(textColor);
         }
      }
   }

   /**
    * Bar with a 4 dp styled divider above a button row of tap-target height, coloured from the
    * bar's theme style with white by default.
    */
   private ControlsHolder createPageView(String barCode) {
      int btnSize = getButtonSizePx();
      int space = dpToPx(8);
      int vertPad = dpToPx(4);

      LinearLayout root = new LinearLayout(getActivity());
      root.setOrientation(LinearLayout.VERTICAL);

      View divider = new View(getActivity());
      ViewGroup.MarginLayoutParams dividerParams = new LinearLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(4));
      dividerParams.setMargins(0, 0, 0, 0);
      divider.setLayoutParams(dividerParams);
      divider.setPadding(0, 0, 0, 0);
      applyBackgroundStyle(divider);
      root.addView(divider);

      LinearLayout bar = new LinearLayout(getActivity());
      ViewGroup.MarginLayoutParams barParams = new LinearLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, btnSize);
      barParams.setMargins(0, 0, 0, 0);
      bar.setLayoutParams(barParams);
      bar.setGravity(Gravity.CENTER);
      bar.setPadding(space, vertPad, space, vertPad);
      root.addView(bar);

      bar.setBackgroundColor(ViewUtils.parseColorOrDefault(
          getThemeSettings().resolveAttribute(barCode, "background-color"), Color.WHITE));

      return new ControlsHolder(root, divider, bar, barCode);
   }

   /**
    * Finds the matching page in another book: by chapter offset, or the book's introduction for an
    * introduction. Null when the book has no introduction or an argument is null.
    */
   private Chapter resolvePage(BookDocument book, Chapter chapter) {
      if (book == null || chapter == null) {
         return null;
      }
      if (!chapter.isIntroduction()) {
         return getPageAt(book, chapter.getOffset());
      }
      if (book.hasIntroduction()) {
         return book.getIntroductionSection();
      }
      return null;
   }

   /**
    * A tab change stores the tab and resets playback; reselecting or leaving a tab does nothing.
    */
   private void setupTabListener() {
      tabLayout = (TabLayout) getInsetLayout().findViewById(ViewIds.tabLayout);
      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
         @Override
         public void onTabSelected(TabLayout.Tab tab) {
            updateAfterTabChange(tab.getPosition());
         }

         @Override
         public void onTabUnselected(TabLayout.Tab tab) {
         }

         @Override
         public void onTabReselected(TabLayout.Tab tab) {
         }
      });
   }

   /**
    * Plays a silent item for its clip length. On prepare it skips to the clip's last part and
    * moves the start time back by the same amount, e.g. 10000 ms of silence for a 4000 ms clip
    * starts at 6000.
    */
   private void playSilentAudio(AudioItem item) {
      AudioService silentPlayer = item.getPlayer();
      setAudioListener(silentPlayer);
      silentPlayer.setCallbacks(new AudioService.PlaybackCallbacks() {
         @Override public void onError(AudioService p, int code, String message) {
            AudioPlayerUtils.dispatchError(this, p, code, message);
         }
         @Override public void onPrepared(AudioService p) {
            AudioController ac = getAudioController();
            AudioItem cur = ac.getCurrentItem();
            cur.reset();
            long silentDur = p.getDuration();
            long skipMs = Math.max(0L, silentDur - cur.getClipDuration());
            if (skipMs > 0L && skipMs < silentDur) {
               setPlayerPosition(cur.getPlayer(), skipMs);
               ac.setStartTime(ac.getStartTime() - skipMs);
            }
            getAudioPlayer().start();
         }
      });
      try {
         silentPlayer.prepare();
      } catch (Exception e) {
         Log.e("Audio", "Failed to prepare silent audio");
      }
   }

   /**
    * Shows the localized repeat-mode name for 1.5 s, built from the mode id with dashes as
    * underscores: an id "a-b" gives "Audio_a_b". Only with a hint label and the
    * "audio-repeat-mode-hint" feature.
    */
   private void showRepeatHint(RepeatMode mode) {
      if (audioHintLabel == null || !hasFeature("audio-repeat-mode-hint")) return;
      handler.removeCallbacksAndMessages(null);
      String hint = getLocalizedString("Audio_" + mode.getId().replace("-", "_"));
      audioHintLabel.setText(hint);
      Typeface hintFont = getFontManager().resolveTypeface(getAppConfig(), "ui.bar.audio.hint.text", getActivity());
      getFontManager().applyTypefaceByName(getAppConfig(), audioHintLabel, "ui.bar.audio.hint.text", hintFont);
      String bgColor = getThemeSettings().resolveAttribute("ui.bar.audio.hint.text", "background-color");
      if (StringUtils.isNotEmpty(bgColor)) {
         audioHintLabel.setBackgroundColor(Color.parseColor(bgColor));
      }
      audioHintLabel.setVisibility(View.VISIBLE);
      Runnable hideHint = new Runnable() {
         @Override public void run() {
            audioHintLabel.setVisibility(View.GONE);
         }
      };
      handler.postDelayed(hideHint, 1500L);
   }

   /**
    * Swipes are allowed for ordinary books and turned off for Bloom player, quiz and HTML5 module
    * books, and when there is no book.
    */
   private void updateSwipeable(CustomViewPager pager, BookDocument book) {
      pager.setSwipeable(book != null && !book.isBloomPlayer() && !book.isQuiz()
          && !book.isHtml5Module());
   }

   static void setCurrentPageNumber(AudioReaderFragment self, int pageNumber) {
      self.currentBookIndex = pageNumber;
   }

   static boolean canAdvance(AudioReaderFragment self, int b) {
      return self.scrollHeightOrSkip(b);
   }

   /**
    * Called when an item ends. The item's length is added to the played time, the controller moves
    * to the next item, and that item is played. After the last item, the repeat mode decides what
    * happens.
    */
   private void advancePlayback() {
      AudioController controller = getAudioController();
      AudioItem current = controller.getCurrentItem();
      if (current != null) {
         controller.setPlayedTime(controller.getPlayedTime() + current.getLength());
      }
      controller.moveToNext();
      if (controller.hasCurrentItem()) {
         controller.setStartTime(controller.getPlayedTime());
         AudioItem next = controller.getCurrentItem();
         // Silent items get their own player path and skip the rest.
         if (next.isSilent()) {
            playSilentAudio(next);
            return;
         }
         // After an item that is not chained, the next one is prepared and started if it is marked
         // auto-play; after a chained item, finishPlaybackStep prepares the controller's next
         // item.
         if (current != null && !current.isChained()) {
            playWhenReady(next, new Action() {
               @Override public void onComplete() {
                  AudioItem item = getAudioController().getCurrentItem();
                  if (item.isAutoPlay()) {
                     onAudioItem(item);
                  }
               }
            });
            return;
         }
         finishPlaybackStep(null);
         return;
      }
      // The end of the list on the book's last chapter, with a playable player, starts a 2000 ms
      // sleep timer and skips all repeat handling below.
      if (isSelectionAllowed() && isCurrentItemPlayable()) {
         startSleepTimer(2000);
         return;
      }
      RepeatMode repeatMode = getRepeatModeSetting();
      releaseResources();
      hideStatusMessage();
      // An active reading plan whose reference has no chapter, or has the current one, stops at
      // the end of the page instead of continuing.
      if (getLibrary().hasHighlights()) {
         PlanEntry hp = (PlanEntry) getLibrary().getHighlights().getActive();
         if (hp.hasReference()) {
            LookupOptions ref = hp.getReference();
            int hCh = getLibrary().getCurrentSection() != null
                ? getLibrary().getCurrentSection().getNumber() : 0;
            if ((!ref.hasChapter() || ref.getChapter() == hCh)
                && repeatMode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
               repeatMode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
            }
         }
      }
      switch (repeatMode) {
         case REPEAT_PAGE:
            resumeAudio();
            setPlaybackPaused(false);
            showAndInitializePlayer(true);
            break;
         case REPEAT_SELECTION:
            scheduleRepeatCheck();
            break;
         case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
            // On the last section of a chapter the controller resumes, and while loading with
            // "audio-goto-next-book" playback moves to the next book.
            if (isSelectionAllowed()) {
               resumeAudio();
               if (isLoading() && hasFeature("audio-goto-next-book")) {
                  moveToNextBook(true);
                  return;
               }
               break;
            }
            // A next chapter without audio is not moved to (its binding comes back without a
            // chapter): playback stops here.
            if (getLibrary().shouldGotoNextChapter(getCurrentBook2())
                && Binding.isChapterPresent(advanceSegment(true, true))) {
               return;
            }
            break;
         default:
            break;
      }
      updateAudioToolbar(PlaybackState.PAUSED);
   }

   /**
    * Second bar at the top of bottomFrame with the book title and, for layered audio, an icon that
    * opens the host's audio choice.
    */
   private void addBottomBar() {
      LinearLayout rowBar = new LinearLayout(getActivity());
      FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      p.setMargins(0, 0, 0, 0);
      p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      rowBar.setLayoutParams(p);
      rowBar.setPadding(2, 8, 2, 8);
      bottomFrame.addView(rowBar);
      bottomBar2 = rowBar;
      if (getLibrary().hasLayeredAudio()) {
         View icon = createImageButton(IconSet.ENTRY, 1, 0, -2, -1, -1, Color.GRAY);
         icon.setPadding(30, 6, 0, 6);
         bottomBar2.addView(icon);
         icon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
               audioCallback.onIconClicked();
            }
         });
      }
      titleView = new TextView(getActivity());
      LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
      titleView.setLayoutParams(titleParams);
      titleView.setPadding(30, 6, 20, 6);
      TextStyler.INSTANCE.applyFontFamily(getLibrary(), titleView, "ui.selector.book", getActivity());
      titleView.setVisibility(View.VISIBLE);
      updateTitle();
      bottomBar2.addView(titleView);
   }

   /**
    * Primary pager index matching a secondary pager position: the same book and chapter, or the
    * introduction when there is no chapter. It makes that book current in the primary collection
    * and returns -1 when no match exists.
    */
   private int computePagePosition(int position) {
      Document primary = getPrimaryLocation();
      Document secondary = getSecondaryLocation();
      NamedBinding ref = getReaderSession().getPageSwipeTarget(secondary, position);
      Log.d("AB-BookFragment", "Current reference of page " + position + " in Pager 2: " + ref.toString());
      if (!ref.hasBook()) return -1;
      BookDocument targetBook = primary.findEntry(ref.getBook().getBookCode());
      if (targetBook == null) return -1;
      getReaderSession().setCurrentBook(primary, targetBook);
      int ch = 0;
      if (ref.hasChapter()) {
         ch = ref.getChapter().getOffset();
      }
      Chapter page;
      if (ch > 0) {
         page = getPageAt(targetBook, ch);
      } else {
         page = targetBook.getIntroductionSection();
      }
      return (page != null) ? getItemPosition(targetBook, page) : -1;
   }

   /**
    * Prepares the audio file of a chapter, or of the earlier chapter it continues from, and then
    * runs the callback. A chapter that continues playing audio is left alone, and the callback
    * runs at once then and for segments without a file.
    */
   private void loadPageContent(Chapter chapter, Action callback) {
      if (chapter != null) {
         Segment segment = chapter.getSegment();
         boolean playNext = false;
         // Walk back to the chapter whose audio this one continues.
         while (segment != null && segment.getMode() == PlayMode.CONTINUE_FROM_PREVIOUS) {
            Chapter prevChapter = getCurrentBook2().getPreviousChapter(chapter);
            if (prevChapter != null) {
               chapter = prevChapter;
               segment = chapter.getSegment();
            } else {
               segment = null;
            }
            playNext = true;
         }
         if (segment != null) {
            boolean currentlyPlaying = isCurrentItemPlayable();
            // Already playing a continued chapter: nothing is reloaded.
            if (!currentlyPlaying || !playNext) {
               if (currentlyPlaying) {
                  resumeAudio();
               }
               if (segment.hasAudioFile()) {
                  FindCallback requestCallback = new FindCallback() {
                     @Override public void onDownloadRequired(AudioFileRequest info) {
                        if (!isToolbarShowing()) {
                           downloadAudioFile((AudioRequest) info);
                        }
                     }
                     @Override public void onFound(AudioFileRequest info) {
                        AudioService p = createAudioView();
                        p.setCallbacks(new AudioService.PlaybackCallbacks() {
                           @Override public void onError(AudioService p2, int code, String message) {
                              AudioPlayerUtils.dispatchError(this, p2, code, message);
                           }
                           @Override public void onPrepared(AudioService p2) {
                              setPlayerEnabled(true);
                              // Once prepared, playback is enabled again and the controller seeks
                              // to the item's saved progress.
                              getAudioController().seekTo(info.getItem().getProgress());
                              if (info.hasCallback()) {
                                 info.getCallback().onComplete();
                              }
                           }
                        });
                        setPlayerEnabled(false);
                        prepareAudio(info.getItem(), p);
                     }
                     // When the file is not found the callback is not invoked.
                     @Override public void onNotFound(AudioFileRequest info) {
                     }
                     @Override public void onMissing(AudioFileRequest info) {
                        onFound(info);
                     }
                  };
                  FilesetVariant v = getSourceFor(segment.getMain());
                  AudioRequest req = new AudioRequest(getReaderContext(), v, segment.getMain(), null);
                  req.setCallback(callback);
                  locateAudioFile(req, requestCallback);
                  return;
               }
            }
         }
      }
      if (callback != null) {
         callback.onComplete();
      }
   }

   /**
    * With null, the page's current selection becomes the repeat range; otherwise the given range
    * is stored and restored onto the page. Both paths then reselect the first verse.
    */
   private void setPageState(ItemRange frame) {
      ChapterFragment page = getCurrentPageFragment();
      if (page != null) {
         if (frame == null) {
            loopHistory = new ItemRange(page.getSelectedVerseList());
         } else {
            loopHistory = frame;
            page.getSelectedVerseList().restoreFrom(frame);
         }
      }
      refreshPageState();
   }

   /**
    * Moves the primary pager to match the secondary one, without animation unless the fragment is
    * moving pages itself, and tells the host. A secondary book missing from the primary collection
    * freezes the primary pager.
    */
   private void syncLeftPager() {
      int leftPos = computePagePosition(secondaryPager.getCurrentItem());
      if (leftPos >= 0) {
         primaryPager.setSwipeable(true);
         primaryAdapter.setSuspended(false);
         if (!isPageChanging) {
            primaryPager.setCurrentItem(leftPos, false);
            ChapterFragment leftPage = primaryAdapter.getCurrentFragment();
            if (leftPage != null) {
               leftPage.resumeWebView();
               if (leftPage.isTextHidden()) {
                  leftPage.showTextPane();
               }
            }
            pageChangeListener.onPageSelected(leftPos);
         }
         currentBookIndex = leftPos;
         return;
      }
      disablePagerSwipe();
   }

   static void setPagingSuspended(AudioReaderFragment self, boolean paused) {
      self.autoPlay = paused;
   }

   static boolean isPageEnabled(AudioReaderFragment self, int a) {
      return self.scrollByOffset(a);
   }

   private void clearPendingState() {
   }

   private void schedulePageSync(int delayMs) {
      handler.postDelayed(new Runnable() {
         @Override public void run() { onPageChanged(); }
      }, delayMs);
   }

   /**
    * Position of the current controller item in ms, or 0 without one.
    */
   private long currentTimeMs() {
      if (getAudioController().hasCurrentItem()) {
         return getAudioController().getCurrentItem().getCurrentPosition();
      }
      return 0L;
   }

   /**
    * Selects the book and builds the panes; the frame and layout views must be looked up before
    * layoutPanes uses them. Nothing happens without a book id.
    */
   private void loadBookState() {
      String bookId = getBookId();
      if (StringUtils.isNotEmpty(bookId)) {
         bookKey = bookId;
         BookDocument book = selectBookById(bookId);
         bottomFrame = (FrameLayout) getInsetLayout().findViewById(ViewIds.textFrame);
         contentLayout = (LinearLayout) getInsetLayout().findViewById(ViewIds.textLayout);
         LayoutMode lm = getLibrary().getLayoutMode();
         getThemeSettings().setLayoutMode(lm);
         layoutPanes(book);
      }
   }

   private void showPageView(ControlsHolder pageView) {
      if (pageView != null) {
         pageView.getButtonRow().setVisibility(View.VISIBLE);
         requestInsetsRefresh();
      }
   }

   /**
    * Moves the secondary pager to the current chapter's book and page, showing its text pane. A
    * book missing from the secondary collection freezes that pager.
    */
   private void syncRightPager(boolean animation) {
      BookDocument owb = findCurrentEntry();
      Chapter pageRef = getSecondarySelection();
      int rightPos = -1;
      if (owb != null && pageRef != null) {
         pageRef = resolvePage(owb, pageRef);
         if (pageRef != null) {
            rightPos = getItemPosition(owb, pageRef);
         }
      }
      if (rightPos >= 0) {
         secondaryPager.setSwipeable(true);
         secondaryAdapter.setSuspended(false);
         secondaryPager.setCurrentItem(rightPos, animation);
         ChapterFragment rightPage = secondaryAdapter.getCurrentFragment();
         if (rightPage != null) {
            rightPage.resumeWebView();
            if (rightPage.isTextHidden()) {
               rightPage.showTextPane();
            }
         }
         return;
      }
      disableSwipe();
   }

   static void setPageOffset(AudioReaderFragment self, float f) {
      self.dividerPosition = f;
   }

   static boolean isPageActive(AudioReaderFragment self, int b) {
      return self.scrollWidthOrSkip(b);
   }

   private void showDownloadMessage(DownloadItem item) {
      showMessage(getDownloadHelper().getNotificationText(item));
   }

   /**
    * Calls startPlayback after the delay; pending calls are dropped by showRepeatHint.
    */
   private void scheduleSuspendRefresh(int delayMs) {
      handler.postDelayed(new Runnable() {
         @Override public void run() {
            startPlayback();
         }
      }, delayMs);
   }

   private static String bookIdOf(BibleSession library) {
      if (library.getActiveChapter() != null) {
         return library.getActiveChapter().getBookCode();
      }
      return "";
   }

   /**
    * Collapses the page's selection to its first verse, e.g. a reference starting at verse 16
    * reselects "16", then updates the text-select buttons.
    */
   private void refreshPageState() {
      ChapterFragment page = getCurrentPageFragment();
      if (page != null) {
         LookupOptions reference = page.getSelectedReference();
         String verse;
         if (reference != null) {
            verse = Integer.toString(reference.getStartVerse());
         } else {
            verse = null;
         }
         page.clearSelection();
         if (verse != null) {
            selectVerse(verse, true);
         }
      }
      updateSelectionControls();
   }

   private void resetThemeColors() {
      applyThemeColors(false);
   }

   static AudioItem findAudioItem(AudioReaderFragment self, AudioService player) {
      return self.createAudioHelper(player);
   }

   /**
    * Queues one controller item per child file, or one for a single file; segments with neither
    * add nothing.
    */
   private void addSegmentAudio(Segment segment) {
      AudioController controller = getAudioController();
      if (segment.hasMultipleFiles()) {
         for (MediaItem mediaItem : (List<MediaItem>) segment.getChildren()) {
            AudioItem item = controller.addItem();
            item.setMediaItem(mediaItem);
            item.setSegment(segment);
         }
      } else if (segment.hasSingleFile()) {
         AudioItem item = controller.addItem();
         item.setMediaItem(segment.getPrimaryTrack());
         item.setSegment(segment);
      }
   }

   /**
    * Shows or ends download progress. A finished chapter download for the current book resumes its
    * request on the UI thread if it is for the current page, or for any page of a picture story.
    */
   private void dispatchEvent(DownloadItem event) {
      if (event.getProgress() >= 100) {
         hideProgress();
      } else {
         updateHostProgress(event.getProgress());
      }
      if (event.isComplete() && event instanceof ChapterDownloadItem) {
         Activity activity = getActivity();
         BibleSession library = getLibrary();
         AudioRequest request = (AudioRequest) event.getRequest();
         if (library != null && activity != null) {
            ChapterDownloadItem audioEvent = (ChapterDownloadItem) event;
            boolean sameBook = bookIdOf(library).equals(request.getBook().getBookCode());
            boolean onCurrentPage = getNextPageNumber(library) == audioEvent.getChapter();
            if (sameBook && (BookDocument.isPictureStoryDocument(request.getBook()) || onCurrentPage)) {
               activity.runOnUiThread(() -> onAudioFileFound(request));
            }
         }
      }
   }

   /**
    * 0 or below picks the left page, above 0 the secondary one.
    */
   private ChapterFragment pickAdapter(int i) {
      if (i > 0) {
         return getSecondaryFragment();
      }
      return getLeftPageFragment();
   }

   /**
    * True when the current chapter has audio and its segment has clips or a file.
    */
   private boolean isAudioPageRunning() {
      Binding curr = getCurrentFrame();
      if (curr != null && curr.getChapter().hasAudio()) {
         Segment segment = findSegment(curr);
         if (segment != null) {
            return segment.hasAudioClips() || segment.hasAudioFile();
         }
      }
      return false;
   }

   /**
    * Prepares the controller's next item before running the callback. Without a next item the
    * callback runs at once.
    */
   private void finishPlaybackStep(Action callback) {
      AudioItem next = getAudioController().getNextItem();
      if (next != null) {
         playWhenReady(next, new Action() {
            @Override public void onComplete() {
               if (callback != null) {
                  callback.onComplete();
               }
            }
         });
         return;
      }
      if (callback != null) {
         callback.onComplete();
      }
   }

   /**
    * In the paged picture-story layout with auto start, slides the bars away; the slide is posted
    * after 1 s and starts after a further 2 s.
    */
   private void scheduleAutoStart() {
      if (hasControlsRow() && canUseDualPane() && shouldAutoStart()) {
         Runnable run = new Runnable() {
            @Override public void run() {
               slidePanelsOut(2000);
            }
         };
         new Handler(Looper.getMainLooper()).postDelayed(run, 1000L);
      }
   }

   /**
    * Colours the separator line, handle and grips. While held, the line and handle take white or
    * the action bar colour; otherwise the separator theme colours.
    */
   private void applyThemeColors(boolean inEditMode) {
      if (errorView != null) {
         int bg;
         if (inEditMode) {
            if (getThemeSettings().getLanguageCode().equals("Dark")) {
               bg = Color.WHITE;
            } else {
               bg = ViewUtils.parseColorOrDefault(
                   getThemeSettings().resolveAttribute("ui.bar.action", "color-top"), Color.DKGRAY);
            }
         } else {
            bg = Color.BLACK;
         }
         int lineColor = inEditMode ? bg
             : ViewUtils.parseColorOrDefault(getThemeSettings().resolveAttribute("ui.pane-separator-line", "color"), Color.LTGRAY);
         errorView.setBackgroundColor(lineColor);
         int handleColor = !inEditMode
             ? ViewUtils.parseColorOrDefault(getThemeSettings().resolveAttribute("ui.pane-separator-handle", "color"), Color.DKGRAY)
             : bg;
         separatorHandle.setBackgroundColor(handleColor);
         int gripColor = ViewUtils.parseColorOrDefault(
             getThemeSettings().resolveAttribute("ui.pane-separator-handle-grip", "color"), Color.WHITE);
         dividerView.setBackgroundColor(gripColor);
         emptyView.setBackgroundColor(gripColor);
      }
   }

   static void refreshControls(AudioReaderFragment self) {
      self.refreshCurrentPage();
   }

   static void refreshTitle(AudioReaderFragment self) {
      self.showShareMenu();
   }

   private SearchButton createPageButton(int size, int rowHeight, int margin, int padding) {
      SearchButton button = new SearchButton(getActivity());
      ViewGroup.MarginLayoutParams p = new LinearLayout.LayoutParams(size, rowHeight);
      p.setMargins(margin, margin, margin, margin);
      button.setLayoutParams(p);
      button.setPadding(padding, padding, padding, padding);
      button.setSingleLine();
      button.setGravity(Gravity.CENTER);
      return button;
   }

   /**
    * Runs when a prepared file belongs to the request's item. It resets the item and applies
    * speed. For the current item it also positions the player, adds an item for any extra length
    * and jumps once to a pending verse. Then it runs the request callback.
    */
   private void applyPageState(AudioRequest request, AudioService audioService) {
      AudioItem currently = request.getAudioItem();
      if (currently != null) {
         currently.reset();
         audioService.setPlaybackSpeed(getAudioSpeed());
         if (currently == getAudioController().getCurrentItem()) {
            Binding ref = getCurrentFrame();
            Segment segment = findSegment(ref);
            if (segment != null) {
               handleSegmentChange(ref, segment, audioService);
               scheduleAudioPlayback(segment, audioService);
               if (StringUtils.isNotEmpty(currentFileName)) {
                  TextToken item = segment.getVerses().findByKey(currentFileName);
                  if (item != null) {
                     clearSelectedItems();
                     openSegment(getAudioPlayer(), item);
                  }
                  currentFileName = null;
               }
            }
         }
         if (request.hasCallback()) {
            request.getCallback().onComplete();
         }
      }
   }

   private ChapterFragment getLeftPageFragment() {
      PlaylistSource pagerAdapter = primaryAdapter;
      if (pagerAdapter != null) {
         return pagerAdapter.getCurrentFragment();
      }
      return null;
   }

   /**
    * False also when there is no seek bar.
    */
   private boolean hasProgress() {
      AudioProgress progress = this.seekBar;
      return progress != null && progress.getProgress() > 0;
   }

   /**
    * Runs the callback at once for a prepared player; otherwise prepares the item first.
    */
   private void playWhenReady(AudioItem item, Action callback) {
      AudioService p = item.getPlayer();
      if (p != null && p.isPrepared()) {
         if (callback != null) {
            callback.onComplete();
         }
         return;
      }
      prepareAndPlay(item, callback);
   }

    /**
     * Slides the toolbar down out of view and the second bar up after the delay, over 1.5 s,
     * keeping the end position. It needs a seek bar and a showing toolbar.
     */
    private void slidePanelsOut(final int delay) {
        if (seekBar != null && hasControlsRow() && isToolbarShowing()) {
            Animation animate = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) audioBar.getHeight());
            animate.setDuration(1500L);
            animate.setStartOffset(delay);
            animate.setFillAfter(true);
            animate.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            if (bottomBar2 != null && !isSecondBarHidden()) {
                Animation anim2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) (-bottomBar2.getHeight()));
                anim2.setDuration(1500L);
                anim2.setStartOffset((long) delay);
                anim2.setFillAfter(true);
                bottomBar2.clearAnimation();
                bottomBar2.startAnimation(anim2);
            }
            audioBar.clearAnimation();
            audioBar.startAnimation(animate);
            animating = true;
        }
    }

    /**
     * Places the separator at the primary pane's edge: its height in landscape, otherwise
     * getPagerWidth.
     */
    private void repositionSeparator() {
        if (errorView != null) {
            int size;
            if (isLandscape()) {
                size = primaryPager.getMeasuredHeight();
            } else {
                size = getPagerWidth();
            }

            layoutSeparator(size);
        }

    }

    static void forwardAdvancePlayback(AudioReaderFragment fragment) {
        fragment.advancePlayback();
    }

    static void forwardPlayback(AudioReaderFragment fragment, String scriptureKey, LookupOptions options) {
        fragment.shareVideo(scriptureKey, options);
    }

    /**
     * Builds the separator handle, 12 by 60 dp unless the theme sets a size and turned for
     * landscape, plus two 1 by 30 dp grip lines. All three share the touch listener.
     */
    private void createSeparatorViews() {
        this.separatorHandle = new View(this.getActivity());
        int width = StringUtils.parseInt(getThemeSettings().getStringAttribute("ui.pane-separator-handle", "width"));
        if (width <= 0) {
            width = 12;
        }

        int length = StringUtils.parseInt(getThemeSettings().getStringAttribute("ui.pane-separator-handle", "height"));
        if (length <= 0) {
            length = 60;
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(isLandscape() ? this.dpToPx(length) : this.dpToPx(width), isLandscape() ? this.dpToPx(width) : this.dpToPx(length));
        this.separatorHandle.setLayoutParams(layoutParams);
        this.bottomFrame.addView(this.separatorHandle);
        this.dividerView = new View(this.getActivity());
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(isLandscape() ? this.dpToPx(30) : this.dpToPx(1), isLandscape() ? this.dpToPx(1) : this.dpToPx(30));
        this.dividerView.setLayoutParams(layoutParams2);
        this.bottomFrame.addView(this.dividerView);
        this.emptyView = new View(this.getActivity());
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(isLandscape() ? this.dpToPx(30) : this.dpToPx(1), isLandscape() ? this.dpToPx(1) : this.dpToPx(30));
        this.emptyView.setLayoutParams(layoutParams3);
        this.bottomFrame.addView(this.emptyView);
        View.OnTouchListener onTouchListener = this.createTouchListener();
        this.separatorHandle.setOnTouchListener(onTouchListener);
        this.dividerView.setOnTouchListener(onTouchListener);
        this.emptyView.setOnTouchListener(onTouchListener);
        this.resetThemeColors();
    }

    /**
     * Readies the next item first, then prepares this chapter's file and starts it when autoPlay
     * is set.
     */
    private void scheduleFileAction(final Chapter song, final boolean autoPlay) {
        this.finishPlaybackStep(new Action() {
            public void onComplete() {
                prepareFile(song, autoPlay);
            }
        });
    }

    private ChapterFragment getSecondaryFragment() {
        return this.secondaryAdapter != null ? this.secondaryAdapter.getCurrentFragment() : null;
    }

    /**
     * Seek-bar style from settings, by default shown only without timing info. It shows for
     * audio-only books and for segments without verses or children. With one child file it shows
     * only if that file is at least an hour (3600000 ms), e.g. a 2 h file shows it and a 30 min
     * file does not.
     */
    private boolean shouldShowSeekBar(Binding binding) {
        Chapter chapter = binding.getChapter();
        if (chapter == null)
            return false;

        TimingDisplayMode mode = TimingDisplayMode.fromValue(getConfig().getSettings().getString("audio-seekbar-style"));
        if (mode == null) {
            mode = TimingDisplayMode.SHOW_IF_NO_TIMING_INFO;
        }

        switch(mode) {
            case SHOW_ALWAYS:
                return chapter.isInBook();
            case SHOW_IF_NO_TIMING_INFO:
                if (chapter.isInBook()) {
                    Segment segment = findSegment(binding);
                    BookDocument book = binding.getBook();
                    if (book.isAudioOnly()) {
                        return true;
                    }

                    if (segment == null) {
                        return false;
                    }

                    if (segment.hasVerses()) {
                        return false;
                    }

                    if (segment.hasChildren()) {
                        if (segment.getChildren().size() == 1) {
                            long duration = ((MediaItem)segment.getChildren().get(0)).getDuration();
                            return duration >= 3600000L;
                        }

                        return false;
                    }

                    return true;
                }
        }

        return false;
    }

    /**
     * Prepares the found file. An item without a service gets a new player, and the prepared
     * player goes on to applyPageState. An I/O error at prepare shows the paused state. A request
     * without an item runs its player callback instead.
     */
    void onAudioFileFound(final AudioFileRequest fileRequest) {
        if (fileRequest != null) {
            resetFileState();
            Log.d("AB-Audio", "Find file #" + fileRequest.getRequestId() + ": onFileFound");
            final AudioRequest audioRequest = (AudioRequest)fileRequest;
            AudioItem item = audioRequest.getAudioItem();
            if (item != null) {
                AudioService player = item.getService();
                if (player == null) {
                    player = createPlayer();
                    item.setService(player);
                }

                player.setCallbacks(new AudioService.PlaybackCallbacks() {
                    public void onError(AudioService player, int what, String extra) {
                        AudioPlayerUtils.dispatchError(this, player, what, extra);
                    }

                    public void onPrepared(AudioService preparedPlayer) {
                        Log.d("AB-Audio", "Find file #" + fileRequest.getRequestId() + ": Audio file prepared");
                        applyPageState(audioRequest, preparedPlayer);
                    }
                });
                setPlaybackMetadata(player);
                PrepareResult result = prepareAudioOrFail(item.getMedia(), player);
                if (result == PrepareResult.IO_ERROR) {
                    updateAudioToolbar(PlaybackState.PAUSED);
                }
            } else if (fileRequest.hasPlayerInfo()) {
                fileRequest.getPlayerInfo().onComplete();
            }

        }
    }

    /**
     * Requests audio focus only when the "audio-pause-on-phone-call" option is set;
     * onAudioFocusChange then pauses on a loss.
     */
    private void requestAudioFocusIfNeeded() {
        ConfigStore settings = getThemeSettings();
        if (settings != null && settings.hasOption("audio-pause-on-phone-call")) {
            AudioManager audioManager = (AudioManager)this.getActivity().getSystemService("audio");
            if (audioManager != null) {
                audioManager.requestAudioFocus(this, 3, 1);
            }
        }
    }

    // Places the separator handle and its two grip lines around the split position and stores the split ratio.
    private void layoutSeparator(int position) {
        // The share is stored as a percentage under the key layoutTwoPane reads for this
        // orientation, e.g. position 300 in 1000 px stores 30.
        DocumentState state = getThemeSettings().getLayoutSettings().getOrCreateForLayout(LayoutMode.TWO_PANE);
        FrameLayout.LayoutParams sepParams = (FrameLayout.LayoutParams)separatorHandle.getLayoutParams();
        FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams)dividerView.getLayoutParams();
        FrameLayout.LayoutParams blankParams = (FrameLayout.LayoutParams)emptyView.getLayoutParams();
        int sepLeft;
        int sepTop;
        int lineLeft;
        int lineTop;
        int blankTop;
        int blankLeft;
        if (isLandscape()) {
            sepLeft = bottomFrame.getMeasuredWidth() / 2 - separatorHandle.getMeasuredWidth() / 2;
            sepTop = position - separatorHandle.getMeasuredHeight() / 2;
            if (isBorderEnabled()) {
                sepTop += getTopBorderHeight();
            }

            lineLeft = separatorHandle.getMeasuredWidth() / 2 + sepLeft - dividerView.getMeasuredWidth() / 2;
            int gap = dividerView.getMeasuredHeight() * 2;
            lineTop = separatorHandle.getMeasuredHeight() / 2 + sepTop - dividerView.getMeasuredHeight() / 2 - (dividerView.getMeasuredHeight() + gap) / 2;
            blankTop = dividerView.getMeasuredHeight() + lineTop + gap;
            int percent = position * 100 / bottomBar.getMeasuredHeight();
            state.getSettings().setInt("size-portrait", percent);
            blankLeft = lineLeft;
        } else {
            sepLeft = position - separatorHandle.getMeasuredWidth() / 2;
            if (isCurrentUsable()) {
                sepLeft += getLeftBorderWidth();
            }

            sepTop = bottomFrame.getMeasuredHeight() / 2 - separatorHandle.getMeasuredHeight() / 2;
            int center = separatorHandle.getMeasuredWidth() / 2 + sepLeft - dividerView.getMeasuredWidth() / 2;
            int gap = dividerView.getMeasuredWidth() * 2;
            lineLeft = center - (dividerView.getMeasuredWidth() + gap) / 2;
            blankLeft = gap + (dividerView.getMeasuredWidth() + lineLeft);
            lineTop = separatorHandle.getMeasuredHeight() / 2 + sepTop - dividerView.getMeasuredHeight() / 2;
            int offset = position * 100 / bottomBar.getMeasuredWidth();
            state.getSettings().setInt("size-landscape", offset);
            blankTop = lineTop;
        }

        sepParams.gravity = 0;
        lineParams.gravity = 0;
        blankParams.gravity = 0;
        sepParams.setMargins(sepLeft, sepTop, 0, 0);
        lineParams.setMargins(lineLeft, lineTop, 0, 0);
        blankParams.setMargins(blankLeft, blankTop, 0, 0);
        separatorHandle.requestLayout();
        dividerView.requestLayout();
        emptyView.requestLayout();
    }

    static void forwardClearPendingState(AudioReaderFragment fragment) {
        fragment.clearPendingState();
    }

    static void forwardSlideOut(AudioReaderFragment fragment, int delay) {
        fragment.slidePanelsOut(delay);
    }

    /**
     * Clears and rebuilds the panes. With border images the pager row sits between left and right
     * borders and top and bottom border rows. Two-pane layout needs the book in the secondary
     * collection.
     */
    private void layoutPanes(BookDocument document) {
        boolean hasBorders = this.hasBorderImages();
        this.clearPagers();
        this.resetSecondaryPager();
        LinearLayout buttonHeader = null;
        if (hasBorders) {
            this.addTopBorderRow(this.contentLayout);
            buttonHeader = this.createButtonRow();
            this.contentLayout.addView(buttonHeader);
            this.addLeftBorder(buttonHeader);
            LinearLayout newBottomBar = new LinearLayout(this.getActivity());
            newBottomBar.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0F));
            this.bottomBar = newBottomBar;
        } else {
            this.bottomBar = this.contentLayout;
        }

        this.bottomBar.setOrientation(this.isLandscape() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        switch(this.getPlaybackSettings()) {
            case TWO_PANE:
                BookDocument other = this.openBookById(this.bookKey);
                if (other != null) {
                    this.layoutTwoPane(document, other);
                    break;
                }
                // A book that the other collection lacks shows in one pane.
            default:
                this.layoutSinglePane(document);
        }

        if (hasBorders) {
            buttonHeader.addView(this.bottomBar);
            this.addRightBorder(buttonHeader);
            this.addBottomBorderRow(this.contentLayout);
        }

        this.layoutBorderImages();
    }

    /**
     * Continuous chapters load their file before starting or pausing; other chapters start or
     * pause at once.
     */
    private void prepareFile(final Chapter song, final boolean autoPlay) {
        Action starter = new Action() {
            public void onComplete() {
                if (autoPlay) {
                    AudioReaderFragment.this.onAudioSessionReady();
                } else {
                    AudioReaderFragment.this.updateAudioToolbar(PlaybackState.PAUSED);
                }

            }
        };
        if (this.isContinuousPlayback(song)) {
            this.loadPageContent(song, starter);
        } else {
            starter.onComplete();
        }

    }

    private static int getChapterCount(BibleSession audio) {
        // The current book's duration in seconds, or 1 without a current section.
        return audio.getCurrentSection() != null ? (int) audio.getCurrentSection().getBook().getDurationSeconds() : 1;
    }

    /**
     * True for picture stories in paged mode, which use the footer toolbar and dark bars.
     */
    private boolean canUseDualPane() {
        Binding binding = this.getCurrentFrame();
        return this.isPaged() && BookDocument.isPictureStoryDocument(binding.getBook());
    }

    /**
     * Asks before downloading. The checkbox sets automatic or prompted downloads; yes starts the
     * download, and other buttons show the paused state.
     */
    private void confirmAudioDownload(final AudioRequest request) {
        String title = this.getLocalizedString("Audio_Download_Title");
        String message = this.getLocalizedString("Audio_Download_Confirm");
        DialogListener listener = new DialogListener() {

            public void onCheckChanged(DialogHandle dialog, int index, boolean checked) {
                DownloadPolicy policy = checked ? DownloadPolicy.AUTOMATIC : DownloadPolicy.ALWAYS_PROMPT;
                AudioReaderFragment.this.getReaderSession().setAudioAutoDownload(policy);
            }

            public void onButtonClicked(DialogHandle dialog, DialogButton button) {
                if (button == DialogButton.YES) {
                    AudioReaderFragment.this.startAudioDownload(request);
                } else {
                    AudioReaderFragment.this.updateAudioToolbar(PlaybackState.PAUSED);
                }

            }
        };
        ProgressDialog dialogModel = new ProgressDialog(title, message);
        dialogModel.prepare();
        dialogModel.setListener(listener);
        this.showHostDialog(dialogModel);
    }

    /**
     * Runs on each polling tick. It finds the verse at the current time and moves the highlight,
     * stopping at the end of a repeat range or plan. For multi-file segments it highlights the
     * file now playing.
     */
    private void updateCurrentAudioItem() {
        AudioService service = this.getAudioPlayer();
        if (AudioController.isPlayerValid(service)) {
            Binding binding = this.getCurrentFrame();
            BookDocument book = binding.getBook();
            Chapter chapter = binding.getChapter();
            Segment segment = this.findSegment(binding);
            if (segment == null) {
                return;
            }

            if (segment.hasVerses()) {
                // The controller's offset is added, so a later file is matched against times in
                // the whole segment.
                long offset = service.getCurrentPosition() + this.getAudioController().getPositionOffset();
                TextToken verse = segment.getVerses().findByOffset((int)offset);
                if (verse == null) {
                    this.clearSelectedItems();
                    this.currentItem = null;
                    return;
                }

                if (verse != this.currentItem) {
                    this.clearSelectedItems();
                    boolean skipOne = false;
                    RepeatMode currentRepeat = this.getRepeatModeSetting();
                    // E.g. repeating up to verse 16, reaching verse 17 pauses and waits to replay
                    // the selection.
                    if (currentRepeat == RepeatMode.REPEAT_SELECTION && this.loopHistory != null && StringUtils.parseInt(verse.getLabel()) > StringUtils.parseEndInt(this.loopHistory.getEnd())) {
                        skipOne = true;
                        this.setTransportEnabled(false);
                        this.pauseOnFocusLoss();
                        this.hideStatusMessage();
                        this.scheduleRepeatCheck();
                    }

                    if (this.getLibrary().hasHighlights()) {
                        PlanEntry entry = (PlanEntry) this.getLibrary().getHighlights().getActive();
                        LookupOptions options = entry.getReference();
                        if (options != null && options.hasEndVerse() && StringUtils.parseInt(verse.getLabel()) > entry.getReference().getEndVerse()) {
                            skipOne = true;
                            this.setTransportEnabled(false);
                            this.pauseOnFocusLoss();
                        }
                    }

                    if (!skipOne) {
                        this.showMessageText(book, chapter, segment, verse);
                        int verseOffset;
                        // In single-file picture books a token starting another page turns the
                        // page when auto-advance is on; otherwise the player pauses.
                        if (book.isSingleFilePicture()) {
                            verseOffset = verse.getStartOffset();
                            if (verseOffset == chapter.getOffset()) {
                                this.highlightItem(verse, 1);
                            } else if (this.getLibrary().isAutoAdvanceEnabled(book)) {
                                this.onPlaybackCompleted(service, book, verseOffset);
                            } else {
                                service.pause();
                            }
                        } else {
                            this.highlightItem(verse, 1);
                        }

                        this.currentItem = verse;
                    }
                }
            } else if (segment.hasChildren()) {
                AudioItem currentFile = this.getAudioController().getCurrentItem();
                if (currentFile == null) {
                    return;
                }

                String name = "";
                if (currentFile.hasMedia()) {
                    name = currentFile.getMedia().getSourceName();
                }

                boolean changed = this.currentSegmentId == null || !this.currentSegmentId.equals(name);
                if (changed) {
                    this.clearSelectedItems();
                    this.highlightPhrase(name, 1);
                    this.currentSegmentId = name;
                }
            }

        }
    }

    static boolean forwardPlayerClickable(AudioReaderFragment fragment) {
        return fragment.isPlayerClickable();
    }

    static void forwardResumeAudio(AudioReaderFragment fragment) {
        fragment.resumeAudio();
    }

    /**
     * Progress dialog for making audio (mode 1) or video (mode 2), with only a cancel button,
     * which stops the export.
     */
    private void showCreatingDialog(int mode) {
        String title = "";
        String message = "";
        if (mode == 1) {
            title = this.getLocalizedString("Share_Audio");
            message = this.getLocalizedString("Audio_Creating_Audio");
        } else if (mode == 2) {
            title = this.getLocalizedString("Share_Video");
            message = this.getLocalizedString("Video_Creating_Video");
        }

        DialogListener listener = new DialogListener() {

            public void onCheckChanged(DialogHandle dialog, int index, boolean checked) {
                DialogListenerDefaults.onCheckChanged(this, dialog, index, checked);
            }

            public void onButtonClicked(DialogHandle dialog, DialogButton button) {
                if (button == DialogButton.CANCEL) {
                    closeAndStop();
                }

            }
        };
        ProgressDialog dialogModel = new ProgressDialog(title, message);
        dialogModel.setProgressType(ProgressType.INDETERMINATE);
        dialogModel.setButtons(EnumSet.of(DialogButton.CANCEL));
        dialogModel.setListener(listener);
        this.showHostProgress(dialogModel);
    }

    /**
     * Stores the mode, shows its hint and starts a repeat range when selection repeat is chosen.
     */
    private void applyPlaybackMode(RepeatMode mode) {
        ConfigStore settings = this.getThemeSettings();
        settings.setRepeatMode(mode);
        this.showRepeatHint(mode);
        this.startRepeatSelection();
    }

    /**
     * Walks forward from the current token's value, or the chapter version, until a resolved
     * value. It returns that value, or "" when none follows.
     */
    private String resolveFileName(Chapter song, Segment segment) {
        VerseList items = segment.getVerses();
        String version = song.findVersion();
        boolean isMapped = StringUtils.isNotEmpty(version);
        TextToken currentItem = this.currentItem;
        if (currentItem != null) {
            version = currentItem.getValue();
        }

        if (StringUtils.isResolvedValue(version)) {
            return StringUtils.getResolvedValue(version);
        } else {
            if (isMapped) {
                while(StringUtils.isNotEmpty(version) && !StringUtils.isResolvedValue(version)) {
                    TextToken next = items.findAfter(version);
                    if (next != null) {
                        version = next.getValue();
                    } else {
                        version = "";
                    }

                    if (StringUtils.isResolvedValue(version)) {
                        version = StringUtils.getResolvedValue(version);
                    }
                }
            }

            return version;
        }
    }

    /**
     * Right-to-left when the "layout-direction" setting is 1.
     */
    private boolean isLayoutRightToLeft() {
        int layoutDir = this.getSettingsStore().getInt("layout-direction", 0);
        return layoutDir == 1;
    }

    private void confirmVideoDownload(final VideoItem item) {
        String title = this.getLocalizedString("Video_Download_Title");
        String message = this.getLocalizedString("Video_Download_Confirm");
        DialogListener listener = new DialogListener() {

            public void onCheckChanged(DialogHandle dialog, int index, boolean checked) {
                DialogListenerDefaults.onCheckChanged(this, dialog, index, checked);
            }

            public void onButtonClicked(DialogHandle dialog, DialogButton button) {
                if (button == DialogButton.YES) {
                    AudioReaderFragment.this.playRequest(item);
                }

            }
        };
        ProgressDialog dialogModel = new ProgressDialog(title, message);
        dialogModel.prepare();
        dialogModel.setListener(listener);
        this.showHostDialog(dialogModel);
    }

    private void updatePlayIcon(PlaybackState state) {
        if (this.audioControl != null) {
            this.audioControl.setState(state, this.getThemeColor("ui.bar.audio.play.icon"));
        }

    }

    static void forwardCloseAndStop(AudioReaderFragment fragment) {
        fragment.closeAndStop();
    }

    static void forwardResumePlayer(AudioReaderFragment fragment) {
        fragment.resumePlayer();
    }

    private void layoutSinglePane(BookDocument document) {
        this.primaryPager = this.createPager(this.bottomBar, 1.0F);
        this.primaryAdapter = this.createPagerAdapter((Document)this.getLibrary().getSelectedBooks().get(0), this.getPageIndex(document), 0);
        this.configurePager(this.primaryPager, this.primaryAdapter, document);
        this.addMainPageListener();
    }

    /**
     * Book-wide seek in the footer: maps progress to a time in the book, e.g. 1000 of 2000 over
     * 600000 ms is 300000 ms. It turns to that page and stops playback only when the page changes.
     */
    private void onSeekProgress(AudioProgress seekBar, int progress) {
        Binding binding = this.getCurrentFrame();
        BookDocument old = binding.getBook();
        Chapter oldChapter = binding.getChapter();
        long totalDuration = old.getTotalDuration();
        long newOffset = totalDuration * progress / seekBar.getMax();
        int updatedPage = old.findChapterAtTime(newOffset);
        Chapter updatedChapter = old.getChapter(updatedPage);
        if (updatedChapter != oldChapter) {
            this.stopPlaybackAndReset();
            this.setCurrentSegment(updatedChapter);
            this.showCurrentPage(false);
            this.updateAudioToolbar(PlaybackState.PAUSED);
        }

    }

    /**
     * Mode 1 makes a unique m4a beside the shared media. Mode 2 overwrites one fixed "output.m4a"
     * used as video input. Other modes give "".
     */
    private String getOutputFilePath(LookupOptions options, int mode) {
        switch(mode) {
            case 1:
                return this.createUniqueMediaPath(options, "m4a");
            case 2:
                String folder = this.getDisplayManager().getMediaFolder("audio");
                return FileUtils.joinPath(folder, "output." + "m4a");
            default:
                return "";
        }
    }

    private boolean isAutoPlay() {
        return this.autoAdvance;
    }

    private void refreshPageFragment(CustomViewPager pager, int index) {
        FragmentStatePagerAdapter adapter = (PlaylistSource)pager.getAdapter();
        if (adapter != null) {
            ChapterFragment fragment = (ChapterFragment)adapter.instantiateItem(pager, index);
            fragment.refreshPage();
        }

    }

    /**
     * Notification metadata: the book name and chapter, e.g. "John 3", as title and the collection
     * name as artist.
     */
    private void setPlaybackMetadata(AudioService audioPlayer) {
        if (audioPlayer != null) {
            BookDocument book = this.getCurrentBook();
            Chapter chapter = this.getSecondarySelection();
            Document refBook = this.getLibrary().getActiveBook();
            String title = "";
            if (book != null) {
                title = book.getBookName();
            }

            if (chapter != null) {
                title = title + " " + chapter.getOffsetText();
            }

            String subtitle = "";
            if (refBook != null) {
                subtitle = refBook.getEntryName();
            }

            audioPlayer.setTitle(title);
            audioPlayer.setArtist(subtitle);
        }
    }

    static void forwardStopPlayerUi(AudioReaderFragment fragment) {
        fragment.stopPlayerUi();
    }

    static void forwardUpdateAfterTabChange(AudioReaderFragment fragment, int value) {
        fragment.updateAfterTabChange(value);
    }

    private void layoutTwoPane(BookDocument left, BookDocument right) {
        LinearLayout container = this.bottomBar;
        String layoutKey = this.isLandscape() ? "size-portrait" : "size-landscape";
        DocumentState orientation = this.getThemeSettings().getLayoutSettings().getOrCreateForLayout(LayoutMode.TWO_PANE);
        // A stored 0 means no saved split and falls back to 50, an even split. The stored
        // percentage is the share of the pane above or left of the separator: the primary pager,
        // except side by side in right-to-left layouts. The secondary pager gets its own share,
        // so a stored 30 for the primary gives weights 0.3 and 0.7.
        int pages = orientation.getSettings().getInt(layoutKey);
        if (pages == 0) {
            pages = 50;
        }
        if (this.isLandscape() || !this.isLayoutRightToLeft()) {
            pages = 100 - pages;
        }

        float currentWeight = (float)((double)pages / 100.0);
        this.primaryPager = this.createPager(container, 1.0F - currentWeight);
        this.errorView = new View(this.getActivity());
        // The separator line is 2 dp thick unless the theme gives a width.
        int width = this.getThemeSettings().getIntAttribute("ui.pane-separator-line", "width");
        if (width <= 0) {
            width = 2;
        }

        int length = this.isLandscape() ? -1 : this.dpToPx(width);
        int thickness = this.isLandscape() ? this.dpToPx(width) : -1;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(length, thickness);
        this.errorView.setLayoutParams(params);
        container.addView(this.errorView);
        this.removeOverlayViews();
        this.createSeparatorViews();
        this.primaryPager.setSizeChangedListener(this);
        this.secondaryPager = this.createPager(container, currentWeight);
        // The separator can be placed only after the first layout pass, so the one-shot listener
        // removes itself and positions it.
        this.bottomFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                AudioReaderFragment.removeLayoutListener(AudioReaderFragment.this.bottomFrame, this);
                repositionSeparator();
            }
        });
        PlaylistSource primaryAdapter = this.primaryAdapter = this.createPagerAdapter(this.getPrimaryLocation(), this.getPageIndex(left), 0);
        this.configurePager(this.primaryPager, primaryAdapter, left);
        this.addMainPageListener();
        PlaylistSource rightAdapter = this.secondaryAdapter = this.createPagerAdapter(this.getSecondaryLocation(), this.getPageIndex(right), 1);
        this.configurePager(this.secondaryPager, rightAdapter, right);
        this.addSidePageListener();
    }

    /**
     * Downloads the current chapter's audio and resumes the request when done.
     */
    private void queueFileForPlayback(AudioRequest request) {
        Binding binding = this.getCurrentFrame();
        Segment segment = this.findSegment(binding);
        if (segment != null) {
            DownloadItem fileRequest = new ChapterDownloadItem(binding, segment);
            fileRequest.setRequest(request);
            this.loadAudioRequest(fileRequest, true);
        }
    }

    /**
     * Keeps the numbered highlight styles, e.g. "div.hlp1", and drops the plain "div.hlp".
     */
    private StyleSheet collectHelpDivisions() {
        StyleSheet divs = new StyleSheet();

        for (Object item : this.getThemeSettings().getFontRegistry()) {
            CssRule rule = (CssRule) item;
            String selector = rule.getSelector();
            if (selector.startsWith("div.hlp") && !selector.equals("div.hlp")) {
                divs.add(rule);
            }
        }

        return divs;
    }

    /**
     * Starts getAudioPlayer after the delay, if it still exists.
     */
    private void schedulePlaybackUpdate(int delayMs) {
        Handler timer = new Handler(Looper.getMainLooper());
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioService rec = getAudioPlayer();
                if (rec != null) {
                    rec.start();
                }
            }
        }, delayMs);
    }

    /**
     * Shows the chapter seek bar when shouldShowSeekBar allows. For a timed item the position is
     * its start offset minus the time left, e.g. 30000 − (40000 − 25000) = 15000 ms. The lengths
     * of the controller's items are added to it.
     */
    private void updateSeekBar(Binding binding) {
        if (this.bottomBar3 != null) {
            if (this.shouldShowSeekBar(binding)) {
                AudioController controller = this.getAudioController();
                AudioItem file = controller.getCurrentItem();
                long currentPosition = 0L;
                if (file != null) {
                    AudioService playerService = file.getService();
                    if (playerService != null && playerService.isPrepared()) {
                        if (file.isTimed()) {
                            long endTime = file.getStartOffset();
                            long durationLeft = playerService.getDuration() - playerService.getCurrentPosition();
                            currentPosition = endTime - durationLeft;
                        } else {
                            currentPosition = playerService.getCurrentPosition();
                        }
                    }

                    for(int i = 0; i < controller.getCount(); ++i) {
                        AudioItem entry = (AudioItem)controller.getItems().get(i);
                        currentPosition += entry.getLength();
                    }

                }
                long total = this.getSegmentDuration(binding.getChapter());
                double playPercent = 0.0;
                if (total > 0L) {
                    playPercent = (double)currentPosition / (double)total;
                }

                // Progress is the played fraction of the chapter times the bar maximum, and 0 when
                // the length is unknown.
                int progress = (int)((double)this.seekBar.getMax() * playPercent);
                this.bottomBar3.setVisibility(View.VISIBLE);
                this.seekBar.setProgress(progress);
                this.updatePositionLabel(currentPosition);
                if (this.durationLabel != null) {
                    String durationText = formatTime(total);
                    this.durationLabel.setText(durationText);
                }
            } else {
                this.bottomBar3.setVisibility(View.GONE);
            }

        }
    }

    static void forwardDownloadVideo(AudioReaderFragment fragment, LookupOptions options, String path) {
        fragment.downloadVideo(options, path);
    }

    static void forwardRefreshPlaybackMode(AudioReaderFragment fragment) {
        fragment.refreshPlaybackMode();
    }

    private boolean isPlayerClickable() {
        return this.audioControl != null && this.audioControl.isClickable();
    }

	/**
	 * Icon for the layout button, chosen by the library's orientation value.
	 */
	private int getOrientationLayoutId()
	{
		if (PlaylistUtils.getOrientation(getLibrary()) == 1)
		{
			return DrawableIds.ic_layout_alternate;
		}
		
		return MediaIds.ic_layout_default;
	}

	private boolean canSwipePages()
	{
		return true;
	}

	/**
	 * Refreshes the current page and its neighbours.
	 */
	private void preloadAdjacentPages(CustomViewPager pager)
	{
		if (pager != null)
		{
			PlaylistSource adapter = (PlaylistSource)pager.getAdapter();
			
			if (adapter != null)
			{
				int current = pager.getCurrentItem();
				
				refreshPageFragment(pager, current);
				
				if (current > 0)
				{
					refreshPageFragment(pager, current - 1);
				}
				
				if (current < adapter.getCount() - 1)
				{
					refreshPageFragment(pager, current + 1);
				}
			}
		}
	}

	/**
	 * Book-wide progress for the footer seek bar. While playing, single-file picture books add one
	 * second per earlier page, e.g. chapter 3 at 5000 ms gives 7000 ms. Other books add the page's
	 * start time.
	 */
	private void updateProgress(Binding binding)
	{
		BookDocument book = binding.getBook();
		Chapter chapter = binding.getChapter();
		int chapterNumber = (chapter != null ? chapter.getNumber() : 0);
		AudioController ac = getAudioController();
		long timecode = 0;
		
		if (ac != null && ac.isPlaybackActive())
		{
			timecode = (ac.hasCurrentItem() ? ac.getCurrentItem().getStartOffset() : 0L) + ac.getPosition();
			
			if (book.isSingleFilePicture())
			{
				timecode += (chapterNumber - 1) * 1000;
			}
			else
			{
				timecode += book.getPageNumber(chapterNumber);
			}
		}
		else
		{
			timecode += book.getPageNumber(chapterNumber);
		}
		
		long duration = book.getTotalDuration();
		double percent = (duration > 0 ? timecode / (double)duration : 0);
		int position = (int)(seekBar.getMax() * percent);
		
		seekBar.setProgress(position);
		
		if (elapsedView != null)
		{
			String elapsedTime = formatTime(timecode);
			String totalTime = formatTime(duration);
			elapsedView.setText(elapsedTime + " / " + totalTime);
		}
	}

	// Accessors for nested classes
	static void refreshControlsOf(AudioReaderFragment audioFragment)
	{
		refreshControls(audioFragment);
	}

	/**
	 * Opus (WebM) audio needs a decoder; without one it reports false and shows a toast.
	 */
	private boolean checkMediaSupported()
	{
		Segment audioItem = findSegment(getCurrentFrame());
		
		if (audioItem != null && audioItem.hasMainTrack())
		{
			if (audioItem.getMain().getSectionType() == MediaType.MEDIA_WEBM)
			{
				boolean supported = MediaComposer.isOpusDecoderAvailable();
				
				if (!supported)
				{
					String message = getLocalizedString("Message_Feature_Not_Supported_On_Device");
					showHostToast(message);
				}
				
				return supported;
			}
		}
		
		return true;
	}

	/**
	 * Queues downloads for every section of a picture story, linked audio included, as one batch.
	 */
	private void startPlaybackTasks(AudioRequest request)
	{
		Binding binding = getCurrentFrame();
		BookDocument book = binding.getBook();
		Document metadata = getPrimaryLocation();
		DownloadBatch group = new DownloadBatch();
		
		for (Segment item : (List<Segment>) book.getSections())
		{
			if (item.hasAudio())
			{
				group.add(new ChapterDownloadItem(binding, item));
			}
			
			if (item.hasLinkedAudio())
			{
				group.add(new ChapterDownloadItem(metadata, book, item.getLinkedIndex(), item.getExtra()));
			}
		}
		
		if (!group.isEmpty())
		{
			DownloadItem chunk = group.build();
			
			// The request rides on the batch queue. Cancellation or failure clears the current
			// playback and shows the toolbar as paused. A finished download, like progress, goes to
			// dispatchEvent, which resumes the request when it is for the current page.
			group.getQueue().enqueue(request);
			
			AudioRequestCallback downloadCallback = new AudioRequestCallback()
			{
				@Override
				public void onCancelled(DownloadItem chunk)
				{
					clearCurrentPlayback();
					updateAudioToolbar(PlaybackState.PAUSED);
				}
				
				@Override
				public void onFailed(DownloadItem chunk)
				{
					clearCurrentPlayback();
					updateAudioToolbar(PlaybackState.PAUSED);
				}
				
				@Override
				public void onEventFailed(ChapterDownloadItem event)
				{
					clearCurrentPlayback();
					updateAudioToolbar(PlaybackState.PAUSED);
				}
				
				@Override
				public void onStarted(DownloadItem chunk)
				{
					dispatchEvent(chunk);
				}
				
				@Override
				public void onComplete(DownloadItem chunk)
				{
					dispatchEvent(chunk);
				}
				
				@Override
				public void onEventError(ChapterDownloadItem event)
				{
					onSegmentLoaded(event);
				}
			};
			
			dispatchEvent(chunk);
			getDownloader().enqueueGroup(group, downloadCallback);
		}
	}

	private LayoutMode getPlaybackSettings()
	{
		return getThemeSettings().getLayoutMode();
	}

	private boolean isAutoPlayEnabled()
	{
		return getThemeSettings().getSettings().isTrue("book-swipe-between-books");
	}

	private void stopFragment()
	{
		ChapterFragment page = getLeftPageFragment();
		
		if (page != null)
		{
			page.invalidateImage();
		}
	}

	private void stopAudio()
	{
		getAudioController().stop();
	}

	/**
	 * Shows the loop buttons only with verse numbering and sets each action button by collection
	 * setting and tab.
	 */
	private void updateButtons(boolean invalidate)
	{
		updateRepeatButtonTint(invalidate);
		
		if (loopButton != null)
		{
			Chapter chapter = getCurrentLocation().getChapter();
			boolean bookNumbersEnabled = (chapter == null ? false : chapter.hasBookNumbering());
			
			loopButton.setVisibility(bookNumbersEnabled ? View.VISIBLE : View.GONE);
			
			if (closeButton != null)
			{
				closeButton.setVisibility(bookNumbersEnabled ? View.VISIBLE : View.GONE);
			}
		}
		
		Document metadata = resolveBookInfo();
		SettingList settings = metadata.getSettings();
		int tabCount = getLibrary().getTabIndex(getLibrary().getPaneIndexOf(metadata));
		// Favorite, share and copy (highlight, bookmark and notes) are shown only while the
		// collection's pane shows its first tab, the text the annotations belong to.
		boolean tabsVisible = (tabCount == 0);
		
		if (favoriteButton != null)
		{
			favoriteButton.setVisibility((tabsVisible ? View.VISIBLE : View.GONE));
		}
		
		if (shareButton != null)
		{
			shareButton.setVisibility((tabsVisible ? View.VISIBLE : View.GONE));
		}
		
		if (copyButton != null)
		{
			copyButton.setVisibility((tabsVisible ? View.VISIBLE : View.GONE));
		}
		
		if (textOnImageButton != null)
		{
			boolean isAllowed = settings.isTrue("bc-allow-text-on-image");
			
			textOnImageButton.setVisibility((isAllowed ? View.VISIBLE : View.GONE));
		}
		
		if (actionButton != null)
		{
			boolean isAllowed = settings.isTrue("bc-allow-copy-text");
			
			actionButton.setVisibility((isAllowed ? View.VISIBLE : View.GONE));
		}
		
		if (downloadButton != null)
		{
			boolean isAllowed = settings.isTrue("bc-allow-share-text");
			
			downloadButton.setVisibility((isAllowed ? View.VISIBLE : View.GONE));
		}
		
		applyColorTheme();
	}

	static AudioService getNextMediaItem(AudioReaderFragment audioFragment)
	{
		return audioFragment.createAudioView();
	}

	static void refreshControls2(AudioReaderFragment audioFragment)
	{
		audioFragment.syncLeftPager();
	}

	/**
	 * Stops the export and clears current playback through the downloader cleanup.
	 */
	private void closeAndStop()
	{
		clearCurrentPlayback();
		
		MediaDownloader downloader = getDownloader();
		
		if (downloader != null)
		{
			downloader.cleanup();
		}
	}

	/**
	 * Picture stories download the whole book; other books download only the current chapter.
	 */
	private void startAudioDownload(AudioRequest request)
	{
		Binding binding = getCurrentFrame();
		boolean isPictureStory = BookDocument.isPictureStoryDocument(binding.getBook());
		
		if (isPictureStory)
		{
			startPlaybackTasks(request);
		}
		else
		{
			queueFileForPlayback(request);
		}
	}

	/**
	 * Under the right-to-left setting the secondary pager's width is used; the touch listener
	 * subtracts this from the raw x.
	 */
	private int getPagerWidth()
	{
		CustomViewPager pager = (isLayoutRightToLeft() ? secondaryPager : primaryPager);
		return pager.getMeasuredWidth();
	}

	private boolean isCurrentItemPlayable()
	{
		AudioService audioItem = getAudioService();
		return (audioItem != null && AudioController.isPlayableService(audioItem));
	}

	/**
	 * Removes the bottom navigation, title bar, caption and toolbar before a rebuild.
	 */
	private void clearBottomViews()
	{
		LinearLayout parent = (LinearLayout)getInsetLayout().findViewById(ViewIds.bottom_container);
		
		parent.removeAllViews();
		
		if (bottomBar2 != null)
		{
			bottomFrame.removeView(bottomBar2);
			bottomBar2 = null;
		}
		
		if (messageView != null)
		{
			bottomFrame.removeView(messageView);
			messageView = null;
		}
		
		resetBarViews();
		
		if (audioBar != null)
		{
			bottomFrame.removeView(audioBar);
			audioBar = null;
			animating = false;
			bottomBar3 = null;
		}
	}

	private void resumeAudio()
	{
		getAudioController().resume();
	}

	/**
	 * Re-tints the text-select and highlight bars and their icons from the theme.
	 */
	private void applyColorTheme()
	{
		if (primaryGesture != null)
		{
			String rowBackgroundColor = getThemeSettings().resolveAttribute("ui.bar.text-select", "background-color");
			int styledButtonBackgroundColor = ViewUtils.parseColorOrDefault(rowBackgroundColor, -1);
			
			setBarBackground(primaryGesture, styledButtonBackgroundColor);
			setBarBackground(audioSettings, styledButtonBackgroundColor);
			
			String iconStyle = getThemeSettings().resolveAttribute("ui.bar.text-select.icon", "color");
			int styledIconColor = ViewUtils.parseColorOrDefault(iconStyle, -7829368);
			
			setButtonIcon(loopButton, MediaIds.ic_loop, styledIconColor);
			setButtonIcon(closeButton, DrawableIds.ic_close, styledIconColor);
			setButtonIcon(textOnImageButton, DrawableIds.ic_text_on_image, styledIconColor);
			setButtonIcon(favoriteButton, DrawableIds.ic_favorite, styledIconColor);
			setButtonIcon(copyButton, DrawableIds.ic_copy, styledIconColor);
			setButtonIcon(actionButton, MediaIds.ic_copy_text, styledIconColor);
			setButtonIcon(downloadButton, MediaIds.ic_share_text, styledIconColor);
		}
	}

	static void handleAudioError(AudioReaderFragment audioFragment, DownloadItem chunk)
	{
		audioFragment.dispatchEvent(chunk);
	}

	static void setAudioFocusState(AudioReaderFragment audioFragment, boolean hasFocus)
	{
		audioFragment.syncRightPager(hasFocus);
	}

	/**
	 * Sets the font size on both visible pages.
	 */
	private void seekPlayers(int progress)
	{
		ChapterFragment leftFragment = getLeftPageFragment();
		
		if (leftFragment != null)
		{
			leftFragment.setFontSize(progress);
		}
		
		ChapterFragment rightFragment = getSecondaryFragment();
		
		if (rightFragment != null)
		{
			rightFragment.setFontSize(progress);
		}
	}

	/**
	 * Predownloads the next section's audio when connected and its fileset is not yet downloaded.
	 */
	private void tryStartDownload()
	{
		if (isContextAttached() && MediaFileManager.isNetworkConnected(requireContext()))
		{
			Binding binding = findNextPlayItem();
			
			if (binding != null)
			{
				Segment item = findSegment(binding);
				
				if (item != null)
				{
					FilesetVariant fileset = resolveMediaSource(item);
					boolean downloaded = getStyleConfig().isDownloaded(fileset);
					
					if (!downloaded)
					{
						String url = item.getMain().getFileName();
						String path = getDownloader().getAudioFilePath(binding.getBook(), fileset, url);
						
						if (StringUtils.isNonEmpty(path))
						{
							loadAudioRequest(new ChapterDownloadItem(binding, item), false);
						}
					}
				}
			}
		}
	}

	private static int measureTimeWidth(TextView textView)
	{
		Paint paint = textView.getPaint();
		float width = paint.measureText("00:00");
		
		return (int)Math.ceil(width);
	}

	/**
	 * True when the border layout puts the panes in their own row.
	 */
	private boolean isPagerSwapped()
	{
		return (bottomBar != contentLayout);
	}

	private void removeOverlayViews()
	{
		if (separatorHandle != null)
		{
			bottomFrame.removeView(separatorHandle);
			separatorHandle = null;
		}
		
		if (dividerView != null)
		{
			bottomFrame.removeView(dividerView);
			dividerView = null;
		}
		
		if (emptyView != null)
		{
			bottomFrame.removeView(emptyView);
			emptyView = null;
		}
	}

	private void abandonAudioFocus()
	{
		Context context = getActivity();
		
		if (context != null)
		{
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			
			if (audioManager != null)
			{
				audioManager.abandonAudioFocus(this);
			}
		}
	}

	private void showMessageText(BookDocument currentBook, Chapter chapter, Segment item, TextToken token)
	{
		if (messageView != null)
		{
			if (item.getVerses().isEmpty())
			{
				startPhraseAudio(currentBook, chapter, item);
			}
			
			String message = token.getText();
			
			if (StringUtils.hasText(message))
			{
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)messageView.getLayoutParams();
				layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 40);
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(message);
				messageView.requestLayout();
			}
			else
			{
				hideStatusMessage();
			}
		}
	}

	static void handleLoadResult(AudioReaderFragment audioFragment, AudioRequest request, AudioService audioItem)
	{
		audioFragment.applyPageState(request, audioItem);
	}

	static void setPlayingState(AudioReaderFragment audioFragment, boolean hasFocus)
	{
		audioFragment.applyThemeColors(hasFocus);
	}

	private void syncPageItemPosition(CustomViewPager pager, int pageIndex, int itemPosition)
	{
		PlaylistSource adapter = (PlaylistSource)pager.getAdapter();
		
		if (adapter != null)
		{
			ChapterFragment fragment = (ChapterFragment)adapter.instantiateItem(pager, pageIndex);
			
			if (fragment.isResumed())
			{
				fragment.setFontSize(itemPosition);
			}
		}
	}

	private String formatTime(long timecode)
	{
		int miliSeconds = (int)timecode;
		return StringUtils.formatDuration(miliSeconds);
	}

	private boolean isBorderEnabled2()
	{
		boolean enabled = false;
		
		if (getThemeSettings().hasExtraButtons())
		{
			Binding page = (getLibrary().getSelectedBooks().size() > 1 ? getLibrary().getPreviousSectionFromCurrent() : getLibrary().getNextSectionAfterCurrent());
			boolean isBorderTagged = getLibrary().shouldShowBorderFor(page);
			
			if (isBorderTagged)
			{
				enabled = getSettingsStore().getBoolean("border-enabled", true);
			}
			else
			{
				enabled = isBorderTagged;
			}
		}
		
		return enabled;
	}

	/**
	 * Lets the screen sleep, gives up audio focus and stops the polling thread.
	 */
	private void releaseResources()
	{
		if (getInsetLayout() != null)
		{
			getInsetLayout().setKeepScreenOn(false);
		}
		
		abandonAudioFocus();
		
		if (listener != null)
		{
			listener.stop();
		}
	}

	/**
	 * Rebuilds the tabs for the current book; with no tab sequence the strip is hidden. A stored
	 * tab past the end is reset to 0.
	 */
	private void updateTabs()
	{
		if (tabLayout != null)
		{
			BookDocument currentBook = getCurrentBook2();
			Document metadata = getPrimaryLocation();

			tabLayout.removeAllTabs();
			
			PageSequence seq = getLibrary().buildPageSequence(metadata, currentBook);
			getLibrary().setDisplayPages(seq);
			
			if (seq == null)
			{
				tabLayout.setVisibility(View.GONE);
			}
			else
			{
				for (TabSetup tab : seq)
				{
					addTab(tab);
				}
				
				updateTabColors();
				tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
				tabLayout.setVisibility(View.VISIBLE);
				applyTabIconPadding(seq);
				clampTabIndex(0, seq.size());
			}
			
			requestInsetsRefresh();
			requestHostRefresh();
		}
	}

	static void onItemLoaded(AudioReaderFragment fragment, Chapter chapter, boolean visible)
	{
		fragment.scheduleFileAction(chapter, visible);
	}

	static void resetPlayback2(AudioReaderFragment fragment)
	{
		fragment.repositionSeparator();
	}

	/**
	 * Sets the line height on both visible pages.
	 */
	private void setSpeedPlayers(int lineHeight)
	{
		ChapterFragment leftFragment = getLeftPageFragment();
		
		if (leftFragment != null)
		{
			leftFragment.setLineHeight(lineHeight);
		}
		
		ChapterFragment rightFragment = getSecondaryFragment();
		
		if (rightFragment != null)
		{
			rightFragment.setLineHeight(lineHeight);
		}
	}

	private void playRequest(VideoItem video)
	{
		loadAudioRequest(new VideoRequest(video), true);
	}

	/**
	 * The section after the selected one (null at the book's end); finding it also loads its
	 * chapter with its links.
	 */
	private Binding findNextPlayItem()
	{
		// Uses the selected chapter as the starting point.
		Chapter chapter = getSelectedVerse();
		
		Binding binding = getLibrary().getNextSection(getPrimaryLocation(), getCurrentBook2(), chapter);
		
		if (binding != null)
		{
			getReaderSession().loadFromLocation(binding);
		}
		
		return binding;
	}

	private boolean isSecondaryBarReady()
	{
		return (audioSettings != null && audioSettings.isButtonRowVisible());
	}

	public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	private void setBarBackground(ControlsHolder holder, int color)
	{
		if (holder != null)
		{
			holder.getButtonRow().setBackgroundColor(color);
			holder.getLeftContainer().setBackgroundColor(color);
			
			View barSeparator = holder.getSeparator();
			applyBackgroundStyle(barSeparator);
		}
	}

	static void onLoadComplete(AudioReaderFragment fragment, Chapter chapter, boolean visible)
	{
		fragment.prepareFile(chapter, visible);
	}

	static void resetPlayer(AudioReaderFragment fragment)
	{
		fragment.updateCurrentAudioItem();
	}

	private void syncPageItemVolume(CustomViewPager pager, int pageIndex, int volume)
	{
		PlaylistSource adapter = (PlaylistSource)pager.getAdapter();
		
		if (adapter != null)
		{
			ChapterFragment fragment = (ChapterFragment)adapter.instantiateItem(pager, pageIndex);
			
			if (fragment.isResumed())
			{
				fragment.setLineHeight(volume);
			}
		}
	}

	private TransitionSpec createSlideTransition()
	{
		return new TransitionSpec(PageTransition.SLIDE);
	}

	/**
	 * True on the last section of the current chapter.
	 */
	private boolean isSelectionAllowed()
	{
		Chapter chapter = getSelectedVerse();
		boolean selectable = getLibrary().isLastSectionInChapter(getCurrentBook2(), chapter);
		
		return selectable;
	}

	/**
	 * Releases the adapters before their views are removed.
	 */
	private void clearPagers()
	{
		if (contentLayout != null)
		{
			if (primaryAdapter != null)
			{
				primaryAdapter.release();
				primaryAdapter = null;
			}
			
			if (secondaryAdapter != null)
			{
				secondaryAdapter.release();
				secondaryAdapter = null;
			}
			
			contentLayout.removeAllViews();
			
			primaryPager = null;
			secondaryPager = null;
		}
	}

	/**
	 * Starts the player to play, through switchPlayers.
	 */
	private void updatePlayingState()
	{
		AudioService player = getAudioPlayer();
		AudioService audioItem = getAudioService();
		switchPlayers(player, audioItem);
	}

	private void updateTitle()
	{
		if (titleView != null)
		{
			String name = (getCurrentBook2() != null ? getCurrentBook2().getBookName() : "");
			titleView.setText(name);
		}
	}

	static void onMediaEvent(AudioReaderFragment fragment, RepeatMode mode)
	{
		fragment.applyPlaybackMode(mode);
	}

	static void refreshTabs(AudioReaderFragment fragment)
	{
		fragment.updateTabs();
	}

	/**
	 * Removes the highlight of every token or file of the current segment and clears the current
	 * item.
	 */
	private void clearSelection()
	{
		Segment item = findSegment(getCurrentFrame());
		
		if (item != null)
		{
			if (item.hasVerses())
			{
				for (TextToken token : item.getVerses())
				{
					showAudioStatus(token);
				}
			}
			else if (item.hasChildren())
			{
				for (MediaItem mediaItem : (List<MediaItem>) item.getChildren())
				{
					showStatusMessage(mediaItem.getSourceName());
				}
			}
		}
		
		currentItem = null;
		currentSegmentId = null;
		hideStatusMessage();
	}

	/**
	 * Page count plus one for an introduction, computed on first use and kept.
	 */
	private int getCurrentIndex(BookDocument currentBook)
	{
		if (activeBookIndex < 0)
		{
			activeBookIndex = getPageIndex(currentBook);
			
			if (currentBook.hasIntroduction())
			{
				activeBookIndex++;
			}
		}
		
		return activeBookIndex;
	}

	private boolean isCurrentUsable()
	{
		return isBorderEnabled();
	}

	/**
	 * Waits for the set time, 2000 ms by default, then restores the repeat selection.
	 * pauseOnFocusLoss clears the stored flag and so cancels it.
	 */
	private void scheduleRepeatCheck()
	{
		Handler handler = new Handler(Looper.getMainLooper());
		
		getSettingsStore().putBoolean("repeat-selection-waiting", true);
		
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (getSettingsStore().getBoolean("repeat-selection-waiting", false))
				{
					getSettingsStore().putBoolean("repeat-selection-waiting", false);
					setPageState(loopHistory);
				}
			}
		}, getConfig().getSettings().getIntOrDefault("audio-repeat-selection-wait-time", 2000));
	}

	/**
	 * Releases the current item when the old player exists. With both players, the old one starts
	 * if recording is playing; otherwise the new one starts, and getAudioPlayer starts again after
	 * 1 s.
	 */
	private void switchPlayers(AudioService oldPlayer, AudioService newPlayer)
	{
		boolean wasPlaying = (oldPlayer != null);
		boolean isPlaying = (newPlayer != null);
		
		if (wasPlaying)
		{
			AudioItem item = getAudioController().getCurrentItem();
			
			if (item != null)
			{
				item.release();
			}
		}
		
		if (wasPlaying && isPlaying)
		{
			PlaybackState state = getRecordingState();
			
			switch (state)
			{
				case PLAYING:
					oldPlayer.start();
					break;
				
				default:
					newPlayer.start();
					schedulePlaybackUpdate(1000);
					break;
			}
		}
		else if (wasPlaying)
		{
			oldPlayer.start();
		}
		else if (isPlaying)
		{
			newPlayer.start();
		}
	}

	/**
	 * Resets the stored tab to 0 when it points past the last tab.
	 */
	private void clampTabIndex(int tabIndex, int tabCount)
	{
		int length = getLibrary().getTabIndex(tabIndex);
		
		if (length > tabCount - 1)
		{
			getLibrary().setTabIndex(tabIndex, 0);
		}
	}

	static void setItemSelected(AudioReaderFragment audioFragment, AudioProgress seekBar, int progress)
	{
		audioFragment.onSeekProgress(seekBar, progress);
	}

	/**
	 * Removes the highlights of the current verse and file.
	 */
	private void clearSelectedItems()
	{
		showAudioStatus(currentItem);
		showStatusMessage(currentSegmentId);
	}

	private void stopFragmentPlayback()
	{
		ChapterFragment page = getCurrentPageFragment();
		
		if (page != null)
		{
			page.copyShareMessage();
		}
	}

	/**
	 * Pager index of a chapter: its number when the page list covers every chapter, else its place
	 * in the list, plus one for an introduction. Books in the default style set are counted
	 * backwards, e.g. index 2 of 10 gives 7.
	 */
	private int getItemPosition(BookDocument currentBook, Chapter chapter)
	{
		int index = 0;
		
		if (chapter != null && !chapter.isFlagged())
		{
			List<Chapter> items = getPageList(currentBook);
			
			if (items != null)
			{
				if (items.size() == currentBook.getChapters().size())
				{
					index = chapter.getNumber();
				}
				else
				{
					index = items.indexOf(chapter);
				}
			}
			
			if (currentBook.hasIntroduction())
			{
				index++;
			}
		}
		
		Document document = getLibrary().findBookContainingChapter(currentBook);
		
		if (isLoading())
		{
			index = index + document.getEntryStartPage(currentBook);
			
			if (document.isDefaultStyleSet())
			{
				index = document.countEntries() - index - 1;
			}
		}
		else
		{
			if (document.isDefaultStyleSet())
			{
				index = getCurrentIndex(currentBook) - index - 1;
			}
		}
		
		return index;
	}

	private boolean isAutoScrollEnabled()
	{
		return false;
	}

	private void setPlayMode()
	{
		notifyPositionChanged(PositionMode.PLAY);
	}

	private void resumePlayer()
	{
		ChapterFragment page = getCurrentPageFragment();
		
		if (page != null)
		{
			page.toggleBookmark();
		}
	}

	private void addNote()
	{
		ChapterFragment page = getCurrentPageFragment();
		
		if (page != null)
		{
			page.addNote();
		}
	}

	/**
	 * Starts the player, highlights the current verse, starts polling and shows the playing state.
	 */
	protected void startPlayback()
	{
		AudioService audioItem = getAudioPlayer();
		
		if (audioItem != null)
		{
			updatePlayingState();
			highlightItem(currentItem, 1);
			startProgressPolling();
			setPlayMode();
			updateAudioToolbar(PlaybackState.PLAYING);
			postPlaybackRefresh();
		}
	}

	/**
	 * Drops the bars' views along with the spacer.
	 */
	@Override
	protected void removeSpacerView()
	{
		super.removeSpacerView();
		audioBar = null;
		primaryGesture = null;
		audioSettings = null;
	}

	public void pauseCurrentPlayer()
	{
		ChapterFragment page = getCurrentPageFragment();
		
		if (page != null)
		{
			page.clearSelection();
		}
	}

	/**
	 * Seeks to the start and resumes if the service was playable.
	 */
	protected void restartPlayback()
	{
		AudioService player = getAudioPlayer();
		
		if (player != null)
		{
			boolean isPlayServiceActive = AudioController.isPlayableService(player);
			
			pauseOnFocusLoss();
			
			long startTime = 0;
			
			setPlayerPosition(player, startTime);
			
			if (isPlayServiceActive)
			{
				onAudioSessionReady();
			}
		}
	}

	public void stopAllPlayers()
	{
		ChapterFragment leftPageFragment = getLeftPageFragment();
		
		if (leftPageFragment != null)
		{
			leftPageFragment.dismissPopup();
		}
		
		ChapterFragment rightPageFragment = getSecondaryFragment();
		
		if (rightPageFragment != null)
		{
			rightPageFragment.dismissPopup();
		}
	}

	public boolean isPlaying2()
	{
		boolean playing = false;
		ChapterFragment leftPageFragment = getLeftPageFragment();
		
		if (leftPageFragment != null)
		{
			playing = leftPageFragment.isPopupShowing();
		}
		
		if (!playing)
		{
			ChapterFragment rightPageFragment = getSecondaryFragment();
			
			if (rightPageFragment != null)
			{
				playing = rightPageFragment.isPopupShowing();
			}
		}
		
		return playing;
	}

	public void releasePlayer()
	{
		ChapterFragment page = getCurrentPageFragment();
		
		if (page != null)
		{
			page.copySelectedText();
		}
	}

	/**
	 * After 100 ms, scrolls the pane that shows the given book to the reference. The same
	 * reference twice is skipped.
	 */
	public void showDeferredItem(final ScrollPosition reference, final String bookName)
	{
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Document selectedDocument = getLibrary().findBook(bookName);
				boolean isCurrentBook = (selectedDocument == getPrimaryLocation());
				boolean isDifferentSpine = false;
				ChapterFragment page = null;
				
				if (isCurrentBook)
				{
					isDifferentSpine = (currentSelection == null ? true : !currentSelection.matches(reference));
					
					if (isDifferentSpine)
					{
						page = getLeftPageFragment();
						currentSelection = reference;
					}
				}
				else
				{
					isDifferentSpine = (activePlan == null ? true : !activePlan.matches(reference));
					
					if (isDifferentSpine)
					{
						page = getSecondaryFragment();
						activePlan = reference;
					}
				}
				
				if (isDifferentSpine && page != null)
				{
					page.resetScrollTime();
					page.scrollToPosition(reference);
				}
			}
		}, 100L);
	}

	@Override
	protected LinearLayout getContentContainer()
	{
		LinearLayout insetLayout = getInsetLayout();
		LinearLayout view = (LinearLayout)insetLayout.findViewById(ViewIds.content_container);
		
		return view;
	}

	public void refreshPlayerView()
	{
		ChapterFragment page = getCurrentPageFragment();
		
		if (page != null)
		{
			page.refreshImage();
		}
	}

	/**
	 * Shows playing when either state plays; otherwise the controller's state.
	 */
	public void updatePlayState2()
	{
		PlaybackState playbackState = getPlaybackState();
		PlaybackState recordingState = getRecordingState();
		PlaybackState playState = PlaybackState.PLAYING;
		
		if (playbackState != playState && recordingState != playState)
		{
			AudioController controller = getAudioController();
			
			playState = (controller != null ? controller.getState() : PlaybackState.OFF);
		}
		
		updateAudioToolbar(playState);
	}

	/**
	 * For a verse, prepares a player and jumps to it once ready. For other names it jumps at once
	 * when a player exists.
	 */
	public void setAudioSelection(String name, boolean verse) {
		if (verse) {
			if (!isMediaPrepared())
				releasePlayer();
			currentFileName = name;
			showAndInitializePlayer(true);
		} else {
			if (getAudioPlayer() != null) {
				Segment info = findSegment(getCurrentFrame());
				if (info != null) {
					TextToken textToken = info.getVerses().findByKey(name);
					if (textToken != null) {
						clearSelectedItems();
						openSegment(getAudioPlayer(), textToken);
					}
				}
			}
		}
	}

	public void updateAudioToolbar(PlaybackState state) {
		// Called off the main thread, it runs again on the main thread, since it changes views.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			final PlaybackState requested = state;
			mainHandler2.post(() -> updateAudioToolbar(requested));
			return;
		}

		// This method looks after showing/hiding the two sliding panels, and updating the buttons.
		if (!isAutoPlay())
			return;
		AudioController manager = getAudioController();
		boolean playable = manager != null;
		Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());

		// The requested state is normalised: if the controller is missing the result is always
		// OFF; if no audio page is running it becomes NO_AUDIO; otherwise anything but PLAYING or
		// PREPARING becomes PAUSED.
		if (playable) {
			if (isAudioPageRunning()) {
				if (state != PlaybackState.PLAYING && state != PlaybackState.PREPARING) {
					state = PlaybackState.PAUSED;
				}
			} else {
				state = PlaybackState.NO_AUDIO;
			}
		} else {
			state = PlaybackState.OFF;
		}
		if (manager != null) {
			manager.setState(state);
		}
		if (!hasControlsRow()) {
			return;
		}

		// The state after normalising decides which bars show.
		switch (state) {
		case PAUSED:
			audioBar.setVisibility(View.VISIBLE);
			audioBar.clearAnimation();
			animating = false;

			if (!canUseDualPane())
				showAudioBar();

			if (bottomBar2 != null) {
				bottomBar2.clearAnimation();

				updateTitle();

				if (isSecondBarHidden()) {
					bottomBar2.setVisibility(View.INVISIBLE);
				} else {
					bottomBar2.setVisibility(View.VISIBLE);
				}
			}
			updatePlayIcon(PlaybackState.PAUSED);

			updateButtonVisibility();
			break;
		case PLAYING:
			updatePlayIcon(PlaybackState.PLAYING);
			if (canUseDualPane()) {
				if (bottomBar2 != null) {
					updateTitle();

					if (isSecondBarHidden()) {
						bottomBar2.clearAnimation();
						bottomBar2.setVisibility(View.INVISIBLE);
					}
				}

				if (!configurationChanging) {
					slidePanelsOut(2500);
				}
				break;
			}
			audioBar.setVisibility(View.VISIBLE);
			showAudioBar();
			updateButtonVisibility();
			animating = false;
			break;
		case PREPARING:
			updatePlayIcon(PlaybackState.PREPARING);
			break;
		case OFF:
		case NO_AUDIO:
			audioBar.setVisibility(View.GONE);
			resetBottomState();
			if (bottomBar2 != null)
				bottomBar2.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		// Footer layouts show the play button with one pane and the pause button with two.
		if (canUseDualPane()) {
			boolean fullscreen = isSecondBarHidden();
			setButtonVisible(bookmarkButton, fullscreen);
			setButtonVisible(centerButton, !fullscreen);
			audioBar.requestLayout();
		}

		refreshPlaybackMode();
		updateRepeatControl();
		refreshDisplay();
	}

	/**
	 * Refreshes the insets only when the value changes.
	 */
	public void setAudioFocusHeld(boolean held) {
		if (audioFocusHeld != held) {
			audioFocusHeld = held;
			refreshDisplay();
		}
	}

	@Override
	protected LinearLayout getInsetLayout() {
		return (LinearLayout) rootView;
	}

	/**
	 * The footer layout keeps its bar and only updates its state.
	 */
	public void hideAudioToolbar() {
		if (audioBar != null) {
			if (canUseDualPane()) {
				updatePlayState2();
				return;
			}
			audioBar.setVisibility(View.GONE);
			resetBottomState();
		}
	}

	/**
	 * Interval in ms at which registerDownload polls.
	 */
	@Override
	public int getProgressInterval() {
		return 50;
	}

	/**
	 * Closes the highlight and text-select bars.
	 */
	public void clearPlaylists() {
		hideBar(audioSettings);
		hideBar(primaryGesture);
		if (isSecondBarHidden())
			updatePlayState2();
	}

	public void setFontSize(int size) {
		ChapterFragment fragment = getLeftPageFragment();
		if (fragment != null)
			fragment.setFontSize(size);
	}

	/**
	 * Re-colours both panes, the bars, the tabs, the pages and their neighbours, then the borders.
	 */
	public void applyReaderTheme() {
		int bgColor = ViewUtils.parseColorOrDefault(getThemeSettings().resolveColorValue("BackgroundColor", getThemeSettings().getLanguageCode()), Color.WHITE);
		primaryPager.setBackgroundColor(bgColor);
		if (secondaryPager != null)
			secondaryPager.setBackgroundColor(bgColor);
		applyBarBackground();
		resetThemeColors();
		applyColorTheme();
		applyBarStyle();
		updateTabColors();
		refreshBarLayout();

		// refresh text color
		ChapterFragment chapter = getLeftPageFragment();
		if (chapter != null)
			chapter.applyColorTheme();

		ChapterFragment notes = getSecondaryFragment();
		if (notes != null)
			notes.applyColorTheme();

		if (currentItem != null)
			highlightItem(currentItem, 0);

		resumeAdjacentPages(primaryPager);
		resumeAdjacentPages(secondaryPager);

		layoutBorderImages();
	}

	@Override
	protected boolean hasBorderImages() {
		LayoutMode mode = getPlaybackSettings();
		return (mode == LayoutMode.TWO_PANE) && getLibrary().shouldShowBorderForTwoPanes();
	}

	public void refreshTextLayout() {
		refreshTextSettings();
		reloadPages(false);
	}

	/**
	 * Sets the theme's font-size level on both pages and their neighbours.
	 */
	public void applyPagerMargins() {
		int margin = getThemeSettings().getFontSizeLevel();
		seekPlayers(margin);
		refreshAdjacentPages(primaryPager, margin);
		refreshAdjacentPages(secondaryPager, margin);
	}

	protected void onPageChanged() {
		highlightItem(currentItem, 1);
		setPlayMode();
	}

	/**
	 * Resumes the request only for the current book and page, and only with a finished request.
	 */
	protected void onSegmentLoaded(ChapterDownloadItem event) {
		if (event.getBook() == getCurrentBook() && event.getChapter() == getSelectedVerse().getOffset()) {
			setAudioDownloadNeeded(false);
			AudioRequest request = event.isComplete() ? (AudioRequest) event.getRequest() : null;
			onAudioFileFound(request);
		}
	}

	/**
	 * A change of pane clears the old page's selection.
	 */
	public void setCurrentPosition(int position) {
		if (currentPageIndex != position) {
			pauseCurrentPlayer();

			currentPageIndex = position;
		}
	}

	public Document resolveBookInfo() {
		if (currentPageIndex > 0)
			return getSecondaryLocation();
		else
			return getPrimaryLocation();
	}

	public void setCurrentFileName(int number) {
		currentFileName = Integer.toString(number);
	}

	public Document getPlaylistSource() {
		return primaryAdapter.getDocument();
	}

	/**
	 * Dispatches an audio command code: 100 shares the current page, 101 and 102
	 * move to the previous and next chapter.
	 */
	public void handleAudioCommand(int command) {
		// 101 runs playPreviousChapter, which cuts the selection's audio and shares it. 102 runs
		// playNextChapter, which makes and shares a video.
		switch (command) {
		case 100:
			ChapterFragment fragment = getCurrentPageFragment();
			if (fragment != null)
				fragment.shareAndClear();
			break;
		case 101:
			playPreviousChapter();
			return;
		case 102:
			playNextChapter();
			return;
		default:
			break;
		}
	}

	public void applyPageValue(int value) {
		ChapterFragment fragment = getCurrentPageFragment();
		if (fragment != null)
			fragment.setLineHeight(value);
	}

	public void startPlayback2() {
		showAndInitializePlayer(true);
	}

	public void playPreviousChapter() {
		// Shares audio after checking support and storage access.
		if (checkMediaSupported() && getMediaManager().requestStorageAccess(207)) {
			setToolbarMode(1);
		}
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		repositionSeparator();
	}

	public String getDisplayTitle() {
		if (isLoading())
			return getCurrentBook().getBookCode();
		else
			return bookKey;
	}

	public void clearPlayerStates() {
		ChapterFragment chapter = getLeftPageFragment();
		if (chapter != null) {
			chapter.reloadSelectedVideo();
		}

		ChapterFragment notes = getSecondaryFragment();
		if (notes != null) {
			notes.reloadSelectedVideo();
		}
	}

	public void shareSelectedText() {
		ChapterFragment fragment = getCurrentPageFragment();
		if (fragment != null)
			fragment.shareSelectedText();
	}

	/**
	 * Builds the toolbar once, footer or control bar by layout. For segments without verses it
	 * preloads the chapter.
	 */
	public void refreshAudioToolbar() {
		if (audioBar == null) {
			LinearLayout parent = (LinearLayout) getInsetLayout().findViewById(ViewIds.AUDIO_ID);
			if (canUseDualPane())
				buildAudioFooter(parent);
			else
				buildControlBar(parent);
		}
		Binding frame = getCurrentFrame();
		Segment segment = findSegment(frame);
		if (segment != null && !segment.hasVerses()) {
			getDisplayManager().preload(frame.getBook(), frame.getChapter());
		}
		applyBarBackground();
		updatePlayState2();
	}

	/**
	 * Handles the scroll gesture, and in two-pane layouts with "link" on also scrolls the linked
	 * pane.
	 */
	public void openAudioLink(ScrollPosition ref, String mode) {
		handleScrollGesture(ref);

		// in two-pane mode the link may also be shown in the second pane
		LayoutMode current = getPlaybackSettings();
		LayoutMode twoPane = LayoutMode.TWO_PANE;
		if (current == twoPane && getThemeSettings().getLayoutSettings().getOrCreateForLayout(twoPane).getSettings().isTrue("link")) {
			showDeferredItem(ref, mode);
		}
	}

	/**
	 * Refreshes the left page and its two neighbours by index.
	 */
	public void preloadAdjacentBooks() {
		ChapterFragment fragment = getLeftPageFragment();
		if (fragment != null)
			fragment.refreshImage();
		refreshPageAt(currentBookIndex - 1);
		refreshPageAt(currentBookIndex + 1);
	}

	/**
	 * Sets the line spacing on both pages and their neighbours.
	 */
	public void applyPagerSpacing() {
		int spacing = getThemeSettings().getLineSpacing();
		setSpeedPlayers(spacing);
		updateAdjacentPages(primaryPager, spacing);
		updateAdjacentPages(secondaryPager, spacing);
	}

	/**
	 * Pauses both players, cancels a waiting repeat and shows the paused state.
	 */
	public void pauseOnFocusLoss() {
		notifyPagesChanged();

		releaseResources();

		AudioService player = getAudioPlayer();
		if (AudioController.isActive(player)) {
			player.pause();
		}

		AudioService other = getPlayer();
		if (other != null && getRecordingState() == PlaybackState.PLAYING) {
			other.pause();
		}

		getSettingsStore().putBoolean("repeat-selection-waiting", false);
		scheduleFragmentRefresh();
		PlaybackState state = PlaybackState.PAUSED;
		updateAudioToolbar(state);
		updateTransition(state);
	}

	public void playNextChapter() {
		if (checkMediaSupported() && getMediaManager().requestStorageAccess(208)) {
			setToolbarMode(2);
		}
	}

	/**
	 * Prepares the current segment's audio. It checks permissions, sets the FCBH file name and
	 * clears highlights, then queues the segment's items; a segment without playable files gets a
	 * generated clip. onSwipe shows preparing first and starts playing once ready.
	 */
	public void showAndInitializePlayer(boolean onSwipe) {
		BibleSession library = getLibrary();
		Log.d("AB-Audio", "showAndInitialisePlayer start=" + StringUtils.fromBoolean(onSwipe));

		pauseCurrentPlayer();
		clearPlaylists();
		clearPanels();

		Binding frame = getCurrentFrame();
		Chapter chapter = frame.getChapter();

		// Get the current reading position info
		Segment info = findSegment(frame);
		if (info == null) {
			resetPlaybackState();
			return;
		}

		// Get the audio source and its kind
		FilesetVariant source = resolveMediaSource(info);
		FilesetKind type = (source != null ? source.getKind() : FilesetKind.NONE);

		int requestCode = getThemeSettings().getAudioStorageLocation() == StorageLocation.MEDIA_STORE && getLibrary().hasWebmAudio() ? 502 : 500;

		if (getMediaManager().ensurePermissions(getLibrary(), source, 201, requestCode)) {
			if (type == FilesetKind.FCBH) {
				Document document = getPrimaryLocation();
				String name = getAudioFileResolver().resolveName(document, frame);
				if (name != null)
					info.getMain().setFileName(name);
			}
			if (!info.hasVerses())
				getDisplayManager().preload(frame.getBook(), frame.getChapter());

			currentItem = null;
			if (library.hasFilterText()) {
				if (!info.hasLabel()) {
					clearSelection();
				}
			} else if (info.hasVerses()) {
				clearSelection();
			}

			final AudioController control = getAudioController();
			control.reset();

			if (info.isFirstPlayable()) {
				if (onSwipe) {
					updateAudioToolbar(PlaybackState.PREPARING);
				}
				addSegmentAudio(info);

				Action complete = new Action() {
					@Override
					public void onComplete() {
						scheduleFileAction(chapter, onSwipe);
					}
				};
				playWhenReady(control.getCurrentItem(), complete);
				return;
			}
			playSegment(info);
		}
	}

	/**
	 * Shows the text-select bar when it has a visible button, hiding the other bars; returns
	 * whether it was shown.
	 */
	public boolean tryStartPlaylist(Document document, boolean isLastItem) {
		if (primaryGesture == null) {
			buildTextSelectBar(document);
		}
		updateButtons(isLastItem);

		if (primaryGesture.hasVisibleButton()) {
			hideAudioToolbar();
			hideBar(audioSettings);
			clearPanels();
			resetControls();
			showPageView(primaryGesture);
			return true;
		}

		return false;
	}

	/**
	 * Plays a single resource for a verse with the caller's completion listener, downloading it
	 * first if needed.
	 */
	public void playSelectedReference(String verseId, AudioService.CompletionListener listener) {
		Binding frame = getCurrentFrame();
		MediaItem item;
		if (StringUtils.isNotBlank(verseId)) {
			item = getLibrary().findResource(verseId, frame.getBook());
		} else {
			item = null;
		}
		if (item != null) {
			stopAudio();

			FindCallback fileListener = new FindCallback() {
				@Override
				public void onDownloadRequired(AudioFileRequest request) {
					Document doc = AudioReaderFragment.this.getPrimaryLocation();
					Binding ref = AudioReaderFragment.this.getCurrentFrame();
					DownloadItem download = new ChapterDownloadItem(doc, ref.getBook(), 0, request.getItem());
					download.setRequest(request);
					AudioReaderFragment.this.loadAudioRequest(download, true);
				}

				@Override
				public void onFound(AudioFileRequest request) {
					AudioService player = getAudioPlayer();
					AudioItem audioItem = createAudioHelper(player);
					audioItem.setFileInfo(request.getItem());
					player.setCallbacks(new AudioService.PlaybackCallbacks() {
						@Override
						public void onError(AudioService service, int what, String extra) {
							AudioPlayerUtils.dispatchError(this, service, what, extra);
						}

						@Override
						public void onPrepared(AudioService service) {
							service.start();
						}
					});
					player.setCompletionListener(listener);
					AudioReaderFragment.this.prepareAudioOrFail(request.getItem(), audioItem.getService());
				}

				@Override
				public void onNotFound(AudioFileRequest request) {
					AudioReaderFragment.this.showAudioNotFound(request.getItem().getFileName());
				}

				// A file that can be streamed is handled exactly like a file found.
				@Override
				public void onMissing(AudioFileRequest request) {
					onFound(request);
				}
			};
			FilesetVariant source = getSourceFor(item);
			locateAudioFile(new AudioRequest(frame.getBook(), source, item, null), fileListener);
		}
	}

	public boolean isAudioFocusHeld() {
		return audioFocusHeld;
	}

	/**
	 * Slides the toolbars back in over 500 ms. While playing they slide out again after 2.5 s;
	 * animating stays set only in that case.
	 */
	public void animateToolbar() {
		if (seekBar == null || audioBar == null || !animating)
			return;

		audioBar.setVisibility(View.VISIBLE);
		boolean playing = false;
		if (getAudioController().getState() == PlaybackState.PLAYING)
			playing = true;
		AnimationSet set = new AnimationSet(true);
		int direction = 1;
		float top = direction * audioBar.getHeight();
		Animation animation = new TranslateAnimation(0, 0, top, 0);

		animation.setDuration(500);
		set.addAnimation(animation);
		if (playing) {
			animation = new TranslateAnimation(0, 0, 0, top);
			animation.setDuration(1500);
			animation.setStartOffset(2500);
			set.addAnimation(animation);
		}

		set.setFillAfter(true);

		// Update the right sliding panel as well
		if (bottomBar2 != null && !isSecondBarHidden()) {
			AnimationSet set2 = new AnimationSet(true);

			top = -bottomBar2.getHeight();
			Animation animation2 = new TranslateAnimation(0, 0, top, 0);
			animation2.setDuration(500);
			set2.addAnimation(animation2);
			if (playing) {
				animation2 = new TranslateAnimation(0, 0, 0, top);
				animation2.setDuration(1500);
				animation2.setStartOffset(2500);
				set2.addAnimation(animation2);
			}
			set2.setFillAfter(true);
			bottomBar2.clearAnimation();

			bottomBar2.setVisibility(View.VISIBLE);
			bottomBar2.startAnimation(set2);
		}

		audioBar.clearAnimation();
		audioBar.startAnimation(set);

		animating = playing;
	}

	/**
	 * Keeps the screen on, takes audio focus and replaces any polling thread with a new one.
	 */
	public void startProgressPolling() {
		if (getInsetLayout() != null)
			getInsetLayout().setKeepScreenOn(true);
		requestAudioFocusIfNeeded();

		if (listener != null)
			listener.stop();
		listener = new ToolbarUpdater();
		Thread thread = new Thread(listener);
		thread.start();
	}

	public void onAudioSessionReady() {
		onAudioItem(getAudioController().getCurrentItem());
	}

	/**
	 * The host must implement the page, audio and text listeners; otherwise attaching throws
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof Activity) {
			Activity activity = (Activity) context;

			// Make sure that the hosting activity implements the listener interfaces
			try {
				pageChangeListener = (ViewPager.OnPageChangeListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnPageChangeListener");
			}

			try {
				audioCallback = (AudioEventListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnAudioEventListener");
			}

			try {
				pendingPageInfo = (ChapterFragment.OnSelectedTextListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnSelectedTextListener");
			}
		}
	}

	@Override
	public void onAudioFocusChange(final int focusChange) {
		// Loss and transient loss pause; other focus changes, a regain included, do nothing.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS:
			pauseOnFocusLoss();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			pauseOnFocusLoss();
			break;
		}
	}

	/**
	 * Picture stories rebuild the bars and panes; two-pane layouts rebuild the panes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		configurationChanging = true;

		if (BookDocument.isPictureStoryDocument(getCurrentFrame().getBook())) {
			clearBottomViews();
			loadBookState();
			refreshAudioToolbar();
			scheduleAutoStart();
		} else if (getPlaybackSettings() == LayoutMode.TWO_PANE) {
			loadBookState();
		}

		configurationChanging = false;
	}

	/**
	 * Inflates the layout and builds the panes and bars while configurationChanging is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		configurationChanging = true;
		readFragmentArgs();
		logDebug("onCreateView");
		try {
			rootView = inflater.inflate(LayoutIds.READER_LAYOUT, container, false);
			setupTabListener();
			removeSpacerView();
			setupWindowInsets();

			if (hasLibrary()) {
				// set up main controls
				bookSwipeBetweenBooks = isFeatureEnabled("book-swipe-between-books");
				applyOrientationLock();
				loadBookState();
				scheduleAutoStart();
				buildBottomNav(MenuItemType.BOOK);
				stopPlaybackIfActive();
			}
		} finally {
			configurationChanging = false;
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets the completion listeners again on every item's service, so their completions reach this
	 * instance.
	 */
	@Override
	public void onResume() {
		super.onResume();

		AudioController control = getAudioController();
		if (control != null) {
			for (AudioItem item : control.getItems()) {
				setAudioListener(item.getService());
			}
			applyPlaybackSpeed(getPlayer());
		}

		if (isPlayingNow()) {
			startProgressPolling();
			updatePlayState2();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		releaseResources();
	}

	/**
	 * Starts a valid item unless a download is pending: logs it once, starts its player, clears
	 * the filter text, shows playing and starts polling.
	 */
	public void onAudioItem(AudioItem item) {
		if (item != null) {
			AudioService player = item.getService();
			AudioService lastPlayer = getPlayer();
			boolean hasPlayer = player != null || lastPlayer != null;
			boolean initializeState = player != null && player.isPaused();

			if (hasPlayer && !isDownloadPending() && item.isValid()) {
				if (!item.isLogged()) {
					logAudioPlayAnalytics(item);
				}

				switchPlayers(lastPlayer, player);

				getLibrary().setFilterText("");

				setTransportEnabled(true);

				PlaybackState state = PlaybackState.PLAYING;
				updateAudioToolbar(state);
				updateTransition(state);

				startProgressPolling();
				if (initializeState) {
					scheduleUiUpdate();
				} else {
					postPlaybackRefresh();
				}

				if (isAudioDownloadAllowed() && !MediaFileManager.isNetworkConnected(getActivity()))
					tryStartDownload();
			}
		}
	}

	/**
	 * In the footer layout a shown bar counts only while it has not slid out; otherwise visibility
	 * alone decides.
	 */
	public boolean isToolbarShowing() {
		if (hasControlsRow()) {
			boolean shown = audioBar.getVisibility() == View.VISIBLE;
			return shown && canUseDualPane() ? !animating : shown;
		} else {
			return false;
		}
	}

	public void refreshPagers() {
		if (hasLibrary()) {
			getLibrary().refreshChapters();
			preloadAdjacentPages(primaryPager);
			preloadAdjacentPages(secondaryPager);
		}
	}

	/**
	 * Not connected shows a message and the paused state; connected without download permission
	 * asks for confirmation first. Nothing happens before the fragment is ready. The connection is
	 * checked at the definition's check address, as the downloads screen checks it.
	 */
	public void downloadAudioFile(final AudioRequest request) {
		// Checks the connection first.
		if (isFragmentReady()) {
			getReaderSession().checkInternetConnection(getActivity(), new InternetChecker.ResultListener() {
				@Override
				public void onConnectivityResult(boolean connected) {
					if (connected) {
						if (isAudioDownloadAllowed()) {
							startAudioDownload(request);
							return;
						}
						confirmAudioDownload(request);
						return;
					}
					showMessage(getLocalizedString("Audio_Download_Connect"));
					updateAudioToolbar(PlaybackState.PAUSED);
				}
			});
		}
	}

	public void resetPlaybackState() {
		stopPlaybackAndReset();
		updatePlayState2();
	}

	/**
	 * Queues a download with callbacks; a finished item resumes through dispatchEvent. register
	 * adds a progress poll.
	 */
	protected void loadAudioRequest(DownloadItem download, boolean register) {
		AudioRequestCallback callback = new AudioRequestCallback() {
			@Override
			public void onEventFailed(ChapterDownloadItem event) {
				AudioReaderFragment.this.hideProgress();
				AudioReaderFragment.this.updateAudioToolbar(PlaybackState.PAUSED);
				AudioReaderFragment fragment = AudioReaderFragment.this;
				fragment.showErrorToast(fragment.getLocalizedString("Audio_Fail_DBT_Location"));
			}

			@Override
			public void onFailed(DownloadItem item) {
				AudioReaderFragment.this.hideProgress();
				AudioReaderFragment.this.updateAudioToolbar(PlaybackState.PAUSED);
			}

			@Override
			public void onCancelled(DownloadItem item) {
				AudioReaderFragment.this.hideProgress();
				AudioReaderFragment.this.updateAudioToolbar(PlaybackState.PAUSED);
			}

			@Override
			public void onComplete(DownloadItem item) {
				dispatchEvent(item);
			}

			@Override
			public void onStarted(DownloadItem item) {
				AudioReaderFragment.this.updateHostProgress(item.getProgress());
			}

			@Override
			public void onEventError(ChapterDownloadItem event) {
				AudioReaderFragment.this.onSegmentLoaded(event);
			}
		};
		if (register) {
			registerDownload(download);
		}
		getDisplayManager().enqueueDownload(download, callback);
	}

	public void notifyPlaybackEnded() {
		ChapterFragment fragment = getCurrentPageFragment();
		if (fragment != null)
			fragment.toggleBookmark();
	}

	/**
	 * Stops both players and clears highlights, then shows the paused state.
	 */
	public void stopPlaybackAndReset() {
		notifyPagesChanged();
		releaseResources();
		stopAudio();
		stopSecondaryAudio();
		scheduleFragmentRefresh();
		clearSelectedItems();
		PlaybackState state = PlaybackState.PAUSED;
		updateAudioToolbar(state);
		updateTransition(state);
	}

	/**
	 * Plays a video only when connected; otherwise shows the connect message.
	 */
	public void openVideo(VideoItem video) {
		if (isFragmentReady()) {
			if (NetworkUtils.isConnected(requireContext())) {
				playRequest(video);
				return;
			}
			showMessage(getLocalizedString("Audio_Download_Connect"));
		}
	}

	public void refreshCurrentPage() {
		ChapterFragment fragment = getCurrentPageFragment();
		if (fragment != null)
			fragment.refreshPage();
	}

	/**
	 * A worker thread to keep the progress display up to date during playback.
	 */
    // Own helpers called from the pieces above.

    private void refreshCoverImage() {
        // Redraws the left page's image, on polling message 1.
        ChapterFragment page = getLeftPageFragment();
        if (page != null) {
            page.invalidateImage();
        }
    }

    private void showTextOnImage() {
        ChapterFragment page = getCurrentPageFragment();
        if (page != null) {
            page.showSelectedTextOnImage();
        }
    }

    /**
     * Play only starts from a non-playing state.
     */
    private void onPlayAudioClicked() {
        if (!isPlayingNow()) {
            togglePlayback();
        }
    }

    private void selectVerse(String verse, boolean select) {
        ChapterFragment page = getCurrentPageFragment();
        if (page != null) {
            page.highlightSelectedVerse(verse, "", 0, select);
        }
    }

    private void updateSelectionControls() {
        if (primaryGesture != null) {
            updateButtons(false);
        }
    }

    private void stopSecondaryAudio() {
        ChapterFragment page = getSecondaryFragment();
        if (page != null) {
            page.pauseMedia();
        }
    }

    protected void hideProgress() {
        notifyHostUpdated();
    }

    private boolean isAudioPaused() {
        return getPlaybackState() == PlaybackState.PAUSED;
    }

    private boolean isPageScrollEnabled() {
        return !isPaged();
    }

    private boolean shouldAutoStart() {
        return isAutoPlayEnabled();
    }

    /**
     * True in single-pane layouts.
     */
    private boolean isSecondBarHidden() {
        return secondaryPager == null;
    }

    private void replayCurrentAudio() {
        showAndInitializePlayer(true);
    }

    /**
     * Makes the chapter current; the player is not used.
     */
    private void setPlayerChapter(AudioService player, BookDocument book, int chapterNumber) {
        Chapter chapter = book.getChapter(chapterNumber);
        if (chapter != null) {
            setCurrentSegment(chapter);
        }
    }

    private void setPlayerEnabled(boolean enabled) {
        transportEnabled = enabled;
        if (audioControl != null) {
            audioControl.setEnabled(enabled);
        }
    }

    private Chapter getSecondarySelection() {
        Binding binding = getCurrentFrame();
        return (binding != null) ? binding.getChapter() : null;
    }

    /**
     * Offset of the selected chapter, or -1.
     */
    private int getNextPageNumber(BibleSession library) {
        Chapter chapter = getSelectedVerse();
        return (chapter != null) ? chapter.getOffset() : -1;
    }

    /**
     * The verse that playback starts at when one is chosen (the id updateSegmentPosition seeks to).
     */
    private String getSegmentId(Chapter chapter, Segment segment) {
        // E.g. chapter 3 with segment index 2 gives "3:2", and "3:" without a segment.
        if (getLibrary().isVerseSelected()) {
            return getLibrary().getSelectedVerseId();
        }
        return chapter.getNumber() + ":" + ((segment != null) ? segment.getIndex() : "");
    }

    private FilesetVariant resolveMediaSource(Segment segment) {
        return getSourceFor(segment.getPrimaryTrack());
    }

    private void findAudioFile(Segment segment, FindCallback callback) {
        MediaItem media = segment.getPrimaryTrack();
        locateAudioFile(new AudioRequest(getCurrentBook(), getSourceFor(media), media, null), callback);
    }

    private void resetFileState() {
        hideProgress();
        setAudioDownloadNeeded(false);
    }

    private void clearCurrentPlayback() {
        hideProgress();
        AudioController controller = getAudioController();
        if (controller != null) {
            controller.reset();
        }
    }

    /**
     * Polls every getProgressInterval ms on a daemon timer.
     */
    private void registerDownload(DownloadItem download) {
        Timer timer = new Timer(true);
        timer.schedule(new PollTask(this, timer), getProgressInterval(), getProgressInterval());
    }

    private boolean canHideBars() {
        return bottomFrame != null;
    }

    private boolean areBarsVisible() {
        return (bottomFrame != null) && (bottomFrame.getVisibility() == View.VISIBLE);
    }

    private void showBars() {
        setBarsVisible(true);
    }

    private void hideBars() {
        setBarsVisible(false);
    }

    /**
     * Shows or hides the bars, and the tabs when there is more than one.
     */
    private void setBarsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (bottomFrame != null) {
            bottomFrame.setVisibility(visibility);
        }
        if ((tabLayout != null) && (tabLayout.getTabCount() > 1)) {
            tabLayout.setVisibility(visibility);
        }
        requestInsetsRefresh();
    }

    private void hideBar(ControlsHolder holder) {
        if (holder != null) {
            holder.getButtonRow().setVisibility(View.GONE);
            if (holder.getSeparator() != null) {
                holder.getSeparator().setVisibility(View.GONE);
            }
        }
    }

    private void clearPanels() {
        if (bottomBar2 != null) {
            bottomBar2.clearAnimation();
            bottomBar2.setVisibility(View.GONE);
        }
        hideStatusMessage();
    }

    private void resetControls() {
        setTransportEnabled(true);
        updateButtonVisibility();
    }

    private void showAudioBar() {
        if (bottomFrame != null) {
            bottomFrame.setVisibility(View.VISIBLE);
        }
        audioBar.clearAnimation();
        requestInsetsRefresh();
    }

    private void resetBottomState() {
        animating = false;
        hideStatusMessage();
        requestInsetsRefresh();
    }

    private void resetBarViews() {
        if (bottomBar2 != null) {
            bottomFrame.removeView(bottomBar2);
            bottomBar2 = null;
        }
    }

    private void refreshDisplay() {
        requestInsetsRefresh();
    }

    private void refreshBarLayout() {
        if (bottomFrame != null) {
            bottomFrame.requestLayout();
        }
        requestInsetsRefresh();
    }

    private void applyBarStyle() {
        if (primaryGesture != null) {
            setBarBackground(primaryGesture, getStyleColor("ui.bar.text-select", "background-color"));
        }
        if (audioSettings != null) {
            setBarBackground(audioSettings, getStyleColor("ui.bar.audio", "background-color"));
        }
    }

    private void refreshTextSettings() {
        notifyPagesChanged();
    }

    private void reloadPages(boolean smoothScroll) {
        refreshPagers();
        showCurrentPage(smoothScroll);
    }

    private void updatePagerLayout() {
        if (contentLayout != null) {
            contentLayout.requestLayout();
        }
    }

    /**
     * Repeat icon matching the stored mode.
     */
    private int getRepeatIconRes() {
        switch (getRepeatModeSetting()) {
            case REPEAT_SELECTION:
                return DrawableIds.repeat_selection;
            case REPEAT_PAGE:
                return DrawableIds.repeat_page;
            case REPEAT_OFF_STOP_AT_END_OF_PAGE:
                return DrawableIds.repeat_off_stop_at_end_of_page;
            default:
                return DrawableIds.repeat_off_continue_to_next_page;
        }
    }

    void showAudioNotFound(String fileName) {
        showErrorToast(getLocalizedString("Audio_File_Not_Found") + " " + fileName);
    }

    void showAudioLocationFailed() {
        showErrorToast(getLocalizedString("Audio_Fail_DBT_Location"));
    }

    /**
     * No audio item is still preparing: the progress shown while polling goes away.
     */
    static void onPollFinished(AudioReaderFragment fragment) {
        fragment.hideProgress();
    }

    /**
     * Runs 100 ms after onPollFinished: the prepared current item starts.
     */
    static void afterPollFinished(AudioReaderFragment fragment) {
        fragment.onAudioSessionReady();
    }

    /**
     * A path in the audio media folder named after the reference, with a number added when that
     * name is taken, e.g. "ENG.JHN.3.16 (1).m4a".
     */
    private String createUniqueMediaPath(LookupOptions options, String extension) {
        // Resolves the folder first.
        String folder = getDisplayManager().getMediaFolder("audio");
        String fileName = FileUtils.makeUnique(folder, buildMediaBaseName(options) + "." + extension);
        return FileUtils.joinPath(folder, fileName);
    }

    private String buildMediaBaseName(LookupOptions options) {
        return options.getRefString();
    }

    private void logEvent(String type, LookupOptions reference) {
        AnalyticsEventShareContent event = new AnalyticsEventShareContent();
        event.withAttribute("type", type);
        event.withAttribute("reference", reference != null ? reference.getRefString() : "");
        getReaderApp().getLanguageRegistry().trackShareContent(event);
    }

    private String getShareTitle() {
        return getLocalizedString("Share_Via");
    }

    private int getDefaultTextSize() {
        return getConfig().getTextSize();
    }

    /**
     * The bar's button row fades in over 300 ms.
     */
    private void startFadeIn(ControlsHolder bar, SettingList settings) {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300L);
        bar.getButtonRow().startAnimation(fadeIn);
    }

    /**
     * True when the book now shown has page layouts of its own.
     */
    private boolean hasLayoutEntries() {
        BookDocument book = getCurrentBook();
        return (book != null) && book.hasLayoutEntries();
    }

    /**
     * Picture stories in paged mode turn their pages over 1000 ms, so the fade used while playing
     * can be seen; other pages keep the pager's own duration.
     */
    private void applyScrollerDuration() {
        if (mediaController != null) {
            boolean slow = isPaged() && BookDocument.isPictureStoryDocument(getCurrentBook2());
            mediaController.setScrollDuration(slow ? 1000 : 0);
        }
    }

    private void addTopBorderRow(LinearLayout layout) {
        topBorder = addBorder(layout, LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(BORDER_SIZE));
    }

    private void addBottomBorderRow(LinearLayout layout) {
        bottomBorder = addBorder(layout, LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(BORDER_SIZE));
    }

    private void addLeftBorder(LinearLayout layout) {
        leftBorder = addBorder(layout, dpToPx(BORDER_SIZE), LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void addRightBorder(LinearLayout layout) {
        rightBorder = addBorder(layout, dpToPx(BORDER_SIZE), LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private View addBorder(LinearLayout layout, int width, int height) {
        View border = new View(getActivity());
        layout.addView(border, new LinearLayout.LayoutParams(width, height));
        return border;
    }

    /**
     * Colours the border views with the theme's "ui.border" background, light grey by default.
     */
    private void layoutBorderImages() {
        int color = ViewUtils.parseColorOrDefault(getConfig().resolveAttribute("ui.border", "background-color"), -3355444);
        for (View border : new View[] { topBorder, leftBorder, rightBorder, bottomBorder }) {
            if (border != null) {
                border.setBackgroundColor(color);
            }
        }
    }

    private int getTopBorderHeight() {
        return (topBorder != null) ? topBorder.getMeasuredHeight() : 0;
    }

    private int getLeftBorderWidth() {
        return (leftBorder != null) ? leftBorder.getMeasuredWidth() : 0;
    }

    private void resetSecondaryPager() {
        secondaryPager = null;
        secondaryAdapter = null;
    }

    private LinearLayout createButtonRow() {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        return row;
    }

	/**
	 * Polling thread that drives highlighting and progress. It sends messages to messageHandler,
	 * which handles them on the main thread.
	 */
	private class ToolbarUpdater implements Runnable {
		/**
		 * Set from the main thread and read by the worker, so it is atomic.
		 */
		private final AtomicBoolean stopped = new AtomicBoolean(false);

		public void stop() {
			stopped.set(true);
		}

		@Override
		public void run() {
			// Ticks every 20 ms while repeating a selection, otherwise 50 ms; e.g. at 50 ms
			// messages 0 and 1 go every 200 ms. The cover flag and bar visibility are read once
			// when the thread starts.
			int frequency = AudioReaderFragment.this.getRepeatModeSetting() == RepeatMode.REPEAT_SELECTION ? 20 : 50;
			Chapter chapter = AudioReaderFragment.this.getCurrentFrame().getChapter();
			boolean hasBackground = chapter != null && (chapter.getCoverImage() != null) && chapter.getCoverImage().getMode() != InsetsMode.NONE;
			boolean panelVisible = audioBar != null
					&& audioBar.getVisibility() == View.VISIBLE;
			int count = 0;

			while (!stopped.get()) {
				// messages 0 and 1 are sent on every fourth tick, message 2 on each tick
				if (count == 0) {
					messageHandler.sendEmptyMessage(0);

					if (hasBackground) {
						messageHandler.sendEmptyMessage(1);
					}
				}
				if (panelVisible) {
					messageHandler.sendEmptyMessage(2);
				}

				try {
					Thread.sleep(frequency);
				} catch (InterruptedException ignored) {
				}

				if (++count == 4) {
					count = 0;
				}
			}
		}
	}
}
