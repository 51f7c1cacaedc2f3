package app.reader.ui;

import app.audio.FilesetVariant;
import app.audio.MediaItem;
import app.audio.MediaType;
import app.audio.PageTransition;
import app.audio.SettingList;
import app.datamanager.DrawableIds;
import app.datamanager.ViewIds;
import app.download.AudioController;
import app.download.AudioEventListener;
import app.download.AudioItem;
import app.download.AudioRequest;
import app.download.AudioRequestCallback;
import app.download.MediaDownloader;
import app.events.AudioDownloadEvent;
import app.events.RepeatMode;
import app.html.DownloadBatch;
import app.html.DownloadItem;
import app.html.StringUtils;
import app.media.MediaFileManager;
import app.media.MediaIds;
import app.media.compose.AudioService;
import app.media.compose.MediaComposer;
import app.media.compose.PlaybackState;
import app.media2.ViewUtils;
import app.player.AudioPlayerController;
import app.player.AudioProgress;
import app.player.PositionMode;
import app.player.TransitionSpec;
import app.playlist.PlaylistSource;
import app.playlist.PlaylistUtils;
import app.reference.BookReference;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.Segment;
import app.scripture.TextToken;
import app.settings2.PageSequence;
import app.settings2.TabSetup;
import app.ui.ControlsHolder;
import app.video.VideoItem;
import app.video.VideoRequest;
import app.xml.export.LayoutMode;

import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.List;

import org.renvaren.app.android.common.components.CustomViewPager;

public class AudioReaderFragment extends BaseReaderFragment implements CustomViewPager.PagingListener, AudioManager.OnAudioFocusChangeListener
{
	private View rootView;
	private LinearLayout contentLayout;
	private CustomViewPager primaryPager;
	private CustomViewPager secondaryPager;
	private PlaylistSource primaryAdapter;
	private PlaylistSource secondaryAdapter;
	private LinearLayout bottomBar;
	private View separatorHandle;
	private View dividerView;
	private View emptyView;
	private LinearLayout bottomBar2;
	private LinearLayout bottomBar3;
	private FrameLayout bottomFrame;
	private TextView messageView;
	private LinearLayout audioBar;
	private TextView titleView;
	private TextView elapsedView;
	private AudioProgress seekBar;
	private AppCompatImageButton loopButton;
	private AppCompatImageButton closeButton;
	private AppCompatImageButton nextButton;
	private AppCompatImageButton textOnImageButton;
	private AppCompatImageButton copyButton;
	private AppCompatImageButton favoriteButton;
	private AppCompatImageButton shareButton;
	private AppCompatImageButton bookmarkButton;
	private AppCompatImageButton actionButton;
	private AppCompatImageButton downloadButton;
	private TabLayout tabLayout;
	private View errorView;
	private ControlsHolder primaryGesture;
	private ControlsHolder audioSettings;
	private String bookKey;
	private Field reflectedField;
	private TextToken currentItem = null;
	/**
	 * -1 means not yet computed.
	 */
	private int activeBookIndex = -1;
	private ViewPager.OnPageChangeListener pageChangeListener = null;
	private boolean animating = false;
	private AudioPlayerController audioControl;
	private AudioEventListener audioCallback = null;
	private String currentSegmentId = null;
	private ToolbarUpdater listener = null;
	private float scrollPosition;
	private long lastUpdateTime;
	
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
	 * Refreshes the current page and whichever neighbours exist. Index 0 has no left neighbour,
	 * and the last index has no right one.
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
	 * Moves the seek bar and elapsed label to the current timecode within the whole book. While
	 * audio plays, the timecode is the current item's start offset plus the player position,
	 * shifted by the chapter. Otherwise it is only the chapter's page number from the book.
	 */
	private void updateProgress(Binding binding)
	{
		BookDocument book = binding.getBook();
		Chapter chapter = binding.getChapter();
		int chapterNumber = (chapter != null ? chapter.getChapterNumber() : 0);
		AudioController ac = getAudioController();
		long timecode = 0;
		
		if (ac != null && ac.isPlaybackActive())
		{
			timecode = (ac.hasCurrentItem() ? ac.getCurrentItem().getStartOffset() : 0L) + ac.getPosition();
			
			if (book.usesChapterSeconds())
			{
				// Chapter-seconds books count 1000 units per earlier chapter. For example, chapter
				// 3 with offset 0 and position 500 gives 500 + 2 * 1000 = 2500.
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
		
		long duration = book.getDuration();
		// A zero or negative duration gives 0 % instead of dividing by zero. For example, timecode
		// 2500 of duration 10000 on a seek bar with max 1000 gives progress 250.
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
	static AudioService fetchPendingAudioService(AudioReaderFragment audioFragment)
	{
		return audioFragment.getPendingAudioService();
	}
	
	static void refreshControlsOf(AudioReaderFragment audioFragment)
	{
		audioFragment.refreshControls();
	}
	
	/**
	 * Only a WebM main track is checked, against the Opus decoder. When none is available a
	 * localized toast is shown and false is returned. Every other case returns true.
	 */
	private boolean checkMediaSupported()
	{
		Segment audioItem = findSegment(getCurrentFrame());
		
		if (audioItem != null && audioItem.hasMainTrack())
		{
			if (audioItem.getMain().getMediaType() == MediaType.MEDIA_WEBM)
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
	 * Queues one download event per segment with audio and one per linked audio. An empty batch
	 * does nothing, so the request is neither queued nor dispatched.
	 */
	private void startPlaybackTasks(AudioRequest request)
	{
		Binding binding = getCurrentFrame();
		BookDocument book = binding.getBook();
		Document metadata = getPrimaryLocation();
		DownloadBatch group = new DownloadBatch();
		
		for (Segment item : book.getSegments())
		{
			if (item.hasAudio())
			{
				group.add(new AudioDownloadEvent(binding, item));
			}
			
			if (item.hasLinkedAudio())
			{
				group.add(new AudioDownloadEvent(metadata, book, item.getLinkedIndex(), item.getLinkedId()));
			}
		}
		
		if (!group.isEmpty())
		{
			DownloadItem chunk = group.build();
			
			// The request rides on the batch queue. Cancellation or failure clears the current
			// playback and shows the toolbar as paused. Completion records the last position from
			// the result.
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
				public void onProgress(DownloadItem chunk)
				{
					handleAudioError(AudioReaderFragment.this, chunk);
				}
				
				@Override
				public void onComplete(DownloadItem chunk)
				{
					updateLastPosition2(chunk.getResult());
				}
			};
			
			group.setPlaybackMode(group.getPlaybackMode());
			
			dispatchEvent(chunk);
			getDownloader().enqueueGroup(group, downloadCallback);
		}
	}
	
	private LayoutMode getPlaybackSettings()
	{
		return getAppSettings().getLayoutMode();
	}
	
	private boolean isAutoPlayEnabled()
	{
		return getAppSettings().isSwipeEnabled();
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
	
	private void updateButtons(boolean invalidate)
	{
		updateRepeatButtonTint(invalidate);
		
		if (loopButton != null)
		{
			// Loop and close follow the chapter's book numbering. The close button is updated only
			// when the loop button exists.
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
		int tabCount = countChapters(getLibrary().getActiveCount(metadata));
		// Favorite, share and copy are shown only when the chapter count is zero, whatever the
		// local name suggests.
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
			boolean isAllowed = settings.isEnabled("bc-allow-text-on-image");
			
			textOnImageButton.setVisibility((isAllowed ? View.VISIBLE : View.GONE));
		}
		
		if (actionButton != null)
		{
			boolean isAllowed = settings.isEnabled("bc-allow-copy-text");
			
			actionButton.setVisibility((isAllowed ? View.VISIBLE : View.GONE));
		}
		
		if (downloadButton != null)
		{
			boolean isAllowed = settings.isEnabled("bc-allow-share-text");
			
			downloadButton.setVisibility((isAllowed ? View.VISIBLE : View.GONE));
		}
		
		// Re-tints after visibility changes so newly shown buttons get the themed icon colour.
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
	
	private void closeAndStop()
	{
		clearCurrentPlayback();
		
		MediaDownloader downloader = getDownloader();
		
		if (downloader != null)
		{
			downloader.onReleased();
		}
	}
	
	private void playMedia(AudioRequest request)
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
	
	private int getPagerWidth()
	{
		// In right-to-left layouts the secondary pager's width is used.
		CustomViewPager pager = (isRightToLeft() ? secondaryPager : primaryPager);
		return pager.getMeasuredWidth();
	}
	
	private boolean isCurrentItemPlayable()
	{
		AudioService audioItem = getAudioService();
		return (audioItem != null && AudioController.isPlayableService(audioItem));
	}
	
	/**
	 * Each removed view's field is set to null so later null checks skip it. animating and
	 * bottomBar3 are reset only when an audio bar was present.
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
	
	private void applyColorTheme()
	{
		if (primaryGesture != null)
		{
			String rowBackgroundColor = getAppSettings().getStyleColor("ui.bar.text-select", "background-color");
			int styledButtonBackgroundColor = ViewUtils.parseColorOrDefault(rowBackgroundColor, -1);
			
			setBarBackground(primaryGesture, styledButtonBackgroundColor);
			setBarBackground(audioSettings, styledButtonBackgroundColor);
			
			String iconStyle = getAppSettings().getStyleColor("ui.bar.text-select.icon", "color");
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
		audioFragment.onProgressEvent(chunk);
	}
	
	static void setAudioFocusState(AudioReaderFragment audioFragment, boolean hasFocus)
	{
		audioFragment.syncRightPager(hasFocus);
	}
	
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
	 * Starts a download only when attached and online, with a next item whose fileset is not yet
	 * downloaded and whose target path is non-empty.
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
						String path = getDownloader().buildFilePath(binding.getBook(), fileset, url);
						
						if (StringUtils.isNonEmpty(path))
						{
							loadAudioRequest(new AudioDownloadEvent(binding, item), false);
						}
					}
				}
			}
		}
	}
	
	private static int measureTimeWidth(TextView textView)
	{
		Paint paint = textView.getPaint();
		// Measures a sample "00:00" and rounds up, for example 37.2 px to 38, so the time text
		// fits.
		float width = paint.measureText("00:00");
		
		return (int)Math.ceil(width);
	}
	
	private boolean isPagerSwapped()
	{
		// Compares references: the pagers count as swapped whenever bottomBar is not the content
		// layout itself.
		return (bottomBar != contentLayout);
	}
	
	/**
	 * Overlays are removed from the frame and their fields set to null, so calling this twice does
	 * nothing the second time.
	 */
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
			// Verses without timings get phrase audio started here. Text, when present, is shown
			// with a fixed bottom margin of 40 px.
			if (!item.getVerses().hasTimings())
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
			// instantiateItem returns the page's fragment. Only a resumed fragment takes the new
			// value.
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
		
		if (getAppSettings().isBorderEnabledSetting())
		{
			// With more than one page, the last page decides the border. Otherwise the first page
			// decides. An untagged page always disables it; a tagged one uses the stored
			// preference, defaulting to true.
			Binding page = (getLibrary().getPages().size() > 1 ? getLibrary().getLastPage() : getLibrary().getFirstPage());
			boolean isBorderTagged = getLibrary().hasBorder(page);
			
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
	 * Lets the screen turn off, gives up audio focus and stops the toolbar updater.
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
	
	private void updateTabs()
	{
		if (tabLayout != null)
		{
			BookDocument currentBook = getCurrentBook2();
			Document metadata = getPrimaryLocation();

			// Existing tabs are removed first so that rebuilding does not duplicate them. The
			// sequence is stored even when null, and a null sequence hides the tab bar.
			tabLayout.removeAllTabs();
			
			PageSequence seq = getLibrary().buildSequence(metadata, currentBook);
			getLibrary().setSequence(seq);
			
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
	 * Finding a binding also makes it the session's current binding.
	 */
	private Binding findNextPlayItem()
	{
		Chapter chapter = getSelectedChapter();
		
		Binding binding = getLibrary().findBinding(getPrimaryLocation(), getCurrentBook2(), chapter);
		
		if (binding != null)
		{
			getReaderSession().setCurrentBinding(binding);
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
	
	private boolean isSelectionAllowed()
	{
		Chapter chapter = getSelectedChapter();
		boolean selectable = getLibrary().isSelectable(getCurrentBook2(), chapter);
		
		return selectable;
	}
	
	/**
	 * Adapters are released before their views are removed, and the pagers are dropped with them.
	 * Nothing happens when there is no content layout.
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
	 * Clears the status of each verse, or else of each child source, then drops the current
	 * selection and hides the message.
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
				for (MediaItem mediaItem : item.getChildren())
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
	 * Cached after the first call. Only a negative activeBookIndex makes it recompute, so a
	 * changed book keeps the old value until the field is set below zero again.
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
	 * The stored flag acts as a cancellable timer. Anything that clears "repeat-selection-waiting"
	 * before the delay, which defaults to 2000 ms, stops the selection from being processed. The
	 * runnable clears the flag before processing, so when several checks are pending only the
	 * first to run acts.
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
					processSelection(AudioReaderFragment.this, getSessionHelper(AudioReaderFragment.this));
				}
			}
		}, getConfigStore().getIntOrDefault("audio-repeat-selection-wait-time", 2000));
	}
	
	/**
	 * Any existing old player releases the controller's current item first. When both players
	 * exist, the old one restarts only if recording is PLAYING. In every other state the new one
	 * starts, with a playback update scheduled 1000 ms later.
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
	 * Resets the stored tab to 0 when its value passes the last valid index. For example, with 3
	 * tabs a stored 3 is greater than 2, so it is reset.
	 */
	private void clampTabIndex(int tabIndex, int tabCount)
	{
		int length = getLibrary().getTabLength(tabIndex);
		
		if (length > tabCount - 1)
		{
			getLibrary().setTabIndex(tabIndex, 0);
		}
	}
	
	static void setItemSelected(AudioReaderFragment audioFragment, AudioProgress seekBar, int progress)
	{
		audioFragment.onSeekProgress(seekBar, progress);
	}
	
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
	 * Turns a chapter into a pager index. A null or flagged chapter starts from 0. An introduction
	 * page shifts every index by one.
	 */
	private int getItemPosition(BookDocument currentBook, Chapter chapter)
	{
		int index = 0;
		
		if (chapter != null && !chapter.isFlagged())
		{
			List<Chapter> items = getPageList(currentBook);
			
			if (items != null)
			{
				// When the page list holds every chapter, the chapter number is the index.
				// Otherwise it is the chapter's position in the list, which is -1 when the chapter
				// is absent.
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
		
		Document document = getLibrary().getDocumentFor(currentBook);
		
		// While loading, the index is offset by where this book's entries start in the document.
		if (isLoading())
		{
			index = index + document.getEntryStartPage(currentBook);
			
			if (document.isDefaultStyleSet())
			{
				// Counts from the end of the document's entries. For example, 10 entries and index
				// 2 give 10 - 2 - 1 = 7.
				index = document.getTotalEntries() - index - 1;
			}
		}
		else
		{
			if (document.isDefaultStyleSet())
			{
				// Outside loading, the index is mirrored against the cached book index rather than
				// the document's total.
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
	
	/**
	 * Nothing happens without an audio player. Otherwise the playing state is switched before
	 * highlighting, polling and toolbar updates.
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
	
	@Override
	protected void removeSpacerView()
	{
		// The bar references are set to null after the base class removes the spacer, so later
		// null checks skip them.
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
			page.clearSelectedVerses();
		}
	}
	
	protected void restartPlayback()
	{
		AudioService player = getAudioPlayer();
		
		if (player != null)
		{
			// Captured before pauseOnFocusLoss so that the resume decision reflects the service as
			// it was before pausing. The position is then reset to the start.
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
		
		// The right page is checked only when the left one shows no popup.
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
	 * Runs 100 ms later on the main thread. The book is matched by object identity. A missing
	 * touch state counts as a different location, and the page scrolls only when the location
	 * differs.
	 */
	public void showDeferredItem(final BookReference reference, final String bookName)
	{
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Document selectedDocument = getLibrary().findBookByName(bookName);
				boolean isCurrentBook = (selectedDocument == getNextAudioItem(AudioReaderFragment.this));
				boolean isDifferentSpine = false;
				ChapterFragment page = null;
				
				if (isCurrentBook)
				{
					isDifferentSpine = (getPrimaryTouchState(AudioReaderFragment.this) == null ? true : !getPrimaryTouchState(AudioReaderFragment.this).matches(reference));
					
					if (isDifferentSpine)
					{
						page = getPlayerCallback(AudioReaderFragment.this);
						setCurrentSelection(AudioReaderFragment.this, reference);
					}
				}
				else
				{
					isDifferentSpine = (getSecondaryTouchState(AudioReaderFragment.this) == null ? true : !getSecondaryTouchState(AudioReaderFragment.this).matches(reference));
					
					if (isDifferentSpine)
					{
						page = getSecondaryPageFragment(AudioReaderFragment.this);
						setActiveSession(AudioReaderFragment.this, reference);
					}
				}
				
				if (isDifferentSpine && page != null)
				{
					// The scroll time is reset before scrolling to the new location.
					page.resetScrollTime();
					page.scrollToLocation(reference);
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
			page.getRewindIconRes();
		}
	}
	
	public void updatePlayState2()
	{
		PlaybackState playbackState = getPlaybackState();
		PlaybackState recordingState = getRecordingState();
		PlaybackState playState = PlaybackState.PLAYING;
		
		// PLAYING wins if either the playback or the recording state is PLAYING. Otherwise the
		// controller's state is used, or OFF when there is no controller.
		if (playbackState != playState && recordingState != playState)
		{
			AudioController controller = getAudioController();
			
			playState = (controller != null ? controller.getState() : PlaybackState.OFF);
		}
		
		updateAudioToolbar(playState);
	}
}
