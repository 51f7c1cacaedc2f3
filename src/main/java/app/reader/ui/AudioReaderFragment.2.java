package app.reader.ui;

import app.media.compose.LookupCallback;
import app.media.compose.PathListener;
import app.media.compose.AudioService;
import app.media.compose.PlaybackController;
import app.media.compose.PlaybackState;
import app.download.AudioController;
import app.download.AudioItem;
import app.download.AudioEventListener;
import app.common.CommonDrawableIds;
import app.datamanager.DrawableIds;
import app.media2.ViewUtils;
import app.html.StringUtils;
import app.scripture.BookDocument;
import app.scripture.Binding;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.PlayMode;
import app.scripture.Segment;
import app.scripture.TextToken;
import app.ui.RepeatButton;
import app.xml.export.LayoutMode;
import app.pager.PlaylistSource;
import app.audio.RepeatMode;
import app.reference.BookReference;
import app.widget.AudioPlayerController;
import app.widget.AudioProgress;
import app.widget.MediaControllerView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.renvaren.app.android.common.components.CustomViewPager;

public class AudioReaderFragment extends BaseFragment implements CustomViewPager.PagerListener, AudioManager.OnAudioFocusChangeListener {
    private static final int SINGLE_FILE_SUSPEND_REFRESH_DELAY_MS = 2000;
    private static final int SCRIPTURE_COPY_MESSAGE_DELAY_MS = 1500;
    private static final int PANEL_SWIPE_DELTA_THRESHOLD = 4;
    private static final int BUTTON_ICON_SIZE_DP = 24;
    private static final int BUTTON_PADDING_DP = 12;
    private static final int REPEAT_COLOR_ACTIVE = 0xffB20000;
    private static final int REPEAT_COLOR_INACTIVE = Color.GRAY;
    private static final int PANEL_WEIGHT_PRIMARY = 1;
    private static final int PANEL_WEIGHT_SECONDARY = 0;


    private final Handler mainHandler2 = new Handler(Looper.getMainLooper());
    private RepeatButton repeatControl;
    private AppCompatImageButton shareButton;
    private AppCompatImageButton bookmarkButton;
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    private BookDocument currentBook;
    private LinearLayout contentLayout;
    private LinearLayout bottomBar;
    private LinearLayout bottomBar3;
    private FrameLayout bottomFrame;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private PlaylistSource primaryAdapter;
    private BookReference currentSelection = null;
    private BookReference activePlan = null;
    private int accumulatedSwipe = 0;
    private boolean autoPlay = false;
    private boolean transportEnabled = true;
    private int pageIndex;
    private TabLayout tabLayout;
    private LinearLayout audioBar;
    private AppCompatImageButton firstButton;
    private AppCompatImageButton fourthButton;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton nextButton2;
    private AppCompatImageButton prevButton;
    private AppCompatImageButton fastForwardButton;
    private AppCompatImageButton centerButton;
    private AudioPlayerController audioControl;
    private AudioProgress seekBar;
    private TextView elapsedLabel;
    private TextView durationLabel;
    private boolean isPageChanging = false;
    private AudioEventListener audioCallback = null;

    private long lastUpdateTime;
    private MediaControllerView mediaController;
    private String bookKey;
    private TextToken currentItem = null;
    private Field reflectedField;
    private boolean animating = false;
    private boolean configurationChanging = false;

    private int getRewindIconRes() {
        return DrawableIds.ic_skip_back;
    }

    /**
     * An unloaded book is loaded before it is selected. Returns null when there is no secondary
     * location or the id is not found.
     */
    private BookDocument openBookById(String bookId) {
        Document fragment = getSecondaryLocation();
        BookDocument book = null;
        if (fragment != null) {
            book = fragment.findBook(bookId);
            if (book != null) {
                if (!book.isLoaded()) {
                    getReaderSession().loadBook(fragment, book);
                }
                getLibrary().selectBook(book);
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
     * Runs one toolbar action against the player. Codes: 0 and 3 move to the chapter given by
     * createPlaybackFromBook or findNextPlayItem, 1 and 2 step to the previous or next timed token
     * in the current segment, and 4 and 5 skip back or forward by 10 in the player's own units. A
     * playing player is paused first, and the follow-up at the end depends on whether anything
     * moved.
     */
    private void skipToSegment(int action, AudioService player) {

        Binding binding = getCurrentFrame();
        BookDocument book = binding.getBook();
        Chapter oldChapter = binding.getChapter();
        Chapter newChapter;
        Segment segment = findSegment(binding);
        // Stays -1 when there is no current item, no segment, or the item is not in the segment's
        // tokens. Cases 1 and 2 rely on this sentinel.
        int itemIndex = -1;
        if (currentItem != null && segment != null) {
            itemIndex = segment.getTokens().indexOf(currentItem);
        }

        // Holds the chapter number, not a book number. Tokens are compared against it to decide
        // whether a jump stays inside the loaded chapter.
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
                        getLibrary().setCurrentBook(book);
                    }
                    setPlayerChapter(player, book, newBook);
                    // Changing book, or a book without timings, needs the player rebuilt.
                    // Otherwise the player can seek straight to the first token of the new
                    // chapter.
                    if (newBook2 || !book.hasTimings()) {
                        showAndInitializePlayer(playing);
                        changed = true;
                    } else {
                        Segment newSegment = findSegment(newFrame);

                        if (newSegment != null) {
                            if (newSegment.hasTokens()) {
                                TextToken newItem = newSegment.getTokens().findByChapter(newBook);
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
                // With itemIndex at -1 or 0 this is negative and nothing happens. When it is 0 or
                // more, itemIndex came from a non-null segment, so using segment unchecked below
                // is sound.
                int swipeFactor = itemIndex - 1;
                if (swipeFactor >= 0) {
                    if (segment.hasTokens()) {
                        TextToken newItem = (TextToken) segment.getTokens().get(swipeFactor);
                        int position = StringUtils.toInt(newItem.getChapterId());
                        // A token in the same chapter only seeks and highlights, and it leaves
                        // changed false. A token in another chapter switches the player's chapter
                        // first and counts as a change.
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
                    if (segment.hasTokens()) {
                        // With no current item, itemIndex is -1, so this is 0 and "next" lands on
                        // the first token.
                        int position = itemIndex + 1;
                        if (position < segment.getTokens().size()) {
                            TextToken newItem = (TextToken) segment.getTokens().get(position);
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
                        getLibrary().setCurrentBook(book);
                    }
                    setPlayerChapter(player, book, newBook);
                    if (newBook2 || !book.hasTimings()) {
                        // Unlike case 0, the rebuilt player is never started here, whatever the
                        // earlier playing state.
                        showAndInitializePlayer(false);
                        changed = true;
                    } else {
                        Segment newSegment = findSegment(newFrame2);
                        if (newSegment != null) {
                            if (newSegment.hasTokens()) {
                                TextToken newItem = newSegment.getTokens().findByChapter(newBook);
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
                    long curtime = player.skipBack(time);
                    // The skip may cross a chapter boundary. The page follows the chapter that
                    // holds the new time, but only when that chapter differs.
                    int newBook = book.getChapterNumberAt(curtime);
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
                    long curtime = player.skipForward(time);
                    int newBook = book.getChapterNumberAt(curtime);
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
        // A player paused above is resumed in one of two ways. After a real move, a delayed
        // refresh runs after 2000. Otherwise the session resumes at once. When nothing was
        // playing, only a move triggers the delayed page sync after 1500.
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
     * The order of the list sets the on-screen order. By icon, that is: previous chapter, skip
     * back, previous verse, play/pause, next verse, skip forward, next chapter.
     * createPlayPauseButton must run first so audioControl exists.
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
                // Clicks are ignored unless forwardPlayerClickable allows them.
                if (forwardPlayerClickable()) {
                    adjustPosition(0);
                }
            }
        });

        fourthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardPlayerClickable()) {
                    adjustPosition(1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardPlayerClickable()) {
                    adjustPosition(2);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardPlayerClickable()) {
                    adjustPosition(3);
                }
            }
        });

        nextButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardPlayerClickable()) {
                    adjustPosition(4);
                }
            }
        });

        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardPlayerClickable()) {
                    adjustPosition(5);
                }
            }
        });
    }

    private boolean isAudioRepeatEnabled() {
        Binding binding = getCurrentFrame();
        return isFeatureEnabled("audio-repeat-mode-button") && !BookDocument.isPictureStoryDocument(binding.getBook());
    }

    private RepeatMode getRepeatModeSetting() {
        RepeatButton btn = repeatControl;
        // A stored "repeat-mode" preference wins. Without one, the button's current mode is used,
        // and without the button REPEAT_OFF_CONTINUE_TO_NEXT_PAGE.
        RepeatMode defaultMode = btn != null ? btn.getRepeatMode() : RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        return RepeatMode.fromValue(getPreferences().getInt("repeat-mode", defaultMode.getValue()));
    }

    private boolean isAudioSpeedEnabled() {
        return isFeatureEnabled("settings-audio-speed") && AudioService.isSupported();
    }

    private void applyPlaybackSpeed(AudioService player) {
        if (player != null) {
            player.setCloseListener(createCloseListener());
        }
    }

    /**
     * Moves to the chapter from createPlaybackFromBook. It returns the frame with its chapter set
     * to the one actually shown, or null when no move happened. The return is null outright when
     * there is no frame. Crossing into another book is refused unless "book-swipe-between-books"
     * is enabled.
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
                // The last location is saved even when looping then skips the chapter for having
                // no audio.
                getReaderSession().setLastLocation(frame);
                // With loop set, chapters without audio are not shown. Without loop they are
                // shown, but the player is only set up when audio exists.
                if (chapter.hasAudio() || !loop) {
                    getLibrary().setCurrentBook(frame.getBook());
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

    private void downloadVideo(LookupOptions options, String file) {
        String folder = createUniqueMediaPath(options, "mp4");
        LookupCallback callback = new LookupCallback() {
            @Override
            public void onProgress(String current, int progress) {
                Log.d("Video", current + " " + progress);
            }

            @Override
            public void onSuccess(String path) {
                hideProgressDialog();
                forwardPlayback(folder, options);
            }

            @Override
            public void onFailure(String error) {
                hideProgressDialog();
            }
        };
        Binding binding = getCurrentFrame();
        BookDocument book = binding.getBook();
        Chapter chapter = book.getChapter(options.getChapterNumber());
        getDisplayManager().startDownload(options, chapter, file, folder, callback);
    }

    /**
     * A chapter that continues from the previous one inherits that chapter's continuity. The loop
     * walks back to the first chapter that does not continue. If it runs out of chapters, the
     * result is false.
     */
    private boolean isContinuousPlayback(Chapter chap) {
        Segment segment = chap != null ? chap.getSegment() : null;
        if (segment != null) {
            // Walk back through chapters that continue from the previous one
            while (segment != null && segment.getPlayMode() == PlayMode.CONTINUE_FROM_PREVIOUS) {
                chap = getCurrentBook2().getPreviousChapter(chap);
                if (chap != null) {

                    segment = chap.getSegment();
                } else {

                    segment = null;
                }
            }
        }

        return segment != null && segment.isContinuous();
    }

    private void handleSegmentChange(Binding binding, Segment segment, AudioService player) {

        // When the seek bar is shown but has no progress yet, the player is positioned from the
        // bar and the segment position is left untouched.
        if (shouldShowSeekBar(binding)) {
            if (!hasProgress()) {
                seekToProgress(seekBar.getProgress());
                return;
            }
        }

        updateSegmentPosition(binding, segment, player);
    }

    private void seekToProgress(int progress) {
        Chapter chapter = getCurrentFrame().getChapter();
        if (chapter != null) {
            AudioService player = getAudioPlayer();
            long duration = getChapterDuration(chapter);
            // Scales the seek bar position to a time. Doing it in double keeps small ratios from
            // truncating to 0. Example: progress 250 of max 1000 over a duration of 120000 gives
            // 30000. The label updates even when there is no player.
            int position = (int) ((double) progress / seekBar.getMax() * duration);
            if (player != null) {
                setPlayerPosition(player, position);
            }
            updatePositionLabel(position);
        }
    }

    private void syncCurrentPassage() {
        if (isPagerSwapped() != hasBorderImages()) {
            // configurationChanging is true only while layoutPanes runs.
            configurationChanging = true;
            layoutPanes(getLibrary().getPaneSettings());
            configurationChanging = false;
        }
    }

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
     * Gives p_View all the weight and w_View none. w_View's height (landscape) or width
     * (otherwise) is set to PANEL_WEIGHT_PRIMARY, which is 1. Both params must be
     * LinearLayout.LayoutParams or the casts throw.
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

    private void syncPanelsLayout() {
        // The secondary pager takes the weight and the primary pager is collapsed.
        swapPanelWeights(secondaryPager, primaryPager);
    }

    /**
     * Precedence: the book's "lock-orientation" feature, then a portrait requirement, then the
     * two-pane portrait rule. A null value leaves the current lock alone, and any value other than
     * portrait or landscape unlocks.
     */
    private void applyOrientationLock() {
        BookDocument book = getCurrentBook2();
        if (book != null) {
            String orientation = book.getFeatures().getString("lock-orientation");
            if (book.requiresPortrait()) {
                orientation = "portrait";
            }
            // Two-pane layouts may be restricted to portrait by the app definition
            if (getReaderApp().getConfig().getLayoutConfig().isTwoPanePortrait() && getPaneLayout() == LayoutMode.TWO_PANE) {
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
     * Transport is re-enabled before any action. Single-file picture documents are handled inside
     * this fragment. Other books send codes 0 and 3 to refresh calls and every other code to
     * skipByAction.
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
                skipByAction(action);
                break;
        }
    }

    private boolean hasControlsRow() {
        return audioBar != null;
    }

    /**
     * Does nothing without a seek bar, without a book, or when the state is OFF. A missing
     * controller counts as OFF. Paged picture stories update progress instead of the seek bar.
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

    private void updateTabColors() {
        int bgColor = getStyleColor("ui.book.tabs", "background-color");
        tabLayout.setBackgroundColor(bgColor);
        // The Dark theme uses a fixed indicator color instead of the style's tab color.
        if (getLibrary().getTheme().getName().equals("Dark")) {
            int indicatorColor = 0xffcccccc;
            tabLayout.setSelectedTabIndicatorColor(indicatorColor);
        } else {
            int indicatorColor = getStyleColor("ui.book.tabs", "color");
            tabLayout.setSelectedTabIndicatorColor(indicatorColor);
        }
        // All three states use the same color, so icon and text tint do not change with the
        // checked state.
        int[] checkedState = new int[]{-android.R.attr.state_checked};
        int[] uncheckedState = new int[]{android.R.attr.state_checked};
        int[] defaultState = new int[]{};
        int[][] states = new int[][]{checkedState, uncheckedState, defaultState};
        int iconColor = ViewUtils.parseColorOrDefault(getAppDefinition().getStyleProperty("ui.book.tabs.icon", "color"), 0xff000000);
        int[] iconColors = new int[]{iconColor, iconColor, iconColor};
        ColorStateList iconColorStateList = new ColorStateList(states, iconColors);
        tabLayout.setTabIconTint(iconColorStateList);
        int textColor = ViewUtils.parseColorOrDefault(getAppDefinition().getStyleProperty("ui.book.tabs.text", "color"), 0xff000000);
        int[] textColors = new int[]{textColor, textColor, textColor};
        ColorStateList textColorStateList = new ColorStateList(states, textColors);
        tabLayout.setTabTextColors(textColorStateList);
        for (int i = PANEL_WEIGHT_SECONDARY; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tintTab(tab, iconColor, textColor);
            }
        }
    }

    private ImageButton createPauseButton() {
        int color = DrawableIds.ic_pause;
        centerButton = createToolbarButton(color, 0, 10);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAudioCallback().onPauseClicked();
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
                getAudioCallback().onPlayClicked();
            }
        });
        return bookmarkButton;
    }

    private void createPlayPauseButton() {
        audioControl = createPlayPauseControl(14, 10);
        audioControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerTogglePlayback();
            }
        });
    }

    private String getPaneStyleName(CustomViewPager pager) {
        if (getPaneLayout() == LayoutMode.TWO_PANE) {
            if (pager == primaryPager) {
                return "ui.pane1";
            }
            return "ui.pane2";
        }
        return "ui.background";
    }

    private void openSegment(AudioService player, TextToken segId) {
        if (segId != null) {
            setPlayerPosition(player, segId.getTime());
        }

        // currentItem is replaced even when segId is null. Only the seek is skipped in that case.
        currentItem = segId;
        highlightItem(segId, 2);
    }

    private void setAudioNavigationVisible(boolean visible) {
        getReaderApp().setAudioNavigationVisible(visible);
    }

    private void disablePagerSwipe() {
        primaryAdapter.setPagingDisabled(true);
        primaryPager.setSwipeable(false);
    }

    /**
     * isPageChanging is true only while the pager is moved from here. A smooth scroll also
     * schedules a position notice with a delay of 1000. audioCallback must be set before this is
     * called, since it is used unchecked.
     */
    private void showCurrentPage(boolean smoothScroll) {
        if (primaryPager != null) {
            if (smoothScroll) {
                int delay = 1000;
                notifyPositionChanged(delay);
            }
            isPageChanging = true;
            BookDocument book = getCurrentBook2();
            int index = findBookIndex(book);
            primaryPager.setCurrentItem(index, smoothScroll);

            ComposeCallback fragment = primaryAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.refreshView();
            }
            if (secondaryPager != null) {
                syncRightPager(smoothScroll);
            }
            isPageChanging = false;
            audioCallback.onBookChanged(book);
        }
    }

    private AudioService createPlayer() {
        PlaybackController pm = getPlaybackController();
        Context context = getContext();
        AudioService player = pm.createPlayer(context);
        applyTextStyle(player);
        setAudioListener(player);
        PathListener listener = new PathListener() {
            @Override
            public void onPathFound(String path) {
                // Both notification actions map to a toggle, so the notification and the in-app
                // button stay on one code path.
                if (path.equals("androidx.media3.ui.notification.play")) {
                    triggerTogglePlayback();
                } else if (path.equals("androidx.media3.ui.notification.pause")) {
                    triggerTogglePlayback();
                }
            }
        };
        pm.setListener(listener);
        return player;
    }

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
                        }
                    }
                } else {
                    player.release();
                }
            }

        };
        return listener;
    }

    private AppCompatImageButton createNavButton(int id, int resId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AppCompatImageButton btn = new AppCompatImageButton(activity);
            int iconSize = BUTTON_ICON_SIZE_DP;
            int buttonSize = dpToPx(iconSize);
            int padding = BUTTON_PADDING_DP;
            padding = dpToPx(padding);
            int tapTarget = getButtonSizePx();
            // The button is as wide as the icon plus half of the spare tap-target space. Example:
            // a 48 px target and a 24 px icon give 24 + 12 = 36.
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
     * While loading, the book is fetched fresh on every call and never cached. Otherwise the first
     * non-null result is cached in currentBook. A null result is retried on the next call.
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

    private void updateRepeatButtonTint(boolean active) {
        int rid = active ? DrawableIds.ic_repeat_on : DrawableIds.ic_repeat_off;

        int fillColor = REPEAT_COLOR_INACTIVE;
        if (active) {
            fillColor = REPEAT_COLOR_ACTIVE;
        }
        // The repeat icon and tint are applied to shareButton.
        setButtonIcon(shareButton, rid, fillColor);
    }

    private void setCurrentSegment(Chapter chapter) {
        getLibrary().setCurrentChapter(chapter);
    }

    // Scrolling far enough one way hides the bars, the other way shows them again
    private void handleScrollGesture(BookReference state) {
        if (canHideBars() && state != null) {
            if (state.isScrollEnded()) {
                // A finished scroll clears the accumulated distance. While audio is playing, or
                // during a gesture, the bars stay hidden.
                accumulatedSwipe = 0;
                boolean primary = getAudioController().getState() == PlaybackState.PLAYING;
                if (!hasActiveGesture() && !isSecondaryBarReady() && !primary) {
                    showBars();
                }
            } else {
                int delta = state.getScrollY() - state.getOldScrollY();
                int threshold = PANEL_SWIPE_DELTA_THRESHOLD;
                threshold = dpToPx(threshold);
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
                        // The bars are not shown while audio plays, during an active gesture, or
                        // when the secondary bar is ready. In those cases the accumulator is kept,
                        // so a later delta can still pass the threshold.
                        if (!hasActiveGesture() && !isSecondaryBarReady() && !primary) {
                            showBars();
                            accumulatedSwipe = 0;
                        }
                    }
                }
            }
        }
    }
}
