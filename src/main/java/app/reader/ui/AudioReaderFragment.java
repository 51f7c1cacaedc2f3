package app.reader.ui;

import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.IconSpec;
import app.audio.MediaItem;
import app.audio.TextSize;
import app.media.AudioPlayTracker;
import app.common.CommonDrawableIds;
import app.common.PlayTrackerData;
import app.datamanager.DrawableIds;
import app.datamanager.StringIds;
import app.download.AudioController;
import app.download.AudioEventListener;
import app.download.AudioItem;
import app.download.AudioRequest;
import app.html.StringUtils;
import app.media.compose.AudioFileRequest;
import app.media.compose.AudioService;
import app.media.compose.LookupCallback;
import app.media.compose.PlaybackState;
import app.media2.ViewUtils;
import app.player.Action;
import app.player.AudioBarPanel;
import app.player.AudioPlayerController;
import app.player.AudioProgress;
import app.player.FindCallback;
import app.player.PlayButton;
import app.playback.RepeatMode;
import app.reader.model.BookReference;
import app.reader.model.ItemRange;
import app.reader.pager.PlaylistSource;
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

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;

import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;

/**
 * Reader screen with one or two page pagers and an audio bar. It reacts to pager size changes and
 * audio focus changes.
 */
public class AudioReaderFragment extends BaseReaderFragment implements CustomViewPager.OnSizeChangeListener, AudioManager.OnAudioFocusChangeListener {
    private BookDocument currentBook;
    private String bookKey;
    private View rootView;
    private View separatorHandle;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private AudioPlayerController audioPlayerController;
    private PlaylistSource primaryAdapter;
    private PlaylistSource secondaryAdapter;
    private LinearLayout pagerContainer;
    private LinearLayout contentLayout;
    private float dividerPosition;
    private Field reflectedField;
    private int dividerOffset;
    private AudioBarPanel audioBarPanel;
    private long lastUpdateTime;
    private LinearLayout audioBar;
    private float startOffsetX;
    private float scrollPosition;
    private LinearLayout bottomBar;
    private FrameLayout bottomFrame;
    private TextView titleView;
    private View emptyView;
    private PlayButton audioControl;
    private View errorView;
    private AppCompatImageButton firstButton;
    private View dividerView;
    private AppCompatImageButton rewindButton;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton restartButton;
    private String currentFileName;
    private AppCompatImageButton fastForwardButton;
    private ItemRange loopHistory;
    private AppCompatImageButton previousButton;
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
    private ControlsHolder primaryGesture;
    private ControlsHolder secondaryGesture;
    private int activeBookIndex = -1;
    private boolean splitScreen = false;
    private boolean controlsVisible = true;
    private int currentPageIndex = 0;
    private PlaybackLoader listener = null;
    private TextToken currentItem = null;
    private String currentSegmentId = null;
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private AudioEventListener audioCallback = null;
    private ChapterFragment.Listener chapterListener = null;
    private boolean isPageChanging = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isLoading = false;
    private int currentBookIndex = 0;
    private boolean audioStarted = false;
    private BookReference previousReference = null;
    private BookReference nextReference = null;
    private int accumulatedSwipe = 0;
    private boolean configurationChanging = false;
    private boolean audioFocusHeld = false;
    /**
     * Runs on the main looper. Code 0 resets the player, 1 refreshes the menu and 2 updates the
     * audio position. Other codes are ignored.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    resetPlayer(AudioReaderFragment.this);
                    break;
                case 1:
                    refreshMenu(AudioReaderFragment.this);
                    break;
                case 2:
                    updateAudioPosition(AudioReaderFragment.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The message view is cleared even when the message is empty or there is no page fragment.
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
     * Operation 1 shows the selection and operation 2 plays the copied file. Any other value
     * copies the file but does nothing when the copy succeeds. outputPath is fixed before the copy
     * so the success branches use the same path the copy wrote to.
     */
    private void requestAudioFile(LookupOptions audioRequest, String filePath, int operation) {
        String outputPath = getOutputFilePath(audioRequest, operation);
        LookupCallback findListener = new LookupCallback() {
            @Override
            public void onProgress(String fileName, int progress) {
            }

            @Override
            public void onSuccess(String filePath) {
                switch (operation) {
                    case 1:
                        hideProgressDialog();
                        showSelection(AudioReaderFragment.this, outputPath, audioRequest);
                        break;
                    case 2:
                        playDownloadedFile(AudioReaderFragment.this, audioRequest, outputPath);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(String fileName) {
                hideProgressDialog();
            }
        };
        // A content URI is turned into a file path before the copy, because copyAudioFile is given
        // a path string.
        if (filePath.startsWith("content://")) {
            Uri uri = Uri.parse(filePath);
            getUriHelper().prepare();
            filePath = getUriHelper().getFilePath(uri);
        }
        Binding currentSection = getCurrentFrame();
        Chapter chapter = currentSection.getChapter();
        getAudioFileManager().copyAudioFile(audioRequest, chapter.getSegment(),
                filePath, outputPath, findListener, true);
    }

    /**
     * A null book gives -1.
     */
    private int findBookIndex(BookDocument book) {
        if (book != null) {
            return getItemPosition(book, getSelectedVerse());
        } else {
            return -1;
        }
    }

    private boolean canResume() {
        return isAudioPaused();
    }

    /**
     * The fragment is looked up when the 100 ms delay ends, not when the call is made, so it may
     * be gone by then.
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

    private void logAudioPlayAnalytics(AudioItem audioItem) {
        AudioService audioService = audioItem.getPlayer();
        // Play and duration events are only attached when analytics is on and the player tracks
        // events.
        if (getThemeSettings().getAnalyticsSettings().isEnabled() && audioService.isTrackingEnabled()) {
            BibleSession bookService = getLibrary();
            BookDocument currentBook = bookService.getCurrentBook();
            Document primaryDoc = bookService.getDocument(currentBook);
            MediaItem audioSource = audioItem.getMedia();
            if ((primaryDoc != null) && (audioSource != null)) {
                String languageCol = primaryDoc.getCollectionId();
                Chapter currentVerse = getSelectedVerse();
                FilesetVariant m = getFileset(audioSource);
                String damId = "";
                // The id falls back to the media id when there is no fileset or its note is empty.
                if (m != null) {
                    damId = m.getNote();
                }
                if (StringUtils.isEmpty(damId)) {
                    damId = audioSource.getId();
                }
                // Streamed filesets report "server" and everything else reports "local".
                String access = getFilesetManager().isStreamed(m) ? "server" : "local";
                String bookAbbrev;
                // The short name is used when the book has no abbreviation.
                if (currentBook.hasAbbreviation()) {
                    bookAbbrev = currentBook.getAbbreviation();
                } else {
                    bookAbbrev = currentBook.getShortName();
                }
                AnalyticsEventAudioPlay audioPlayEvent = new AnalyticsEventAudioPlay();
                audioPlayEvent.withAttribute("damId", damId)
                        .withAttribute("access", access)
                        .withAttribute("bookCol", languageCol)
                        .withAttribute("bookId", currentBook.getId())
                        .withAttribute("bookAbbrev", bookAbbrev)
                        .withAttribute("chapter", currentVerse.getOffsetText());
                AnalyticsEventAudioDuration audioDurationEvent = new AnalyticsEventAudioDuration();
                audioDurationEvent.withAttribute("damId", damId)
                        .withAttribute("bookCol", languageCol)
                        .withAttribute("bookId", currentBook.getId())
                        .withAttribute("bookAbbrev", bookAbbrev)
                        .withAttribute("chapter", currentVerse.getOffsetText());
                audioService.getEventTracker().withPlayEvent(audioPlayEvent).withDurationEvent(audioDurationEvent);
            }
        }
    }

    private void showAudioStatus(TextToken textToken) {
        if (textToken != null) {
            showStatusMessage(textToken.getReference());
        }
    }

    /**
     * The polling period is the limit split into equal steps, for example 60000 ms over 6 steps
     * polls every 10000 ms. This is integer division, so a step count of zero throws, and a limit
     * smaller than the step count gives a period of 0, which Timer.schedule rejects. The timer is
     * a daemon, so it does not keep the process alive.
     */
    private void startSleepTimer(int AUDIO_TIME_LIMIT) {
        Timer timer = new Timer(true);
        final long CHECK_INTERVAL = AUDIO_TIME_LIMIT / getTimerSettings().getStepCount();
        timer.schedule(new PollTask(this, timer), CHECK_INTERVAL, CHECK_INTERVAL);
    }

    /**
     * In landscape the pager's height is the size that matters, otherwise its width.
     */
    private int getPagerSize() {
        if (isLandscape()) return primaryPager.getMeasuredHeight();
        return primaryPager.getMeasuredWidth();
    }

    /**
     * Sizes under 30 are measured pixels, so this check only means something after layout.
     */
    private boolean isPagerTooSmall() {
        return (isLandscape() && (secondaryPager.getMeasuredHeight() < 30)) ||
                (isPaged() && (secondaryPager.getMeasuredWidth() < 30));
    }

    private void expandPager() {
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) secondaryPager.getLayoutParams();
        params.weight = 1f;
        secondaryPager.setLayoutParams(params);
        updatePagerLayout();
    }

    /**
     * The bar shows PREPARING before the lookup starts. The retry action is stored so a later
     * retry can run context again.
     */
    private void prepareAndPlay(AudioItem audioItem, Action context) {
        AudioFileListener callback = new AudioFileListener(this, audioItem);
        showAudioBarState(PlaybackState.PREPARING);
        FilesetVariant alternativeMedia = getFileset(audioItem.getMedia());
        AudioRequest d = new AudioRequest(getCurrentBook(), alternativeMedia, audioItem.getMedia(), audioItem);
        d.setRetryAction(context);
        locateAudioFile(d, callback);
    }

    /**
     * The size defaults to NORMAL when no setting is stored.
     */
    private TextSize loadAudioButtonSize() {
        String buttonSize = getSettings().getString("audio-play-button-size",
                TextSize.NORMAL.getValue());
        return TextSize.fromValue(buttonSize);
    }

    /**
     * Same 30 pixel check as isPagerTooSmall, applied to the primary pager.
     */
    private boolean isControlTooSmall() {
        return (isLandscape() && (primaryPager.getMeasuredHeight() < 30)) ||
                (isPaged() && (primaryPager.getMeasuredWidth() < 30));
    }

    /**
     * The page fragment is looked up after the 100 ms delay, for the same reason as
     * postPlaybackRefresh.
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
     * The steps run in order: store the tab, stop audio, clear the playlists, then select the new
     * binding. This keeps the old tab's audio from playing on against the new binding. Nothing
     * happens when there is no library.
     */
    private void updateAfterTabChange(int tabPosition) {
        BibleSession service = getLibrary();
        if (service != null) {
            service.setSelectedTab(0, tabPosition);
            Log.d("AB-BookFragment", "updateAfterTabChange " + tabPosition);
            stopPlaybackAndReset();
            clearPlaylists();
            Binding currentSection = getCurrentFrame();
            getAudioFileManager().selectBinding(currentSection);
            showAudioBarState(PlaybackState.PAUSED);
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

    private void hideStatusMessage() {
        if (messageView != null) {
            messageView.setText("");
            messageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null fileset is treated as app assets. Kinds not listed in the switch never call
     * findListener, so the caller gets no answer at all.
     */
    private void locateAudioFile(AudioRequest audioRequest, FindCallback findListener) {
        FilesetVariant dataset = audioRequest.getFileset();
        FilesetKind datasetType = FilesetKind.ASSETS;
        if (dataset != null) {
            datasetType = dataset.getKind();
        }
        Log.d("AB-Audio", "Find file #" + audioRequest.getNumber());
        switch (datasetType) {
            case DOWNLOAD:
            case FOLDER:
            case FCBH:
                MediaItem sourceMedia = audioRequest.getMedia();
                Document primaryDoc = getPrimaryLocation();
                LookupOptions lookupOptions = new LookupOptions(
                        primaryDoc.getCollectionId(), audioRequest.getBook().getId(), audioRequest.getChapterNumber());
                boolean isAvailable = getAudioFileManager().hasAudioFile(sourceMedia, lookupOptions);
                // The found flag is set before either callback runs, so listeners can read it.
                audioRequest.setFound(isAvailable);
                if (isAvailable) {
                    Log.d("AB-Audio", "Find file #" + audioRequest.getNumber() + ": Already have path to file on device");
                    findListener.onFileFound(audioRequest);
                } else {
                    Log.d("AB-Audio", "Find file #" + audioRequest.getNumber() + ": Search for file on device");
                    new DownloadTask(audioRequest, findListener).execute();
                }
                break;
            case ASSETS:
                Log.d("AB-Audio", "Find file #" + audioRequest.getNumber() + ": Look in app assets");
                findListener.onFileFound(audioRequest);
                break;
            default:
                break;
        }
    }

    private float getAudioSpeed() {
        return getThemeSettings().getPreferences().getFloat("audio-speed");
    }

    private boolean isPlayingNow() {
        return (getPlaybackState() == PlaybackState.PLAYING);
    }

    private void updateIconColors() {
        int playButtonColor = getThemeColor("ui.bar.audio.play.icon");
        if (audioControl != null) {
            audioControl.setIconColor(playButtonColor);
        }
        int iconColor = getThemeColor("ui.bar.audio.icon");
        setButtonIcon(firstButton, getFirstIconRes(), iconColor);
        setButtonIcon(restartButton, getRestartIconRes(), iconColor);
        setButtonIcon(nextButton, getNextIconRes(), iconColor);
        setButtonIcon(rewindButton, getRewindIconRes(), iconColor);
        setButtonIcon(fastForwardButton, getForwardIconRes(), iconColor);
        setButtonIcon(previousButton, getPreviousIconRes(), iconColor);
        setButtonIcon(bookmarkButton, CommonDrawableIds.bookmarkIcon, iconColor);
        setButtonIcon(centerButton, DrawableIds.centerIcon, iconColor);
        if (audioSettingsButton != null) {
            // The audio settings button shows the repeat icon.
            setButtonIcon(audioSettingsButton, getRepeatIconRes(), iconColor);
        }
        if (repeatControl != null) {
            repeatControl.setImageColor(iconColor);
        }
    }

    /**
     * Finds the audio for the current segment, then hands its path to requestAudioFile.
     * Unavailable is handled the same as not found.
     */
    private void downloadAudioFile(LookupOptions downloadRequest, int operation) {
        FindCallback downloadListener = new FindCallback() {
            @Override
            public void onFileNotFound(AudioFileRequest downloadTask) {
                hideProgressDialog();
                // The retry re-enters onFileFound with the same task, so a download that succeeds
                // can continue with the copy. The cast below requires the task to be an
                // AudioRequest.
                downloadTask.setRetryAction(new Action() {
                    @Override
                    public void perform() {
                        onFileFound(downloadTask);
                    }
                });
                promptDownload((AudioRequest) downloadTask);
            }

            @Override
            public void onFileFound(AudioFileRequest downloadTask) {
                String filePath = downloadTask.getMedia().getFilePath();
                requestAudioFile(downloadRequest, filePath, operation);
            }

            @Override
            public void onFileError(AudioFileRequest downloadTask) {
                hideProgressDialog();
                showMessage(downloadTask.getMedia().getErrorMessage());
            }

            @Override
            public void onFileUnavailable(AudioFileRequest downloadTask) {
                onFileNotFound(downloadTask);
            }
        };
        Binding currentFrame = getCurrentFrame();
        Segment segment = currentFrame.getChapter().getSegment();
        findAudioFile(segment, downloadListener);
    }

    private Binding createPlaybackFromBook() {
        Chapter currentChapter = getSelectedVerse();
        BibleSession bibleService = getLibrary();
        Document primaryDoc = getPrimaryLocation();
        Binding audioSection = bibleService.createBinding(primaryDoc,
                getActiveBook(), currentChapter);
        if (audioSection != null) {
            getReaderSession().setBinding(audioSection);
        }
        return audioSection;
    }

    /**
     * wasPlaying is read before releaseResources so the delayed refresh reflects the state at
     * completion. When the chapter is missing, only the stop happens.
     */
    private void onPlaybackCompleted(AudioService player, BookDocument book, int chapterNumber) {
        PlaybackState playbackState = getPlaybackState();
        boolean wasPlaying = (playbackState == PlaybackState.PLAYING);
        releaseResources();
        if (AudioController.isActive(player)) {
            player.stop();
        }
        Chapter chapter = book.getChapter(chapterNumber);
        if (chapter != null) {
            Segment segment = chapter.getSegment();
            if (segment != null) {
                // CONTINUE_FROM_PREVIOUS leaves playback as it is. PLAY_FILE also reloads the page
                // content. Every other mode, and a missing segment, just resumes.
                switch (segment.getPlayMode()) {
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

    private void applyBarBackground() {
        if (hasControlsRow()) {
            if (canUseDualPane()) {
                // An alpha of 60 out of 255 gives about 24% black behind the bar, the message and
                // the bottom bar.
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
                String backgroundColor = getThemeSettings().getStylePropertyValue("ui.bar.audio", "background-color");
                if (StringUtils.isNotEmpty(backgroundColor)) {
                    // This expects "#RRGGBB" and forces full opacity, for example "#336699"
                    // becomes "#FF336699".
                    String parsedColor = backgroundColor.replace("#", "#" + "FF");
                    audioBar.setBackgroundColor(Color.parseColor(parsedColor));
                }
            }
            updateIconColors();
        }
    }

    /**
     * The fallback order is the loaded book's id, then the stored key, then the "book-id"
     * argument. The result is "" when none of them exist.
     */
    private String getBookId() {
        BookDocument book = getCurrentBook();
        if (book != null) {
            return book.getId();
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
     * Positions more than 10000 ms away use the long seek step label.
     */
    private int chooseSeekStep(long remaining) {
        if (remaining > 10000L) {
            return StringIds.seekStepLong;
        }
        return StringIds.seekStepShort;
    }

    private boolean hasActiveGesture() {
        return (primaryGesture != null) && (primaryGesture.isActive());
    }

    private void setAudioListener(AudioService player) {
        if (player != null) {
            player.setListener(createPlayerListener());
        }
    }

    private void stopPlayerUi() {
        ChapterFragment pageFragment = getCurrentPageFragment();
        if (pageFragment != null) {
            pageFragment.clearHighlights();
        }
    }

    /**
     * Dual-pane mode always uses white, ignoring the theme color.
     */
    private int getThemeColor(String textStyle) {
        if (canUseDualPane()) {
            return Color.WHITE;
        }
        String textColor = getThemeSettings().getStylePropertyValue(textStyle, "color");
        return ViewUtils.parseColorOrDefault(textColor, Color.GRAY);
    }

    /**
     * Picks the icon closest to 24 dp and falls back to the default icon when nothing fits.
     */
    private BitmapDrawable createButtonIcon(TabSetup drawable) {
        int iconSize = dpToPx(24);
        IconSpec iconSpec = drawable.getIcons().getBestFit(iconSize, iconSize);
        if (iconSpec == null) iconSpec = drawable.getIcons().getDefault();
        Bitmap bitmap = ViewUtils.loadAssetBitmap(getAppContext(), iconSpec.getFilename());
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

    private void applyTextStyle(AudioService service) {
        if (service != null) {
            PlayTrackerData trackerData = getHostActivity().getTrackerData();
            service.setPlayTracker(new AudioPlayTracker(trackerData));
        }
    }

    /**
     * The id is the container's child count plus 453543, so two pagers added to the same container
     * get different ids, 453543 and then 453544. A pager can be swiped unless the library locks
     * swiping.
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
     * A stored duration of 0 means unknown. In that case an audio-backed segment takes the
     * player's duration and may cache it on the audio file. Non-audio segments use 5000 ms or
     * their own length. A chapter without a segment gives 0.
     */
    private long getSegmentDuration(Chapter chapter) {
        long duration = 0l;
        Segment segment = chapter.getSegment();
        if (segment != null) {
            duration = segment.getDuration();
            if (duration == 0) {
                if (segment.usesAudioFile()) {
                    AudioService audioService = getAudioPlayer();
                    if (audioService != null) {
                        duration = audioService.getDuration();
                        if (segment.shouldStoreDuration()) {
                            segment.getAudioFile().setDuration(duration);
                        }
                    }
                } else if (segment.isDefaultLength()) {
                    duration = 5000;
                } else {
                    duration = segment.getLength();
                }
            }
        }
        return duration;
    }

    /**
     * The book is marked opened even when the switch does not happen. Selection only moves when
     * the first page of the next book has audio.
     */
    private void moveToNextBook(boolean shouldPlay) {
        BibleSession bookService = getLibrary();
        BookDocument nextBook = bookService.getDocument(getActiveBook()).getNextBook(getActiveBook());
        if (nextBook != null) {
            getLibrary().markBookOpened(nextBook);
            List<Chapter> pages = getPageList(nextBook);
            if ((pages != null) && (!pages.isEmpty())) {
                Chapter firstChapter = pages.get(0);
                if (firstChapter.hasAudio()) {
                    getLibrary().setSelectedBook(nextBook);
                    setCurrentSegment(firstChapter);
                    showCurrentPage(true);
                    showAndInitializePlayer(shouldPlay);
                }
            }
        }
    }

    /**
     * Borders need theme support and a bordered binding. The page setting defaults to on.
     */
    private boolean isBorderEnabled() {
        if (getThemeSettings().isBorderSupported()) {
            Binding currentBinding = getLibrary().getCurrentBinding();
            boolean enabled = getLibrary().isBorderBinding(currentBinding);
            if (enabled) {
                enabled = getPageSettings().getBoolean("border-enabled", true);
            }
            return enabled;
        }
        return false;
    }

    /**
     * The EnumSet drops duplicates, so a default mode equal to one of the fixed modes appears
     * once. REPEAT_SELECTION is only offered when the chapter has verse timings and a selection.
     */
    private void updateRepeatControl() {
        boolean showRepeatMode = isAudioRepeatEnabled();
        if (showRepeatMode) {
            EnumSet repeatModes = EnumSet.noneOf(RepeatMode.class);
            Binding currentFrame = getCurrentFrame();
            BookDocument currentBook = currentFrame.getBook();
            Chapter currentSelection = currentFrame.getChapter();
            RepeatMode mode = getLibrary().getDefaultRepeatMode(currentBook, currentSelection);
            repeatModes.add(mode);
            repeatModes.add(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE);
            repeatModes.add(RepeatMode.REPEAT_PAGE);
            if (currentSelection != null) {
                if (currentSelection.hasVerseTimings() &&
                        currentSelection.hasSelection()) {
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
            // When repeat is hidden but the speed control is shown, the button stays INVISIBLE to
            // keep its space. Otherwise it is GONE.
            int speedVisibility = (showSpeedControl) ? View.INVISIBLE : View.GONE;
            int visibility = (showRepeatMode) ? View.VISIBLE : speedVisibility;
            repeatControl.setVisibility(visibility);
        }
    }

    /**
     * Plays a generated segment that has no audio file of its own. The length is 5000 ms unless
     * the segment gives its own. If preparing throws, the player is released and nothing plays.
     */
    private void playSegment(Segment segment) {
        long duration = 5000l;
        if (!segment.isDefaultLength()) {
            duration = segment.getLength();
        }
        AudioService audioService = createAudioPlayer(duration);
        setAudioListener(audioService);
        if (audioService != null) {
            try {
                final long durationCopy = duration;
                audioService.setPlaybackCallbacks(new AudioService.PlaybackCallbacks() {
                    @Override
                    public void onPrepared(AudioService audioPlayer) {
                        long currentDuration = audioPlayer.getDuration();
                        // Seeks so that only the last durationCopy ms are heard. For example, a
                        // 12000 ms player with a 5000 ms length starts at 7000. If the player is
                        // no longer than the length, startTime is 0 and no seek happens.
                        long startTime = Math.max(0, currentDuration - durationCopy);
                        if ((startTime > 0) && (startTime < currentDuration)) {
                            handlePlaybackProgress(AudioReaderFragment.this, audioPlayer, startTime);
                        }
                        AudioItem bookPage = resolveTabPage(AudioReaderFragment.this, audioPlayer);
                        bookPage.setGenerated(true);
                        bookPage.setLength(durationCopy);
                        Binding currentFrame = getCurrentFrame();
                        onItemLoaded(AudioReaderFragment.this, currentFrame.getChapter(), false);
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
     * The next section is only taken if it is in the same book, or if swiping between books is
     * enabled. Under autoPlay, a chapter without audio is skipped. The returned binding's chapter
     * is set to null whenever the page did not move, so callers can tell a refused move from a
     * missing section, which returns null.
     */
    private Binding advanceSegment(boolean shouldPlay, boolean autoPlay) {
        Binding nextSegment = getNextSectionAfterCurrent();
        if (nextSegment != null) {
            Chapter nextChapter = null;
            Chapter selectedChapter = null;
            Chapter segmentChapter = nextSegment.getChapter();
            BookDocument segmentBook = nextSegment.getBook();
            BookDocument currentBook = getActiveBook();
            if ((segmentBook == currentBook) || isFeatureEnabled("book-swipe-between-books")) {
                nextChapter = segmentChapter;
            }
            if (nextChapter != null) {
                if (nextChapter.hasAudio() || !autoPlay) {
                    getLibrary().setSelectedBook(nextSegment.getBook());
                    setCurrentSegment(nextChapter);
                    showCurrentPage(true);
                    if (nextChapter.hasAudio()) {
                        showAndInitializePlayer(shouldPlay);
                    }
                    selectedChapter = nextChapter;
                }
            }
            // This overwrites the binding's chapter with the chapter actually shown, which may be
            // null.
            nextSegment.setChapter(selectedChapter);
        }
        return nextSegment;
    }

    /**
     * The selected book is set even when the id is not found, in which case it becomes null.
     * Loading comes before indexing, and each runs only when needed.
     */
    private BookDocument selectBookById(String bookId) {
        BookDocument book = null;
        Document primaryDoc = getPrimaryLocation();
        if (primaryDoc != null) {
            book = primaryDoc.getBook(bookId);
            getLibrary().setSelectedBook(book);
            if (book != null) {
                if (!book.isLoaded()) {
                    getReaderSession().loadBook(primaryDoc,book);
                }
                if (book.needsIndex()) {
                    getReaderSession().buildIndex(primaryDoc, book);
                }
                getLibrary().markBookOpened(book);
            }
        }
        return book;
    }

    /**
     * A first timing token without an end time is closed at the player's duration. The start
     * position comes from the selected verse id first, then from the chapter's verse number for
     * verse-based books. Otherwise there is no seek.
     */
    private void updateSegmentPosition(Binding audioSection, Segment segment, AudioService audioPlayer) {
        if (segment.hasTimings()) {
            BibleSession bibleService = getLibrary();
            TextToken startToken = segment.getTimings().getFirst();
            if (!startToken.hasEndTime()) {
                startToken.setEndTime((int) audioPlayer.getDuration());
            }
            TextToken pageToken;
            if (bibleService.isVerseSelected()) {
                pageToken = segment.getTimings().findById(bibleService.getSelectedVerseId());
            } else if (BookDocument.isVerseBased(audioSection.getBook())) {
                int startVerse = audioSection.getChapter().getVerseNumber();
                pageToken = segment.getTimings().findByVerse(startVerse);
            } else {
                pageToken = null;
            }
            if (pageToken != null) {
                setPlayerPosition(audioPlayer, pageToken.getStartTime());
            }
        }
    }

    /**
     * Only acts in REPEAT_SELECTION mode. The history is replaced only when the current segment is
     * not already in it, so repeated calls for the same segment keep the existing loop.
     */
    private void startRepeatSelection() {
        RepeatMode repeatMode = getRepeatModeSetting();
        if (repeatMode == RepeatMode.REPEAT_SELECTION) {
            Binding currentSection = getCurrentFrame();
            Segment segment = findSegment(currentSection);
            String segmentId = getSegmentId(currentSection.getChapter(), segment);
            if ((loopHistory != null) && (loopHistory.contains(segmentId))) {
                return;
            }
            loopHistory = new ItemRange();
            loopHistory.add(segmentId);
        }
    }
}
