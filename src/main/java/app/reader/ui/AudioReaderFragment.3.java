package app.reader.ui;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Collections;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.calculator.AudioBaseFragment;
import app.css.CssRule;
import app.css.StyleSheet;
import app.download.AudioController;
import app.download.AudioItem;
import app.history.ItemRange;
import app.html.StringUtils;
import app.media.compose.AudioService;
import app.media.compose.PlaybackState;
import app.media2.ViewUtils;
import app.pager.PlaylistSource;
import app.playback.RepeatMode;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.Segment;
import app.scripture.TextToken;
import app.scripture.VerseList;
import app.settings2.TabSetup;
import app.ui.ControlsHolder;
import app.ui.RepeatButton;
import app.ui.RepeatModeListener;
import app.zalnolio.MarkerMap;
import app.widgets.AudioPlayerController;
import app.widgets.AudioProgress;
import app.widgets.PositionListener;
import app.widgets.SearchButton;

public class AudioReaderFragment extends BaseFragment implements CustomViewPager.Listener, AudioManager.OnAudioFocusChangeListener {
    private static final int MAX_SEEK = 2000;
    private static final float LINEAR_LAYOUT_WEIGHT_MIN = 0.0f;
    private static final float LINEAR_LAYOUT_WEIGHT_MAX = 1.0f;
    private boolean autoPlay = false;
    private PositionListener mediaController;
    private CustomViewPager secondaryPager;
    private PlaylistSource secondaryAdapter;
    private BookDocument currentBook;
    private CustomViewPager primaryPager;
    private FrameLayout bottomFrame;
    private LinearLayout bottomBar3;
    private LinearLayout audioBar;
    private View toolbarView;
    private View dividerView;
    private LinearLayout contentLayout;
    private TabLayout tabLayout;
    private View emptyView;
    private View rootView;
    private float dividerPosition;
    private AppCompatImageButton firstButton;
    private AppCompatImageButton prevButton;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton fourthButton;
    private AppCompatImageButton nextButton2;
    private AppCompatImageButton fastForwardButton;
    private AppCompatImageButton audioSettingsButton;
    private AppCompatImageButton favoriteButton;
    private AppCompatImageButton centerButton;
    private TextToken currentItem = null;
    private AudioProgress seekBar;
    private TextView durationLabel;
    private TextView elapsedLabel;
    private TextView elapsedView;
    private ControlsHolder primaryGesture;
    private ControlsHolder audioSettings;
    private RepeatButton repeatControl;
    private TextView audioHintLabel;
    private ItemRange loopHistory;
    private boolean animating = false;
    private TextView titleView;
    private AudioPlayerController audioControl;

    private void addTimeSeekRow(LinearLayout layout) {
        // This local shadows the elapsedView field. The field is left as it is, and the view ends
        // up in elapsedLabel.
        TextView elapsedView = new TextView(getActivity());
        LinearLayout.LayoutParams _elapsedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _elapsedParams.setMargins(0, 0, 0, 0);
        elapsedView.setLayoutParams(_elapsedParams);
        elapsedView.setPadding(dpToPx(12), dpToPx(3), dpToPx(8), dpToPx(3));
        elapsedView.setTextColor(Color.GRAY);
        // The minimum width comes from measureTimeWidth plus the padding, so the label's width is
        // fixed before any time is shown.
        elapsedView.setMinWidth(measureTimeWidth(elapsedView) + elapsedView.getPaddingLeft() + elapsedView.getPaddingRight());
        layout.addView(elapsedView);

        seekBar = new AudioProgress(getActivity());
        LinearLayout.LayoutParams _progressParams = new LinearLayout.LayoutParams(0, dpToPx(30));
        _progressParams.weight = LINEAR_LAYOUT_WEIGHT_MAX;
        _progressParams.setMargins(0, 0, 0, 0);
        seekBar.setLayoutParams(_progressParams);
        // Seek bar positions run from 0 to MAX_SEEK.
        seekBar.setMax(MAX_SEEK);
        seekBar.setOnSeekBarChangeListener(new AudioProgress.ProgressChangeListener() {
            @Override
            public void onProgressChanged(AudioProgress audioProgress, int progress) {
                setCurrentIndex(AudioReaderFragment.this, progress);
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
        return getLibrary().bindingFor(primaryBook, getCurrentBook2());
    }

    private void disableSwipe() {
        secondaryAdapter.setPagingEnabled(true);
        secondaryPager.setSwipeable(false);
    }

    public static AudioReaderFragment newInstance(String bookID) {
        AudioReaderFragment fragment = new AudioReaderFragment();
        Bundle args = new Bundle();
        // The book ID and a random fragment ID travel in the argument bundle under these keys.
        args.putString("book-id", bookID);
        args.putInt("fragment-id", AudioBaseFragment.generateRandomId());
        fragment.setArguments(args);
        return fragment;
    }

    private void notifyPositionChanged(int direction) {
        PositionListener listener = mediaController;
        if (listener != null) {
            listener.onPositionChanged(direction);
        }
    }

    static boolean isMediaReady(AudioReaderFragment fragment) {
        return fragment.autoPlay;
    }

    static boolean canShowAudio(AudioReaderFragment fragment) {
        return fragment.isControlTooSmall();
    }

    private void buildAudioRow(LinearLayout layout) {
        ArrayList<View> toolItems = new ArrayList<>();
        boolean isRtl = isRightToLeft2();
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
                setItemSelected(AudioReaderFragment.this, progress, position);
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

        // The audio settings button exists only when speed control is enabled.
        if (isAudioSpeedEnabled()) {
            audioSettingsButton = createToolbarButton(getOrientationLayoutId(), 0, 1);
            toolItems.add(audioSettingsButton);
            audioSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAudioCallback(AudioReaderFragment.this).onShowAudioSettingsMenu(getVolumeButton(AudioReaderFragment.this));
                }
            });
        }

        // Items are gathered in a list first so one reverse flips the whole row for right-to-left
        // layouts.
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

    private void stopTransport(ControlsHolder sidePanel) {
        // A null panel is ignored. Otherwise the button row is hidden and the insets are refreshed
        // for the new layout.
        if (sidePanel != null) {
            sidePanel.getButtonRow().setVisibility(View.GONE);
            requestInsetsRefresh();
        }
    }

    private void navigateSegment(int direction) {
        Binding location = getCurrentBinding();
        Segment segment = findSegment(location);
        if (segment != null) {
            VerseList items = segment.getVerses();
            TextToken current = currentItem;
            // pos stays -1 when there is no current item or it is not in this segment. Then
            // direction 2 lands on index 0 and direction 1 gives -2, which falls through to the
            // neighbouring segment.
            int pos = -1;
            if (current != null) {
                pos = items.indexOf(current);
            }
            // Playback is paused before moving and resumed after, so the switch runs on a stopped
            // player.
            boolean wasPlaying = isPlayingNow();
            if (wasPlaying) {
                pauseOnFocusLoss();
            }
            AudioService player = getAudioPlayer();
            switch (direction) {
                // Direction codes: 1 previous verse, 2 next verse, 4 seek back by 10, 5 seek
                // forward by 10. Any other code only pauses and resumes.
                case 4:
                    if (player != null) {
                        player.seekBackward(10);
                        refreshPlaybackMode();
                    }
                    break;
                case 2:
                    pos++;
                    TextToken nextItem = null;
                    // Past the last verse nextItem stays null, and navigateTo moves on to the
                    // following segment.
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

    private boolean scrollHeightOrSkip(int direction) {
        // Negative offsets count as 0. The pager height is also capped at content height minus
        // root height. Example: offset 900, content 1200, root 400 gives 800.
        direction = Math.max(0, direction);
        int contentHeight = contentLayout.getMeasuredHeight();
        int maxHeight = Math.min(direction, contentHeight - rootView.getMeasuredHeight());
        LinearLayout.LayoutParams _primaryParams = (LinearLayout.LayoutParams) primaryPager.getLayoutParams();
        int height = _primaryParams.height;
        // -1 is MATCH_PARENT, so the full content height stands in for it.
        if (height == -1) {
            height = contentHeight;
        }
        int otherHeight = secondaryPager.getMeasuredHeight();
        // With the secondary pager not measured yet, refusing to grow the primary pager past its
        // height keeps it from taking all the space. The caller sees false.
        if (otherHeight < 1 && maxHeight > height) return false;
        // A negative cap, when root is taller than content, leaves the params as they were. The
        // pager is still expanded and re-laid out.
        if (maxHeight >= 0) {
            _primaryParams.height = maxHeight;
            // Weight 0 so the explicit height is honoured instead of the weighted share.
            _primaryParams.weight = LINEAR_LAYOUT_WEIGHT_MIN;
        }
        expandPager();
        primaryPager.setLayoutParams(_primaryParams);
        layoutSeparator(_primaryParams.height);
        return true;
    }

    private void resumeAdjacentPages(CustomViewPager adjacent) {
        if (adjacent != null) {
            PlaylistSource adapter = (PlaylistSource) adjacent.getAdapter();
            if (adapter != null) {
                int index = adjacent.getCurrentItem();
                // Only neighbours inside the adapter's range are touched, and only resumed chapter
                // fragments re-apply their colour theme.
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
        // The bottom bar and hint label are added to bottomFrame after the footer, so they are
        // stacked above it in the frame.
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

    private void highlightPhrase(String phrase, int color) {
        ChapterFragment chapterBase = getLeftPageFragment();
        if (chapterBase != null) {
            boolean isPhrase = isFeatureEnabled("audio-highlight-phrase");
            String bgColor = getTheme().getStyleColor("highlighting", "background-color");
            // The chapter gets a bottom inset equal to the audio bar's measured height only while
            // the toolbar shows, else 0.
            int inset = isToolbarShowing() ? audioBar.getMeasuredHeight() : 0;
            chapterBase.setBottomInset(inset);
            chapterBase.highlightSelectedVerse(phrase, bgColor, color, isPhrase);
        }
    }

    private void refreshAudioState() {
        Binding location = getCurrentBinding();
        Chapter chapter = location.getChapter();
        Segment segment = findSegment(location);
        if (segment != null) {
            VerseList items = segment.getVerses();
            boolean resetItem = true;
            boolean isPortion = segment.hasVerses();
            MarkerMap markers = getTheme().getMarkerMap();
            boolean wasPlaying = isPlayingNow();
            if (wasPlaying) {
                pauseOnFocusLoss();
            }
            long elapsed = currentTimeMs();
            TextToken nextItem = null;
            // Three outcomes hang on the elapsed time. Under 3000 nothing is chosen here, so
            // resetItem stays true and playback steps back to the last heading of the segment from
            // moveToNextSegment. Past that, a segment without verses restarts from its start. A
            // segment with verses jumps to the start of the current or earlier section.
            if (elapsed < 3000) {
                // Less than three seconds in: fall back to the previous section below
            } else if (!isPortion) {
                restartPlayback();
                resetItem = false;
            } else if (chapter.hasVersion()) {
                String itemValue = resolveFileName(chapter, segment);
                String current = chapter.findValueBefore(itemValue, markers);
                // If the heading found before the current value is that value itself, we are
                // already at a section start. Step back one more value so the jump lands on the
                // previous section, not the current one.
                if (StringUtils.isNotEmpty(current) && current.equals(itemValue)) {
                    itemValue = chapter.findPreviousValue(itemValue);
                    current = StringUtils.isNotEmpty(itemValue) ? chapter.findValueBefore(itemValue, markers) : "";
                }
                if (StringUtils.isNotEmpty(current)) {
                    // A heading equal to the chapter's version value means the first section, so
                    // the first verse is used. Otherwise playback starts at the verse after the
                    // value before that heading.
                    if (current.equals(chapter.findVersion())) {
                        nextItem = items.first();
                    } else {
                        nextItem = items.findAfter(chapter.findPreviousValue(current));
                    }
                }
                // When no verse was found, resetItem stays true and the code below moves to the
                // other segment.
                if (nextItem != null) {
                    resetItem = false;
                }
            } else {
                int first = -1;
                if (currentItem != null) {
                    first = items.indexOf(currentItem);
                }
                // Only an item past index 0 jumps back to the first verse. At the first verse, or
                // with no current item, resetItem is still false, so nothing is opened and only
                // the selection is cleared.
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
                // moveToNextSegment is the call navigateTo uses for direction 1. Here the landing
                // verse is the one after the value before that segment's heading, or its first
                // verse when it has no heading.
                Binding nextSegment = moveToNextSegment(false, false);
                if (Binding.isChapterPresent(nextSegment)) {
                    Segment portion = findSegment(nextSegment);
                    if (portion != null && portion.hasVerses()) {
                        VerseList portionItems = portion.getVerses();
                        Chapter portionChapter = nextSegment.getChapter();
                        String headingKey = portionChapter.findHeading(markers);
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
                updatePlayState();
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

    private AudioItem createAudioHelper(AudioService player) {
        AudioController controller = getAudioController();
        if (controller != null) {
            // Returns null when there is no controller, so callers must check.
            AudioItem helper = controller.createItem();
            helper.attachService(player);
            return helper;
        }
        return null;
    }

    private void buildControlBar(LinearLayout layout) {
        boolean isRtl = isRightToLeft2();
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

        // The row is forced left-to-right because the right-to-left swap of the side buttons is
        // done by hand below. Mirroring by the layout as well would undo it.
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
        addPlaybackControls(controlsWrapper);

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
                    getAudioCallback(AudioReaderFragment.this).onShowAudioSettingsMenu(getVolumeButton(AudioReaderFragment.this));
                }
            });
        } else {
            // When only one of speed or repeat is on, the other side button becomes INVISIBLE so
            // it still takes space and the middle controls stay centred. With both off, both are
            // GONE.
            int displayProp = isAudioRepeatEnabled() ? View.INVISIBLE : View.GONE;
            audioSettingsButton.setVisibility(displayProp);
        }
        if (isAudioRepeatEnabled()) {
            repeatControl.setListener(new RepeatModeListener() {
                @Override
                public void onRepeatModeChanged(RepeatMode mRepeatMode) {
                    applyRepeatMode(AudioReaderFragment.this, mRepeatMode);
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
        return getLibrary().getPrimaryDocument();
    }

    private void highlightItem(TextToken item, int flags) {
        if (item != null) {
            highlightPhrase(item.getText(), flags);
        }
    }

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
                // With no current item, playback starts at the first verse. Otherwise it starts at
                // the verse after the heading for the current value.
                if (currentItem == null) {
                    nextItem = items.first();
                } else {
                    nextItem = items.findAfter(chapter.findHeadingFor(itemValue, getTheme().getMarkerMap()));
                }
            }
            clearSelectedItems();
            // No verse here, either because the segment has no verses or none follows, so playback
            // moves to the first verse of the next segment.
            if (nextItem == null) {
                currentItem = null;
                Binding nextSegment = advanceSegment(false, false);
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
                updatePlayState();
            }
        }
    }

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
        // Same guard as the vertical case: an unmeasured secondary pager blocks growing the
        // primary pager past its width.
        if (otherWidth < 1 && maxWidth > width) return false;
        if (maxWidth >= 0) {
            _primaryParams.width = maxWidth;
            _primaryParams.weight = LINEAR_LAYOUT_WEIGHT_MIN;
        }
        expandPager();
        primaryPager.setLayoutParams(_primaryParams);
        width = _primaryParams.width;
        // In right-to-left layouts the separator is measured from the other edge. Example: content
        // 1000 and primary 600 puts it at 400.
        if (isRightToLeft()) {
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

    private void addTab(TabSetup setup) {
        if (setup != null) {
            TabLayout.Tab mTab = tabLayout.newTab();
            String theme = getTheme().getTheme().getName();
            String title = setup.getTitleFor(theme);
            switch (setup.getKind()) {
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

    private AudioService.CompletionListener createCloseListener() {
        return new AudioService.CompletionListener() {
            @Override
            public void onCompletion(AudioService mp) {
                // The finished player is released and then detached from the controller, so the
                // controller keeps no released service. Only then may the next page be opened.
                mp.release();
                AudioController controller = getAudioController();
                controller.setService(null);
                if (isPageNavigable(AudioReaderFragment.this)) {
                    advancePage(AudioReaderFragment.this);
                }
            }
        };
    }

    private Document getSecondaryLocation() {
        return getLibrary().getSecondaryDocument();
    }

    private void refreshAdjacentPages(CustomViewPager pager, int mode) {
        if (pager != null) {
            PlaylistSource adapter = (PlaylistSource) pager.getAdapter();
            int index = pager.getCurrentItem();
            // The previous page is synced even when the adapter is null. The next page needs the
            // adapter count for its bound check.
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

    private void addColorButton(LinearLayout rowView, SearchButton button, String selector) {
        String theme = getTheme().getThemeName();
        String color = "#FFFFFF";
        // The white default is replaced only when a selector is given; an empty selector keeps it.
        if (StringUtils.isNotEmpty(selector)) {
            color = getTheme().getStyleColorOr(selector, "background-color", theme);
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
        button.setTag(StringUtils.toInt(selector));
        rowView.addView(button);
        setClickHandler(button);
    }

    private AudioService createAudioView() {
        AudioService player = new AudioService(getContext());
        applyPlaybackSpeed(player);
        AudioController controller = getAudioController();
        if (controller != null) {
            // The new player is registered only when a controller exists. It is returned either
            // way.
            controller.setService(player);
        }
        return player;
    }

    private void navigateTo(int direction, TextToken item) {
        clearSelectedItems();
        if (item != null) {
            AudioService player = getAudioPlayer();
            openSegment(player, item);
        } else {
            currentItem = null;
            Binding nextSegment = null;
            // With no target item, direction 1 opens the last verse of the segment from
            // moveToNextSegment, and direction 2 the first verse of the one from advanceSegment.
            // Other directions leave only cleared selection and a null currentItem.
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

    private void togglePlayback() {
        PlaybackState state = audioControl.getAudioState();
        setTransportEnabled(true);
        // Only PAUSED and PLAYING act. Other states just re-enable the transport.
        switch (state) {
            case PAUSED:
                AudioController controller = getAudioController();
                AudioItem currentItem = controller.getCurrentItem();
                boolean isPrepared = (currentItem != null) ? currentItem.isPrepared() : false;
                startRepeatSelection();
                // Play resumes at once only if the controller is ready and its current item is
                // prepared. Otherwise the player is shown and prepared first.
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

    private void updateButtonVisibility() {
        Binding location = getCurrentBinding();
        Segment segment = findSegment(location);
        // Segments with verses show the four verse buttons. Others show fastForwardButton and
        // nextButton2 instead, except for picture story books.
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

    private void setClickHandler(SearchButton colorButton) {
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textView = (TextView) view;
                int colorValue = (Integer) textView.getTag();
                // Tags above 0 select that index; 0 or less clears the selection. The playlists
                // are cleared either way.
                if (colorValue > 0) {
                    getPendingPageInfo(AudioReaderFragment.this).onIndexSelected(colorValue);
                } else {
                    getPendingPageInfo(AudioReaderFragment.this).onSelectionCleared();
                }
                AudioReaderFragment.this.clearPlaylists();
            }
        });
    }

    private void buildTextSelectBar() {
        primaryGesture = createPageView("ui.bar.text-select");
        addPageView(primaryGesture, hasActiveGesture());
        LinearLayout colorRow = primaryGesture.getLeftContainer();
        StyleSheet stylesheet = collectHelpDivisions();
        int paddingLeft = dpToPx(4);
        int paddingRight = dpToPx(4);
        // The button row width is taken from getScreenHeight minus fixed insets, not from the
        // screen width.
        int width = getScreenHeight() - dpToPx(16) - 12 - dpToPx(10);
        // The +1 leaves room for the trailing clear button added after the loop. Example: width
        // 1000 and 4 rules gives 1000 / 5 = 200, minus twice the side padding; with padding 8 px
        // that is 184.
        int colorButtonWidth = width / (stylesheet.size() + 1) - (paddingLeft * 2);
        int colorButtonHeight = dpToPx(36);
        for (Object entry : stylesheet) {
            CssRule rule = (CssRule) entry;
            SearchButton colorButton = createPageButton(colorButtonWidth, colorButtonHeight, paddingLeft, paddingRight);
            addColorButton(colorRow, colorButton, rule.getSelector());
        }
        // Trailing button with an empty selector keeps the white fill, and its click goes to
        // onSelectionCleared unless its tag is above 0.
        SearchButton colorButton = createPageButton(colorButtonWidth, colorButtonHeight, paddingLeft, paddingRight);
        addColorButton(colorRow, colorButton, "");
    }

    private void ensureTextSelectBar() {
        // The text-select bar is built and themed once. Later calls reuse it.
        if (primaryGesture == null) {
            buildTextSelectBar();
            applyColorTheme();
        }
        // The audio settings panel's button row is hidden before the text-select bar is shown.
        stopTransport(this.audioSettings);
        showPageView(primaryGesture);
    }
}
