package app.reader.ui;

import app.audio.DialogButton;
import app.audio.DownloadPolicy;
import app.audio.MediaItem;
import app.audio.ProgressType;
import app.calculator.DialogListener;
import app.calculator.DialogModel;
import app.calculator.DialogUtils;
import app.calculator.MessageDialogFragment;
import app.css.CssRule;
import app.css.StyleSheet;
import app.download.AudioController;
import app.download.AudioItem;
import app.download.AudioRequest;
import app.html.DownloadItem;
import app.html.StringUtils;
import app.media.compose.AudioFileRequest;
import app.media.compose.AudioPlayerUtils;
import app.media.compose.AudioService;
import app.media.compose.PlaybackState;
import app.media.compose.PrepareResult;
import app.media2.FileUtils;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Binding;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.Segment;
import app.scripture.TextToken;
import app.scripture.VerseList;
import app.settings.ConfigStore;
import app.settings2.DocumentState;
import app.settings2.TimingDisplayMode;
import app.ui.ControlsHolder;
import app.xml.export.LayoutMode;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.reflect.Field;
import java.util.EnumSet;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.plans.PlanEntry;
import app.pager.PlaylistSource;
import app.playback.AudioDownloadEvent;
import app.playback.RepeatMode;
import app.video.VideoItem;
import app.selection.ItemRange;
import app.controls.Action;
import app.controls.AudioPlayerController;
import app.controls.AudioProgress;

/**
 * Reader fragment with audio playback. It lays out one or two pagers with a separator, follows
 * playback to highlight verses or files, drives the seek bar and shows the download and share
 * dialogs. The static forward methods expose private methods to other classes in the package.
 */
public class AudioReaderFragment extends BaseFragment implements CustomViewPager.SizeChangedListener, AudioManager.OnAudioFocusChangeListener {

    private String bookKey;
    private int pageIndex;
    private AudioPlayerController audioControl;
    private boolean autoPlay = false;
    private boolean autoAdvance = true;
    private CustomViewPager primaryPager;
    private CustomViewPager secondaryPager;
    private PlaylistSource primaryAdapter;
    private PlaylistSource secondaryAdapter;
    private ControlsHolder audioSettings;
    private View separatorHandle;
    private View dividerView;
    private View emptyView;
    private TextToken currentItem = null;
    private String currentSegmentId = null;
    private float scrollPosition;
    private ItemRange loopHistory;
    private AudioProgress seekBar;
    private TextView durationLabel;
    private LinearLayout contentLayout;
    private LinearLayout bottomBar;
    private Field reflectedField;
    private LinearLayout bottomBar2;
    private LinearLayout bottomBar3;
    private View errorView;
    private FrameLayout bottomFrame;
    private LinearLayout audioBar;
    private AppCompatImageButton audioSettingsButton;
    private AppCompatImageButton nextButton;
    private boolean animating = false;
    private AppCompatImageButton closeButton;
    private boolean configurationChanging = false;
    private boolean audioFocusHeld = false;

    /**
     * Slides the audio bar down and bottomBar2 up, each by its own height, over 1.5 s after the
     * given delay. setFillAfter keeps them off-screen once the animation ends, and clearAnimation
     * cancels any slide already running. Nothing happens without a seek bar, a controls row and a
     * showing toolbar.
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
            if (bottomBar2 != null && !isBottomHidden()) {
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

    private void repositionSeparator() {
        // errorView is only created by layoutTwoPane, so this does nothing in single-pane layout.
        // The size passed is the pager's height when the panes are stacked and its width when they
        // sit side by side.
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

    private void createSeparatorViews() {
        this.separatorHandle = new View(this.getActivity());
        // Missing or non-positive theme sizes fall back to 12 dp thick and 60 dp long. In
        // landscape the handle lies horizontally, so width and height swap.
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
        // One listener serves the handle and both grip lines, so a touch on any of them is handled
        // the same way.
        View.OnTouchListener onTouchListener = this.createTouchListener();
        this.separatorHandle.setOnTouchListener(onTouchListener);
        this.dividerView.setOnTouchListener(onTouchListener);
        this.emptyView.setOnTouchListener(onTouchListener);
        this.applyNormalTheme();
    }

    private void scheduleFileAction(final Chapter song, final boolean autoPlay) {
        this.finishPlaybackStep(new Action() {
            public void perform() {
                AudioReaderFragment.onLoadComplete(AudioReaderFragment.this, song, autoPlay);
            }
        });
    }

    private ComposeCallback getSecondaryFragment() {
        return this.secondaryAdapter != null ? this.secondaryAdapter.getCurrentFragment() : null;
    }

    /**
     * A missing style setting means SHOW_IF_NO_TIMING_INFO. Chapters outside the book never show
     * the seek bar, and any mode not listed hides it.
     */
    private boolean shouldShowSeekBar(Binding binding) {
        Chapter chapter = binding.getChapter();
        if (chapter == null)
            return false;

        TimingDisplayMode mode = TimingDisplayMode.fromValue(getConfigStore().getStringValue("audio-seekbar-style"));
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

                    if (segment.hasVerses()) {
                        return false;
                    }

                    // A segment with a single media child shows the bar only when that file lasts
                    // at least 3600000 ms, which is one hour. Several children hide the bar.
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
     * Reuses the item's existing service and creates one only when none is attached. Callbacks and
     * metadata are set before preparing, so the prepared notification reaches handleLoadResult. A
     * null request is ignored, and a request without an item runs its player info action if it has
     * one.
     */
    private void onAudioFileFound(final AudioFileRequest fileRequest) {
        if (fileRequest != null) {
            resetFileState();
            Log.d("AB-Audio", "Find file #" + fileRequest.getId() + ": onFileFound");
            final AudioRequest audioRequest = (AudioRequest)fileRequest;
            AudioItem item = audioRequest.getItem();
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
                        Log.d("AB-Audio", "Find file #" + fileRequest.getId() + ": Audio file prepared");
                        AudioReaderFragment.handleLoadResult(AudioReaderFragment.this, audioRequest, preparedPlayer);
                    }
                });
                setPlaybackMetadata(player);
                PrepareResult result = prepareAudioOrFail(item.getMedia(), player);
                // An I/O failure during prepare leaves the toolbar in the paused state.
                if (result == PrepareResult.IO_ERROR) {
                    updateAudioToolbar(PlaybackState.PAUSED);
                }
            } else if (fileRequest.hasPlayerInfo()) {
                fileRequest.getPlayerInfo().perform();
            }

        }
    }

    /**
     * Focus is requested only when the theme enables pausing on phone calls. The values 3 and 1
     * are AudioManager.STREAM_MUSIC and AUDIOFOCUS_GAIN, and focus changes are reported back to
     * this fragment.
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
        // The split ratio is saved under the key for the other orientation: landscape writes
        // "size-portrait" and portrait writes "size-landscape". These are the keys layoutTwoPane
        // reads, so renaming either side loses the restored split.
        DocumentState state = getThemeSettings().getSettingsRegistry().init(LayoutMode.TWO_PANE);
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
            // In landscape the two grip lines sit one above the other, separated by twice a line's
            // thickness and centred on the handle. With handle height 12 at top 100 and line
            // height 2, the gap is 4 and the lines start at 102 and 108, spanning 102 to 110
            // around the centre 106.
            int gap = dividerView.getMeasuredHeight() * 2;
            lineTop = separatorHandle.getMeasuredHeight() / 2 + sepTop - dividerView.getMeasuredHeight() / 2 - (dividerView.getMeasuredHeight() + gap) / 2;
            blankTop = dividerView.getMeasuredHeight() + lineTop + gap;
            // bottomBar must already be measured, because a zero height throws
            // ArithmeticException. A split at 300 of 600 pixels stores 50.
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
            // Portrait mirrors the landscape case on the horizontal axis: the lines stand side by
            // side, separated by twice their width.
            int gap = dividerView.getMeasuredWidth() * 2;
            lineLeft = center - (dividerView.getMeasuredWidth() + gap) / 2;
            blankLeft = gap + (dividerView.getMeasuredWidth() + lineLeft);
            lineTop = separatorHandle.getMeasuredHeight() / 2 + sepTop - dividerView.getMeasuredHeight() / 2;
            int offset = position * 100 / bottomBar.getMeasuredWidth();
            state.getSettings().setInt("size-landscape", offset);
            blankTop = lineTop;
        }

        // Gravity is cleared so that the margins alone position the three views inside
        // bottomFrame.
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

    private void layoutPanes(BookDocument document) {
        boolean hasBorders = this.hasBorderImages();
        this.clearPagers();
        this.resetSecondaryPager();
        LinearLayout buttonHeader = null;
        // With border images the panes go into a new weighted row between the left and right
        // borders; without them they go straight into contentLayout. bottomBar must be assigned
        // before the pane layout runs and is added to the row only afterwards.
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

        // Panes stack vertically in landscape and sit side by side otherwise.
        this.bottomBar.setOrientation(this.isLandscape() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        switch(this.getPlaybackSettings()) {
            case TWO_PANE:
                this.layoutTwoPane(document, this.openBookById(this.bookKey));
                break;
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

    private void prepareFile(final Chapter song, final boolean autoPlay) {
        Action starter = new Action() {
            public void perform() {
                if (autoPlay) {
                    AudioReaderFragment.this.onAudioSessionReady();
                } else {
                    AudioReaderFragment.this.updateAudioToolbar(PlaybackState.PAUSED);
                }

            }
        };
        // Continuous playback loads the page before starting or pausing; otherwise the starter
        // runs at once.
        if (this.isContinuousPlayback(song)) {
            this.loadPageContent(song, starter);
        } else {
            starter.perform();
        }

    }

    private static int getChapterCount(BibleSession audio) {
        // Falls back to 1 when there is no current section.
        return audio.getCurrentSection() != null ? audio.getCurrentSection().getDurationSeconds() : 1;
    }

    private boolean canUseDualPane() {
        Binding binding = this.getCurrentFrame();
        return this.isPaged() && BookDocument.isPictureStoryDocument(binding.getBook());
    }

    private void confirmAudioDownload(final AudioRequest request) {
        String title = this.localize("Audio_Download_Title");
        String message = this.localize("Audio_Download_Confirm");
        DialogListener listener = new DialogListener() {

            public void onCheckboxChanged(MessageDialogFragment dialog, int index, boolean checked) {
                // A ticked box switches future downloads to AUTOMATIC and an unticked one back to
                // ALWAYS_PROMPT. Any button other than YES leaves the toolbar paused.
                DownloadPolicy policy = checked ? DownloadPolicy.AUTOMATIC : DownloadPolicy.ALWAYS_PROMPT;
                AudioReaderFragment.this.getReaderSession().setDownloadPolicy(policy);
            }

            public void onButtonClicked(MessageDialogFragment dialog, DialogButton button) {
                if (button == DialogButton.YES) {
                    AudioReaderFragment.startPlayback(AudioReaderFragment.this, request);
                } else {
                    AudioReaderFragment.this.updateAudioToolbar(PlaybackState.PAUSED);
                }

            }
        };
        DialogModel dialogModel = new DialogModel(title, message);
        dialogModel.addItem(this.localize("Audio_Download_Auto"));
        dialogModel.setYesNoFlags();
        dialogModel.setListener(listener);
        this.showDialog(dialogModel);
    }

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
                // The verse is looked up using the player position shifted by the controller's
                // offset. A position that matches no verse clears the highlight and currentItem.
                long offset = service.getCurrentPosition() + this.getAudioController().getPositionOffset();
                TextToken verse = segment.getVerses().findByOffset((int)offset);
                if (verse == null) {
                    this.clearSelectedItems();
                    this.currentItem = null;
                    return;
                }

                // Work is done only when the verse changes, so repeated calls on the same verse do
                // not highlight it again.
                if (verse != this.currentItem) {
                    this.clearSelectedItems();
                    boolean skipOne = false;
                    RepeatMode currentRepeat = this.getRepeatModeSetting();
                    // In repeat-selection mode, reaching a verse numbered past the end of the loop
                    // range pauses playback and schedules the repeat check instead of
                    // highlighting. currentItem stays unchanged, so the same verse is evaluated
                    // again on the next call.
                    if (currentRepeat == RepeatMode.REPEAT_SELECTION && this.loopHistory != null && StringUtils.parseInt(verse.getLabel()) > StringUtils.parseEndInt(this.loopHistory.getEnd())) {
                        skipOne = true;
                        this.setTransportEnabled(false);
                        this.pauseOnFocusLoss();
                        this.hideStatusMessage();
                        this.scheduleRepeatCheck();
                    }

                    // The same cut-off applies to the first plan highlight that has an end verse:
                    // verses beyond it pause playback and are not shown.
                    if (this.getLibrary().hasHighlights()) {
                        PlanEntry entry = this.getLibrary().getHighlights().getFirst();
                        LookupOptions options = entry.getOptions();
                        if (options != null && options.hasEnd() && StringUtils.parseInt(verse.getLabel()) > entry.getOptions().getEndVerse()) {
                            skipOne = true;
                            this.setTransportEnabled(false);
                            this.pauseOnFocusLoss();
                        }
                    }

                    if (!skipOne) {
                        this.showMessageText(book, chapter, segment, verse);
                        int verseOffset;
                        // In single-file picture books a verse is highlighted only when its offset
                        // equals the chapter's offset. Otherwise playback moves to that offset
                        // when auto-advance is enabled for the book, or pauses.
                        if (book.isSingleFilePicture()) {
                            verseOffset = verse.getOffset();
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

                // The highlight changes only when the current file's source name differs from the
                // last one. A file with no media counts as the name "".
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

    private void showCreatingDialog(int mode) {
        String title = "";
        String message = "";
        // Mode 1 shows the audio texts, mode 2 the video texts, and any other value an empty title
        // and message. The only button is Cancel, which closes and stops.
        if (mode == 1) {
            title = this.localize("Share_Audio");
            message = this.localize("Audio_Creating_Audio");
        } else if (mode == 2) {
            title = this.localize("Share_Video");
            message = this.localize("Video_Creating_Video");
        }

        DialogListener listener = new DialogListener() {

            public void onCheckboxChanged(MessageDialogFragment dialog, int index, boolean checked) {
                DialogUtils.notifyChoice(this, dialog, index, checked);
            }

            public void onButtonClicked(MessageDialogFragment dialog, DialogButton button) {
                if (button == DialogButton.CANCEL) {
                    AudioReaderFragment.forwardCloseAndStop(AudioReaderFragment.this);
                }

            }
        };
        DialogModel dialogModel = new DialogModel(title, message);
        dialogModel.setMode(ProgressType.INDETERMINATE);
        dialogModel.setFlags(EnumSet.of(DialogButton.CANCEL));
        dialogModel.setListener(listener);
        this.showProgressDialog(dialogModel);
    }

    private void applyPlaybackMode(RepeatMode mode) {
        ConfigStore settings = this.getThemeSettings();
        settings.setRepeatMode(mode);
        this.showRepeatHint(mode);
        this.startRepeatSelection();
    }

    /**
     * Starts from the current item's value when there is one, otherwise from the song's version. A
     * resolved value is returned directly. An unresolved one is replaced by the following items in
     * order until one resolves or the list runs out, which yields "". This walk happens only when
     * the song itself has a non-empty version.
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

    private boolean isLayoutRightToLeft() {
        // A missing setting counts as 0, left to right; only 1 means right to left.
        int layoutDir = this.getSettingsStore().getInt("layout-direction", 0);
        return layoutDir == 1;
    }

    private void confirmVideoDownload(final VideoItem item) {
        String title = this.localize("Video_Download_Title");
        String message = this.localize("Video_Download_Confirm");
        DialogListener listener = new DialogListener() {

            public void onCheckboxChanged(MessageDialogFragment dialog, int index, boolean checked) {
                DialogUtils.notifyChoice(this, dialog, index, checked);
            }

            public void onButtonClicked(MessageDialogFragment dialog, DialogButton button) {
                if (button == DialogButton.YES) {
                    AudioReaderFragment.onPlayerState(AudioReaderFragment.this, item);
                }

            }
        };
        DialogModel dialogModel = new DialogModel(title, message);
        dialogModel.setYesNoFlags();
        dialogModel.setListener(listener);
        this.showDialog(dialogModel);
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
        // Uses the first selected book, so at least one book must be selected.
        this.primaryAdapter = this.createPagerAdapter((Document)this.getLibrary().getSelectedBooks().get(0), this.getPageIndex(document), 0);
        this.configurePager(this.primaryPager, this.primaryAdapter, document);
        this.addMainPageListener();
    }

    private void onSeekProgress(AudioProgress seekBar, int progress) {
        Binding binding = this.getCurrentFrame();
        BookDocument old = binding.getBook();
        Chapter oldChapter = binding.getChapter();
        int totalDuration = old.getTotalDuration();
        // Maps the bar position onto the book's timeline: total 600 and progress 250 of 1000 give
        // offset 150. Only a move into another chapter stops playback and reselects; seeking
        // within the current chapter does nothing here.
        int newOffset = totalDuration * progress / seekBar.getMax();
        int updatedPage = old.findChapterAtTime(newOffset);
        Chapter updatedChapter = old.getChapter(updatedPage);
        if (updatedChapter != oldChapter) {
            this.stopPlaybackAndReset();
            this.selectChapter(updatedChapter);
            this.showCurrentPage(false);
            this.updateAudioToolbar(PlaybackState.PAUSED);
        }

    }

    private String getOutputFilePath(LookupOptions options, int mode) {
        // Mode 1 creates a unique path for each request. Mode 2 always returns the same output.m4a
        // in the audio storage folder, so repeated use targets the same file. Other modes give "".
        switch(mode) {
            case 1:
                return this.createUniqueMediaPath(options, "m4a");
            case 2:
                String folder = this.getDisplayManager().getStorageFor("audio");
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
            // FragmentStatePagerAdapter.instantiateItem returns the fragment already created for
            // that position when there is one.
            ComposeCallback fragment = (ComposeCallback)adapter.instantiateItem(pager, index);
            fragment.refresh();
        }

    }

    private void setPlaybackMetadata(AudioService audioPlayer) {
        if (audioPlayer != null) {
            BookDocument book = this.getCurrentBook();
            Chapter chapter = this.getSecondarySelection();
            Document refBook = this.getLibrary().getActiveBook();
            String title = "";
            // A missing book leaves the title as the chapter text preceded by a space, and a
            // missing chapter leaves just the book name.
            if (book != null) {
                title = book.getBookName();
            }

            if (chapter != null) {
                title = title + " " + chapter.getOffsetText();
            }

            String subtitle = "";
            if (refBook != null) {
                subtitle = refBook.getName().getValue();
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
        DocumentState orientation = this.getThemeSettings().getSettingsRegistry().init(LayoutMode.TWO_PANE);
        // A stored 0 means no saved split and falls back to 50, an even split. The percentage goes
        // to the secondary pager and the remainder to the primary, so 30 gives weights 0.7 and
        // 0.3.
        int pages = orientation.getSettings().getInt(layoutKey);
        if (pages == 0) {
            pages = 50;
        }

        float currentWeight = (float)((double)pages / 100.0);
        this.primaryPager = this.createPager(container, 1.0F - currentWeight);
        this.errorView = new View(this.getActivity());
        int width = this.getThemeSettings().getIntAttribute("ui.pane-separator-line", "width");
        if (width <= 0) {
            width = 2;
        }

        // In landscape the panes are stacked, so the line spans the full width. Otherwise the
        // panes sit side by side and it spans the full height. Its thickness comes from the theme
        // and defaults to 2 dp.
        int length = this.isLandscape() ? -1 : this.dpToPx(width);
        int thickness = this.isLandscape() ? this.dpToPx(width) : -1;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(length, thickness);
        this.errorView.setLayoutParams(params);
        container.addView(this.errorView);
        this.createSeparatorViews();
        this.primaryPager.setSizeChangedListener(this);
        this.secondaryPager = this.createPager(container, currentWeight);
        // Placing the separator needs measured sizes, which are zero until the frame has been laid
        // out, so this step waits for a global layout pass.
        this.bottomFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                AudioReaderFragment.removeLayoutListener(AudioReaderFragment.getNotificationContainer(AudioReaderFragment.this), this);
                AudioReaderFragment.resetPlayback2(AudioReaderFragment.this);
            }
        });
        PlaylistSource primaryAdapter = this.primaryAdapter = this.createPagerAdapter(this.getPrimaryLocation(), this.getPageIndex(left), 0);
        this.configurePager(this.primaryPager, primaryAdapter, left);
        this.addMainPageListener();
        PlaylistSource rightAdapter = this.secondaryAdapter = this.createPagerAdapter(this.getSecondaryLocation(), this.getPageIndex(right), 1);
        this.configurePager(this.secondaryPager, rightAdapter, right);
        this.addSidePageListener();
    }

    private void queueFileForPlayback(AudioRequest request) {
        Binding binding = this.getCurrentFrame();
        Segment segment = this.findSegment(binding);
        // Without a segment for the current frame the request is dropped.
        if (segment != null) {
            DownloadItem fileRequest = new AudioDownloadEvent(binding, segment);
            fileRequest.setRequest(request);
            this.loadAudioRequest(fileRequest, true);
        }
    }

    private StyleSheet collectHelpDivisions() {
        StyleSheet divs = new StyleSheet();

        for (Object item : this.getThemeSettings().getFontRegistry()) {
            CssRule rule = (CssRule) item;
            String selector = rule.getSelector();
            // Keeps rules whose selector starts with "div.hlp" but excludes the bare "div.hlp"
            // rule; for example, "div.hlp-intro" is kept.
            if (selector.startsWith("div.hlp") && !selector.equals("div.hlp")) {
                divs.add(rule);
            }
        }

        return divs;
    }

    private void schedulePlaybackUpdate(int delayMs) {
        Handler timer = new Handler(Looper.getMainLooper());
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The player is fetched when the delay expires, so it starts whichever player is
                // current then; a null player is skipped.
                AudioService rec = getAudioPlayer();
                if (rec != null) {
                    rec.start();
                }
            }
        }, delayMs);
    }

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
                            // For timed files the position is the stored offset minus the time
                            // left in the file. An offset of 90000, duration of 30000 and position
                            // of 10000 give 70000.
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
                // A total of zero leaves the fraction at 0, which avoids a division by zero. With
                // a maximum of 1000, position 45000 and total 180000, progress is 250.
                double playPercent = 0.0;
                if (total > 0L) {
                    playPercent = (double)currentPosition / (double)total;
                }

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

}
