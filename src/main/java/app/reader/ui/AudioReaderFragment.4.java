package app.reader.ui;

import adapter.PlaylistSource;
import app.media.compose.AudioService;
import audio.AudioState;
import config.ButtonStyle;
import app.audio.SettingList;
import app.audio.TextSize;
import app.download.AudioItem;
import app.html.FileChecks;
import app.html.StringUtils;
import app.datamanager.DrawableIds;
import language.LanguageInfo;
import app.media.BaseActivity;
import app.media.MediaFileManager;
import media.MediaIcons;
import menu.ShareMenu;
import app.export.phrase.ExportSettings;
import app.export.phrase.PhraseTextBuilder;
import playback.RepeatMode;
import reference.BookReference;
import reference.ItemRange;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.Segment;
import share.ShareItems;
import app.settings2.PageSequence;
import app.settings2.TabSetup;
import app.settings2.TabStyle;
import app.ui.ControlsHolder;
import app.media2.FileUtils;
import app.media2.ViewUtils;
import widget.AudioPlayerController;
import widget.AudioProgress;
import widget.PageTransformer;
import widget.PagerScroller;
import widget.ShareHelper;
import widget.ViewEvent;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.components.CustomViewPager;

/**
 * Hosts a primary and a secondary pager with audio controls. Receives pager callbacks and audio
 * focus changes.
 */
public class AudioReaderFragment extends BaseFragment implements CustomViewPager.PagerListener, AudioManager.OnAudioFocusChangeListener {

  private String currentEntryName;
  private View rootView;
  private View bar;
  private CustomViewPager primaryPager;
  private CustomViewPager secondaryPager;
  private PageTransformer audioPlayer;
  private PlaylistSource primaryAdapter;
  private PlaylistSource secondaryAdapter;
  private Field reflectedField;
  private PagerScroller mediaController;
  private long lastUpdateTime;
  private LinearLayout audioBar;
  private float startOffsetX;
  private float scrollPosition;
  private AppCompatImageButton nextButton;
  private AppCompatImageButton fastForwardButton;
  private AppCompatImageButton centerButton;
  private AppCompatImageButton shareButton;
  private AppCompatImageButton favoriteButton;
  private AppCompatImageButton copyButton;
  private AppCompatImageButton textOnImageButton;
  private AppCompatImageButton actionButton;
  private AppCompatImageButton downloadButton;
  private AppCompatImageButton loopButton;
  private AppCompatImageButton closeButton;
  private LinearLayout bottomBar3;
  private TabLayout tabLayout;
  private AudioProgress seekBar;
  private ControlsHolder textSelectBar;
  private boolean autoPlay = false;
  private int currentPageIndex = 0;
  private ChapterFragment.OnSelectedTextListener pendingPageInfo = null;
  private final Handler mainHandler2 = new Handler(Looper.getMainLooper());
  private BookReference currentSelection = null;

  private void shareAudio(String filePath, final LookupOptions options) {
    ShareHelper shareHelper = new ShareHelper(this.getActivity(), this.getThemeKey());
    this.logEvent("audio", options);
    // With scoped storage, the file is copied into the MediaStore under a unique name that keeps
    // the source extension, and the copy's Uri is shared. Otherwise the file path is shared
    // directly.
    if (MediaFileManager.supportsScopedStorage()) {
      final String ext = StringUtils.getExtension(filePath);
      final String base = this.buildMediaBaseName(options);
      String mediaFileName = base + "." + ext;
      final String uniqueFileName = FileUtils.makeUnique(this.getTextStyleManager().getMediaDirectory(mediaFileName), this.getLibrary().getLanguage());
      final Uri uri = this.getTextStyleManager().copyToMediaStore(filePath, uniqueFileName, mediaFileName);
      FileChecks.verify(filePath);
      shareHelper.shareUri(this.getLocalizedString("Share_Audio"), uri);
    } else {
      shareHelper.sharePath(this.getLocalizedString("Share_Audio"), filePath);
    }
  }

  /**
   * Static accessors such as this one let the anonymous listeners below read and change the
   * fragment's private state.
   */
  static ChapterFragment.OnSelectedTextListener getPendingPageInfo(AudioReaderFragment fragment) {
    return fragment.pendingPageInfo;
  }

  static void processSelection(AudioReaderFragment fragment, ItemRange range) {
    fragment.setPageState(range);
  }

  private AppCompatImageButton createToolbarButton(int iconRes, int startMargin, int endMargin) {
    // Both -2 values are WRAP_CONTENT, and a weight of 0 means the button takes no share of spare
    // space.
    return this.createImageButton(iconRes, startMargin, endMargin, -2, -2, 0, -7829368);
  }

  private BookDocument findCurrentEntry() {
    // Returns null when there is no current book or no secondary location.
    BookDocument book = this.getCurrentBook2();
    if (book != null) {
      Document entry = this.getSecondaryLocation();
      if (entry != null) {
        return entry.getBook(book.getId());
      }
    }
    return null;
  }

  private void layoutButton(AppCompatImageButton button, int startMargin, int endMargin, int width, int height, int weight) {
    LinearLayout.LayoutParams params = null;
    // Weighted params are used only for a positive weight. The text-select buttons pass width 0
    // and weight 1 so they share the row equally.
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

  private void applyTabIconPadding(final PageSequence tabSetups) {
    // Assumes tabSetups holds at least as many entries as there are tabs. The tab strip is child 0
    // of the TabLayout, and image tabs get 40 dp of horizontal padding.
    for (int index = 0; index < this.tabLayout.getTabCount(); ++index) {
      TabSetup tabSetup = (TabSetup) tabSetups.get(index);
      if (tabSetup.getStyle() == TabStyle.IMAGE) {
        View content = ((ViewGroup) this.tabLayout.getChildAt(0)).getChildAt(index);
        content.setPadding(this.dpToPx(40), 0, this.dpToPx(40), 0);
        content.requestLayout();
      }
    }
  }

  private void setButtonIcon(AppCompatImageButton button, int iconRes, int color) {
    if (button != null) {
      Resources resources = this.getResources();
      final Drawable drawable = ResourcesCompat.getDrawable(resources, iconRes, null);
      if (drawable != null) {
        button.setImageDrawable(ViewUtils.tintDrawable(drawable, color));
      }
    }
  }

  /**
   * Returns null when the fragment is not attached to an activity.
   */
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

  static void dispatchViewEvent(AudioReaderFragment fragment, ViewEvent event) {
    fragment.onViewEvent(event);
  }

  private int getButtonSizePx() {
    final int standardSize = 56;
    final int largeSize = 76;
    // The size is 76 dp for the large audio button size and 56 dp for any other.
    int size = this.loadAudioButtonSize() == TextSize.LARGE ? largeSize : standardSize;
    return this.dpToPx(size);
  }

  private AudioPlayerController createPlayButton(int startMargin, int endMargin) {
    FragmentActivity activity = this.getActivity();
    if (activity != null) {
      AudioPlayerController playButton = new AudioPlayerController(activity);
      playButton.setButtonStyle(ButtonStyle.fromValue(getSettingsStore().getSetting("audio-play-button-style", ButtonStyle.ARROW.getValue())));
      playButton.setButtonSize(this.loadAudioButtonSize());
      final int dp4 = this.dpToPx(4);
      final int dp2 = this.dpToPx(2);
      final int buttonSizeInPixels = playButton.getButtonSizeInPixels();
      // The layout box is the button plus 2 dp on each side in width and 4 dp in height. For
      // example, a 168 px button at density 3 gives 180 x 192 px.
      final int layoutSize = buttonSizeInPixels + dp2 * 2;
      final int heightSize = buttonSizeInPixels + dp4 * 2;
      this.layoutButton(playButton, startMargin, endMargin, layoutSize, heightSize, 0);
      playButton.setColor(-7829368);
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
      // The attribute array is recycled only after the resource id has been read. Id 0 is used if
      // the theme does not define the attribute.
      TypedArray attrs = activity.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
      int rippleResId = attrs.getResourceId(0, 0);
      button.setBackgroundResource(rippleResId);
      attrs.recycle();
    }
  }

  private PlaylistSource createPagerAdapter(final Document entry, final int startIndex, final int endIndex) {
    return new PlaylistSource(this.getDisplayConfig(), this.getChildFragmentManager(), this.getLibrary(), entry, startIndex, endIndex);
  }

  static void setTouchDownX(AudioReaderFragment fragment, float x) {
    fragment.startOffsetX = x;
  }

  static void dispatchAudioState(AudioReaderFragment fragment, AudioState state) {
    fragment.onAudioStateChanged(state);
  }

  private void refreshCurrentPage() {
    ChapterFragment fragment = this.getCurrentPageFragment();
    if (fragment != null) {
      fragment.refreshPage();
    }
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

  private ChapterFragment getCurrentPageFragment() {
    return this.pickAdapter(this.currentPageIndex);
  }

  private void showShareMenu() {
    SettingList setting = resolveBookInfo().getSettings();
    Chapter chapter = this.getCurrentLocation().getLocationEntry();
    // The share menu is built only for chapters with book numbering. Otherwise, text sharing, if
    // allowed, goes straight to the current page.
    if (chapter != null && chapter.hasBookNumbering()) {
      ShareItems shareItems = new ShareItems();
      if (setting.isTrue("bc-allow-share-text")) {
        LanguageInfo languageInfo = this.getLibrary().getLanguageCatalog().getInfo();
        boolean isRtl = languageInfo != null && languageInfo.getScriptInfo().isRtl();
        // The ids 100, 101 and 102 identify the chosen share action. A null language info is
        // treated as left-to-right.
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

  private void buildTextSelectBar(Document entry) {
    this.textSelectBar = this.createButtonRow("ui.bar.text-select");
    this.startFadeIn(this.textSelectBar, this.getAudioSource());
    List<AppCompatImageButton> buttons = new ArrayList<>();
    ViewGroup buttonContainer = this.textSelectBar.getButtonContainer();
    // The icon colour falls back to the default value when the theme gives none.
    final int color = ViewUtils.getHue(this.getThemeSettings().getColorValue("ui.bar.text-select.icon", "color"), -7829368);
    if (this.isFeatureEnabled("text-select-play-audio")) {
      this.loopButton = this.createImageButton(MediaIcons.playAudioIcon, 1, 1, 0, -2, 1, color);
      buttons.add(this.loopButton);
      this.loopButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          AudioReaderFragment.handlePlayAudioClick(AudioReaderFragment.this);
        }
      });
      // The repeat-selection button is offered only when the play-audio button is enabled.
      if (this.isFeatureEnabled("audio-repeat-selection-button")) {
        this.closeButton = this.createImageButton(DrawableIds.repeatSelection, 1, 1, 0, -2, 1, color);
        buttons.add(this.closeButton);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            AudioReaderFragment.this.getThemeSettings().setRepeatMode(RepeatMode.REPEAT_SELECTION);
            AudioReaderFragment.processSelection(AudioReaderFragment.this, null);
          }
        });
      }
    }

    if (this.isFeatureEnabled("text-on-image")) {
      this.textOnImageButton = this.createImageButton(DrawableIds.textOnImage, 1, 1, 0, -2, 1, color);
      buttons.add(this.textOnImageButton);
      this.textOnImageButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          AudioReaderFragment.resetPlayback(AudioReaderFragment.this);
        }
      });
    }

    if (this.isFeatureEnabled("annotation-highlights")) {
      this.favoriteButton = this.createImageButton(DrawableIds.highlights, 1, 1, 0, -2, 1, color);
      buttons.add(this.favoriteButton);
      this.favoriteButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          AudioReaderFragment.refreshPageState(AudioReaderFragment.this);
        }
      });
    }

    if (this.isFeatureEnabled("annotation-notes")) {
      this.copyButton = this.createImageButton(DrawableIds.notes, 1, 1, 0, -2, 1, color);
      buttons.add(this.copyButton);
      this.copyButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          AudioReaderFragment.refreshControls(AudioReaderFragment.this);
        }
      });
    }

    if (this.isFeatureEnabled("annotation-bookmarks")) {
      this.shareButton = this.createImageButton(DrawableIds.bookmarks, 1, 1, 0, -2, 1, color);
      buttons.add(this.shareButton);
      this.shareButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          AudioReaderFragment.onBookmarksClick(AudioReaderFragment.this);
        }
      });
    }

    // The action and download buttons are always added. The list order is the order the buttons
    // appear in the bar.
    this.actionButton = this.createImageButton(MediaIcons.playIcon, 1, 1, 0, -2, 1, color);
    buttons.add(this.actionButton);
    this.actionButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        AudioReaderFragment.onActionButtonClick(AudioReaderFragment.this);
      }
    });
    this.downloadButton = this.createImageButton(MediaIcons.downloadIcon, 1, 1, 0, -2, 1, color);
    buttons.add(this.downloadButton);
    this.downloadButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        AudioReaderFragment.refreshTitle(AudioReaderFragment.this);
      }
    });

    final int count = buttons.size();
    for (int j = 0; j < count; ++j) {
      AppCompatImageButton button = (AppCompatImageButton) buttons.get(j);
      buttonContainer.addView(button);
    }
  }

  private void setupWindowInsets() {
    if (this.rootView != null) {
      ViewCompat.setOnApplyWindowInsetsListener(this.rootView, new OnApplyWindowInsetsListener() {
        public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
          Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
          // The display cutout is considered only when canSkipSegment allows it. Otherwise only
          // the system bars count.
          final DisplayCutoutCompat cutoutCompat = AudioReaderFragment.canSkipSegment(AudioReaderFragment.this)
            ? insets.getDisplayCutout()
            : null;
          final int leftCutout = cutoutCompat != null ? cutoutCompat.getSafeInsetLeft() : 0;
          final int rightCutout = cutoutCompat != null ? cutoutCompat.getSafeInsetRight() : 0;
          // Each side uses the larger of the system bar and the cutout inset. For example, bar 0
          // and cutout 80 give a left padding of 80.
          final int left = Math.max(systemBars.left, leftCutout);
          final int right = Math.max(systemBars.right, rightCutout);
          final int bottom;
          // While the bar is visible, the bottom padding is always 0 and the top padding is kept
          // as it is.
          if (AudioReaderFragment.this.isBarVisible()) {
            int currentTopPadding = view.getPaddingTop();
            view.setPadding(left, currentTopPadding, right, 0);
            return insets;
          } else {
            boolean showBottomPadding = AudioReaderFragment.isAutoAdvanceEnabled(AudioReaderFragment.this)
              || AudioReaderFragment.canScrollPage(AudioReaderFragment.this)
              || AudioReaderFragment.this.isToolbarShowing()
              || AudioReaderFragment.isPlaybackBlocked(AudioReaderFragment.this)
              || AudioReaderFragment.this.isAudioFocusHeld();
            // With the bar hidden, the bottom system bar inset is kept only if one of the
            // conditions above asks for room at the bottom.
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
    return this.getLibrary().listPages(entry);
  }

  private int getPageIndex(BookDocument page) {
    return this.getLibrary().pageIndexOf(page);
  }

  static void setTouchDownY(AudioReaderFragment fragment, float y) {
    fragment.scrollPosition = y;
  }

  static void requestAudioControlsUpdate(AudioReaderFragment fragment) {
    fragment.updateAudioControls();
  }

  private void configurePager(CustomViewPager pager, PlaylistSource adapter, BookDocument entry) {
    // 1 marks the primary pager. The audio toolbar, swipe disabling and tab steps below run only
    // for that pager.
    final int pageNumber = pager == this.primaryPager ? 1 : 0;
    if (BookDocument.isSongBookDocument(entry) && this.isPaged()) {
      pager.setBackgroundColor(-16777216);
    } else {
      String key = this.getPanePrefKey(pager);
      int color = ViewUtils.getHue(this.getThemeSettings().getColorValue(key, "background-color"), -1);
      pager.setBackgroundColor(color);
    }

    this.audioPlayer = this.createSlideTransition();
    pager.setPageTransformer(false, this.audioPlayer);
    if (pageNumber != 0) {
      if (entry != null && entry.hasPageLayouts() && !this.hasLayoutEntries() && (entry.isPortraitLayout() || entry.isLandscapeLayout())) {
        this.releaseAudio();
      }

      this.refreshAudioToolbar();
    }

    // The adapter must be set before setCurrentItem so the index refers to pages that exist.
    // Passing false jumps to the page without animation.
    pager.setAdapter(adapter);
    int index = this.findBookIndex(entry);
    // A negative index means the book was not found. The primary pager then disables pager swipe,
    // and only the secondary pager falls through to disableSwipe.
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
      // Only neighbours that exist are synced. For example, with item 0 current and three pages,
      // only item 1 is updated.
      if (currentItem > 0) {
        this.syncPageItemVolume(pager, currentItem - 1, index);
      }

      if (adapter != null && currentItem < adapter.getCount() - 1) {
        currentItem++;
        this.syncPageItemVolume(pager, currentItem, index);
      }
    }

  }

  private void refreshPageAt(int index) {
    // The bounds check keeps instantiateItem within the adapter. Only a resumed fragment has its
    // page state updated.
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

  static void dispatchAudioPosition(AudioReaderFragment fragment, int position) {
    fragment.onAudioPositionChanged(position);
  }

  private void addSidePageListener() {
    this.secondaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageScrollStateChanged(int state) {
        // Dragging takes the focus state, and any return to idle (state 0) releases it. Controls
        // are refreshed only when the primary pager exists and media is ready.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
          AudioReaderFragment.setAudioFocusState(AudioReaderFragment.this, true);
        } else if (AudioReaderFragment.getPrimaryPager(AudioReaderFragment.this) != null && state == 0 && AudioReaderFragment.isMediaReady(AudioReaderFragment.this)) {
          AudioReaderFragment.refreshControls2(AudioReaderFragment.this);
          AudioReaderFragment.setAudioFocusState(AudioReaderFragment.this, false);
        } else if (state == 0) {
          AudioReaderFragment.setAudioFocusState(AudioReaderFragment.this, false);
        }

      }

      public void onPageScrolled(int index, float page, int positionOffset) {
        AudioReaderFragment.getSecondaryPlayer(AudioReaderFragment.this).setLocked(false);
      }

      public void onPageSelected(int page) {
        AudioReaderFragment.refreshLayout(AudioReaderFragment.this);
      }
    });
  }

  private void setToolbarMode(int mode) {
    final ChapterFragment fragment = this.getCurrentPageFragment();
    if (fragment != null) {
      // Mode 2 shows the creating dialog before the download starts.
      if (mode == 2) {
        this.showCreatingDialog(mode);
      }

      // The reference is read before clearSelection so it reflects the selection as it stood when
      // the action was chosen.
      LookupOptions entry = fragment.getSelectedReference();
      fragment.clearSelection();
      this.downloadAudioFile(entry, mode);
    }

    // Playlists are cleared even when no page fragment is present.
    clearPlaylists();
  }

  private void createTabView(TabSetup tabSetup, TabLayout.Tab tab, String text) {
    final LinearLayout layout = new LinearLayout(this.getActivity());
    // The values 1 and 0 are the vertical and horizontal orientations. The image margin goes below
    // the icon in vertical tabs and after it in horizontal ones.
    final int orientation = tabSetup.getLayout().isVertical() ? 1 : 0;
    layout.setOrientation(orientation);
    layout.setGravity(17);
    if (tabSetup.getStyle() == TabStyle.BOTH) {
      final ImageView image = new ImageView(this.getActivity());
      // The fixed ids 10 and 20 let the image and the text be found again inside the custom tab
      // view.
      image.setId(10);
      image.setImageDrawable(this.createButtonIcon(tabSetup));
      int color = ViewUtils.getHue(this.getConfig().getColorValue("ui.book.tabs.icon", "color"), -16777216);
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
    this.getTextStyler().applyTextStyle(this.getThemeKey(), tabText, "ui.book.tabs.text", this.getContext());
    layout.addView(tabText);
    tab.setCustomView(layout);
  }

  static void setCurrentSelection(AudioReaderFragment fragment, BookReference reference) {
    fragment.currentSelection = reference;
  }

  static void dispatchStartAudio(AudioReaderFragment fragment, AudioService player, long duration) {
    fragment.startAudio(player, duration);
  }

  private View.OnTouchListener createTouchListener() {
    return new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // Only the three divider or handle views are handled here. Any other view gets false, so
        // its touch is left for other listeners.
        if (v != AudioReaderFragment.getToolbarView(AudioReaderFragment.this)
          && v != AudioReaderFragment.getSecondaryView(AudioReaderFragment.this)
          && v != AudioReaderFragment.getRightView(AudioReaderFragment.this)) {
          return false;
        }
        int rawX;
        switch (event.getAction()) {

          case MotionEvent.ACTION_DOWN:
            AudioReaderFragment.setLastTouchTime(AudioReaderFragment.this, SystemClock.elapsedRealtime());
            AudioReaderFragment.setTouchDownX(AudioReaderFragment.this, event.getX());
            AudioReaderFragment.setTouchDownY(AudioReaderFragment.this, event.getY());
            // The drag origin is taken on the Y axis in landscape and the X axis otherwise,
            // matching the axis used by ACTION_MOVE below.
            if (AudioReaderFragment.this.isLandscape()) {
              AudioReaderFragment.setPageOffset(AudioReaderFragment.this, event.getRawY() - AudioReaderFragment.getPanelSize(AudioReaderFragment.this));
            } else {
              AudioReaderFragment.setPageOffset(AudioReaderFragment.this, event.getRawX() - AudioReaderFragment.getSelectedPageIndex(AudioReaderFragment.this));
            }
            AudioReaderFragment.setPlayingState(AudioReaderFragment.this, true);
            break;
          case MotionEvent.ACTION_UP:
            float horizontalMoveThreshold = 3.0F;
            float verticalMoveThreshold = 3.0F;
            long ACTION_UP_TIME_THRESHOLD_MILLS = 175L; // Threshold for detecting quick action

            float selectedPage = AudioReaderFragment.getScrollOffset(AudioReaderFragment.this);
            // A tap counts only if the finger moved strictly less than 3 px on each axis and was
            // lifted within 175 ms of the down event. For example, down at x=100 and up at x=102
            // is a tap, while up at x=103 is not.
            boolean isStationaryTouch = (
              selectedPage < event.getX() + horizontalMoveThreshold &&
                selectedPage > event.getX() - horizontalMoveThreshold) &&
              (
                AudioReaderFragment.getScrollPosition(AudioReaderFragment.this) < event.getY() + verticalMoveThreshold &&
                  AudioReaderFragment.getScrollPosition(AudioReaderFragment.this) > event.getY() - verticalMoveThreshold
              );
            if (isStationaryTouch && SystemClock.elapsedRealtime() - AudioReaderFragment.getLastUpdateTime(AudioReaderFragment.this) < ACTION_UP_TIME_THRESHOLD_MILLS) {
              if (AudioReaderFragment.isPanelVisible(AudioReaderFragment.this) || AudioReaderFragment.canShowAudio(AudioReaderFragment.this)) {
                AudioReaderFragment.canAdvance(AudioReaderFragment.this, AudioReaderFragment.getSavedLayoutMode(AudioReaderFragment.this));
              } else if (AudioReaderFragment.isSwipeEnabled(AudioReaderFragment.this)) {
                AudioReaderFragment.refreshState(AudioReaderFragment.this);
              }
            }
            // Make sure the view is marked as clicked for any OnClickListeners
            v.performClick();
            AudioReaderFragment.setPlayingState(AudioReaderFragment.this, false);
            break;
          case MotionEvent.ACTION_MOVE:
            if (AudioReaderFragment.this.isLandscape()) {
              rawX = (int) (event.getRawY() - AudioReaderFragment.getDividerPosition(AudioReaderFragment.this));
              AudioReaderFragment.resizePanel(AudioReaderFragment.this, rawX);
            } else {
              rawX = (int) (event.getRawX() - AudioReaderFragment.getDividerPosition(AudioReaderFragment.this));
              // In right-to-left layouts the offset is mirrored against the left panel width. For
              // example, width 1000 and offset 300 resize to 700.
              if (AudioReaderFragment.this.isRightToLeft()) {
                rawX = AudioReaderFragment.getLeftPanel(AudioReaderFragment.this).getMeasuredWidth() - rawX;
              }

              AudioReaderFragment.isPageActive(AudioReaderFragment.this, rawX);
            }
            break;
        }

        // Every action on a handled view is consumed, so performClick above is the only way click
        // listeners on that view still fire.
        return true;
      }
    };
  }

  private void startPhraseAudio(BookDocument book, Chapter entry, Segment verse) {
    final ExportSettings options = new ExportSettings();
    options.setEndChars(getSettingsStore().getString("audio-phrase-end-chars"));
    options.setBook(book);
    options.setTask(this.getLibrary());
    options.setSectionsEnabled(true);
    // Structured export is used only when the verse has content.
    options.setStructured(verse.getVerses().hasContent());
    final PhraseTextBuilder builder = new PhraseTextBuilder(options, getThemeSettings().getPhraseSettings());
    builder.fillTokenText(book, entry);
  }

  private AudioService createAudioPlayer(long duration) {
    AudioService player = new AudioService(this.getContext());
    int step = this.chooseSeekStep(duration);
    boolean attached = player.addRawResource(this.getActivity(), step);
    // If the raw resource cannot be attached, the player is released and null is returned, so
    // callers must handle null.
    if (!attached) {
      player.release();
      player = null;
    }

    return player;
  }

  private void addMainPageListener() {
    this.primaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageScrollStateChanged(int state) {
        if (AudioReaderFragment.getSecondaryPager(AudioReaderFragment.this) != null && state == 0) {
          AudioReaderFragment.setPagingSuspended(AudioReaderFragment.this, false);
        }

      }

      public void onPageScrolled(int index, float page, int positionOffset) {
        AudioReaderFragment.getPrimaryPlayer(AudioReaderFragment.this).setLocked(false);
      }

      public void onPageSelected(int position) {
        AudioReaderFragment.refreshLayout(AudioReaderFragment.this);
        // The book is read before and after refreshPlayer so that a page change that crosses into
        // another book can be detected.
        BookDocument oldBook = AudioReaderFragment.this.getLibrary().getCurrentBook();
        // The page-change listener is told about the selection only when this change was not
        // started by a programmatic page change.
        if (!AudioReaderFragment.isPageChanging(AudioReaderFragment.this)) {
          AudioReaderFragment.getPageChangeListener(AudioReaderFragment.this).onPageSelected(position);
        }

        AudioReaderFragment.setCurrentPageNumber(AudioReaderFragment.this, position);
        AudioReaderFragment.refreshPlayer(AudioReaderFragment.this);
        BookDocument newBook = AudioReaderFragment.this.getLibrary().getCurrentBook();
        if (oldBook != newBook) {
          AudioReaderFragment fragment = AudioReaderFragment.this;
          // When the library has no current book, the entry name falls back to the pending book
          // id.
          AudioReaderFragment.setCurrentEntryName(fragment, newBook != null ? newBook.getId() : AudioReaderFragment.getPendingBookId(fragment));
          AudioReaderFragment.refreshTabs(AudioReaderFragment.this);
        }

        if (AudioReaderFragment.getSecondaryPager(AudioReaderFragment.this) != null && !AudioReaderFragment.isPageChanging(AudioReaderFragment.this)) {
          AudioReaderFragment.setPagingSuspended(AudioReaderFragment.this, false);
        }

      }
    });
  }

  private void scheduleAudioPlayback(Segment verse, AudioService audioService) {
    if (verse != null && !verse.hasNoDuration()) {
      long currentPos = audioService.getDuration();
      long target = verse.getDurationMillis();
      // Only the part of the segment beyond the current duration is scheduled. For example, a
      // current duration of 5000 ms and a target of 8000 ms schedule 3000 ms. Zero or negative
      // remainders schedule nothing.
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
    // The refresh runs 100 ms later on the main thread. The fragment is looked up when the refresh
    // runs and may be null by then.
    handler.postDelayed(new Runnable() {
      public void run() {
        ChapterFragment fragment = AudioReaderFragment.getPlayerCallback(AudioReaderFragment.this);
        if (fragment != null) {
          fragment.refreshContent();
        }

      }
    }, 100L);
  }

  private void shareVideo(String filePath, LookupOptions options) {
    ShareHelper shareHelper = new ShareHelper(this.getActivity(), this.getThemeKey());
    this.logEvent("text-video", options);
    String title = this.getLibrary().getShareSubject(options);
    if (MediaFileManager.supportsScopedStorage()) {
      String base = this.buildMediaBaseName(options);
      // Video is always named with an .mp4 extension, whatever the source file is called.
      String mediaFileName = base + ".mp4";
      String uniqueFileName = FileUtils.makeUnique(this.getTextStyleManager().getMediaDirectory(mediaFileName), this.getLibrary().getLanguage());
      Uri uri = this.getTextStyleManager().copyToMediaStore(filePath, uniqueFileName, mediaFileName);
      FileChecks.verify(filePath);
      shareHelper.shareUriWithText(this.getLocalizedString("Share_Video"), uri, title);
    } else {
      shareHelper.sharePathWithText(this.getLocalizedString("Share_Video"), filePath, title);
    }
  }
}
