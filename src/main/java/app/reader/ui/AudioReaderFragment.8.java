package app.reader.ui;

import audio.AudioSource;
import app.audio.FilesetKind;
import app.audio.InsetsMode;
import app.audio.MediaItem;
import app.html.DownloadItem;
import app.html.StringUtils;
import controls.Action;
import controls.AudioFileRequestListener;
import controls.AudioPlayerController;
import controls.AudioProgress;
import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.download.AudioController;
import app.download.AudioEventListener;
import app.download.AudioItem;
import app.download.AudioRequest;
import app.download.AudioRequestCallback;
import app.xml.export.LayoutMode;
import app.media.compose.AudioFileRequest;
import app.media.compose.AudioService;
import app.media.compose.PlaybackState;
import app.menu.MenuItemType;
import network.NetworkUtils;
import playback.AudioDownloadEvent;
import playback.RepeatMode;
import playlist.PlaylistSource;
import reference.BookReference;
import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.Segment;
import app.scripture.TextToken;
import storage.StorageLocation;
import toolbar.AppBar;
import app.media2.ViewUtils;
import video.VideoItem;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.renvaren.app.android.common.components.CustomViewPager;

public class AudioReaderFragment extends BaseReaderFragment implements
		CustomViewPager.SizeListener, AudioManager.OnAudioFocusChangeListener {
	private BookDocument currentBook;
	private String bookKey;
	private View rootView;
	private CustomViewPager primaryPager;
	private CustomViewPager secondaryPager;
	private PlaylistSource primaryAdapter;
	private PlaylistSource secondaryAdapter;
	private float dividerPosition;
	private Field reflectedField;
	private long lastUpdateTime;
	private LinearLayout audioBar;
	private float dividerStart;
	private LinearLayout bottomBar2;
	private TextView titleView;
	private AudioPlayerController audioControl;
	private AppCompatImageButton audioButton;
	private String currentFileName;
	private AppCompatImageButton bookmarkButton;
	private AppCompatImageButton centerButton;
	private AppCompatImageButton prevButton;
	private AppCompatImageButton nextButton;
	private AppCompatImageButton fontButton;
	private AppCompatImageButton repeatButton;
	private TextView audioHintLabel;
	private AudioProgress seekBar;
	private AppBar primaryGesture;
	private AppBar audioSettings;
	private int selectedPosition = -1;
	private int currentPageIndex = 0;
	private ToolbarUpdater listener = null;
	private TextToken currentItem = null;
	private ViewPager.OnPageChangeListener pageChangeListener = null;
	private AudioEventListener audioCallback = null;
	private ChapterFragment.OnSelectedTextListener pendingPageInfo = null;
	private final Handler mainHandler2 = new Handler(Looper.getMainLooper());
	private boolean bookSwipeBetweenBooks = false;
	private int currentBookIndex = 0;
	private boolean animating = false;
	private BookReference pendingReference = null;
	private boolean configurationChanging = false;
	private boolean audioFocusHeld = false;

	public void setAudioSelection(String name, boolean verse) {
		if (verse) {
			if (!isMediaPrepared())
				releaseAudio();
			currentFileName = name;
			showAndInitializePlayer(true);
		} else {
			if (getAudioPlayer() != null) {
				Segment info = findSegment(getCurrentFrame());
				if (info != null) {
					TextToken textToken = info.getVerses().findToken(name);
					if (textToken != null) {
						clearSelectedItems();
						openSegment(getAudioPlayer(), textToken);
					}
				}
			}
		}
	}

	public void updateAudioToolbar(PlaybackState state) {
		// View changes must run on the main thread, so calls from other threads are re-posted and
		// return at once; the toolbar is then updated later, not before this call returns.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			final PlaybackState requested = state;
			mainHandler2.post(() -> updateAudioToolbar(requested));
			return;
		}

		// This method looks after showing/hiding the two sliding panels, and updating the buttons.
		if (!isAutoPlay())
			return;
		AudioController manager = getAudioController();
		boolean playable = manager != null && manager.isPlaying();
		Log.i("AB-Audio", "Updating audio toolbar buttons for state: " + state.name());

		// The requested state is normalised: if the controller is missing or not playing the
		// result is always OFF; if playing but no audio page is running it becomes NO_AUDIO;
		// otherwise anything but PLAYING or PREPARING becomes PAUSED.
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
		// The controller gets the normalised state even when there is no controls row to update.
		if (manager != null) {
			manager.setState(state);
		}
		// Without a controls row audioBar is never touched below, so it may be null here.
		if (!hasControlsRow()) {
			return;
		}

		switch (state) {
		case PAUSED:
			audioBar.setVisibility(View.VISIBLE);
			audioBar.clearAnimation();
			animating = false;

			// In dual-pane mode PAUSED only makes the bar visible without calling showAudioBar.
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

				// The slide-out is skipped while a configuration change or view creation is in
				// progress.
				if (!configurationChanging) {
					slidePanelsOut(2500);
				}
				// In dual-pane mode playback ends here, so the bar is not forced visible; the
				// panels slide out instead.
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

		// In dual-pane mode exactly one of the bookmark and centre buttons is shown, chosen by
		// whether the second bar is hidden.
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
	 * The display is refreshed only when the value actually changes.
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
	 * In dual-pane mode the toolbar stays and only the play state is updated.
	 */
	public void hideAudioToolbar() {
		if (audioBar != null) {
			if (canUseDualPane()) {
				updatePlayState();
				return;
			}
			audioBar.setVisibility(View.GONE);
			resetBottomState();
		}
	}

	@Override
	public int getProgressInterval() {
		// The same 50 ms as the updater's default tick.
		return 50;
	}

	public void clearPlaylists() {
		hideBar(audioSettings);
		hideBar(primaryGesture);
		if (isSecondBarHidden())
			updatePlayState();
	}

	public void setFontSize(int size) {
		ChapterFragment fragment = getLeftPageFragment();
		if (fragment != null)
			fragment.scrollToNumber(size);
	}

	public void applyReaderTheme() {
		int bgColor = ViewUtils.parseColorOrDefault(getThemeSettings().getBackgroundColor(), Color.WHITE);
		primaryPager.setBackgroundColor(bgColor);
		if (secondaryPager != null)
			secondaryPager.setBackgroundColor(bgColor);
		applyBarBackground();
		applyNormalTheme();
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

		// The current item is re-highlighted so it picks up the new colours.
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

	public void applyPagerMargins() {
		int margin = getThemeSettings().getPagerMargin();
		setLeftMargin(margin);
		refreshAdjacentPages(primaryPager, margin);
		refreshAdjacentPages(secondaryPager, margin);
	}

	protected void onPageChanged() {
		highlightItem(currentItem, 1);
		setPlayMode();
	}

	protected void onSegmentLoaded(AudioDownloadEvent event) {
		// Events for another book or chapter are ignored; a failed event passes a null request on.
		if (event.getBook() == getCurrentBook() && event.getChapter() == getSelectedVerse().getOffset()) {
			setAudioDownloadNeeded(false);
			AudioRequest request = event.isSuccessful() ? (AudioRequest) event.getRequest() : null;
			onAudioFileFound(request);
		}
	}

	/**
	 * The player is paused only when the position actually changes.
	 */
	public void setCurrentPosition(int position) {
		if (currentPageIndex != position) {
			pauseCurrentPlayer();

			currentPageIndex = position;
		}
	}

	/**
	 * Any index above 0 maps to the secondary location.
	 */
	public Document resolveBookInfo() {
		if (currentPageIndex > 0)
			return getSecondaryLocation();
		else
			return getPrimaryLocation();
	}

	/**
	 * For example 12 is stored as "12".
	 */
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
			fragment.applySetting(value);
	}

	public void startPlayback2() {
		showAndInitializePlayer(false);
	}

	public void playPreviousChapter() {
		// The toolbar mode changes only when media is supported and the manager allows the
		// feature; otherwise this is a no-op.
		if (checkMediaSupported() && getMediaManager().checkFeature(207)) {
			setToolbarMode(1);
		}
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		repositionSeparator();
	}

	public String getDisplayTitle() {
		// While loading, the title is the current book's code instead of bookKey.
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

	public void resetPlayer() {
		ChapterFragment fragment = getCurrentPageFragment();
		if (fragment != null)
			fragment.shareSelectedText();
	}

	public void refreshAudioToolbar() {
		// The audio bar is built once: a footer in dual-pane mode, a control bar otherwise.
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
			getDisplayManager().select(frame);
		}
		applyBarBackground();
		updatePlayState();
	}

	public void openAudioLink(BookReference ref, String mode) {
		handleScrollGesture(ref);

		// in two-pane mode the link may also be shown in the second pane
		LayoutMode current = getPlaybackSettings();
		LayoutMode twoPane = LayoutMode.TWO_PANE;
		// The link is also shown in the second pane only in TWO_PANE mode with the "link" value
		// enabled for that layout.
		if (current == twoPane && getThemeSettings().getLayoutSettings().forMode(twoPane).getValues().isEnabled("link")) {
			showDeferredItem(ref, mode);
		}
	}

	public void preloadAdjacentBooks() {
		ChapterFragment fragment = getLeftPageFragment();
		if (fragment != null)
			fragment.refreshImage();
		refreshPage(currentBookIndex - 1);
		refreshPage(currentBookIndex + 1);
	}

	public void applyPagerSpacing() {
		int spacing = getThemeSettings().getPagerSpacing();
		setSpeedPlayers(spacing);
		updateAdjacentPages(primaryPager, spacing);
		updateAdjacentPages(secondaryPager, spacing);
	}

	/**
	 * Both players are paused and the repeat-selection waiting flag is cleared before the paused
	 * state is shown.
	 */
	public void pauseOnFocusLoss() {
		notifyPagesChanged();

		releaseResources();

		AudioService player = getAudioPlayer();
		if (AudioController.isActive(player)) {
			player.pause();
		}

		AudioService other = getPlayer();
		// The other player is paused only when the recording state is PLAYING.
		if (other != null && getRecordingState() == PlaybackState.PLAYING) {
			other.pause();
		}

		getSettingsStore().setBoolean("repeat-selection-waiting", false);
		scheduleFragmentRefresh();
		PlaybackState state = PlaybackState.PAUSED;
		updateAudioToolbar(state);
		updateTransition(state);
	}

	public void playNextChapter() {
		if (checkMediaSupported() && getMediaManager().checkFeature(208)) {
			setToolbarMode(2);
		}
	}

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
		// Without a segment for the current frame playback is stopped and reset.
		if (info == null) {
			resetPlaybackState();
			return;
		}

		// Get the audio source and its kind
		AudioSource source = resolveMediaSource(info);
		FilesetKind type = (source != null ? source.getKind() : FilesetKind.NONE);

		// Request code 502 applies only when storage is MEDIA_STORE and the library has webm
		// audio; otherwise 500.
		int requestCode = getThemeSettings().getStorageLocation() == StorageLocation.MEDIA_STORE && getLibrary().hasWebmAudio() ? 502 : 500;

		// If the media check fails nothing more happens, though the player has already been paused
		// and the playlists and panels cleared.
		if (getMediaManager().checkMedia(getLibrary(), source, 201, requestCode)) {
			// For FCBH filesets the main file name is replaced only when the resolver returns a
			// name.
			if (type == FilesetKind.FCBH) {
				Document document = getPrimaryLocation();
				String name = getAudioFileResolver().resolveName(document, frame);
				if (name != null)
					info.getMain().setFileName(name);
			}
			if (!info.hasVerses())
				getDisplayManager().select(frame);

			currentItem = null;
			// With filter text the selection is cleared only when the segment has no label;
			// without it, only when the segment has verses.
			if (library.hasFilterText()) {
				if (!info.hasLabel()) {
					clearSelection();
				}
			} else if (info.hasVerses()) {
				clearSelection();
			}

			final AudioController control = getAudioController();
			// The controller is reset before blocks are enqueued.
			control.reset();

			// The first-playable path finishes asynchronously through onItemLoaded, and the return
			// keeps playSegment from also running.
			if (info.isFirstPlayable()) {
				if (onSwipe) {
					// PREPARING is shown only when the call came from a swipe.
					updateAudioToolbar(PlaybackState.PREPARING);
				}
				enqueueBlocks(info);

				Action complete = new Action() {
					@Override
					public void run() {
						AudioReaderFragment.onItemLoaded(AudioReaderFragment.this, chapter, onSwipe);
					}
				};
				playWhenReady(control.getCurrentItem(), complete);
				return;
			}
			playSegment(info);
		}
	}

	/**
	 * The gesture bar is built on first use; true is returned, and the other bars hidden, only
	 * when it has a visible button.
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

	public void playSelectedReference(String verseId, AudioService.CompletionListener listener) {
		Binding frame = getCurrentFrame();
		MediaItem item;
		// A blank or unknown verse id does nothing, not even stopping the current audio.
		if (StringUtils.isNotBlank(verseId)) {
			item = getLibrary().findResource(verseId, frame.getBook());
		} else {
			item = null;
		}
		if (item != null) {
			stopAudio();

			AudioFileRequestListener fileListener = new AudioFileRequestListener() {
				@Override
				public void onFound(AudioFileRequest request) {
					Document doc = AudioReaderFragment.getActiveAudioItem(AudioReaderFragment.this);
					Binding ref = AudioReaderFragment.getCurrentSegment(AudioReaderFragment.this);
					// The download event is built with chapter 0.
					DownloadItem download = new AudioDownloadEvent(doc, ref.getBook(), 0, request.getFileInfo());
					download.attachRequest(request);
					AudioReaderFragment.this.loadAudioRequest(download, true);
				}

				@Override
				public void onLoaded(AudioFileRequest request) {
					AudioService player = AudioReaderFragment.getCurrentMediaItem(AudioReaderFragment.this);
					AudioItem audioItem = AudioReaderFragment.resolveTabPage(AudioReaderFragment.this, player);
					audioItem.setFileInfo(request.getFileInfo());
					// Playback starts as soon as the service reports it is prepared.
					player.setCallbacks(new AudioService.PlaybackCallbacks() {
						@Override
						public void onPrepared(AudioService service) {
							service.start();
						}
					});
					player.setCompletionListener(listener);
					AudioReaderFragment.this.attachFile(request.getFileInfo(), audioItem.getService());
				}

				@Override
				public void onMissing(AudioFileRequest request) {
					AudioReaderFragment.this.showAudioNotFound(request.getFileInfo().getFileName());
				}

				// A retry is handled exactly like a successful load.
				@Override
				public void onRetry(AudioFileRequest request) {
					onLoaded(request);
				}
			};
			AudioSource source = resolveVariant(item);
			locateAudioFile(new AudioRequest(frame.getBook(), source, item, null), fileListener);
		}
	}

	public boolean isAudioFocusHeld() {
		return audioFocusHeld;
	}

	public void animateToolbar() {
		// Runs only while a slide animation cycle is active.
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

			// The second panel uses a negative offset, so it slides in from above instead of from
			// below.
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

		// After a run that was not playing, animating is false and later calls return at once
		// until it is set again.
		animating = playing;
	}

	/**
	 * Keeps the screen on and starts a new updater thread, replacing the stored listener.
	 */
	public void startProgressPolling() {
		if (getInsetLayout() != null)
			getInsetLayout().setKeepScreenOn(true);
		requestAudioFocusIfNeeded();

		listener = new ToolbarUpdater();
		Thread thread = new Thread(listener);
		thread.start();
	}

	public void onAudioSessionReady() {
		onAudioItem(getAudioController().getCurrentItem());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host activity must implement all three listener interfaces or attach fails with a
		// ClassCastException; a non-Activity context leaves the three fields null.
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
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS:
			pauseOnFocusLoss();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			pauseOnFocusLoss();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The flag stops updateAudioToolbar from starting the panel slide-out while the layout is
		// rebuilt.
		configurationChanging = true;

		// Picture-story books rebuild the bottom views and audio toolbar; two-pane layouts only
		// reload book state.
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The flag covers all of view creation and is cleared in finally, even if inflation
		// throws.
		configurationChanging = true;
		readArguments();
		logDebug("onCreateView");
		try {
			rootView = inflater.inflate(LayoutIds.READER_LAYOUT, container, false);
			setupTabListener();
			removeSpacerView();
			setupWindowInsets();

			// Without a library only the root layout is inflated.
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

	@Override
	public void onResume() {
		super.onResume();

		AudioController control = getAudioController();
		if (control != null) {
			// Listeners are re-attached to every item's service on resume, and polling restarts if
			// audio is playing.
			for (AudioItem item : control.getItems()) {
				setAudioListener(item.getService());
			}
			applyPlaybackSpeed(getPlayer());
		}

		if (isPlayingNow()) {
			startProgressPolling();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		releaseResources();
	}

	public void onAudioItem(AudioItem item) {
		if (item != null) {
			AudioService player = item.getService();
			AudioService lastPlayer = getPlayer();
			boolean hasPlayer = player != null || lastPlayer != null;
			// A paused new player gets a UI update scheduled instead of the playback refresh.
			boolean initializeState = player != null && player.isPaused();

			// Nothing happens while a download is pending, when the item is invalid, or when
			// neither a new nor a previous player exists.
			if (hasPlayer && !isDownloadPending() && item.isValid()) {
				// Analytics are logged only for items not yet logged.
				if (!item.isLogged()) {
					logAudioPlayAnalytics(item);
				}

				switchPlayers(player, lastPlayer);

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

				if (isAudioDownloadAllowed() && !getHostActivity().isConnected())
					tryStartDownload();
			}
		}
	}

	public boolean isToolbarShowing() {
		if (hasControlsRow()) {
			boolean shown = audioBar.getVisibility() == View.VISIBLE;
			// This parses as (shown && canUseDualPane()) ? !animating : shown, so in dual-pane
			// mode a visible bar counts as showing only while it is not animating.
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
	 * asks for confirmation first. Nothing happens before the fragment is ready.
	 */
	public void downloadAudioFile(AudioRequest request) {
		if (isFragmentReady()) {
			if (NetworkUtils.isConnected(requireContext())) {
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
	}

	public void resetPlaybackState() {
		stopPlaybackAndReset();
		updatePlayState();
	}

	/**
	 * The download is registered before it is handed to the display manager.
	 */
	protected void loadAudioRequest(DownloadItem download, boolean register) {
		AudioRequestCallback callback = new AudioRequestCallback() {
			@Override
			public void onLocationFailed(AudioDownloadEvent event) {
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
			public void onCompleted(DownloadItem item) {
				AudioReaderFragment.handleDownloadItem(AudioReaderFragment.this, item);
			}

			@Override
			public void onProgress(DownloadItem item) {
				AudioReaderFragment.this.updateProgress(item.getProgress());
			}

			@Override
			public void onSegmentDownloaded(AudioDownloadEvent event) {
				AudioReaderFragment.this.onSegmentLoaded(event);
			}
		};
		if (register) {
			registerDownload(download);
		}
		getDisplayManager().download(download, callback);
	}

	public void notifyPlaybackEnded() {
		ChapterFragment fragment = getCurrentPageFragment();
		if (fragment != null)
			fragment.openBookmarkDialog();
	}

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

	public void openVideo(VideoItem video) {
		if (isFragmentReady()) {
			if (NetworkUtils.isConnected(requireContext())) {
				playVideo(video);
				return;
			}
			showMessage(getLocalizedString("Audio_Download_Connect"));
		}
	}

	public void refreshCurrentPage() {
		ChapterFragment fragment = getCurrentPageFragment();
		if (fragment != null)
			fragment.refreshContent();
	}

	/**
	 * A worker thread to keep the progress display up to date during playback.
	 */
	private class ToolbarUpdater implements Runnable {
		private final AtomicBoolean stopped = new AtomicBoolean(false);

		public void stop() {
			stopped.set(true);
		}

		@Override
		public void run() {
			// Ticks are 20 ms under REPEAT_SELECTION and 50 ms otherwise; messages 0 and 1 then go
			// out every 80 ms or 200 ms, message 2 every 20 ms or 50 ms.
			int frequency = AudioReaderFragment.getRepeatSetting(AudioReaderFragment.this) == RepeatMode.REPEAT_SELECTION ? 20 : 50;
			Chapter chapter = AudioReaderFragment.getCurrentSegment(AudioReaderFragment.this).getChapter();
			// hasBackground and panelVisible are read once when the thread starts; later changes
			// are not seen until a new updater is started.
			boolean hasBackground = chapter != null && chapter.hasCover() && chapter.getCoverImage().getMode() != InsetsMode.NONE;
			boolean panelVisible = AudioReaderFragment.getBottomPanel(AudioReaderFragment.this) != null
					&& AudioReaderFragment.getBottomPanel(AudioReaderFragment.this).getVisibility() == View.VISIBLE;
			int count = 0;

			while (!stopped.get()) {
				// messages 0 and 1 are sent on every fourth tick, message 2 on each tick
				if (count == 0) {
					AudioReaderFragment.getUiHandler(AudioReaderFragment.this).sendEmptyMessage(0);

					if (hasBackground) {
						AudioReaderFragment.getUiHandler(AudioReaderFragment.this).sendEmptyMessage(1);
					}
				}
				if (panelVisible) {
					AudioReaderFragment.getUiHandler(AudioReaderFragment.this).sendEmptyMessage(2);
				}

				try {
					// An interrupt only cuts the sleep short; the loop ends only through stop().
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
