package app.reader.ui;

import app.datamanager.ViewIds;
import app.audio.FilesetVariant;
import app.audio.MediaItem;
import app.audio.PageTransition;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.renvaren.app.android.common.components.CustomViewPager;

import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.NamedBinding;
import app.scripture.PlayMode;
import app.scripture.Segment;
import app.scripture.TextToken;

import selection.BookReference;
import selection.ItemRange;

import ui.Action;
import ui.AudioProgress;
import ui.FindCallback;
import ui.SearchButton;
import ui.TransitionView;

import app.download.AudioController;
import app.download.AudioItem;
import app.download.AudioRequest;

import app.media.compose.AudioFileRequest;
import app.media.compose.AudioPlayerUtils;
import app.media.compose.AudioService;
import app.media.compose.PlaybackState;

import app.media2.ViewUtils;
import adapters.PlaylistSource;
import app.ui.ControlsHolder;
import app.html.DownloadItem;
import app.html.StringUtils;
import playback.AudioDownloadEvent;
import playback.RepeatMode;
import app.settings2.TabSetup;
import styles.IconSet;
import app.media.TextStyler;
import plans.PlanEntry;
import app.xml.export.LayoutMode;

public class AudioReaderFragment extends BaseReaderFragment
   implements CustomViewPager.OnSwipeListener, AudioManager.OnAudioFocusChangeListener {

   private String bookKey;
   private View rootView;
   private View errorView;
   private CustomViewPager primaryPager;
   private CustomViewPager secondaryPager;
   private TransitionView transitionView;
   private PlaylistSource primaryAdapter;
   private PlaylistSource secondaryAdapter;
   private LinearLayout contentLayout;
   private float dividerPosition;
   private Field reflectedField;
   private long lastUpdateTime;
   private float scrollPosition;
   private LinearLayout bottomBar2;
   private FrameLayout bottomFrame;
   private TextView titleView;
   private View separatorHandle;
   private View dividerView;
   private View emptyView;
   private AppCompatImageButton prevButton;
   private AppCompatImageButton nextButton;
   private String currentFileName;
   private AppCompatImageButton centerButton;
   private ItemRange loopHistory;
   private AppCompatImageButton fastForwardButton;
   private AppCompatImageButton copyButton;
   private TextView audioHintLabel;
   private TextView messageView;
   private TabLayout tabLayout;
   private AudioProgress seekBar;
   private ControlsHolder audioSettings;
   private int activeBookIndex = -1;
   private boolean autoPlay = false;
   private TextToken currentItem = null;
   private ViewPager.OnPageChangeListener pageChangeListener = null;
   private boolean isPageChanging = false;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private int currentBookIndex = 0;
   private boolean pendingRequest = false;
   private BookReference activePlan = null;

   private void addPageView(ControlsHolder config, boolean bottom) {
      View bar = config.getButtonRow();
      if (bottom) {
         FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
         p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
         bar.setLayoutParams(p);
         bottomFrame.addView(bar);
         return;
      }
      // Here the parent is the content container, so LinearLayout params are used instead of the
      // frame params used at the bottom.
      bar.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      getContentContainer().addView(bar);
   }

   private void addHintLabel(FrameLayout hintParent) {
      messageView = new TextView(getActivity());
      FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      // Both side margins are 10% of the screen height. Example: a 2000 px tall screen gives 200
      // px on each side.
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
      // Returns null for a null book, and for a missing chapter number of 0 or below.
      if (book != null) {
         Chapter chapter = book.getChapter(chapterNumber);
         if (chapter == null && chapterNumber > 0) {
            int lastChapter = book.getLastChapterNumber();
            // Example: a request for chapter 52 of a 50-chapter book returns chapter 50.
            if (lastChapter > 0 && chapterNumber > lastChapter) {
               return book.getChapter(lastChapter);
            }
         }
         return chapter;
      }
      return null;
   }

   private void setTabIcon(TabSetup tab, TabLayout.Tab iconTab) {
      if (tab.hasIcon()) {
         iconTab.setIcon(createButtonIcon(tab));
      }
   }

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

   private void updateTransition(PlaybackState state) {
      if (transitionView != null) {
         PageTransition transType = PageTransition.SLIDE;
         // Picture stories in paged mode fade while playing and slide over otherwise; everything
         // else slides.
         if (isPaged() && BookDocument.isPictureStoryDocument(getCurrentBook2())) {
            transType = (state == PlaybackState.PLAYING) ? PageTransition.FADE : PageTransition.SLIDE_OVER;
         }
         transitionView.setTransition(transType);
      }
   }

   static void setActiveSession(AudioReaderFragment self, BookReference session) {
      self.activePlan = session;
   }

   static void updatePlaying(AudioReaderFragment self, boolean playing) {
      self.setPlayerEnabled(playing);
   }

   private void tintTab(TabLayout.Tab tab, int iconColor, int textColor) {
      View customView = tab.getCustomView();
      if (customView != null) {
         // The custom tab view must hold an image with id 10 and a text view with id 20; either
         // one is skipped when absent.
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

      // A missing or unparsable background color falls back to white.
      bar.setBackgroundColor(ViewUtils.parseColorOrDefault(
          getThemeSettings().getStyleProperty(barCode, "background-color"), Color.WHITE));

      return new ControlsHolder(root, divider, bar, barCode);
   }

   /**
    * An introduction maps to the book's own introduction, or to null when the book has none; any
    * other chapter is looked up by number.
    */
   private Chapter resolvePage(BookDocument book, Chapter chapter) {
      if (book == null || chapter == null) {
         return null;
      }
      if (!chapter.isIntroduction()) {
         return getPageAt(book, chapter.getNumber());
      }
      if (book.hasIntroduction()) {
         return book.getIntroduction();
      }
      return null;
   }

   private void setupTabListener() {
      tabLayout = (TabLayout) getInsetLayout().findViewById(ViewIds.tabLayout);
      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
         @Override
         public void onTabSelected(TabLayout.Tab tab) {
            selectTab(AudioReaderFragment.this, tab.getPosition());
         }

         @Override
         public void onTabUnselected(TabLayout.Tab tab) {
         }

         @Override
         public void onTabReselected(TabLayout.Tab tab) {
         }
      });
   }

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
            // The item is reset before the skip is applied, so the skip starts from position zero.
            cur.reset();
            long silentDur = p.getDuration();
            // A silent file longer than its clip is skipped ahead by the difference, and the start
            // time moves back by the same amount, so only the clip's length of silence counts.
            // Example: a 10000 ms file for a 3000 ms clip gives skipMs 7000. A clip of zero length
            // makes skipMs equal the duration, so nothing is skipped.
            long skipMs = Math.max(0L, silentDur - cur.getClipDuration());
            if (skipMs > 0L && skipMs < silentDur) {
               handlePlaybackProgress(AudioReaderFragment.this, cur.getPlayer(), skipMs);
               ac.setStartTime(ac.getStartTime() - skipMs);
            }
            getAudioPlayer().start();
         }
      });
      // A failed prepare is only logged; onPrepared never runs, so nothing is started for this
      // item.
      try {
         silentPlayer.prepare();
      } catch (Exception e) {
         Log.e("Audio", "Failed to prepare silent audio");
      }
   }

   private void showRepeatHint(RepeatMode mode) {
      if (audioHintLabel == null || !hasFeature("audio-repeat-mode-hint")) return;
      // This clears every pending runnable on the shared handler, including delayed page syncs and
      // playback starts posted by schedulePageSync and scheduleSuspendRefresh.
      handler.removeCallbacksAndMessages(null);
      // Dashes in the mode id become underscores, so an id such as "a-b" looks up "Audio_a_b".
      String hint = getLocalizedString("Audio_" + mode.getId().replace("-", "_"));
      audioHintLabel.setText(hint);
      Typeface hintFont = getFontManager().resolveTypeface(getAppConfig(), "ui.bar.audio.hint.text", getActivity());
      getFontManager().applyTypefaceByName(getAppConfig(), audioHintLabel, "ui.bar.audio.hint.text", hintFont);
      String bgColor = getThemeSettings().getStyleProperty("ui.bar.audio.hint.text", "background-color");
      if (StringUtils.isNotEmpty(bgColor)) {
         // Color.parseColor throws IllegalArgumentException on a value it cannot parse; unlike the
         // other style colors here, there is no default.
         audioHintLabel.setBackgroundColor(Color.parseColor(bgColor));
      }
      audioHintLabel.setVisibility(View.VISIBLE);
      Runnable hideHint = new Runnable() {
         @Override public void run() {
            getTimeView(AudioReaderFragment.this).setVisibility(View.GONE);
         }
      };
      handler.postDelayed(hideHint, 1500L);
   }

   /**
    * Swiping is off for a null book and for Bloom player, quiz and HTML5 module books.
    */
   private void updateSwipeable(CustomViewPager pager, BookDocument book) {
      pager.setSwipeable(book != null && !book.isBloomPlayer() && !book.isQuiz()
          && !book.isHtml5Module());
   }

   static void setCurrentPageNumber(AudioReaderFragment self, int pageNumber) {
      self.currentBookIndex = pageNumber;
   }

   static boolean canAdvance(AudioReaderFragment self, int b) {
      return self.scrollHeightTo(b);
   }

   private void advancePlayback() {
      AudioController controller = getAudioController();
      AudioItem current = controller.getCurrentItem();
      // The finished item's length is added to the running total before moving on, so the next
      // item's start time is the sum of all earlier lengths. Example: items of 4000 and 6000 ms
      // give the third item a start time of 10000.
      if (current != null) {
         controller.setPlayedTime(controller.getPlayedTime() + current.getLength());
      }
      controller.moveToNext();
      if (controller.hasCurrentItem()) {
         controller.setStartTime(controller.getPlayedTime());
         AudioItem next = controller.getCurrentItem();
         // Silent items never go through prepareAndPlay; playSilentAudio prepares them and starts
         // the player itself.
         if (next.isSilent()) {
            playSilentAudio(next);
            return;
         }
         // After an unchained item, the next item waits until it is prepared and then plays only
         // if it is flagged auto-play. A chained item, or no previous item, goes to
         // finishPlaybackStep instead.
         if (current != null && !current.isChained()) {
            playWhenReady(next, new Action() {
               @Override public void onComplete() {
                  AudioItem item = getAudioController().getCurrentItem();
                  if (item.isAutoPlay()) {
                     playAudioItem(item);
                  }
                  setPlayNext(AudioReaderFragment.this, null);
               }
            });
            return;
         }
         finishPlaybackStep(null);
         return;
      }
      // The end of the list with a playable selection starts a 2000 ms sleep timer and skips all
      // repeat handling below.
      if (isSelectionAllowed() && isCurrentItemPlayable()) {
         startSleepTimer(2000);
         return;
      }
      RepeatMode repeatMode = getRepeatModeSetting();
      releaseResources();
      hideStatusMessage();
      // With highlights, a reference with no chapter, or one that matches the current section,
      // turns "continue to next page" into "stop at end of page", so playback stays on the
      // highlighted chapter. With no current section the chapter compared is 0.
      if (getLibrary().hasHighlights()) {
         PlanEntry hp = getLibrary().getHighlights().getEntry();
         if (hp.hasReference()) {
            LookupOptions ref = hp.getReference();
            int hCh = getLibrary().getCurrentSection() != null
                ? getLibrary().getCurrentSection().getNumber() : 0;
            if ((!ref.hasChapter() || ref.getChapterNumber() == hCh)
                && repeatMode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
               repeatMode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
            }
         }
      }
      // Branches that return skip the final paused toolbar update because playback carries on
      // elsewhere.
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
            if (isSelectionAllowed()) {
               resumeAudio();
               // Moving to the next book needs both the loading state and the
               // "audio-goto-next-book" feature; otherwise playback stops here.
               if (isLoading() && hasFeature("audio-goto-next-book")) {
                  moveToNextBook(true);
                  return;
               }
               break;
            }
            if (getLibrary().shouldGotoNextChapter(getCurrentBook2())) {
               advanceSegment(true, true);
               return;
            }
            break;
         default:
            break;
      }
      updateAudioToolbar(PlaybackState.PAUSED);
   }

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
               getAudioCallback(AudioReaderFragment.this).onIconClicked();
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
    * Maps a position in the secondary pager to the matching position in the primary pager, or -1
    * when the reference has no book, the book is absent from the primary document, or no page is
    * found. As a side effect, it makes that book current in the primary document.
    */
   private int computePagePosition(int position) {
      Document primary = getPrimaryLocation();
      Document secondary = getSecondaryLocation();
      NamedBinding ref = getReaderSession().getReferenceAt(secondary, position);
      Log.d("AB-BookFragment", "Current reference of page " + position + " in Pager 2: " + ref.toString());
      if (!ref.hasBook()) return -1;
      BookDocument targetBook = primary.getBook(ref.getBook().getBookId());
      if (targetBook == null) return -1;
      getReaderSession().setCurrentBook(primary, targetBook);
      int ch = 0;
      if (ref.hasChapter()) {
         ch = ref.getChapter().getNumber();
      }
      Chapter page;
      // A chapter number of 0 means the reference has no chapter, so the introduction is used.
      if (ch > 0) {
         page = getPageAt(targetBook, ch);
      } else {
         page = targetBook.getIntroduction();
      }
      return (page != null) ? getItemPosition(targetBook, page) : -1;
   }

   private void loadPageContent(Chapter chapter, Action callback) {
      if (chapter != null) {
         Segment segment = chapter.getAudioSegment();
         boolean playNext = false;
         // Walk back to the chapter whose audio this one continues.
         while (segment != null && segment.getPlayMode() == PlayMode.CONTINUE_FROM_PREVIOUS) {
            Chapter prevChapter = getCurrentBook2().getPreviousChapter(chapter);
            if (prevChapter != null) {
               chapter = prevChapter;
               segment = chapter.getAudioSegment();
            } else {
               segment = null;
            }
            playNext = true;
         }
         if (segment != null) {
            boolean currentlyPlaying = isCurrentItemPlayable();
            // When audio is already playing and this chapter continues it, nothing is reloaded,
            // because the playing file already covers this chapter.
            if (!currentlyPlaying || !playNext) {
               if (currentlyPlaying) {
                  resumeAudio();
               }
               if (segment.hasAudioFile()) {
                  FindCallback requestCallback = new FindCallback() {
                     @Override public void onFileMissing(AudioFileRequest info) {
                        // A missing file is requested only while the toolbar is hidden.
                        if (!isToolbarShowing()) {
                           requestPlayback((AudioRequest) info);
                        }
                     }
                     @Override public void onFileFound(AudioFileRequest info) {
                        AudioService p = getNextMediaItem(AudioReaderFragment.this);
                        p.setCallbacks(new AudioService.PlaybackCallbacks() {
                           @Override public void onError(AudioService p2, int code, String message) {
                              AudioPlayerUtils.dispatchError(this, p2, code, message);
                           }
                           @Override public void onPrepared(AudioService p2) {
                              updatePlaying(AudioReaderFragment.this, true);
                              getAudioController().seekTo(info.getAudioFile().getStartPosition());
                              if (info.hasCallback()) {
                                 info.getCallback().onComplete();
                              }
                           }
                        });
                        // The player is disabled while the file loads, then enabled again in
                        // onPrepared, before seeking to the file's start position and running the
                        // request's callback.
                        updatePlaying(AudioReaderFragment.this, false);
                        loadAudioFile(info.getAudioFile(), p);
                     }
                     // On a file error the callback is not invoked.
                     @Override public void onFileError(AudioFileRequest info) {
                     }
                     @Override public void onFileDownloaded(AudioFileRequest info) {
                        onFileFound(info);
                     }
                  };
                  FilesetVariant v = getFilesetVariant(segment.getFilename());
                  AudioRequest req = new AudioRequest(getReaderContext(), v, segment.getFilename(), null);
                  req.setCallback(callback);
                  locateAudioFile(req, requestCallback);
                  return;
               }
            }
         }
      }
      // Reached for a null chapter, a chapter without audio, or audio that is already playing; the
      // callback then runs at once.
      if (callback != null) {
         callback.onComplete();
      }
   }

   private void setPageState(ItemRange frame) {
      ChapterFragment page = getCurrentPageFragment();
      if (page != null) {
         if (frame == null) {
            // A null frame takes a new snapshot of the current verse selection; otherwise the
            // given frame is stored and also written back into the page's selection.
            loopHistory = new ItemRange(page.getSelectedVerseList());
         } else {
            loopHistory = frame;
            page.getSelectedVerseList().restoreFrom(frame);
         }
      }
      refreshPageState();
   }

   private void syncLeftPager() {
      int leftPos = computePagePosition(secondaryPager.getCurrentItem());
      if (leftPos >= 0) {
         primaryPager.setSwipeable(true);
         primaryAdapter.setSuspended(false);
         // While a page change is in progress, the primary pager is not moved and onPageSelected
         // is not fired. The index is still recorded so the two pagers stay paired.
         if (!isPageChanging) {
            primaryPager.setCurrentItem(leftPos, false);
            ChapterFragment leftPage = primaryAdapter.getCurrentFragment();
            if (leftPage != null) {
               leftPage.resumeViewer();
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

   private long currentTimeMs() {
      // With no current item the time is 0.
      if (getAudioController().hasCurrentItem()) {
         return getAudioController().getCurrentItem().getCurrentPosition();
      }
      return 0L;
   }

   private void loadBookState() {
      String bookId = getBookId();
      // A null or empty book id leaves the key, the frames and the layout mode unchanged.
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
         refreshLayout();
      }
   }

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
      // A position below 0 means the secondary book or page could not be resolved, so swiping is
      // turned off instead.
      if (rightPos >= 0) {
         secondaryPager.setSwipeable(true);
         secondaryAdapter.setSuspended(false);
         secondaryPager.setCurrentItem(rightPos, animation);
         ChapterFragment rightPage = secondaryAdapter.getCurrentFragment();
         if (rightPage != null) {
            rightPage.resumeViewer();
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
      return self.scrollWidthTo(b);
   }

   private void showDownloadMessage(DownloadItem item) {
      showMessage(getDownloadHelper().getMessage(item));
   }

   private void scheduleSuspendRefresh(int delayMs) {
      handler.postDelayed(new Runnable() {
         @Override public void run() {
            startPlayback();
         }
      }, delayMs);
   }

   /**
    * An empty id is returned when there is no current book.
    */
   private static String bookIdOf(BibleSession library) {
      if (library.getCurrentBook() != null) {
         return library.getCurrentBook().getBookId();
      }
      return "";
   }

   private void refreshPageState() {
      ChapterFragment page = getCurrentPageFragment();
      if (page != null) {
         // The selected verse number is kept before clearSelection, then selected again, so the
         // selection survives the refresh.
         LookupOptions reference = page.getSelectedReference();
         String verse;
         if (reference != null) {
            verse = Integer.toString(reference.getVerseNumber());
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
      return self.getItemForPlayer(player);
   }

   static void onReferenceSelected(AudioReaderFragment self, String id, LookupOptions reference) {
      self.selectReference(id, reference);
   }

   private void addSegmentAudio(Segment segment) {
      AudioController controller = getAudioController();
      // Each media item gets its own AudioItem in order. A segment with neither multiple files nor
      // a single file adds nothing.
      if (segment.hasMultipleFiles()) {
         for (MediaItem mediaItem : segment.getMediaItems()) {
            AudioItem item = controller.addItem();
            item.setMediaItem(mediaItem);
            item.setSegment(segment);
         }
      } else if (segment.hasSingleFile()) {
         AudioItem item = controller.addItem();
         item.setMediaItem(segment.getMediaItem());
         item.setSegment(segment);
      }
   }

   private void dispatchEvent(DownloadItem event) {
      // A progress of 100 or more hides the bar; anything lower updates it.
      if (event.getProgress() >= 100) {
         hideProgressBar();
      } else {
         updateProgressBar(event.getProgress());
      }
      if (event.isComplete() && event instanceof AudioDownloadEvent) {
         Activity activity = getActivity();
         BibleSession library = getLibrary();
         AudioRequest request = (AudioRequest) event.getData();
         if (library != null && activity != null) {
            AudioDownloadEvent audioEvent = (AudioDownloadEvent) event;
            boolean sameBook = bookIdOf(library).equals(request.getBook().getBookId());
            boolean onCurrentPage = getNextPageNumber(library) == audioEvent.getChapterNumber();
            // Picture stories accept the download for any page of the same book; other books
            // accept it only when the download's chapter is the next page number.
            if (sameBook && (BookDocument.isPictureStoryDocument(request.getBook()) || onCurrentPage)) {
               // The handling is moved to the UI thread because it updates views and players.
               activity.runOnUiThread(() -> onAudioFileFound(request));
            }
         }
      }
   }

   private ChapterFragment pickAdapter(int i) {
      // Any positive index selects the secondary pane; 0 or a negative index selects the left one.
      if (i > 0) {
         return getSecondaryFragment();
      }
      return getLeftPageFragment();
   }

   private boolean isAudioPageRunning() {
      Binding curr = getCurrentFrame();
      if (curr != null && curr.hasAudio()) {
         Segment segment = findSegment(curr);
         if (segment != null) {
            // True only when the current frame has audio and its segment has clips or a file.
            return segment.hasAudioClips() || segment.hasAudioFile();
         }
      }
      return false;
   }

   /**
    * Prepares the following item, if any, before running the callback; with no following item the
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
    * This uses its own handler rather than the shared one, so showRepeatHint does not cancel it.
    * It waits 1000 ms and then slides out with 2000.
    */
   private void scheduleAutoStart() {
      if (hasControlsRow() && canUseDualPane() && shouldAutoStart()) {
         Runnable run = new Runnable() {
            @Override public void run() {
               forwardSlideOut(AudioReaderFragment.this, 2000);
            }
         };
         new Handler(Looper.getMainLooper()).postDelayed(run, 1000L);
      }
   }

   private void applyThemeColors(boolean inEditMode) {
      // Nothing is colored when errorView is null. When it is set, separatorHandle, dividerView
      // and emptyView must also be set.
      if (errorView != null) {
         int bg;
         // In edit mode the line and the handle share one color: white on the Dark theme,
         // otherwise the action bar's top color.
         if (inEditMode) {
            if (getThemeSettings().getThemeName().equals("Dark")) {
               bg = Color.WHITE;
            } else {
               bg = ViewUtils.parseColorOrDefault(
                   getThemeSettings().getStyleProperty("ui.bar.action", "color-top"), Color.DKGRAY);
            }
         } else {
            bg = Color.BLACK;
         }
         int lineColor = inEditMode ? bg
             : ViewUtils.parseColorOrDefault(getThemeSettings().getStyleProperty("ui.pane-separator-line", "color"), Color.LTGRAY);
         errorView.setBackgroundColor(lineColor);
         int handleColor = !inEditMode
             ? ViewUtils.parseColorOrDefault(getThemeSettings().getStyleProperty("ui.pane-separator-handle", "color"), Color.DKGRAY)
             : bg;
         separatorHandle.setBackgroundColor(handleColor);
         int gripColor = ViewUtils.parseColorOrDefault(
             getThemeSettings().getStyleProperty("ui.pane-separator-handle-grip", "color"), Color.WHITE);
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
    * Speed is applied to every item of a request, but segment handling and opening the pending
    * file apply only when the item is the controller's current item.
    */
   private void applyPageState(AudioRequest request, AudioService audioService) {
      AudioItem currently = request.getAudioItem();
      if (currently != null) {
         currently.reset();
         audioService.setSpeed(getAudioSpeed());
         if (currently == getAudioController().getCurrentItem()) {
            Binding ref = getCurrentFrame();
            Segment segment = findSegment(ref);
            if (segment != null) {
               handleSegmentChange(ref, segment, audioService);
               scheduleAudioPlayback(segment, audioService);
               if (StringUtils.isNotEmpty(currentFileName)) {
                  TextToken item = segment.getTokens().find(currentFileName);
                  if (item != null) {
                     clearSelectedItems();
                     openSegment(getAudioPlayer(), item);
                  }
                  // The pending file name is cleared once a segment is found, even if no token
                  // matches, so it is used at most once.
                  currentFileName = null;
               }
            }
         }
         // The callback runs for any non-null item, current or not.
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

   private boolean hasProgress() {
      AudioProgress progress = this.seekBar;
      return progress != null && progress.getProgress() > 0;
   }

   /**
    * An already prepared player runs the callback at once; otherwise prepareAndPlay takes the
    * callback.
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
}
