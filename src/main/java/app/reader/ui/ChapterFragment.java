/*
 * Shows one page of a book in a web view: a chapter, an introduction, a quiz question or score, a
 * Bloom player or HTML5 book, or an assistant page, with an optional still or panning picture
 * above it. onCreateView reads the arguments, and buildLayout creates the views and calls
 * displayPageInViewer, which builds a PageRequest. shouldDisplayPage may hold the page back while
 * a chapter is fetched asynchronously (ChapterRequestCallback, onChapterRequestFailed); otherwise
 * displayPage renders the HTML and showPage loads it. Page scripts report back through the
 * JsInterface methods (addVersePosition, finishedUpdatingVersePositions, scrollToYPos,
 * retrievedSelectedText, receiveBloomMessage), and link taps arrive in handleLink. The verse and
 * heading position indexes, pageScale, selectedVerses and the pending-scroll fields are shared by
 * scrolling, selection and plan-progress code, and onAttach needs the host activity to implement
 * every listener interface.
 */
package app.reader.ui;

import app.reader.AnnotationWriter;
import app.reader.R;

import app.scripture.Notes;
import app.audio.SettingList;
import app.audio.FilesetVariant;
import app.audio.FilesetKind;
import app.audio.Insets2;
import app.audio.InsetsMode;
import app.audio.LayoutConfig;
import app.audio.UiKeys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;

import app.analytics.AnalyticsTracker;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;
import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.annotation.AnnotationType;
import app.assistant.AssistantContext;
import app.assistant.AssistantPage;
import app.assistant.AssistantFilter;
import app.download.AudioController;
import app.download.AudioEventListener;
import app.media.compose.AudioPathResolver;
import app.audio.FindAudioTask;
import app.audio.VideoDownloadRequest;
import app.base.AppUtils;
import app.common.AppState;
import app.media.BaseActivity;
import app.settings.ConfigStore;
import app.audio.IconSpec;
import app.css.CssRule;
import app.xml.export.HtmlRenderer;
import app.xml.export.LayoutMode;
import app.json.JsonObject;
import app.json.JsonParser;
import app.kenburns.KenBurnsView;
import app.kenburns.RectUtils;
import app.kenburns.Transition;
import app.kenburns.TransitionGenerator;
import app.landatro.cache.LayoutTabsFragment;
import app.datamanager.AssistantActivity;
import app.datamanager.DataManager;
import app.links.LinkListener;
import app.media2.FileUtils;
import app.media2.ViewUtils;
import app.media.PermissionHelper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ProgressBar;
import androidx.appcompat.app.ActionBar;
import app.menu.MenuItems;
import app.plans.PlanEntry;
import annotations.HighlightSet;
import app.plans.ui.PlanSyncTask;
import app.player.AudioMode;
import app.media.compose.AudioService;
import app.player.DownloadResult;
import app.popup.ContextMenuPopup;
import app.selection.ItemRange;
import app.position.PositionIndex;
import app.position.ScrollPosition;
import app.selection.VerseEntry;
import app.position.VersePosition;
import quiz.AccessType;
import quiz.Quiz;
import quiz.Answer;
import quiz.QuizPageRenderer;
import quiz.Question;
import app.scripture.BibleSession;
import app.scripture.VerseList;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.Chapter;
import app.scripture.Segment;
import app.scripture.Binding;
import app.scripture.LookupOptions;
import app.scripture.Reference;
import app.settings2.TabSetup;
import app.settings2.SectionRole;
import app.util.ColorUtils;
import app.html.DateUtils;
import app.html.StringUtils;
import app.video.VideoItem;
import app.video.ProjectList;
import app.views.DownloadCallback;
import app.views.KenBurnsImageView;
import app.views.OnFontSizeChangedListener;
import app.views.OnScreenTapListener;
import app.views.ReaderWebView;
import app.views.ScaledImageView;
import app.common.ShareHelper;
import app.views.WebViewCallback;

public class ChapterFragment extends BaseReaderFragment
    implements GestureDetector.OnGestureListener, KenBurnsView.TransitionListener {

    /**
     * Argument keys, written by newInstance and read back in onCreateView.
     */
    private static final String ARG_BOOK_ID = "book-id";
    private static final String ARG_BOOK_COLLECTION_ID = "book-collection-id";
    private static final String ARG_PAGE_INDEX = "page-index";
    private static final String ARG_PANE_ID = "pane-index";

    /**
     * Instance-state keys: onSaveInstanceState writes them and onCreateView restores the position
     * id, the hidden-text flag and the quiz question index from them.
     */
    private static final String SAVE_CURRENT_POSITION_ID = "state-current-position-id";
    private static final String SAVE_TEXT_HIDDEN = "state-text-hidden";
    private static final String SAVE_CURRENT_QUIZ_QUESTION = "state-current-quiz-question";

    /**
     * Created lazily by getContextMenu and reused for every text-selection menu.
     */
    private ContextMenuPopup contextMenu;
    private View rootView;
    private ReaderWebView webView;
    private PopupWindow popupWindow;
    /**
     * Set by getChapterHtml or getIntroductionHtml when a page renders, and used later by
     * getShareText and showSelectionOnImage; it stays null until a chapter or introduction has
     * been rendered.
     */
    private HtmlRenderer htmlBuilder;

    // Screen position
    private float pageScale;
    /**
     * Top positions of section headings s1, s2, … in page coordinates, filled asynchronously
     * through addSectionHeadingPosition; scrollToYPos reads it to decide whether a heading fits on
     * screen with the target.
     */
    private PositionIndex sectionPositions;
    /**
     * Top positions of verse and other div ids in page coordinates. Multiplying by pageScale gives
     * web view scroll pixels, and dividing scroll pixels by it goes the other way.
     */
    private PositionIndex versePositions;
    /**
     * Retries scrollToElement with pendingScrollId; scrollToElement posts it 100 ms later whenever
     * the web view is not ready yet.
     */
    private Runnable scrollRetryTask;
    /**
     * Posted by toggleBookmark so the selection listener hears of the cleared selection 200 ms
     * after the page has been updated.
     */
    private Runnable clearSelectionTask;

    /**
     * Created in onCreateView; each entry's id is an element id in the page, and the page marks
     * entries with the 'selected' class.
     */
    private ItemRange selectedVerses;
    private VideoItem selectedVideo;
    /**
     * Last top and bottom strings passed to scrollToYPos; a repeat of the same pair causes no
     * scroll.
     */
    private String lastScrollStart;
    private String lastScrollEnd;

    /**
     * The chapter shown, refreshed by displayPageInViewer from pageIndex; it is null for an
     * introduction or when no chapter matches.
     */
    private Chapter currentPage = null;

    private String bookId = "";
    private String collectionId = "";
    /**
     * Pager position of this page. getCurrentChapter turns it into a chapter index, reversing it
     * for the default style set and allowing for an introduction.
     */
    private int pageIndex = -1;

    /**
     * At most one of imageView and largeImageView is in the layout at a time; loadTopImage removes
     * both before adding the new one.
     */
    private ScaledImageView imageView = null;
    private KenBurnsImageView largeImageView = null;
    /**
     * Button naming the collection shown; it is created by addViewerButton only when more than one
     * book exists and the feature is on.
     */
    private TextView paneButton = null;

    /**
     * Font size in px last applied to the page; setFontSize and applyFontSize compare against it
     * so the same size is not applied twice.
     */
    private int fontSize = 0;
    private int lineHeight = 0;
    /**
     * Time of the last pinch-driven font change; PinchZoomListener ignores scale events that
     * arrive less than 100 ms later.
     */
    private long lastScaleTime = 0L;
    /**
     * Last mode passed to highlightSelectedVerse; mode 2 makes scrollToYPos animate.
     */
    private int highlightMode = 0;
    /**
     * Set by handleLink after every link, so that the single tap confirmed right after a link tap
     * is not passed on as a screen tap.
     */
    private boolean linkTapped = false;
    /**
     * Set after a font or line-height change, so the next reader of an index measures the page
     * again.
     */
    private boolean sectionPositionsStale = false;
    private boolean versePositionsStale = false;
    /**
     * True from the start of loadVersePositions until finishedUpdatingVersePositions; while it is
     * set, readers treat versePositions as unavailable.
     */
    private boolean updatingVersePositions = false;
    /**
     * Element id waiting for the web view to be ready; it is retried by scrollRetryTask and by
     * onPageFinished and cleared once the scroll script runs.
     */
    private String pendingScrollId = null;
    /**
     * Pixels hidden at the bottom of the web view, subtracted from its measured height by
     * getVisibleHeight.
     */
    private int bottomInset = 0;
    /**
     * Position id restored from saved state; onPageLoaded scrolls to it in preference to the
     * session's selected verse, and while it is set shouldRestoreScroll returns false.
     */
    private String savedPositionId = null;
    /**
     * Scroll position captured by saveScrollPosition and replayed by restoreScrollPosition after
     * the page reloads or its verse positions are remeasured.
     */
    private ScrollPosition pendingScroll = null;
    /**
     * Latest web view scroll offset in pixels, updated by onScrollChanged; savePosition saves
     * nothing while it is 0.
     */
    private int scrollY = 0;
    /**
     * Time of the last touch on the web view; isRecentTouch compares it with a 1 s window, and
     * resetScrollTime sets it back to 0.
     */
    private long lastTouchTime = 0L;
    private boolean textHidden = false;
    /**
     * 1-based index of the current quiz question, kept across recreation; 0 means the quiz has not
     * been prepared yet.
     */
    private int quizQuestionIndex = 0;
    /**
     * Turned off while the plan block is hidden and turned back on 1 s later, so scrolls in that
     * window are not reported.
     */
    private boolean scrollTracking = true;

    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;

    private OnScreenTapListener tapListener = null;
    private OnPageLoadedListener pageLoadedListener = null;
    private OnFontSizeChangedListener fontSizeListener = null;
    private OnScrollPositionChangedListener scrollListener = null;
    private LinkListener linkListener = null;
    private OnVerseSelectedListener verseListener = null;
    private AudioEventListener audioListener = null;
    private LayoutTabsFragment.LayoutListener layoutListener = null;
    private OnSelectedTextListener selectedTextListener = null;

    /**
     * Scroll offset last reported to scrollListener; it becomes the previous Y of the next report
     * and is compared with the plan-progress marker.
     */
    private int lastScrollY = 0;
    private int paneIndex = 0;
    /**
     * Refreshed by updateActionBarState before picture-mode layout, which subtracts the action bar
     * height while the bar is showing.
     */
    private boolean actionBarShowing = false;
    /**
     * The single progress bar added by showLoading; it is null when none is shown.
     */
    private View loadingView = null;
    /**
     * Element last coloured by highlightSelectedVerse, cleared by clearHighlights.
     */
    private String highlightedElementId = null;
    /**
     * Border thickness in dp, used for all four sides.
     */
    private static final int BORDER_SIZE = 8;
    /**
     * Turned off while the quiz keypad is shown, so a double tap there does not reach tapListener.
     */
    private boolean doubleTapEnabled = true;

    // Identity of the active platform chapter request for this fragment.
    String activeRequestId = null;
    /**
     * Id of the last chapter request that failed. requestChapterIfNeeded uses it up once instead
     * of requesting again, which lets the page show without the fetched content.
     */
    String lastRequestId = null;

    public ChapterFragment() {
        // Required public constructor
    }

    /**
     * Puts the web view between top and bottom borders in a weighted vertical column, so
     * buildLayout can place left and right borders beside it.
     */
    private void addCenterColumn(LinearLayout layout) {
        LinearLayout column = createVerticalLayout();
        addBorderTop(column);
        addWebView(column, true);
        addBorderBottom(column);
        layout.addView(column);
    }

    /**
     * A locked quiz shows the access keypad for CODE, a locked page for AFTER and an empty page
     * for any other access type. An unlocked quiz shows the score once it is finished, and
     * otherwise the current question, with double tap turned back on.
     */
    private String getQuizHtml(BookDocument book) {
        Quiz quiz = book.getAnnotations();
        QuizPageRenderer builder = getDataManager().createBookTask(getCollection(), book);
        Log.d("AB-Quiz", "Get HTML for Quiz " + book.getBookCode());
        getAnalytics().logQuizShown();
        boolean unlocked = getLibrary().isChapterVisible(getCollection(), book);
        String html;
        if (!unlocked) {
            switch (quiz.getAccessType()) {
                case CODE:
                    html = builder.renderKeypad();
                    doubleTapEnabled = false;
                    break;
                case AFTER:
                    html = builder.renderLockedAfter(getCollection(), book);
                    break;
                default:
                    html = "";
                    break;
            }
        } else {
            html = "";
        }
        // The keypad branch turns double tap off; both unlocked outcomes turn it back on.
        if (unlocked) {
            if (quiz.isFinished()) {
                String resultsHtml = builder.renderScore();
                doubleTapEnabled = true;
                return resultsHtml;
            }
            html = builder.renderQuestion(getCurrentQuestion());
            doubleTapEnabled = true;
        }
        return html;
    }

    /**
     * References are filled in before writing so each highlight names its collection, book and
     * chapter; syncAnnotations is then called on the data manager.
     */
    private void saveHighlights(AnnotationList highlights) {
        AnnotationWriter writer = new AnnotationWriter(getApp(), getLibrary());
        setAnnotationReferences(highlights);
        writer.saveHighlights(getCollection(), getBook(), getCurrentChapter(), highlights);
        getDataManager().syncAnnotations();
    }

    /**
     * The prompt builder adapts the question to the current font's language code. When a reference
     * is given and formats to non-empty text, it is appended; for example "Who spoke?" with
     * formatted text "Gen 1:3" becomes "Who spoke? Reference: Gen 1:3.".
     */
    private String buildAssistantPrompt(String question, LookupOptions reference) {
        String language = getConfig().getCurrentFont().getCode();
        AssistantContext assistant = getLibrary().getPromptBuilder();
        if (assistant != null) {
            question = assistant.applyLanguage(question, language);
        }
        if (reference != null) {
            Document collection = getCollection();
            String referenceText;
            if (collection != null) {
                referenceText = getLibrary().formatReferenceFull(collection, reference, true, false);
            } else {
                referenceText = "";
            }
            if (StringUtils.isNotEmpty(referenceText)) {
                question = question + " Reference: " + referenceText + ".";
            }
        }
        return question;
    }

    /**
     * The tests run in order: a quiz book, then an introduction when no chapter is given, then a
     * chapter; a request matching none of them gives an empty page.
     */
    private String getPageHtml(Document collection, PageRequest pageRequest) {
        if (pageRequest.chapter.isQuiz()) {
            return getQuizHtml(pageRequest.chapter);
        }
        if (pageRequest.chapter.hasIntroduction() && pageRequest.page == null) {
            return getIntroductionHtml(pageRequest.chapter, collection);
        }
        if (pageRequest.page != null) {
            return getChapterHtml(pageRequest.chapter, pageRequest.page, collection);
        }
        return "";
    }

    /**
     * Only a measurable position replaces pendingScroll, so an earlier saved position survives
     * while verse positions are missing or being measured.
     */
    private void saveScrollPosition() {
        ScrollPosition currentPosition = getScrollPosition();
        if (currentPosition != null) {
            pendingScroll = currentPosition;
        }
    }

    /**
     * The Rect carries layout sizes: its right is the width and its bottom the height. With a
     * 1080x1920 screen and the default 45%, maxHeight is 864; a square image would be 1080 high,
     * so it gets width 864 and height 864. A 1000x500 image would be 540 high and gets -1 (match
     * parent) and -2 (wrap content).
     */
    private Rect getImageBounds(Drawable drawable) {
        int screenWidth = getScreenWidth();
        int maxHeight = (int) (getScreenHeight() * getImageMaxHeightPercent() / 100.0);
        double aspectRatio = (double) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        int width;
        if ((int) (screenWidth * aspectRatio) > maxHeight) {
            // Image is too tall, so scale width to maximum height
            width = (int) (maxHeight / aspectRatio);
        } else {
            width = -1;      // match parent
            maxHeight = -2;  // wrap content
        }
        return new Rect(0, 0, width, maxHeight);
    }

    /**
     * Deletes the given annotations from this chapter's stored data and then asks the data manager
     * to sync.
     */
    private void deleteAnnotations(AnnotationList annotations) {
        new AnnotationWriter(getApp(), getLibrary()).deleteAnnotations(getCollection(), getBook(), getCurrentChapter(), annotations);
        getDataManager().syncAnnotations();
    }

    /**
     * Name under which the object from createJsInterface is exposed to page scripts; Bloom books
     * get a different name from all other pages.
     */
    private String getJsInterfaceName() {
        if (isBloomBook()) {
            return "ParentProxy";
        }
        return "JsInterface";
    }

    /**
     * Nothing is saved while scrollY is 0, so a page at its top reopens at the session's verse or
     * its own top.
     */
    private void savePosition(Bundle outState) {
        if (scrollY > 0) {
            String position = getCurrentPositionId(true);
            if (StringUtils.isNotEmpty(position)) {
                outState.putString(SAVE_CURRENT_POSITION_ID, position);
                logDebug("Save position: " + position);
            }
        }
    }

    /**
     * Answer elements have ids "answer-0", "answer-1", …, in the order of question.getAnswers().
     */
    private void changeAnswerColor(int index, String textColor, String backgroundColor) {
        String answerId = "answer-" + index;
        runScript("changeAnswerColor('" + answerId + "', '" + textColor + "', '" + backgroundColor + "')");
    }

    /**
     * Returns null when the display content has no chapter, for example on an introduction.
     */
    private Notes getPageContent() {
        Binding content = getDisplayContent();
        if (content.hasChapter()) {
            return content.getChapter().getNotes();
        }
        return null;
    }

    /**
     * When the view is ready, stale or missing indexes are measured first, then a page script
     * finds the element (or id + "a") and its parts id+1, id+2, … and reports the top of the first
     * and bottom of the last through JsInterface.scrollToYPos. When it is not ready, the id is
     * kept and retried 100 ms later.
     */
    private void scrollToElement(String elementId) {
        if (hasWebView()) {
            if (getWebView().isReady()) {
                pageScale = getWebView().getScale();
                if (sectionPositionsStale || sectionPositions == null) {
                    loadSectionPositions();
                }
                if (versePositions == null || versePositionsStale) {
                    loadVersePositions();
                }
                runScript("(function scrollToElement(id) { var found = false; var i = 0; var el = document.getElementById(id); var yTop = 0; var yBottom = 0; if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    if (yTop == 0) { yTop = rect.top; }    yBottom = rect.bottom;    found = true;  }  i++;  el = document.getElementById(id + '+' + i); }if (found) {  yTop = yTop + window.pageYOffset;  yBottom = yBottom + window.pageYOffset;  JsInterface.scrollToYPos(yTop, yBottom); } })('"
                        + elementId + "')");
                // The scroll has been handed to the page, so onPageFinished and scrollToVerse no
                // longer treat a scroll as pending.
                pendingScrollId = null;
                return;
            }
            logDebug("Not ready to scroll yet");
            pendingScrollId = elementId;
            getMainHandler().postDelayed(scrollRetryTask, 100L);
        }
    }

    /**
     * Colours come from the theme resources, falling back to white text on green for a right
     * answer and white on red for a wrong one.
     */
    private void markAnswer(int index, boolean correct) {
        String textColor;
        String backgroundColor;
        if (correct) {
            textColor = getThemeColor("QuizRightAnswerTextColor", "white");
            backgroundColor = getThemeColor("QuizRightAnswerBackgroundColor", "green");
        } else {
            textColor = getThemeColor("QuizWrongAnswerTextColor", "white");
            backgroundColor = getThemeColor("QuizWrongAnswerBackgroundColor", "red");
        }
        changeAnswerColor(index, textColor, backgroundColor);
    }

    /**
     * An unset or zero "story-image-max-height" gives 45% of the screen height.
     */
    private int getImageMaxHeightPercent() {
        int limit = getBook().getGlossary().getInt("story-image-max-height");
        return limit == 0 ? 45 : limit;
    }

    /**
     * Converts the scroll offset into page coordinates and looks 10 units above it; with scrollY
     * 300 and scale 1.5 the lookup is at 190. It returns null before a scale is known or while
     * positions are being measured.
     */
    private String getCurrentPositionId(boolean flag) {
        float scale = pageScale;
        if (scale > 0.0F) {
            PositionIndex positions = versePositions;
            if (positions != null && !updatingVersePositions) {
                return positions.findIdAt((int) (scrollY / scale) - 10, flag);
            }
        }
        return null;
    }

    /**
     * A position at the top scrolls to 0. With two verse ids, the target is interpolated between
     * them: startY 1000, endY 1200 and percent 25 give 1200 - 200*25/100 = 1150, times scale 2 is
     * 2300. With only one verse id, that verse is placed 10% of the visible height below the top.
     * Unknown ids cause no scroll.
     */
    private void moveToPosition(ScrollPosition position, boolean animate) {
        if (position != null && hasWebView()) {
            if (position.isAtTop()) {
                getWebView().scrollToY(0, animate);
                return;
            }
            if (versePositions == null || versePositionsStale) {
                loadVersePositions();
            }
            // While positions are being measured nothing moves here; restoreScrollPosition then
            // keeps pendingScroll so finishedUpdatingVersePositions can try again.
            if (versePositions != null && !updatingVersePositions) {
                int visibleHeight = getVisibleHeight();
                String startId = position.getStartId();
                String endId = position.getEndId();
                boolean startIsVerse = StringUtils.isVerseId(position.getStartId());
                boolean endIsVerse = StringUtils.isVerseId(position.getEndId());
                int y = -1;
                if (startIsVerse && endIsVerse) {
                    int startY = versePositions.getPosition(startId);
                    int endY = versePositions.getPosition(endId);
                    if (startY >= 0 && endY >= 0) {
                        y = (int) (Math.max(0, endY - (endY - startY) * position.getPercent() / 100) * pageScale);
                    }
                } else {
                    if (!startIsVerse && endIsVerse) {
                        int endY = versePositions.getPosition(endId);
                        if (endY >= 0) {
                            y = (int) (endY * pageScale) - (int) (visibleHeight * 0.1);
                        }
                    } else if (startIsVerse) {
                        int startY = versePositions.getPosition(startId);
                        if (startY >= 0) {
                            y = (int) (startY * pageScale) - (int) (visibleHeight * 0.1);
                        }
                    }
                }
                if (y >= 0) {
                    getWebView().scrollToY(y, animate);
                }
            }
        }
    }

    /**
     * A missing chapter in a book with an introduction stands for the introduction section, so
     * callers have a chapter to preload and request.
     */
    private Chapter resolveDisplayChapter(BookDocument book, Chapter chapter) {
        if (chapter == null && book != null && book.hasIntroduction()) {
            return book.getIntroductionSection();
        }
        return chapter;
    }

    /**
     * Picture mode shows no web view text, so only the page's media is preloaded for the display
     * chapter.
     */
    private void preparePictureAudio(PageRequest pageRequest) {
        getDownloader().preload(pageRequest.chapter, pageRequest.displayPage);
    }

    private void clearViewer() {
        if (hasWebView()) {
            getWebView().clear();
        }
    }

    /**
     * The introduction occupies one pager page ahead of the chapters, so 10 chapters and an
     * introduction make 11 pages.
     */
    private int countPages(BookDocument book, List pages) {
        int pageCount = pages.size();
        return book.hasIntroduction() ? pageCount + 1 : pageCount;
    }

    /**
     * An image path replaces any earlier picture with a new view at index 0, above the text. The
     * cover's size in px (intrinsic size times density) goes into its settings, and a cover whose
     * mode is not NONE gets a panning view. Load failures are logged and leave the layout as it
     * was; with no path, the image views are removed from the layout.
     */
    private void loadTopImage() {
        String imagePath = getTopImagePath();
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_fragment);
        if (StringUtils.isNotEmpty(imagePath)) {
            try {
                Drawable drawable = loadImageDrawable(imagePath);
                if (drawable != null) {
                    if (largeImageView != null) {
                        layout.removeView(largeImageView);
                        largeImageView = null;
                    }
                    if (imageView != null) {
                        layout.removeView(imageView);
                        imageView = null;
                    }
                    Chapter page = getDisplayContent().getChapter();
                    // The panning transition computes crop rectangles against this width and
                    // height, so they are set before setupImageTransition runs.
                    if (page.getCoverImage() != null) {
                        float density = getResources().getDisplayMetrics().density;
                        int imageWidth = (int) (drawable.getIntrinsicWidth() * density);
                        int imageHeight = (int) (drawable.getIntrinsicHeight() * density);
                        page.getCoverImage().setWidth(imageWidth);
                        page.getCoverImage().setHeight(imageHeight);
                    }
                    if (page.getCoverImage() != null && page.getCoverImage().getMode() != InsetsMode.NONE) {
                        largeImageView = createKenBurnsView(drawable);
                        layout.addView(largeImageView, 0);
                        setupImageTransition(page);
                    } else {
                        imageView = createImageView(drawable);
                        layout.addView(imageView, 0);
                    }
                }
                // In picture mode the page behind the image is black; otherwise it takes the body
                // background colour.
                int imageBackgroundColor;
                if (isPictureMode()) {
                    imageBackgroundColor = -16777216;  // black
                } else {
                    imageBackgroundColor = getBackgroundColor();
                }
                rootView.setBackgroundColor(imageBackgroundColor);
                layout.setBackgroundColor(imageBackgroundColor);
                return;
            } catch (IOException e) {
                Log.e("Images", "Failed to load top image: " + e.getMessage());
                return;
            } catch (OutOfMemoryError e) {
                Log.e("Images", "Out of memory error loading image '" + imagePath + "'");
                return;
            }
        }
        KenBurnsImageView kenBurnsView = largeImageView;
        if (kenBurnsView != null) {
            layout.removeView(kenBurnsView);
        }
        ScaledImageView scaledView = imageView;
        if (scaledView != null) {
            layout.removeView(scaledView);
        }
    }

    /**
     * Transition length in milliseconds. BookDocument-level timings are used first when the book has them,
     * otherwise the page's own audio. Audio without a file returns its stated duration as it is.
     * Everything else that finds no positive duration falls back to 5000 ms.
     */
    private long getPageDuration(Chapter page) {
        if (BookDocument.hasBookAudioTimings(getBook())) {
            Segment audio = getBook().getActiveSection(page);
            if (audio != null) {
                VerseList timings = audio.getVerses();
                if (timings != null) {
                    // The chapter's span in the book-level verse timings; a zero or negative span
                    // falls through to the 5000 ms default.
                    int pageDuration = timings.spanOfChapter(page.getNumber());
                    if (pageDuration > 0) {
                        return pageDuration;
                    }
                }
            }
        } else {
            Segment audio = page.getSegment();
            if (audio != null) {
                if (!audio.hasAudioFile()) {
                    return audio.getDurationMillis();
                }
                long duration = audio.getPrimaryTrack().getDuration();
                if (duration > 0L) {
                    return duration;
                }
            }
        }
        return 5000L;
    }

    /**
     * Each instance gets a fresh "fragment-id" from AppUtils.nextFragmentId alongside the book,
     * collection, page and pane arguments.
     */
    public static ChapterFragment newInstance(String bookId, String collectionId, int pageIndex, int paneNumber) {
        ChapterFragment fragment = new ChapterFragment();
        Bundle args = new Bundle();
        args.putInt("fragment-id", AppUtils.nextFragmentId());
        args.putString(ARG_BOOK_ID, bookId);
        args.putString(ARG_BOOK_COLLECTION_ID, collectionId);
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        args.putInt(ARG_PANE_ID, paneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private int getPageIndexValue() {
        return pageIndex;
    }

    /**
     * The action text is not used; the assistant flag is cleared and the page is shown again
     * through showTextPane.
     */
    private void closeAssistant(String action) {
        setAssistantActive(false);
        showTextPane();
    }

    /**
     * The ids string goes unchanged into the page's selectElements script, inside single quotes.
     */
    private void selectElements(String ids) {
        if (StringUtils.isNotEmpty(ids)) {
            runScript("selectElements('" + ids + "');");
        }
    }

    /**
     * Returns null when this fragment is not nested in a PaneHostFragment; the assistant-flag
     * helpers then do nothing or report false.
     */
    private PaneHostFragment getPaneHost() {
        if (getParentFragment() instanceof PaneHostFragment) {
            return (PaneHostFragment) getParentFragment();
        }
        return null;
    }

    /**
     * Running threads are stopped and the question is added to the "assistant-chat" history. If
     * the chat page is already open the question is appended to it; otherwise the chat page is
     * rendered with the question. The message is sent only when a prompt builder and a provider
     * both exist.
     */
    private void askAssistant(String question) {
        stopAssistant();
        // Read before setAssistantActive(true), so it tells whether a chat page was already open.
        boolean chatShown = isAssistantActive();
        setAssistantActive(true);
        AIManager manager = getAIManager();
        if (manager != null) {
            ResponseListener listener = new ResponseListener() {
                @Override
                public void onFailure(String message) {
                    manager.resetPendingAssistantResponse("assistant-chat");
                    postAssistantResponse(message);
                    runScriptOnUiThread("hideCursor();");
                    Log.i("AB-Assistant", "Response Failure: " + message);
                }

                @Override
                public void onResponseError(String message) {
                    manager.resetPendingAssistantResponse("assistant-chat");
                    postAssistantResponse("Error: " + message);
                    runScriptOnUiThread("hideCursor();");
                    Log.i("AB-Assistant", "Response Error: " + message);
                }

                @Override
                public void onResponseSuccess(String response) {
                    // Streaming ends with the "[DONE]" chunk, which finalizes the stored reply;
                    // every other chunk is appended. Each chunk, including "[DONE]", is also
                    // passed to showAssistantResponse.
                    if ("[DONE]".equals(response)) {
                        manager.finalizeAssistantResponse("assistant-chat", 20);
                    } else {
                        manager.appendAssistantResponse("assistant-chat", response);
                    }
                    postAssistantResponse(response);
                }
            };
            AssistantContext assistant = getLibrary().getPromptBuilder();
            LookupOptions reference = getCurrentReference();
            AIProvider provider;
            if (assistant != null) {
                provider = assistant.getProvider();
            } else {
                provider = null;
            }
            // The system prompt is sent only when the provider has no assistant id; with an id,
            // empty instructions are sent.
            String instructions = assistant != null && provider != null && !provider.hasAssistantId() ? assistant.getSystemPrompt() : "";
            Messages messages = manager.addUserMessageToHistory("assistant-chat", buildAssistantPrompt(question, reference), instructions);
            ReaderWebView viewer = getWebView();
            if (viewer != null) {
                if (chatShown) {
                    viewer.runJavaScript("addChatQuestion(\"" + AppUtils.escapeJs(question) + "\");");
                } else {
                    AssistantPage builder = getDataManager().createReadingPlanTask();
                    builder.setLanguage(getConfig().getCurrentFont().getCode());
                    viewer.loadHtml(builder.renderChatPage(reference, question, "", false));
                }
            }
            if (assistant != null && provider != null) {
                manager.sendMessages(messages, listener, AssistantFilter.defaultScale(), provider.getAssistantId());
            }
        }
    }

    /**
     * Forwards the flag to the hosting PaneHostFragment, which isAssistantActive reads back;
     * without such a host nothing is recorded.
     */
    private void setAssistantActive(boolean active) {
        PaneHostFragment host = getPaneHost();
        if (host != null) {
            host.setAssistantActive(active);
        }
    }

    /**
     * FIT_XY stretches the drawable to the LayoutParams chosen by layoutImage, which already keep
     * its aspect ratio.
     */
    private ScaledImageView createImageView(Drawable imageDrawable) {
        ScaledImageView view = new ScaledImageView(getActivity(), null);
        layoutImage(view, imageDrawable);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setOnScreenTapListener(tapListener);
        view.setImageDrawable(imageDrawable);
        view.requestLayout();
        return view;
    }

    /**
     * The popup needs the host activity as a BaseActivity.
     */
    private ContextMenuPopup getContextMenu() {
        if (contextMenu == null) {
            contextMenu = new ContextMenuPopup((BaseActivity) getActivity(), getLibrary());
        }
        return contextMenu;
    }

    /**
     * Unlike askAssistant, this turns the chat flag off and keeps no history: the topic response
     * page is loaded, then messages built from the topic and the selected reference are sent at
     * the topic's scale.
     */
    private void startAssistantTopic(AssistantFilter topic) {
        stopAssistant();
        setAssistantActive(false);
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onFailure(String message) {
                postAssistantResponse(message);
                runScriptOnUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Failure: " + message);
            }

            @Override
            public void onResponseError(String message) {
                postAssistantResponse("Error: " + message);
                runScriptOnUiThread("hideCursor();");
                Log.i("AB-Assistant", "Response Error: " + message);
            }

            @Override
            public void onResponseSuccess(String response) {
                postAssistantResponse(response);
            }
        };
        AssistantContext assistant = getLibrary().getPromptBuilder();
        LookupOptions selectedReference = getSelectedReference();
        Messages messages = getLibrary().buildReferenceMessages(topic, selectedReference);
        AssistantPage builder = getDataManager().createReadingPlanTask();
        builder.setLanguage(getConfig().getCurrentFont().getCode());
        String html = builder.renderTaskResponse(topic, getCurrentReference(), "");
        getWebView().loadHtml(html);
        BaseAIManager manager = getAIManager();
        AIProvider provider = assistant.getProvider();
        if (manager != null && provider != null) {
            manager.sendMessages(messages, listener, topic.getScale(), provider.getAssistantId());
        }
    }

    /**
     * The application's builder creates the object that page scripts call, bound to the activity
     * and to this fragment.
     */
    private Object createJsInterface() {
        return ((ReaderJsInterfaceBuilder) getApp().createJsInterface()).build(getActivity(), this);
    }

    private AnalyticsTracker getAnalytics() {
        return getApp().getLanguageRegistry();
    }

    /**
     * "continue" opens the next chapter of the current plan entry's reference, "close" hides the
     * progress block, "next" marks the entry completed and opens the next entry, and "view" shows
     * the plan. Navigation uses mode 2 of goToReference, and commands other than these are
     * ignored.
     */
    private void handlePlanCommand(String command) {
        HighlightSet progress = getLibrary().getHighlights();
        if (progress != null) {
            PlanEntry currentEntry = (PlanEntry) progress.getActive();
            PlanSyncTask task = new PlanSyncTask(getContext(), getLibrary());
            if (command.equals("continue")) {
                LookupOptions reference = new Reference(currentEntry.getReference().getRefString());
                reference.setChapter(getChapterNumber() + 1);
                Document currentCollection = getCollection();
                task.execute();
                linkListener.goToReference(currentCollection, reference, 2);
                return;
            }
            if (command.equals("close")) {
                // Hiding the block shifts the page; tracking stays off for 1 s so that shift is
                // not reported as a reader scroll.
                disableScrollTracking();
                runScript("hidePlanProgressBlock()");
                scheduleScrollTrackingReset();
                getLibrary().getHighlights().close();
                task.execute();
                return;
            }
            if (command.equals("next")) {
                task.markCompleted(progress);
                PlanEntry nextEntry = progress.nextEntry(currentEntry);
                // When there is no next entry, only the completion mark is recorded.
                if (nextEntry != null) {
                    getLibrary().getHighlights().setCurrentEntry(nextEntry);
                    if (nextEntry.hasReference()) {
                        LookupOptions reference = nextEntry.getReference();
                        Document currentCollection = getCollection();
                        linkListener.goToReference(currentCollection, reference, 2);
                        return;
                    }
                    // not a reference, so open it as a link
                    nextEntry.open();
                    return;
                }
            } else if (command.equals("view")) {
                linkListener.showPlan(progress);
            }
        }
    }

    /**
     * canRotate takes precedence: the orientation is unlocked even when landscape is also set.
     */
    private void applyBloomBookProperties(JsonObject message) {
        JsonObject params = message.getObject("params");
        boolean canRotate = params.getBoolean("canRotate");
        boolean landscape = params.getBoolean("landscape");
        if (canRotate) {
            unlockOrientation();
            return;
        }
        if (landscape) {
            lockLandscape();
            return;
        }
        lockPortrait();
    }

    /**
     * The view is restarted before its drawable is set; the transition generator is attached
     * afterwards by setupImageTransition.
     */
    private KenBurnsImageView createKenBurnsView(Drawable drawable) {
        KenBurnsImageView view = new KenBurnsImageView(getActivity());
        layoutImage(view, drawable);
        view.setOnScreenTapListener(tapListener);
        view.restart();
        view.setImageDrawable(drawable);
        view.requestLayout();
        return view;
    }

    /**
     * The selected verses when there are any, otherwise the whole current chapter of this book.
     */
    private LookupOptions getCurrentReference() {
        if (hasSelection()) {
            return getSelectedReference();
        }
        return new Reference(getCollection().getBookCode(), getBookId(), getChapterNumber());
    }

    /**
     * An answered question ignores further taps. The choice is recorded, and answering the last
     * question records an attempt and marks the quiz finished. The tapped answer is coloured, and
     * a correct one shows its explanation. With quiz audio on, the right or wrong sound plays and
     * the correct answer is revealed when it ends.
     */
    private void answerQuizQuestion(int index) {
        Quiz quiz = getBook().getAnnotations();
        Question question = getCurrentQuestion();
        if (question != null && !question.isAnswered()) {
            Answer answer = (Answer) question.getAnswers().get(index);
            boolean correct = answer.isCorrect();
            question.setAnswered(true);
            question.setShown(correct);
            // With five questions, this is true when question 5 is answered.
            if (quiz.isLastQuestion(question)) {
                getAnalytics().logQuizCompleted(getCollection(), getBook(), quiz.countAnswered());
                // The next page is the score page, and the score counts for an "access after" quiz.
                quiz.addAttempt(quiz.countAnswered(), new Date());
                quiz.setFinished(true);
            }
            markAnswer(index, correct);
            if (correct) {
                showExplanation(question, answer, !quiz.getSettings().getBoolean("auto-advance"));
            }
            if (getConfig().isQuizAudioEnabled()) {
                playAudio(getAnswerAudio(correct), new AudioService.CompletionListener() {
                    @Override
                    public void onCompletion(AudioService service) {
                        revealCorrectAnswer(question, answer);
                    }
                });
                return;
            }
            revealCorrectAnswer(question, answer);
        }
    }

    /**
     * Removes only the page's marks; the selectedVerses list itself is left for the caller to
     * clear.
     */
    private void deselectAll() {
        ItemRange selection = this.selectedVerses;
        if (selection != null) {
            for (Object item : selection) {
                runScript("deselectElements('" + ((VerseEntry) item).getId() + "');");
            }
        }
    }

    /**
     * The index stops at the question count, so with 5 questions it stays at 5; the page is then
     * rendered again, and once the quiz is finished getQuizHtml shows the score.
     */
    private void nextQuizQuestion() {
        if (quizQuestionIndex < getBook().getAnnotations().getQuestions().size()) {
            quizQuestionIndex++;
        }
        refreshPage();
    }

    /**
     * An entry with an end chapter is done only from that chapter on; with end chapter 3, chapter
     * 2 is not done. In the final chapter, the entry completes once the "plan-progress" element,
     * scaled to pixels, lies above the bottom of the visible area.
     */
    private void updatePlanProgress() {
        if (getLibrary().hasHighlights()) {
            HighlightSet progress = getLibrary().getHighlights();
            PlanEntry currentEntry = (PlanEntry) progress.getActive();
            boolean done;
            if (currentEntry.hasReference()) {
                LookupOptions reference = currentEntry.getReference();
                int chapterNumber = getChapterNumber();
                // An entry with no end chapter counts as done on any chapter.
                done = !(reference.hasEndChapter() && chapterNumber < reference.getEndChapter());
            } else {
                done = true;
            }
            if (!currentEntry.isComplete() && done) {
                PositionIndex positions = versePositions;
                if (positions != null && !updatingVersePositions) {
                    int endPosition = positions.getPosition("plan-progress");
                    if (endPosition > 0) {
                        int adjustedPosition = (int) (endPosition * pageScale);
                        int visibleHeight = getVisibleHeight();
                        // plan entry is complete when its end is visible
                        if (lastScrollY + visibleHeight > adjustedPosition) {
                            Log.i("ChapterFragment", "Plan item completed");
                            new PlanSyncTask(getContext(), getLibrary()).markCompleted(progress);
                        }
                    }
                }
            }
        }
    }

    /**
     * The quiz is opened and re-rendered only when the code equals the "access-code" setting
     * exactly; any other code does nothing. An opened quiz needs no code any more.
     */
    private void unlockQuiz(String code) {
        if (getBook().getAnnotations().getSettings().getString("access-code", "").equals(code)) {
            getBook().getAnnotations().getSettings().setString("access-type", AccessType.DEFAULT.getValue());
            getAnalytics().logQuizUnlocked(getCollection(), getBook());
            displayPageInViewer();
        }
    }

    private void disableScrollTracking() {
        scrollTracking = false;
    }

    /**
     * Resolved from the "highlighting" style's background colour, and used by onPageLoaded for the
     * pending verse highlight.
     */
    private String getHighlightColor() {
        return getConfig().resolveAttribute("highlighting", "background-color");
    }

    /**
     * The share is logged to analytics with the selected reference (empty when there is none)
     * before the chooser opens.
     */
    private void shareText(String text) {
        ShareHelper share = new ShareHelper(getActivity(), getAppConfig());
        trackShare("text", getSelectedReference());
        share.shareText(getLocalizedString("Share_Via"), text);
    }

    /**
     * Shows the task list for the current reference; the chat flag is cleared because this is not
     * the chat page.
     */
    private void showAssistantStart() {
        AssistantPage builder = getDataManager().createReadingPlanTask();
        builder.setLanguage(getConfig().getCurrentFont().getCode());
        String html = builder.renderTaskList(getCurrentReference());
        setAssistantActive(false);
        showPage(null, html);
    }

    private String getShareText() {
        Binding content = getSelectionContent();
        String text = appendShareMessage(htmlBuilder.renderFragment(getCollection(), content.getBook(), content.getChapter(), selectedVerses));
        LookupOptions reference = getSelectedReference();
        String notice = getLibrary().getCopyrightNotice(reference);
        return StringUtils.isNotEmpty(notice) ? text + "\n" + notice : text;
    }

    /**
     * The listener hears of every change and also of an emptied selection, and the element loses
     * its 'selected' class.
     */
    private void deselectVerse(String elementId) {
        if (!isSelectionDisabled()) {
            selectedVerses.removeId(elementId);
            selectedTextListener.onSelectionChanged(getPaneIndex());
            if (selectedVerses.isEmpty()) {
                onSelectionCleared();
            }
            runScript("modifyClassOfElements('" + elementId + "', 'selected', false);");
        }
    }

    /**
     * Restores only when this fragment shows the app's current chapter, no saved position id takes
     * priority, and the session has no selected verse (the page scrolls to that verse instead).
     */
    private boolean shouldRestoreScroll() {
        BibleSession appDefinition = getLibrary();
        return pendingScroll != null && appDefinition != null && isCurrentChapterShown()
                && StringUtils.isEmpty(savedPositionId) && !appDefinition.isVerseSelected();
    }

    /**
     * The chat history is cleared first, so every chat opened this way starts empty.
     */
    private void showAssistantChat(String question) {
        BaseAIManager manager = getAIManager();
        if (manager != null) {
            manager.clearChatHistory("assistant-chat");
        }
        AssistantPage builder = getDataManager().createReadingPlanTask();
        builder.setLanguage(getConfig().getCurrentFont().getCode());
        String html = builder.renderChatPage(getCurrentReference(), question, "", false);
        setAssistantActive(true);
        showPage(null, html);
    }

    /**
     * A page credit is used before the book's image; a non-empty name is resolved against the
     * collection and book, and null or empty passes through unchanged.
     */
    private String getTopImagePath() {
        Binding chapterInfo = getDisplayContent();
        BookDocument book = chapterInfo.getBook();
        Chapter page = chapterInfo.getChapter();
        String filenameOrUrl;
        if (page != null && page.hasCredit()) {
            filenameOrUrl = page.getCredit();
        } else if (book != null && book.hasImage()) {
            filenameOrUrl = book.getImageFilename();
        } else {
            filenameOrUrl = null;
        }
        return StringUtils.isNotEmpty(filenameOrUrl) ? getLibrary().buildResourcePath(filenameOrUrl, getCollection(), book) : filenameOrUrl;
    }

    /**
     * A verse is added only while the selection is below "annotation-max-select"; a full selection
     * ignores the tap. If the selection menu cannot be shown, the id is taken out again and the
     * page is not marked.
     */
    private void selectVerse(String elementId) {
        if (!isSelectionDisabled()) {
            int maxSelections = getConfig().getSettings().getInt("annotation-max-select");
            AbstractCollection selection = this.selectedVerses;
            if (selection != null && selection.size() < maxSelections) {
                this.selectedVerses.addId(elementId);
                selectedTextListener.onSelectionChanged(getPaneIndex());
                if (updateSelectionMenu()) {
                    runScript("modifyClassOfElements('" + elementId + "', 'selected', true);");
                    return;
                }
                this.selectedVerses.removeId(elementId);
            }
        }
    }

    /**
     * Up to four items appear, each governed by collection settings and app features: copy (5001),
     * share (5002), text on image (5003) and search (5004). The page's x and y are in CSS px; they
     * are scaled by density, offset by the web view's screen location, and the menu is placed 160
     * px above the touch.
     */
    private void showTextSelectionMenu(int x, int y) {
        ContextMenuPopup menu = getContextMenu();
        menu.dismiss();
        MenuItems items = new MenuItems();
        SettingList features = getCollection().getSettings();
        if (features.getBoolean("bc-allow-copy-text")) {
            items.add(5001, app.common.R.drawable.ic_copy, getLocalizedString("Menu_Item_Copy"));
        }
        if (features.getBoolean("bc-allow-share-text")) {
            items.add(5002, app.common.R.drawable.ic_share, getLocalizedString("Menu_Item_Share"));
        }
        if (getConfig().hasBackgroundImages() && isFeatureEnabled("text-on-image") && features.getBoolean("bc-allow-text-on-image")) {
            items.add(5003, R.drawable.ic_text_on_image, getLocalizedString("Menu_Item_Image"));
        }
        if (isFeatureEnabled("search")) {
            items.add(5004, app.common.R.drawable.ic_search, getLocalizedString("Menu_Search"));
        }
        menu.setActionBarHeight(getActionBarHeight());
        menu.setStatusBarHeight(getStatusBarHeight());
        float density = getResources().getDisplayMetrics().density;
        int[] location = new int[2];
        getWebView().getLocation(location);
        int left = location[0];
        int top = location[1];
        menu.show(items, left + Math.round(x * density), top + Math.round(y * density) - 160, false);
    }

    /**
     * Bloom books load the bundled player and HTML5 modules load their own file, both with the
     * pane button hidden and the loading indicator removed at once. Every other page loads the
     * given HTML with the button shown.
     */
    private void showPage(BookDocument book, String html) {
        if (hasWebView()) {
            ReaderWebView viewer = getWebView();
            viewer.setFullyZoomedOut(false);
            if (book != null && book.isBloomPlayer()) {
                View button = paneButton;
                if (button != null) {
                    button.setVisibility(View.INVISIBLE);
                }
                hideLoading();
                viewer.loadUrl(getBloomPlayerUrl(book));
                return;
            }
            if (book != null && book.isHtml5Module()) {
                View button = paneButton;
                if (button != null) {
                    button.setVisibility(View.INVISIBLE);
                }
                hideLoading();
                viewer.loadUrl(getBookUrl(book));
                return;
            }
            View button = paneButton;
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
            viewer.loadHtml(html);
        }
    }

    /**
     * When both fields are set, the panning view is the one returned.
     */
    private ImageView getTopImageView() {
        KenBurnsImageView kenBurnsView = largeImageView;
        if (kenBurnsView != null) {
            return kenBurnsView;
        }
        return imageView;
    }

    /**
     * Messages reach the player through window.postMessage; postBloomMessage does nothing unless a
     * Bloom book is shown.
     */
    private void pauseBloomPlayer() {
        postBloomMessage("{\"messageType\":\"control\", \"pause\":true}");
    }

    /**
     * The explanation is cleaned by the book's renderer and its single quotes escaped, as it goes
     * inside a single-quoted script string. Without an explanation, only the Next button may be
     * shown.
     */
    private void showExplanation(Question question, Answer answer, boolean showNextButton) {
        String explanation = question.getAnswerExplanation(answer);
        if (StringUtils.isNotEmpty(explanation)) {
            String html = getDataManager().createBookTask(getCollection(), getBook()).fixPunctuationSpacing(explanation).replace("'", "\\'");
            if (showNextButton) {
                runScript("showExplanationAndNextButton('" + html + "')");
                return;
            }
            runScript("showExplanation('" + html + "')");
            return;
        }
        if (showNextButton) {
            runScript("showNextButton()");
        }
    }

    /**
     * Hidden text clears the view. Otherwise currentPage is recomputed from pageIndex, the top
     * image reloaded and a request built; shouldDisplayPage can defer display while content is
     * being fetched, and the fetch callback later calls this method again.
     */
    private void displayPageInViewer() {
        BookDocument book = getBook();
        Document collection = getCollection();
        if (isTextHidden()) {
            clearViewer();
            return;
        }
        if (book != null) {
            currentPage = getCurrentChapter();
            logDebug("displayPageInViewer: " + getPageTitle());
            loadTopImage();
            PageRequest pageRequest = createPageRequest(book);
            if (shouldDisplayPage(collection, pageRequest)) {
                displayPage(collection, pageRequest);
            }
        }
    }

    /**
     * The book url goes into the player's query string. "independent=false" is added only when the
     * app's "bloom-independent" feature is off.
     */
    private String getBloomPlayerUrl(BookDocument book) {
        String url = getBookUrl(book);
        boolean showBackButton = isFeatureEnabled("bloom-show-back-button");
        // Query parameters added for every book; the back button and the "independent=false" flag
        // depend on app features.
        String params = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true&hideFullScreenButton=true&host=readerapp";
        if (showBackButton) {
            params = params + "&showBackButton=true";
        }
        return "file:///android_asset/bloom-player/bloomplayer.htm?url=" + url
                + (!isFeatureEnabled("bloom-independent") ? params + "&independent=false" : params);
    }

    /**
     * Media is paused first, and going back waits 100 ms on the main handler; without a handler it
     * goes back at once.
     */
    private void onBloomBackButton() {
        pauseMedia();
        if (getMainHandler() != null) {
            getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (linkListener != null) {
                        linkListener.onBack();
                    }
                }
            }, 100L);
            return;
        }
        LinkListener listener = this.linkListener;
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * With "auto-advance" the next question follows on a timer; otherwise the page shows its Next
     * button.
     */
    private void showNextOrAdvance() {
        if (getBook().getAnnotations().getSettings().getBoolean("auto-advance")) {
            scheduleAutoAdvance();
            return;
        }
        runScript("showNextButton()");
    }

    /**
     * Nothing happens if the reader has moved to another question while audio played. A correct
     * choice finishes at once. A wrong one also marks the correct answer: immediately when audio
     * gave a pause already, otherwise after 1 s so the wrong colour is seen first. A negative
     * correct index marks nothing.
     */
    private void revealCorrectAnswer(Question question, Answer answer) {
        if (question == getCurrentQuestion()) {
            if (answer.isCorrect()) {
                finishQuizAnswer(question, answer);
                return;
            }
            int correctIndex = question.getCorrectIndex();
            if (correctIndex >= 0) {
                if (getConfig().isQuizAudioEnabled()) {
                    markAnswer(correctIndex, true);
                    finishQuizAnswer(question, answer);
                    return;
                }
                getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        markAnswer(correctIndex, true);
                        finishQuizAnswer(question, answer);
                    }
                }, 1000L);
            }
        }
    }

    /**
     * The chapter maps a verse id to the id of the element whose range contains it; with no
     * chapter the id passes through unchanged.
     */
    private String resolveVerseId(String verseId) {
        Chapter page = currentPage;
        return page != null ? page.findMatchingRange(verseId) : verseId;
    }

    /**
     * The bookmark flag comes only from the first selected verse. The result is whatever the
     * listener returns for showing the menu, and selectVerse rolls back on false.
     */
    private boolean updateSelectionMenu() {
        boolean empty = selectedVerses.isEmpty();
        boolean hasBookmark = false;
        if (!empty && currentPage != null) {
            VerseEntry startVerse = (VerseEntry) selectedVerses.get(0);
            AbstractCollection bookmarks = currentPage.getPageData().getBookmarks(startVerse.getId());
            if (bookmarks != null && !bookmarks.isEmpty()) {
                hasBookmark = true;
            }
        }
        return selectedTextListener.showSelectionMenu(getCollection(), hasBookmark);
    }

    /**
     * The order of checks matters. With quiz audio and an explanation recording, the explanation
     * is shown and next or auto-advance waits for the recording. With auto-advance, the
     * explanation shows without a button and a timer moves on. Otherwise the explanation shows
     * with the Next button.
     */
    private void finishQuizAnswer(Question quizQuestion, Answer choice) {
        Quiz quiz = getBook().getAnnotations();
        if (quizQuestion == getCurrentQuestion()) {
            String audio = quizQuestion.getAnswerExplanationUrl(choice);
            if (getConfig().isQuizAudioEnabled() && StringUtils.isNotEmpty(audio)) {
                showExplanation(quizQuestion, choice, false);
                playAudio(audio, new AudioService.CompletionListener() {
                    @Override
                    public void onCompletion(AudioService service) {
                        showNextOrAdvance();
                    }
                });
                return;
            }
            if (quiz.getSettings().getBoolean("auto-advance")) {
                showExplanation(quizQuestion, choice, false);
                scheduleAutoAdvance();
                return;
            }
            showExplanation(quizQuestion, choice, true);
        }
    }

    private ReaderWebView getWebView() {
        return webView;
    }

    /**
     * Bloom and HTML5 books and pages other than the session's current chapter only hide the
     * loading indicator. Otherwise the scroll target is chosen in order: the saved position id,
     * the session's selected verse, then pendingScroll. A pending highlight colours and scrolls to
     * the verse once, then fades it to the fade colour over 3000 ms.
     */
    private void onPageLoaded() {
        hideLoading();
        Chapter page = currentPage;
        Log.i("App", "Page loaded: " + new Reference(collectionId, bookId, page != null ? page.getNumber() : 0).getRefString());
        if (!isBloomBook() && !isHtmlBook() && isCurrentChapterShown()) {
            resumeWebView();
            pageLoadedListener.onPageLoaded();
            String positionId = this.savedPositionId;
            if (positionId == null) {
                positionId = getLibrary().getSelectedVerseId();
            }
            if (StringUtils.isNotEmpty(positionId)) {
                String elementId = resolveVerseId(positionId);
                logDebug("Scroll to verse: " + elementId);
                logDebug("Verse highlighting: " + StringUtils.boolToString(getConfig().isVerseHighlightPending()));
                if (getConfig().isVerseHighlightPending()) {
                    String color = getHighlightColor();
                    highlightSelectedVerse(elementId, color, 1, true);
                    getConfig().setVerseHighlightPending(false);
                    if (StringUtils.isNotEmpty(color)) {
                        fadeElement(elementId, color, getConfig().getHighlightFadeColor(), "");
                    }
                } else {
                    scrollToElement(elementId);
                }
            } else {
                restoreScrollPosition();
            }
            searchForAudio();
            // An unfinished quiz plays its question audio and then each answer's audio as soon as
            // the page is loaded.
            if (BookDocument.isQuizDocument(getBook()) && !getBook().getAnnotations().isFinished()) {
                playQuizQuestionAudio();
            }
        }
    }

    /**
     * The decoded command is matched by prefix in this order, and case counts ("R-" and "r-"
     * differ). Web, mail and phone links are matched on the raw url and opened by other apps.
     * Unknown commands do nothing, but linkTapped is set for every link. Indexes read with
     * Integer.parseInt throw NumberFormatException if they are not numbers.
     */
    private void handleLink(String url) {
        String command = StringUtils.decodeLink(url);
        Document collection = getCollection();
        Activity activity = getActivity();
        // "SELECT-" is 7 characters, so substring(7) is the element id; "DESELECT-" below is 9.
        if (command.startsWith("SELECT-")) {
            selectVerse(command.substring(7));
        } else if (command.startsWith("DESELECT-")) {
            deselectVerse(command.substring(9));
        } else if (command.startsWith("TEXT-SELECTED")) {
            // The command's first two numbers are the page coordinates of the selected text.
            showTextSelectionMenu(StringUtils.getFirstNumber(command), StringUtils.getSecondNumber(command));
        } else if (command.startsWith("A-")) {
            playAudio(command.substring(2), null);
        } else if (command.startsWith("AT-")) {
            // The number indexes the prompt builder's filter list.
            int topicIndex = Integer.parseInt(command.substring(3));
            startAssistantTopic((AssistantFilter) getLibrary().getPromptBuilder().getFilters().get(topicIndex));
        } else if (command.startsWith("ASSISTANT-")) {
            if (command.equals("ASSISTANT-CHAT")) {
                showAssistantChat("");
            } else if (command.startsWith("ASSISTANT-ASK-")) {
                // "ASSISTANT-ASK-" is 14 characters; the rest is decoded before it is asked, and
                // empty questions are dropped.
                String assistantQuestion = decodeUrl(command.substring(14));
                if (StringUtils.isNotEmpty(assistantQuestion)) {
                    askAssistant(assistantQuestion);
                }
            } else {
                // Any other ASSISTANT- command closes the assistant, with the text after the
                // prefix passed as the action.
                closeAssistant(command.substring(10));
            }
        } else if (command.startsWith("B-")) {
            // A "B-" link selects the linked annotation's section as if its verses had been
            // tapped.
            int linkIndex = Integer.parseInt(command.substring(2));
            Annotation link = (Annotation) getPageContent().getLinks().get(linkIndex);
            clearSelection();
            selectedVerses.addId(link.getSection());
            updateSelectionMenu();
            selectElements(link.getSection());
        } else if (command.startsWith("F-")) {
            int index = Integer.parseInt(command.substring(2));
            linkListener.showFootnote(collection, index, getPageContent());
        } else if (command.startsWith("E-")) {
            int index = Integer.parseInt(command.substring(2));
            linkListener.showCrossReference(collection, index, getPageContent());
        } else if (command.startsWith("G-")) {
            // The first number indexes the library's books and the second picks the chapter; an
            // index past the list is ignored.
            int collectionNumber = StringUtils.getFirstNumber(command);
            int page = StringUtils.getSecondNumber(command);
            if (collectionNumber < getLibrary().getBooks().size()) {
                Document selectedCollection = (Document) getLibrary().getBooks().get(collectionNumber);
                linkListener.showCollectionChapter(selectedCollection, page);
            }
        } else if (command.startsWith("I-")) {
            int imageIndex = Integer.parseInt(command.substring(2));
            linkListener.showImage(imageIndex, getPageContent());
        } else if (command.startsWith("N-")) {
            int noteIndex = Integer.parseInt(command.substring(2));
            Annotation note = (Annotation) getPageContent().getLinks().get(noteIndex);
            linkListener.showNote(note);
        } else if (command.startsWith("PLAN-")) {
            handlePlanCommand(command.substring(5));
        } else if (command.startsWith("X-")) {
            int linkIndex = Integer.parseInt(command.substring(2));
            linkListener.showLink(collection, linkIndex, getPageContent());
        } else if (command.startsWith("Q-ANSWER-")) {
            // The answer number after "Q-ANSWER-" (9 characters) is a zero-based index into the
            // current question's answers.
            answerQuizQuestion(StringUtils.toInt(command.substring(9)));
        } else if (command.startsWith("Q-NEXT")) {
            nextQuizQuestion();
        } else if (command.startsWith("Q-UNLOCK-")) {
            unlockQuiz(command.substring(9));
        } else if (command.startsWith("R-")) {
            int number = StringUtils.toInt(command.substring(2));
            LookupOptions reference = getPageContent().getReference(number);
            linkListener.goToReference(collection, reference, 0);
        } else if (command.startsWith("r-")) {
            int index = StringUtils.toInt(command.substring(2));
            linkListener.goToScreen(index, 0);
        } else if (command.equalsIgnoreCase("UP")) {
            linkListener.onBack();
        } else if (command.startsWith("V-")) {
            String verseId = command.substring(2);
            verseListener.onVerseSelected(verseId);
        } else if (command.startsWith("VIDEO-")) {
            playVideo(Integer.parseInt(command.substring(6)));
        } else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (activity != null) {
                activity.startActivity(intent);
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
        // Set even for unknown commands, so the tap that produced the link is not treated as a
        // screen tap.
        linkTapped = true;
    }

    /**
     * Stops any response threads still running before a new request starts.
     */
    private void stopAssistant() {
        AIManager manager = getAIManager();
        if (manager != null) {
            manager.stopThreads();
        }
    }

    /**
     * scrollY is updated for every scroll while tracking is on. A position is reported only within
     * 1 s of a touch, so scrolls started in code are not sent back to scrollListener. Plan
     * progress is checked with each report.
     */
    private void onScrollChanged() {
        if (scrollTracking) {
            if (versePositions == null || versePositionsStale) {
                loadVersePositions();
            }
            if (hasWebView()) {
                scrollY = getWebView().getScrollYPosition();
                if (isRecentTouch()) {
                    ScrollPosition location = getScrollPosition();
                    if (location != null) {
                        location.setPreviousY(lastScrollY);
                        lastScrollY = getWebView().getScrollYPosition();
                        location.setCurrentY(lastScrollY);
                        updatePlanProgress();
                        scrollListener.onScrollPositionChanged(location, collectionId);
                    }
                }
            }
        }
    }

    /**
     * Called from the request callback; the work runs on the UI thread. A failure for an id that
     * is no longer active is ignored. Otherwise the id is kept in lastRequestId, so the page is
     * displayed once without a new fetch, and any message is shown.
     */
    void onChapterRequestFailed(String requestId, String message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Log.d("AB-Platform",
                        "Platform chapter request callback failure: requestId=" + requestId + ", fragment=" + getPageTitle()
                        + ", activeRequestId=" + activeRequestId);
                if (requestId.equals(activeRequestId)) {
                    activeRequestId = null;
                    lastRequestId = requestId;
                    hideLoading();
                    displayPageInViewer();
                    if (StringUtils.isNotEmpty(message)) {
                        showMessage(message);
                    }
                }
            });
        }
    }

    /**
     * "auto-advance-delay" is in ms and defaults to 2000.
     */
    private void scheduleAutoAdvance() {
        int delay = getBook().getAnnotations().getSettings().getIntOrDefault("auto-advance-delay", 2000);
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextQuizQuestion();
            }
        }, delay);
    }

    /**
     * True while less than 1000 ms have passed since the last touch on the web view.
     */
    private boolean isRecentTouch() {
        return System.currentTimeMillis() - lastTouchTime < 1000L;
    }

    /**
     * The host activity plays the audio; listener may be null, as for plain "A-" links.
     */
    private void playAudio(String audio, AudioService.CompletionListener listener) {
        audioListener.playAudio(audio, listener);
    }

    /**
     * Restores the answer's normal theme colours, white on silver by default.
     */
    private void resetAnswerColor(int index) {
        changeAnswerColor(index, getThemeColor("QuizAnswerTextColor", "white"), getThemeColor("QuizAnswerBackgroundColor", "silver"));
    }

    /**
     * The question recording, if any, plays first; its completion starts the answer recordings
     * from index 0, and without one the answers start at once.
     */
    private void playQuizQuestionAudio() {
        if (getConfig().isQuizAudioEnabled()) {
            Question quizQuestion = getCurrentQuestion();
            if (quizQuestion != null && quizQuestion.hasAnyAnswerAudio()) {
                if (quizQuestion.hasAudioUrl()) {
                    playAudio(quizQuestion.getAudioUrl(), new AudioService.CompletionListener() {
                        @Override
                        public void onCompletion(AudioService service) {
                            playAnswerAudio(0);
                        }
                    });
                    return;
                }
                playAnswerAudio(0);
            }
        }
    }

    /**
     * True while either picture view is present.
     */
    private boolean hasTopImage() {
        return getTopImageView() != null;
    }

    private void playVideoFile(VideoItem video) {
        FilesetVariant fileset = getConfig().getPageLayout().findByFilesetId(video.getFilesetId());
        FilesetKind location = fileset != null ? fileset.getKind() : FilesetKind.NONE;
        String url;
        switch (location) {
            case ASSETS:
                url = video.getFilename();
                break;
            case FOLDER:
            case DOWNLOAD:
                url = null;
                if (new PermissionHelper(getActivity()).ensurePermissions(getLibrary(), fileset, 202, 501)) {
                    if (video.isDownloaded()) {
                        String path = video.getLocalPath();
                        if (StringUtils.isNotEmpty(path)) {
                            if (path.toLowerCase().startsWith("content://")) {
                                path = FileUtils.getPathFromUri(getContext(), Uri.parse(path));
                            }
                            if (!path.toLowerCase().startsWith("file://")) {
                                url = "file://" + path;
                            } else {
                                url = path;
                            }
                        }
                    }
                    if (StringUtils.isEmpty(url)) {
                        DownloadCallback callback = new DownloadCallback() {
                            @Override
                            public void onDownloadStarted(DownloadResult result) {
                                if (result.isUserInitiated()) {
                                    linkListener.onVideoDownload(result.getVideo());
                                }
                            }

                            @Override
                            public void onDownloadFinished(DownloadResult result) {
                                // A finished download comes back through this method, which now
                                // finds the local path.
                                if (result.isSuccessful()) {
                                    playVideoFile(result.getVideo());
                                }
                            }

                            @Override
                            public void onDownloadError(DownloadResult result) {
                                // Failed downloads fall back to the online url when the video has
                                // one, and otherwise show an error naming the file.
                                if (result.getVideo().hasUrl()) {
                                    playOnlineVideo(result.getVideo());
                                    return;
                                }
                                showErrorToast(result.getVideo().getFilename());
                            }

                            @Override
                            public void onDownloadCancelled(DownloadResult result) {
                                if (result.isUserInitiated()) {
                                    playOnlineVideo(result.getVideo());
                                }
                            }
                        };
                        VideoDownloadRequest request = new VideoDownloadRequest(fileset, video);
                        new BaseReaderFragment.VideoDownloadTask(request, callback).execute(new String[0]);
                    }
                }
                break;
            default:
                url = null;
                break;
        }
        if (StringUtils.isNotEmpty(url)) {
            // The page's video element id is "VIDEO" followed by the video's index in the
            // chapter's records, matching the "VIDEO-n" link index.
            String videoId = "VIDEO" + getPageContent().getRecords().indexOf(video);
            runScript("playVideoFile(\"" + videoId + "\", \"" + url + "\")");
        }
    }

    /**
     * Brings the page up to the configured size level, for example after the size changed while
     * this page was off screen.
     */
    private void applyFontSize() {
        ConfigStore config = getConfig();
        if (config != null) {
            int size = config.getFontSizeLevel();
            if (fontSize != size) {
                setFontSize(size);
            }
        }
    }

    /**
     * Ends the quiet period started by disableScrollTracking after 1 s.
     */
    private void scheduleScrollTrackingReset() {
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollTracking = true;
            }
        }, 1000L);
    }

    private boolean hasWebView() {
        return getWebView() != null;
    }

    /**
     * Inline playback plays file urls as files and other urls through VideoItem.getVideoUrl; when
     * inline playback is off, the url opens in another app. A missing online url does nothing
     * inline.
     */
    private void playOnlineVideo(VideoItem video) {
        if (playVideosInline()) {
            String videoId = "VIDEO" + getPageContent().getRecords().indexOf(video);
            String url = video.getOnlineUrl();
            if (url != null) {
                runScript(video.isFileUrl() ? "playVideoFile('" + videoId + "', '" + url + "')"
                        : "playOnlineVideo('" + videoId + "', '" + VideoItem.getVideoUrl(video.getOnlineUrl(), true, getConfig().getSettings()) + "')");
                return;
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(video.getOnlineUrl()));
            Context activity = getActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * The element search matches scrollToElement (id, id + "a", then id+1, id+2, …), and each part
     * fades from one colour to the other over 3000 ms with the given options.
     */
    private void fadeElement(String elementId, String fromColor, String toColor, String options) {
        runScript("(function fadeElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  fade(el, "
                + ColorUtils.toRgbString(fromColor) + ", " + ColorUtils.toRgbString(toColor) + ", '" + options
                + "', 3000);  i++;  el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
    }

    private void onSelectionCleared() {
        selectedTextListener.onSelectionCleared();
    }

    /**
     * Answers play one after another: each is highlighted while its recording plays, and its
     * completion resets that colour and moves on. With 3 answers, playAnswerAudio(3) only resets
     * answer 2. An answer without a recording ends the sequence.
     */
    private void playAnswerAudio(int index) {
        Question quizQuestion = getCurrentQuestion();
        if (quizQuestion != null) {
            if (index > 0) {
                resetAnswerColor(index - 1);
            }
            if (index < quizQuestion.getAnswers().size()) {
                Answer choice = (Answer) quizQuestion.getAnswers().get(index);
                if (choice.hasAudioUrl()) {
                    AudioService.CompletionListener listener = new AudioService.CompletionListener() {
                        @Override
                        public void onCompletion(AudioService service) {
                            playAnswerAudio(index + 1);
                        }
                    };
                    highlightAnswer(index);
                    playAudio(choice.getAudioUrl(), listener);
                }
            }
        }
    }

    /**
     * Pane 0 and other panes use different style names. The button's background falls back to the
     * page background, its border to a fixed colour, with a 6 px corner radius and a 1 dp stroke.
     */
    private void updatePaneButton() {
        if (paneButton != null) {
            String styleName;
            if (getPaneIndex() == 0) {
                styleName = "ui.pane1.name";
            } else {
                styleName = "ui.pane2.name";
            }
            applyTextStyleWithContext(getLibrary(), paneButton, styleName, getActivity());
            int background = ViewUtils.parseColorOrDefault(getConfig().resolveAttribute(styleName, "background-color"), getBackgroundColor());
            int border = ViewUtils.parseColorOrDefault(getConfig().resolveAttribute(styleName, "border-color"), -3355444);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(background);
            drawable.setCornerRadius(6.0F);
            drawable.setStroke(dpToPx(1), border);
            ViewUtils.setViewBackground(paneButton, drawable);
        }
    }

    /**
     * Runs at most once per book: the "searched-for-audio" cache flag is set before the search
     * starts. It needs no audio playing, audio search not disabled, and a book with audio in an
     * FCBH, DOWNLOAD or FOLDER section.
     */
    private void searchForAudio() {
        BookDocument book = getBook();
        if (!AppState.isAudioSearchDisabled() && getAudioMode() == AudioMode.OFF && book != null && book.hasAnyAudio()
                && !book.getCache().getBoolean("searched-for-audio", false)
                && (book.hasSectionOfType(FilesetKind.FCBH) || book.hasSectionOfType(FilesetKind.DOWNLOAD) || book.hasSectionOfType(FilesetKind.FOLDER))) {
            book.getCache().putBoolean("searched-for-audio", true);
            AudioPathResolver finder = getDataManager().getNoteManager();
            if (finder != null) {
                FindAudioTask task = new FindAudioTask();
                task.setFinder(finder);
                task.setAppDefinition(getLibrary());
                task.setBook(book);
                task.execute(new Void[0]);
            }
        }
    }

    /**
     * Indexes past the list are ignored. selectedVideo is kept for reloadSelectedVideo.
     */
    private void playVideo(int index) {
        // Local files are preferred to online urls, and a video with neither does nothing.
        Notes content = getPageContent();
        ProjectList videos;
        if (content != null) {
            videos = content.getRecords();
        } else {
            videos = null;
        }
        if (videos != null && index < videos.size()) {
            VideoItem video = (VideoItem) videos.get(index);
            selectedVideo = video;
            if (video.hasLocalFile()) {
                playVideoFile(video);
                return;
            }
            if (video.hasUrl()) {
                playOnlineVideo(video);
            }
        }
    }

    /**
     * Outside picture mode the size comes from getImageBounds; a full-width image gets 4 px side
     * margins, and a narrower one is centred, e.g. 864 wide on a 1080 screen gives 108. In picture
     * mode the image fills the height below any action bar: a 4:3 image in 1920x1080 is 1440 wide
     * with margins of 240, while a 2:1 image (2160 wide) is fitted to 1920x960 with no margin.
     */
    private void layoutImage(ImageView view, Drawable drawable) {
        if (!isPictureMode()) {
            Rect rect = getImageBounds(drawable);
            ViewGroup.MarginLayoutParams layout = new LinearLayout.LayoutParams(rect.width(), rect.height());
            int margin;
            if (rect.width() == -1) {
                margin = 4;
            } else {
                margin = (getScreenWidth() - rect.width()) / 2;
            }
            // keeps the image centered horizontally
            layout.setMargins(margin, getBook().hasLargeTopMargin() ? dpToPx(16) : dpToPx(4), margin, 8);
            view.setLayoutParams(layout);
            return;
        }
        int height = getScreenHeight();
        int width = getScreenWidth();
        updateActionBarState();
        if (isActionBarShowing()) {
            height -= getActionBarHeight();
        }
        float aspectRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        int imageWidth = (int) (height * aspectRatio);
        int margin;
        if (imageWidth > width) {
            // Image is too wide, so scale height to the screen width
            height = (int) (width / aspectRatio);
            margin = 0;
        } else {
            margin = (width - imageWidth) / 2;
            width = imageWidth;
        }
        ViewGroup.MarginLayoutParams layout = new LinearLayout.LayoutParams(width, height);
        layout.setMargins(margin, 4, margin, 4);
        view.setLayoutParams(layout);
    }

    /**
     * Only Bloom books with a web view receive messages. Posting to the UI thread lets player
     * messages be sent from any thread, and double quotes are escaped because the message sits in
     * a double-quoted script string.
     */
    private void postBloomMessage(String message) {
        if (isBloomBook() && hasWebView() && getActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String escapedMessage = message.replace("\"", "\\\"");
                    getWebView().runJavaScript("window.postMessage(\"" + escapedMessage + "\", \"*\")");
                }
            });
        }
    }

    /**
     * A new empty index is filled asynchronously by addSectionHeadingPosition for s1, s2, … until
     * the first missing id, with tops in page coordinates.
     */
    private void loadSectionPositions() {
        sectionPositions = new PositionIndex();
        runScript("(function getSectionHeadingPositions() { var i = 1; var el = document.getElementById('s' + i); var yTop = 0; var yBottom = 0; while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    yTop    = rect.top + window.pageYOffset;    yBottom = rect.bottom + window.pageYOffset;    JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom);   }  i++;  el = document.getElementById('s' + i); } })()");
        sectionPositionsStale = false;
    }

    /**
     * The quiz picks the sound for a right or wrong answer.
     */
    private String getAnswerAudio(boolean correct) {
        return getBook().getAnnotations().pickSound(correct);
    }

    /**
     * Colours the answer whose recording is playing, with a grey background by default.
     */
    private void highlightAnswer(int index) {
        changeAnswerColor(index, getThemeColor("QuizAnswerTextColor", "white"), getThemeColor("QuizAnswerHighlightBackgroundColor", "grey"));
    }

    /**
     * Returns false while a fetch for this chapter, or in verse-by-verse layout for the same
     * chapter in another selected collection, is outstanding; the fetch callback then redisplays.
     * When the page will show, the data manager is told of the chapter change.
     */
    private boolean shouldDisplayPage(Document collection, PageRequest pageRequest) {
        if (pageRequest.displayPage != null && requestChapterIfNeeded(collection, pageRequest.chapter, pageRequest.displayPage)) {
            return false;
        }
        if (pageRequest.page != null && requestFromOtherCollections(pageRequest.chapter, pageRequest.page, pageRequest.pageIndex)) {
            return false;
        }
        if (pageRequest.displayPage != null) {
            getDataManager().onChapterChanged(collection, pageRequest.chapter, pageRequest.displayPage);
        }
        return true;
    }

    /**
     * Verse positions are measured by page script in page coordinates and reported back through
     * JsInterface. updatingVersePositions stays true meanwhile, and readers of versePositions skip
     * the index until then. A custom viewer (app definition's viewer type) gets one call per div
     * ending with finishedUpdatingVersePositions, the system one a single JSON batch through
     * addVersePositions.
     */
    private void loadVersePositions() {
        if (hasWebView() && getWebView().isReady()) {
            pageScale = getWebView().getScale();
            // The old index is replaced before measuring, so scroll code waits rather than using
            // positions from the previous layout.
            versePositions = new PositionIndex();
            updatingVersePositions = true;
            versePositionsStale = false;
            runScript(getConfig().isCustomViewer()
                    ? "(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; "
                    + "       JsInterface.addVersePosition(id, yTop, yBottom);        }     }   }   JsInterface.finishedUpdatingVersePositions(); })()"
                    : "(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; "
                    + "         var item = {};         item[\"id\"] = id;         item[\"top\"] = yTop;         item[\"bottom\"] = yBottom;         jsonData.push(item);       }     }   }   JsInterface.addVersePositions(JSON.stringify(jsonData)); })()");
        }
    }

    /**
     * The web view's measured height less the bottom inset, or 0 with no web view.
     */
    private int getVisibleHeight() {
        if (hasWebView()) {
            return getWebView().getMeasuredHeight() - getBottomInset();
        }
        return 0;
    }

    /**
     * The AI manager turns each response chunk into a script for the page, and an empty script
     * runs nothing.
     */
    private void showAssistantResponse(String response) {
        Log.d("AB-Assistant", response.replace('\n', 'X'));
        BaseAIManager manager = getAIManager();
        String script;
        if (manager != null) {
            script = manager.getJavaScriptToRunInViewer(response);
        } else {
            script = "";
        }
        if (StringUtils.isNotEmpty(script)) {
            ReaderWebView viewer = getWebView();
            if (viewer != null) {
                viewer.runJavaScript(script);
            }
        }
    }

    /**
     * Old views and the web view are released first, so this can run again, as on a configuration
     * change. Picture mode builds no web view, and border images put it in a framed column.
     */
    private void buildLayout() {
        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.chapter_fragment_wrapper);
        LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.layout_fragment);
        detachViews(layout, contentLayout);
        if (!isPictureMode()) {
            if (hasBorderImages()) {
                addBorderLeft(contentLayout);
                addCenterColumn(contentLayout);
                addBorderRight(contentLayout);
            } else {
                addWebView(contentLayout, false);
            }
            addViewerButton(layout);
            configureWebView();
        }
        displayPageInViewer();
    }

    private void afterPageShown(Chapter page, String html) {}

    /**
     * Urls ending in a hex-and-dash folder and a file are mapped into the book's bundled assets.
     * For example, "…/0f3a-9b/index.htm" for a book named "Story.htm" becomes "…/books/<collection
     * code>/<book code>/Story.htm". Urls that do not match, or whose folder names no book, are
     * returned unchanged.
     */
    private String resolveBloomPath(String url) {
        Matcher matcher = Pattern.compile(".*/([0-9a-fA-F-]+)/(.+)").matcher(url);
        if (matcher.matches()) {
            String folder = matcher.group(1);
            String file = matcher.group(2);
            if (folder != null && file != null) {
                Document collection = getCollection();
                BookDocument book = collection.findEntry(folder);
                if (book != null) {
                    String filename = decodeUrl(file);
                    String path = filename.startsWith("index.htm") && !book.getFullName().equalsIgnoreCase("index.htm")
                            ? filename.replace("index.htm", book.getFullName()) : filename;
                    url = "file:///android_asset/books/" + collection.getBookCode() + "/" + book.getBookCode() + "/" + path;
                    Log.d("AB-Bloom", "Bloom book path: " + url);
                }
            }
        }
        return url;
    }

    /**
     * Double taps reach tapListener only while doubleTapEnabled, and a confirmed single tap is
     * passed on unless it came from a link. The pinch detector exists only when the "pinch-zoom"
     * feature is on.
     */
    private void setupGestures() {
        gestureDetector = new GestureDetector(getActivity(), this);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (doubleTapEnabled) {
                    tapListener.onScreenDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // a tap on a link is handled by the link itself
                if (!linkTapped) {
                    tapListener.onScreenTap();
                }
                linkTapped = false;
                return false;
            }
        });
        if (isPinchZoomEnabled()) {
            scaleDetector = new ScaleGestureDetector(getActivity(), new PinchZoomListener());
        }
    }

    /**
     * Used by response callbacks, which may run off the UI thread; the script runs later on the
     * main handler if a web view still exists then.
     */
    private void runScriptOnUiThread(String script) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    ReaderWebView viewer = getWebView();
                    if (viewer != null) {
                        viewer.runJavaScript(script);
                    }
                }
            }
        });
    }

    /**
     * Returns null until the library is loaded or when the collection lacks the book; a book
     * without content is loaded on this first access.
     */
    private BookDocument getBook() {
        if (isDataLoaded()) {
            Document collection = getCollection();
            if (collection != null) {
                BookDocument book = collection.findEntry(getBookId());
                if (book != null && !book.hasContent()) {
                    getDataManager().loadBookAndLinks(collection, book);
                }
                return book;
            }
        }
        return null;
    }

    /**
     * The panning lasts as long as the page's audio, or 5000 ms; this fragment is the listener, so
     * the transition restarts when it ends.
     */
    private void setupImageTransition(Chapter page) {
        if (page.getCoverImage() != null) {
            long duration = getPageDuration(page);
            ZoomTransitionGenerator transitionGenerator = new ZoomTransitionGenerator(page.getCoverImage(), duration);
            largeImageView.setTransitionGenerator(transitionGenerator);
            largeImageView.setTransitionListener(this);
        }
    }

    /**
     * Both the chapter's data and the page marks are cleared for every selected verse; the removed
     * annotations are returned for deletion.
     */
    private AnnotationList removeHighlights() {
        AnnotationList highlights = new AnnotationList();
        Chapter page = currentPage;
        if (page != null) {
            highlights = page.removeHighlights(this.selectedVerses);
            for (Object item : this.selectedVerses) {
                runScript("removeHighlightingFromElements('" + ((VerseEntry) item).getId() + "');");
            }
        }
        return highlights;
    }

    /**
     * Hands a response chunk to the main thread before it touches the web view.
     */
    private void postAssistantResponse(String response) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    showAssistantResponse(response);
                }
            }
        });
    }

    /**
     * A pane on tab 0 uses its own book and chapter; other tabs use the section at that tab's
     * offset.
     */
    private Binding getSelectionContent() {
        BookDocument book = getBook();
        Chapter page = currentPage;
        int tabIndex = getLibrary().getTabIndex(getPaneIndex());
        if (tabIndex > 0) {
            return getLibrary().getSectionAtOffset(getCollection(), book, page, tabIndex);
        }
        return new Binding(book, page);
    }

    /**
     * Bloom books have their asset urls rewritten, and link interception is off for Bloom and
     * HTML5 books so their pages handle their own links. A finished page retries any pending
     * scroll.
     */
    private void setupWebViewClient(ReaderWebView viewer, String interfaceName) {
        Object jsInterface = createJsInterface();
        viewer.setup(new WebViewCallback() {
            @Override
            public String resolveUrl(String url) {
                return isBloomBook() ? resolveBloomPath(url) : url;
            }

            @Override
            public boolean interceptsLinks() {
                return !isBloomBook() && !isHtmlBook();
            }

            @Override
            public void onLinkClicked(String url) {
                handleLink(url);
            }

            @Override
            public void onPageLoaded() {
                ChapterFragment.this.onPageLoaded();
            }

            @Override
            public void onPageFinished() {
                if (hasPendingScroll()) {
                    scrollToElement(pendingScrollId);
                }
            }

            @Override
            public void onScrollChanged() {
                ChapterFragment.this.onScrollChanged();
            }
        }, getActivity(), jsInterface, interfaceName);
    }

    /**
     * With a session, collection and book, the result is the section at this pane's tab offset,
     * where tab 0 is the pane's own chapter. The local binding, with the introduction in place of
     * a missing chapter, is returned only without them.
     */
    private Binding getDisplayContent() {
        BibleSession appDefinition = getLibrary();
        int tabIndex = appDefinition != null ? getLibrary().getTabIndex(getPaneIndex()) : 0;
        BookDocument book = getBook();
        Document collection = getCollection();
        Chapter page = currentPage;
        if (page == null) {
            page = getCurrentChapter();
        }
        Binding chapterInfo = new Binding(collection, book, page);
        if (page == null && book != null && book.hasIntroduction()) {
            page = book.getIntroductionSection();
            chapterInfo.setChapter(page);
        }
        if (appDefinition != null && collection != null && book != null) {
            return appDefinition.getSectionAtOffset(collection, book, page, tabIndex);
        }
        return chapterInfo;
    }

    /**
     * Every touch goes first to the pinch detector, then to the gesture detector, and records the
     * time used by isRecentTouch; the gesture detector's result decides whether the touch is
     * consumed.
     */
    private void configureWebView() {
        ReaderWebView viewer = getWebView();
        setupWebViewClient(viewer, getJsInterfaceName());
        viewer.setBackgroundColor(getBackgroundColor());
        viewer.applyDefaultSettings();
        viewer.setEmbeddedYouTubeVideos(true);
        setupGestures();
        viewer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                }
                boolean result = gestureDetector.onTouchEvent(event);
                lastTouchTime = System.currentTimeMillis();
                return result;
            }
        });
        if (isLongPressSelectDisabled()) {
            viewer.disableLongPress();
        }
        viewer.finishSetup();
    }

    /**
     * Releasing the web view while clearing the content layout keeps webView from pointing at a
     * detached view.
     */
    private void detachViews(ViewGroup layout, ViewGroup contentLayout) {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            releaseWebView();
        }
        if (layout != null) {
            TextView button = paneButton;
            if (button != null) {
                layout.removeView(button);
            }
        }
    }

    private boolean isAssistantActive() {
        PaneHostFragment host = getPaneHost();
        return host != null && host.isAssistantActive();
    }

    /**
     * The chat flag is cleared unless this is the assistant tab. A request needing a reload only
     * clears the view, the assistant tab shows its task list, and picture mode only preloads media
     * because its picture comes from loadTopImage.
     */
    private void displayPage(Document collection, PageRequest pageRequest) {
        if (!pageRequest.restricted) {
            setAssistantActive(false);
        }
        if (pageRequest.reloadNeeded) {
            clearViewer();
            return;
        }
        if (pageRequest.restricted) {
            showAssistantStart();
            return;
        }
        if (!isPictureMode()) {
            displayChapter(collection, pageRequest);
            return;
        }
        preparePictureAudio(pageRequest);
    }

    /**
     * Looked up on the display content, so it follows the tab shown in this pane.
     */
    private boolean isHtmlBook() {
        BookDocument book = getDisplayContent().getBook();
        return book != null && book.isHtml5Module();
    }

    /**
     * fontSize records the level the page was rendered at, so later setFontSize calls compare
     * against the page's actual size.
     */
    private void displayChapter(Document collection, PageRequest pageRequest) {
        refreshAppearance();
        String html = getPageHtml(collection, pageRequest);
        fontSize = getConfig().getFontSizeLevel();
        showPage(pageRequest.chapter, html);
        afterPageShown(pageRequest.page, html);
    }

    /**
     * Spaces are escaped, so "My Book.htm" becomes "My%20Book.htm" in the url.
     */
    private String getBookUrl(BookDocument book) {
        return ("file:///android_asset/books/" + getCollection().getBookCode() + "/" + book.getBookCode() + "/" + book.getFullName()).replace(" ", "%20");
    }

    /**
     * Long-press selection needs a collection that allows it and is off for quiz books.
     */
    private boolean isLongPressSelectDisabled() {
        Document collection = getCollection();
        return collection == null || !collection.getSettings().getBoolean("bc-allow-long-press-select") || BookDocument.isQuizDocument(getBook());
    }

    /**
     * Used only in verse-by-verse layout. For each other selected collection, the same book code
     * and chapter number are looked up and fetched if needed, and the first request stops the
     * loop; the matching chapter's book supplies the code when there is one.
     */
    private boolean requestFromOtherCollections(BookDocument book, Chapter page, int tabIndex) {
        if (getLibrary().getLayoutMode() == LayoutMode.VERSE_BY_VERSE && book != null && page != null) {
            BookDocument sourceBook = getLibrary().findMatchingChapter(book);
            int chapterNumber = page.getNumber();
            if (sourceBook != null) {
                book = sourceBook;
            }
            for (Document collection : (List<Document>) getLibrary().getSelectedBooks()) {
                if (collection != getCollection()) {
                    BookDocument otherBook = collection.findEntry(book.getBookCode());
                    if (requestChapterIfNeeded(collection, otherBook, otherBook != null ? otherBook.getChapter(chapterNumber) : null)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With 10 chapters and an introduction there are 11 pages. For the default style set the order
     * is reversed, so pager index 0 becomes 10 and, after the introduction step, chapter 9.
     * Without reversal, index 0 becomes -1 and gives null for the introduction page.
     */
    private Chapter getCurrentChapter() {
        BookDocument book = getBook();
        if (book != null) {
            List pages;
            if (isFeatureEnabled("hide-empty-chapters")) {
                pages = book.getVisibleChapters();
            } else {
                pages = book.getChapters();
            }
            if (pages != null) {
                int index = getPageIndexValue();
                if (getCollection().isDefaultStyleSet()) {
                    index = countPages(book, pages) - index - 1;
                }
                if (book.hasIntroduction()) {
                    index--;  // adjust for intro
                }
                if (index >= 0 && index < pages.size()) {
                    return (Chapter) pages.get(index);
                }
            }
        }
        return null;
    }

    private boolean isPinchZoomEnabled() {
        return isFeatureEnabled("pinch-zoom");
    }

    /**
     * Only unloaded chapters that the data manager flags are fetched, keyed by their chapter
     * label. A label that failed last time is used up once without fetching, and the active label
     * is not fetched twice but still counts as requested. A new label becomes active, shows the
     * loading indicator if it is the current chapter, and starts the fetch.
     */
    private boolean requestChapterIfNeeded(Document collection, BookDocument book, Chapter page) {
        boolean requested = false;
        if (page != null && !page.isContentLoaded() && getDataManager().isChapterFlagged(collection, book, page)) {
            String requestId = getDataManager().getChapterLabel(collection, book, page);
            boolean showLoadingIndicator = isCurrentChapterShown() && page == getLibrary().getCurrentSection();
            if (requestId.equals(lastRequestId)) {
                lastRequestId = null;
            } else if (!requestId.equals(activeRequestId)) {
                activeRequestId = requestId;
                Log.i("AB-Platform", "Requesting chapter from Platform: " + requestId);
                if (showLoadingIndicator) {
                    showLoading();
                }
                requested = getDataManager().tryFetchChapter(collection, book, page, new ChapterRequestCallback(this, requestId));
            }
            if (!requested) {
                requested = requestId.equals(activeRequestId);
            }
            Log.d("AB-Platform",
                    "requestLandaTroChapterIfNeeded result=" + StringUtils.boolToString(requested) + ", requestId=" + requestId + ", fragment="
                    + getPageTitle() + ", activeRequestId=" + activeRequestId);
        }
        return requested;
    }

    private int getChapterNumber() {
        if (getCurrentChapter() != null) {
            // getNumber is the chapter's index in its book; the offset is its number.
            return getCurrentChapter().getOffset();
        }
        return 0;
    }

    private boolean playVideosInline() {
        return true;
    }

    /**
     * Theme values are looked up by key and language code, and an empty value gives the fallback.
     */
    private String getThemeColor(String key, String defaultValue) {
        String value = getConfig().getResources().getValue(key, getConfig().getLanguageCode());
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        return defaultValue;
    }

    /**
     * pendingScroll is kept while positions are being measured, so finishedUpdatingVersePositions
     * can apply it afterwards.
     */
    private void restoreScrollPosition() {
        if (shouldRestoreScroll()) {
            moveToPosition(pendingScroll, false);
            if (!updatingVersePositions) {
                pendingScroll = null;
            }
        }
    }

    /**
     * The collection's "copy-share-message" goes on its own line after the text when it is set.
     */
    private String appendShareMessage(String text) {
        String shareMessage = getCollection().getSettings().getString("copy-share-message");
        return StringUtils.isNotEmpty(shareMessage) ? text + "\n" + shareMessage : text;
    }

    /**
     * quizQuestionIndex is 1-based. 0, the initial and restored default, is promoted to the first
     * question: the quiz starts, its questions prepared for a new run.
     */
    private Question getCurrentQuestion() {
        Quiz quiz = getBook().getAnnotations();
        if (quizQuestionIndex == 0) {
            quiz.prepareQuestions();
            quizQuestionIndex = 1;
        }
        return quiz.getQuestion(quizQuestionIndex);
    }

    /**
     * Pane 0 compares chapters by identity, with an introduction or missing page matching when the
     * session has no section or an introduction. Pane 1 needs the session's current book to have
     * the same book code and then compares chapter numbers. Other panes, or no session, give
     * false.
     */
    private boolean isCurrentChapterShown() {
        BibleSession appDefinition = getLibrary();
        if (appDefinition != null) {
            int selectedPane = getPaneIndex();
            if (selectedPane == 0) {
                BookDocument book = getBook();
                if (book != null && book.hasIntroduction()) {
                    Chapter page = currentPage;
                    if (page == null || page.isIntroduction()) {
                        return !appDefinition.hasCurrentSection() || appDefinition.getCurrentSection().isIntroduction();
                    }
                }
                if (book != null) {
                    return currentPage == appDefinition.getCurrentSection();
                }
            } else if (selectedPane == 1) {
                BookDocument book = getBook();
                BookDocument pane2Book = appDefinition.getCurrentChapter();
                if (book != null && pane2Book != null && book.getBookCode().equals(pane2Book.getBookCode())) {
                    Chapter page = currentPage;
                    if (page == null || page.isIntroduction()) {
                        return !appDefinition.hasCurrentSection() || appDefinition.getCurrentSection().isIntroduction();
                    }
                    if (appDefinition.hasCurrentSection()) {
                        return currentPage.getNumber() == appDefinition.getCurrentSection().getNumber();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends the player's resume control message, which only reaches Bloom books.
     */
    private void resumeBloomPlayer() {
        postBloomMessage("{\"messageType\":\"control\", \"resume\":true}");
    }

    /**
     * The button shows the collection's name at the top end of the frame, and a click goes to
     * layoutListener.
     */
    private void addViewerButton(FrameLayout holder) {
        boolean showButton = isFeatureEnabled("layout-config-change-viewer-button");
        if (getLibrary().getBooks().size() > 1 && showButton) {
            paneButton = new TextView(getActivity());
            paneButton.setPadding(12, 3, 12, 3);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
            layoutParams.setMargins(0, dpToPx(2), dpToPx(4), 0);
            layoutParams.gravity = 8388661;  // top | end
            paneButton.setLayoutParams(layoutParams);
            updatePaneButton();
            Document collection = getCollection();
            if (collection != null) {
                String collectionName = collection.getEntryName();
                paneButton.setText(collectionName);
            }
            holder.addView(paneButton);
            paneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutListener.onChangeViewerClicked();
                }
            });
        }
    }

    private ScrollPosition getScrollPosition() {
        float scale = pageScale;
        VersePosition previous = null;
        if (scale > 0.0F && versePositions != null && !updatingVersePositions) {
            ScrollPosition position = new ScrollPosition();
            boolean atBottom;
            if (hasWebView() && getWebView() instanceof View) {
                atBottom = !((View) getWebView()).canScrollVertically(1);
            } else {
                atBottom = false;
            }
            if (scrollY > 0) {
                position.setAtTop(false);
                position.setAtBottom(atBottom);
                int top = (int) (scrollY / pageScale);
                for (Object item : versePositions) {
                    VersePosition verse = (VersePosition) item;
                    if (verse.getTop() <= top - 10 || !StringUtils.isVerseId(verse.getId())) {
                        previous = verse;
                        continue;
                    }
                    // first verse below the top of the screen
                    position.setEndId(verse.getId());
                    if (previous != null) {
                        position.setStartId(previous.getId());
                        int range = verse.getTop() - previous.getTop();
                        if (range != 0) {
                            position.setPercent((verse.getTop() - top) * 100 / range);
                            return position;
                        }
                    }
                    break;
                }
                return position;
            }
            position.setAtTop(true);
            position.setAtBottom(atBottom);
            return position;
        }
        return null;
    }

    /**
     * Picture mode needs both a landscape screen and a picture-story book.
     */
    private boolean isPictureMode() {
        return isLandscape() && BookDocument.isPictureStoryDocument(getBook());
    }

    /**
     * Tab 0 shows this fragment's own chapter. The assistant tab gives a restricted request with
     * no book. Other tabs take the display content and need a reload only when it has no book or
     * chapter.
     */
    private PageRequest createPageRequest(BookDocument book) {
        int tabIndex = getLibrary().getTabIndex(getPaneIndex());
        Chapter page;
        boolean reloadNeeded;
        boolean restricted;
        if (tabIndex > 0) {
            TabSetup selectedTab = getLibrary().getDisplayPageAt(tabIndex);
            reloadNeeded = true;
            if (selectedTab != null && selectedTab.getRole() == SectionRole.ASSISTANT) {
                book = null;
                page = null;
                reloadNeeded = false;
                restricted = true;
            } else {
                Binding selection = getDisplayContent();
                BookDocument selectionBook = selection.getBook();
                page = selection.getChapter();
                if (selectionBook != null && page != null) {
                    reloadNeeded = false;
                }
                book = selectionBook;
                restricted = false;
            }
        } else {
            page = currentPage;
            reloadNeeded = false;
            restricted = false;
        }
        Chapter displayPage = resolveDisplayChapter(book, page);
        return new PageRequest(book, page, displayPage, tabIndex, reloadNeeded, restricted);
    }

    /**
     * Annotations without a reference get one built from this collection, book and chapter, with
     * the annotation's section as the verses.
     */
    private void setAnnotationReference(Annotation annotation) {
        if (!annotation.hasReference()) {
            Reference reference = new Reference(getCollection().getBookCode(), getBook().getBookCode(), currentPage.getNumber());
            reference.setVerses(annotation.getSection());
            annotation.setReference(reference);
        }
    }

    /**
     * A fresh renderer is made for each render, and a collection with its own style sheet passes
     * its styles to it.
     */
    private HtmlRenderer getHtmlBuilder() {
        HtmlRenderer builder = getDataManager().createChapterRenderer();
        if (usesCustomStyles()) {
            builder.setCustomStyles(getCustomStyles());
        }
        return builder;
    }

    /**
     * Looked up on the display content, like isHtmlBook.
     */
    private boolean isBloomBook() {
        BookDocument book = getDisplayContent().getBook();
        return book != null && book.isBloomPlayer();
    }

    private void setAnnotationReferences(AnnotationList annotations) {
        for (Object item : annotations) {
            setAnnotationReference((Annotation) item);
        }
    }

    /**
     * The loading indicator shows only for the session's current chapter and never for Bloom
     * books; onPageLoaded removes it.
     */
    private String getChapterHtml(BookDocument book, Chapter page, Document collection) {
        if (page == getLibrary().getCurrentSection() && !(book != null && book.isBloomPlayer())) {
            showLoading();
        }
        getDownloader().preload(book, page);
        htmlBuilder = getHtmlBuilder();
        return htmlBuilder.renderContent(collection, book, page);
    }

    private boolean hasPendingScroll() {
        return StringUtils.isNotEmpty(pendingScrollId);
    }

    /**
     * Scripts sent without a web view are dropped.
     */
    private void runScript(String script) {
        if (hasWebView()) {
            getWebView().runJavaScript(script);
        }
    }

    /**
     * Inside a bordered column the web view takes the spare width by weight. In two-pane portrait
     * layout, the panes are kept 12 px apart by a bottom margin on pane 0 and a top margin on the
     * other pane.
     */
    private void addWebView(LinearLayout layout, boolean useWeight) {
        webView = createWebView(getBackgroundColor());
        webView.setAllowFullScreen(isFeatureEnabled("video-allow-fullscreen"));
        ViewGroup.MarginLayoutParams layoutParams;
        if (useWeight) {
            layoutParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
        } else {
            layoutParams = new LinearLayout.LayoutParams(-1, -1);
            if (getLibrary().getLayoutMode() == LayoutMode.TWO_PANE && isPortrait()) {
                if (getPaneIndex() == 0) {
                    layoutParams.setMargins(0, 0, 0, 12);
                } else {
                    layoutParams.setMargins(0, 12, 0, 0);
                }
            }
        }
        webView.setLayoutParams(layoutParams);
        layout.addView((View) webView);
    }

    /**
     * Preloads the introduction's media and renders the book's cover page.
     */
    private String getIntroductionHtml(BookDocument book, Document collection) {
        getDownloader().preload(book, book.getIntroductionSection());
        htmlBuilder = getHtmlBuilder();
        return htmlBuilder.renderCover(collection, book);
    }

    private void saveBookmark(Annotation bookmark) {
        AnnotationWriter writer = new AnnotationWriter(getApp(), getLibrary());
        setAnnotationReference(bookmark);
        writer.saveBookmark(getCollection(), getBook(), getCurrentChapter(), bookmark);
        getDataManager().syncAnnotations();
    }

    /**
     * Called from page script for each div with an id, in page coordinates. Ids containing "+" are
     * skipped. Verse ids are normalised by getVerseId and keep their first position, while other
     * ids are always added.
     */
    public void addVersePosition(String elementId, String top, String bottom) {
        if (versePositions != null && !elementId.contains("+")) {
            int position = StringUtils.getFirstNumber(top);
            if (StringUtils.isVerseId(elementId)) {
                String verseId = StringUtils.getVerseId(elementId);
                if (!versePositions.hasId(verseId)) {
                    versePositions.addPosition(verseId, position);
                    return;
                }
            } else {
                versePositions.addPosition(elementId, position);
            }
        }
    }

    /**
     * Page script calls this after the last position; measuring then ends, any waiting scroll
     * position is restored and plan progress rechecked.
     */
    public void finishedUpdatingVersePositions() {
        updatingVersePositions = false;
        restoreScrollPosition();
        updatePlanProgress();
    }

    /**
     * Sets the body font size in px and marks both position indexes stale, since text reflows and
     * positions change.
     */
    public void setFontSize(int size) {
        if (size != fontSize) {
            String value = size + "px";
            runScript("(function changeFontSize() { var el = document.getElementsByTagName('body')[0]; el.style.fontSize = '"
                    + value + "'; })()");
            fontSize = size;
            sectionPositionsStale = true;
            versePositionsStale = true;
        }
    }

    public void logMessage(String message) {
        Log.d("ChapterFragment", message);
    }

    /**
     * Line height is applied as a percentage, e.g. 150 gives "150%", and also makes both indexes
     * stale.
     */
    public void setLineHeight(int height) {
        if (height != lineHeight) {
            String value = height + "%";
            runScript("(function changeLineHeight() { var el = document.getElementsByTagName('body')[0]; el.style.lineHeight = '"
                    + value + "'; })()");
            lineHeight = height;
            sectionPositionsStale = true;
            versePositionsStale = true;
        }
    }

    /**
     * Reports, navigation-bar and analytics messages are ignored; book properties set the screen
     * orientation, and the back button is handled on the UI thread.
     */
    public void receiveBloomMessage(String messageText) {
        logDebug("Bloom Player Message: " + messageText);
        JsonObject message = new JsonParser().parse(messageText);
        String messageType = message.getString("messageType");
        switch (messageType) {
            case "sendAnalytics":
            case "hideNavBar":
            case "showNavBar":
            case "updateBookProgressReport":
                break;
            case "reportBookProperties":
                applyBloomBookProperties(message);
                break;
            case "backButtonClicked":
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBloomBackButton();
                    }
                });
                return;
            case "logError":
                Log.e("Error message received", message.getString("message"));
                return;
            default:
                Log.e("receiveMessage", "Unexpected message: " + messageType);
                return;
        }
    }

    /**
     * Page script calls this, possibly off the UI thread, with the action code used by
     * retrieveSelectedText: 1 copy, 2 share, 3 text on image, 4 search. Each action runs on the UI
     * thread, and other codes are ignored.
     */
    public void retrievedSelectedText(final String text, int action) {
        Log.i("Selected Text", text);
        Activity activity = getActivity();
        if (activity != null) {
            if (action != 1) {
                if (action == 2) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String textWithMessage = appendShareMessage(text);
                            shareText(textWithMessage);
                        }
                    });
                    return;
                }
                if (action == 3) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LookupOptions reference = getCurrentReference();
                            selectedTextListener.showTextOnImage(reference, text, getLibrary().formatReference(getCollection(), reference));
                        }
                    });
                    return;
                }
                if (action == 4) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectedTextListener.searchText(text);
                        }
                    });
                    return;
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        copyToClipboard(getActivity(), text);
                        String message = getLocalizedString("Text_Copied");
                        showMessage(message);
                    }
                });
            }
        }
    }

    /**
     * Top and bottom are page coordinates from the page script, and the view scrolls only when the
     * target is not fully visible with a 10% bottom margin. A heading that fits on screen with the
     * target is included, and a target under half a screen gets a 10% margin above it. Example:
     * visible 1000, target 2500–2600 at scroll 0 moves to 2400, jumping because it is at least 2
     * screens away.
     */
    public void scrollToYPos(String top, String bottom) {
        boolean changed = !(top.equals(this.lastScrollStart) && bottom.equals(this.lastScrollEnd));
        if (hasWebView() && changed) {
            int topValue = StringUtils.getFirstNumber(top);
            int bottomValue = StringUtils.getFirstNumber(bottom);
            float scale = pageScale;
            int yTop = (int) (topValue * scale);
            int yBottom = (int) (bottomValue * scale);
            int height = yBottom - yTop;
            int visibleHeight = getVisibleHeight();
            int scrollPosition = getWebView().getScrollYPosition();
            int visibleBottom = scrollPosition + visibleHeight;
            int headingTop = (int) (sectionPositions.getSectionTop(topValue) * pageScale);
            // include the section heading if it fits on screen with the element
            boolean includeHeading = yBottom - headingTop < visibleHeight;
            if (includeHeading) {
                yTop = headingTop;
            }
            double margin = visibleHeight * 0.1;
            if (yBottom > visibleBottom - margin || yTop < scrollPosition) {
                if (height * 2 < visibleHeight && !includeHeading) {
                    yTop = Math.max(yTop - (int) margin, 0);
                }
                int distance = Math.abs(scrollPosition - yTop);
                // Highlight mode 2 always animates; otherwise only moves shorter than two screen
                // heights animate.
                boolean smooth = highlightMode == 2 || distance < visibleHeight * 2;
                getWebView().scrollToY(yTop, smooth);
            }
            this.lastScrollStart = top;
            this.lastScrollEnd = bottom;
        }
    }

    /**
     * Used by other panes and restored state; the move is animated.
     */
    public void scrollToPosition(ScrollPosition position) {
        moveToPosition(position, true);
    }

    /**
     * The next scroll then falls outside the touch window, so it is not reported as a reader
     * scroll.
     */
    public void resetScrollTime() {
        lastTouchTime = 0L;
    }

    public void showText(Context context, String text) {
        displayText(text);
    }

    /**
     * The page marks are removed before the list is emptied, since deselectAll walks the list.
     */
    public void clearSelection() {
        deselectAll();
        selectedVerses.clear();
    }

    public void scrollToTop(boolean animate) {
        getWebView().scrollToY(0, animate);
    }

    /**
     * A verse number such as 5 is mapped to the element id holding it; the call is ignored while
     * another scroll is waiting for the page.
     */
    public void scrollToVerse(int verseNumber) {
        if (!hasPendingScroll()) {
            scrollToElement(resolveVerseId(Integer.toString(verseNumber)));
        }
    }

    /**
     * The popup reference is dropped after dismissing so isPopupShowing reports false.
     */
    public void dismissPopup() {
        if (isPopupShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Search, copy and share of text selected in the page all go through retrieveSelectedText with
     * their action code.
     */
    public void searchSelectedText() {
        retrieveSelectedText(4);
    }

    public void copySelectedText() {
        retrieveSelectedText(1);
    }

    /**
     * Copies the rendered verses with share message and notice, then clears the selection and
     * shows a confirmation.
     */
    public void copyShareMessage() {
        String text = getShareText();
        copyToClipboard(getActivity(), text);
        clearSelection();
        onSelectionCleared();
        showMessage(getLocalizedString("Text_Copied"));
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    public void setTextHidden(boolean textHidden) {
        this.textHidden = textHidden;
    }

    /**
     * Built by a new chapter renderer from the selected verses of the displayed book and chapter;
     * null with no selection.
     */
    public LookupOptions getSelectedReference() {
        if (hasSelection()) {
            return getDataManager().createChapterRenderer().buildPageRanges(getCollection(), getDisplayedBook(), getDisplayedChapter(), getSelectedVerseList());
        }
        return null;
    }

    public void shareSelectedText() {
        retrieveSelectedText(2);
    }

    public ItemRange getSelectedVerseList() {
        return selectedVerses;
    }

    /**
     * Shares the rendered selection and then clears it, telling the listener.
     */
    public void shareAndClear() {
        shareText(getShareText());
        clearSelection();
        onSelectionCleared();
    }

    /**
     * Plays the last video started through playVideo again, for example once its file is
     * available.
     */
    public void reloadSelectedVideo() {
        VideoItem video = this.selectedVideo;
        if (video != null) {
            playVideoFile(video);
        }
    }

    @Override
    protected boolean hasBorderImages() {
        boolean border;
        if (getConfig().hasExtraButtons() && !getLibrary().shouldShowBorderForTwoPanes()) {
            Binding content = getDisplayContent();
            border = getLibrary().shouldShowBorderFor(content);
        } else {
            border = false;
        }
        return border ? getPreferences().getBoolean("border-enabled", true) : border;
    }

    public void pauseMedia() {
        pauseBloomPlayer();
    }

    public void refreshImage() {
        KenBurnsImageView view = largeImageView;
        if (view != null) {
            view.restart();
        }
    }

    /**
     * Clears the hidden flag and redisplays the page.
     */
    public void showTextPane() {
        textHidden = false;
        displayPageInViewer();
    }

    public void pauseViewer() {
        pauseWebView();
    }

    public void pauseWebView() {
        ReaderWebView viewer = webView;
        if (viewer != null) {
            viewer.onPause();
        }
    }

    /**
     * Works on the first selected verse. Without a bookmark list, a bookmark is added, recorded in
     * history, marked in the page and saved; otherwise the first bookmark's page marker is removed
     * and every bookmark annotation for that element is deleted. The selection then clears and the
     * listener is told 200 ms later.
     */
    public void toggleBookmark() {
        if (!selectedVerses.isEmpty() && currentPage != null) {
            VerseEntry verse = (VerseEntry) selectedVerses.get(0);
            String elementId = verse.getId();
            AbstractList bookmarks = currentPage.getPageData().getBookmarks(elementId);
            if (bookmarks == null) {
                recordInHistory();
                Annotation bookmark = currentPage.addBookmark(verse, null, DateUtils.now());
                runScript("addBookmark('" + elementId + "', " + getPageContent().indexOf(bookmark) + ")");
                saveBookmark(bookmark);
            } else {
                Annotation bookmark = (Annotation) bookmarks.get(0);
                int index = getPageContent().getLinks().indexOf(bookmark);
                if (index >= 0) {
                    runScript("removeBookmark(" + index + ")");
                }
                deleteAnnotations(currentPage.getPageData().removeAnnotations(AnnotationType.BOOKMARK, elementId));
            }
            currentPage.clearAnchor();
            updateSelectionMenu();
            clearSelection();
            getMainHandler().postDelayed(clearSelectionTask, 200L);
        }
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        KenBurnsImageView view = largeImageView;
        if (view != null) {
            view.restart();
        }
    }

    /**
     * Selected verses go with their reference; text selected in the page goes on its own.
     */
    public void showSelectedTextOnImage() {
        if (hasSelection()) {
            showSelectionOnImage();
        } else {
            retrieveSelectedText(3);
        }
    }

    /**
     * False before onCreateView has created the list, as well as when it is empty.
     */
    public boolean hasSelection() {
        AbstractCollection selection = this.selectedVerses;
        return selection != null && !selection.isEmpty();
    }

    /**
     * When the collection has no style sheet and the chapter is not marked dirty, colour rules are
     * added to the page's first style sheet without a reload; UI keys are skipped, and span.wj
     * colours are used only with red letters on. Otherwise the chapter's anchor is cleared and the
     * page is rendered again.
     */
    public void applyColorTheme() {
        int backgroundColor = getBackgroundColor();
        rootView.setBackgroundColor(backgroundColor);
        if (hasWebView()) {
            getWebView().setBackgroundColor(backgroundColor);
        }
        updatePaneButton();
        Chapter page = getCurrentChapter();
        if (!usesCustomStyles() && (page == null || !page.isDirty())) {
            boolean wordsOfJesus = isFeatureEnabled("wj-enabled");
            boolean red = wordsOfJesus && isFeatureEnabled("show-red-letters");
            StringBuilder styles = new StringBuilder();
            ArrayList rules = getConfig().getFontRegistry();
            for (Object item : rules) {
                CssRule rule = (CssRule) item;
                String selector = rule.getSelector();
                if (!UiKeys.isUiKey(selector) && (red || !selector.equals("span.wj"))) {
                    if (rule.hasDeclaration("color")) {
                        String value = getConfig().resolveAttribute(selector, "color");
                        styles.append("ss.addRule('").append(selector).append("', 'color:").append(value).append("'); ");
                    }
                    if (rule.hasDeclaration("background-color")) {
                        String value = getConfig().resolveAttribute(selector, "background-color");
                        styles.append("ss.addRule('").append(selector).append("', 'background-color:").append(value).append("'); ");
                    }
                }
            }
            runScript("(function changeColors() { ss = document.styleSheets[0]; " + styles + " })()");
            refreshAppearance();
            return;
        }
        if (page != null) {
            page.clearAnchor();
        }
        displayPageInViewer();
    }

    @Override
    public void onTransitionStart(Transition transition) {}

    /**
     * The renderer from the last page render supplies both the text and the reference for the
     * selected verses, and the selection is cleared afterwards.
     */
    public void showSelectionOnImage() {
        Binding content = getSelectionContent();
        String text = htmlBuilder.renderParagraphs(getCollection(), content.getBook(), content.getChapter(), selectedVerses);
        LookupOptions reference = htmlBuilder.buildPageRanges(getCollection(), getBook(), currentPage, selectedVerses);
        String title = getLibrary().formatReference(getCollection(), reference);
        selectedTextListener.showTextOnImage(reference, text, title);
        clearSelection();
    }

    /**
     * Lays out the existing picture view again for the new screen size.
     */
    public void updateLayout() {
        if (hasTopImage()) {
            Drawable drawable = getTopImageView().getDrawable();
            layoutImage(getTopImageView(), drawable);
            getTopImageView().requestLayout();
        }
    }

    /**
     * The page is redisplayed, which clears the web view while the flag is set.
     */
    public void hideTextContent() {
        textHidden = true;
        displayPageInViewer();
    }

    public int getBottomInset() {
        return bottomInset;
    }

    /**
     * Colouring uses the same element search as scrollToElement, and an empty colour clears the
     * background, as clearHighlights does. A non-zero mode is kept for scrollToYPos and scrolls to
     * the element. In two-pane layout a verse id is also reported to scrollListener.
     */
    public void highlightSelectedVerse(String elementId, String color, int mode, boolean applyColor) {
        if (applyColor) {
            highlightedElementId = elementId;
            runScript("(function colorElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  el.style.backgroundColor = '"
                    + color + "';  i++;  el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
        }
        if (mode != 0) {
            highlightMode = mode;
            scrollToElement(elementId);
            if (getLibrary().getLayoutMode() == LayoutMode.TWO_PANE && StringUtils.isVerseId(elementId)) {
                String verseId = StringUtils.getVerseId(elementId);
                ScrollPosition position = new ScrollPosition(verseId);
                scrollListener.onScrollPositionChanged(position, collectionId);
            }
        }
    }

    /**
     * Existing highlights on the selected verses are removed first, so the new colour replaces
     * them. The selection is recorded in history, highlighted in the page, cleared and saved.
     */
    public void highlightSelection(int color) {
        if (currentPage != null) {
            deselectAll();
            removeHighlights();
            recordInHistory();
            AnnotationList highlights = currentPage.addHighlights(this.selectedVerses, color, DateUtils.now());
            for (Object item : this.selectedVerses) {
                runScript("highlightElements('" + ((VerseEntry) item).getId() + "', " + color + ");");
            }
            this.selectedVerses.clear();
            saveHighlights(highlights);
        }
    }

    /**
     * The selected verses of a new bookmark or highlight go into the history (the session's
     * BookmarkStore), which is saved at once.
     */
    private void recordInHistory() {
        LookupOptions reference = getSelectedReference();
        if (reference != null) {
            getDataManager().getOrLoadHistory().add(reference);
            getDataManager().saveHistory();
        }
    }

    /**
     * The scroll position is captured before re-rendering, so restoreScrollPosition can return to
     * it.
     */
    public void refreshPage() {
        saveScrollPosition();
        displayPageInViewer();
        hideLoading();
    }

    /**
     * Book label and chapter title separated by a space; an unset chapter gives an empty title.
     */
    public String getPageTitle() {
        Chapter page = currentPage;
        String chapterTitle = page != null ? page.getTitle() : "";
        return getDataManager().getBookLabel(getCollection(), getBook()) + " " + chapterTitle;
    }

    /**
     * Redraws the panning view 50 ms later.
     */
    public void invalidateImage() {
        View view = largeImageView;
        if (view != null) {
            view.postInvalidateDelayed(50L);
        }
    }

    /**
     * Media is paused before release, because the pause message needs the web view.
     */
    public void releaseWebView() {
        if (webView != null) {
            pauseMedia();
            webView.release();
            webView = null;
        }
    }

    /**
     * Highlights are deleted only when a chapter is shown, but the selection list is emptied in
     * every case.
     */
    public void removeSelectedHighlights() {
        if (currentPage != null) {
            deselectAll();
            deleteAnnotations(removeHighlights());
        }
        selectedVerses.clear();
    }

    /**
     * An unknown collection code falls back to the library's primary book; with no library the
     * result is null.
     */
    public Document getCollection() {
        BibleSession appDefinition = getLibrary();
        if (appDefinition != null) {
            Document collection = appDefinition.findBookByCode(collectionId);
            return collection == null ? getLibrary().getPrimaryBook() : collection;
        }
        return null;
    }

    /**
     * The host activity must implement all of the listener interfaces used by this fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Contexts that are not activities leave every listener unset.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                tapListener = (OnScreenTapListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScreenTapListener");
            }
            try {
                scrollListener = (OnScrollPositionChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScrollPositionChangedListener");
            }
            try {
                pageLoadedListener = (OnPageLoadedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPageLoadedListener");
            }
            try {
                fontSizeListener = (OnFontSizeChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnFontSizeChangedListener");
            }
            try {
                linkListener = (LinkListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement LinkListener");
            }
            try {
                verseListener = (OnVerseSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnVerseSelectedListener");
            }
            try {
                audioListener = (AudioEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }
            try {
                layoutListener = (LayoutTabsFragment.LayoutListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
            try {
                selectedTextListener = (OnSelectedTextListener) activity;
                return;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("Configuration", "Configuration changed");
        if (BookDocument.isPictureStoryDocument(getBook())) {
            // change layout to match new configuration
            buildLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readFragmentArgs();
        Bundle args = getArguments();
        if (args != null) {
            bookId = args.getString(ARG_BOOK_ID);
            collectionId = args.getString(ARG_BOOK_COLLECTION_ID);
            pageIndex = args.getInt(ARG_PAGE_INDEX, 0);
            setPaneIndex(args.getInt(ARG_PANE_ID, 0));
        }
        registerFragment();
        logDebug("onCreateView " + args);
        selectedVerses = new ItemRange();
        if (savedInstanceState != null) {
            savedPositionId = savedInstanceState.getString(SAVE_CURRENT_POSITION_ID);
            textHidden = savedInstanceState.getBoolean(SAVE_TEXT_HIDDEN);
            quizQuestionIndex = savedInstanceState.getInt(SAVE_CURRENT_QUIZ_QUESTION, 0);
        }
        rootView = inflater.inflate(R.layout.layout_chapter_fragment, container, false);
        if (isDataLoaded()) {
            buildLayout();
        }
        scrollRetryTask = new Runnable() {
            @Override
            public void run() {
                scrollToElement(pendingScrollId);
            }
        };
        clearSelectionTask = new Runnable() {
            @Override
            public void run() {
                onSelectionCleared();
            }
        };
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public void onPause() {
        logDebug("onPause");
        saveScrollPosition();
        hideLoading();
        pauseViewer();
        pauseBloomPlayer();
        super.onPause();
    }

    @Override
    public void onResume() {
        logDebug("onResume");
        super.onResume();
        resumeWebView();
        resumeBloomPlayer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savePosition(outState);
        outState.putBoolean(SAVE_TEXT_HIDDEN, isTextHidden());
        outState.putInt(SAVE_CURRENT_QUIZ_QUESTION, quizQuestionIndex);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * Pauses the panning picture; resumeImage continues it.
     */
    public void stopImage() {
        KenBurnsView view = largeImageView;
        if (view != null) {
            view.pause();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            applyFontSize();
        }
    }

    public boolean isPopupShowing() {
        PopupWindow window = popupWindow;
        return window != null && window.isShowing();
    }

    public void resumeImage() {
        KenBurnsImageView view = largeImageView;
        if (view != null) {
            view.resume();
        }
    }

    /**
     * The listener receives the selected verses with the collection, book and chapter, and the
     * selection is cleared afterwards.
     */
    public void addNote() {
        selectedTextListener.addNote(getCollection(), getBook(), currentPage, selectedVerses);
        clearSelection();
    }

    public boolean isTextHidden() {
        return textHidden;
    }

    public void resumeWebView() {
        ReaderWebView viewer = webView;
        if (viewer != null) {
            viewer.onResume();
        }
    }

    /**
     * Page script reads the selected text, sends it with the action code to retrievedSelectedText,
     * then clears the page selection.
     */
    public void retrieveSelectedText(int action) {
        runScript("(function retrieveSelectedText() {     var text = \"\";    if (window.getSelection) {        text = window.getSelection().toString();    }    else if (document.selection && document.selection.type != \"Control\") {        text = document.selection.createRange().text;    }    JsInterface.retrievedSelectedText(text, "
                + action
                + ");    if (window.getSelection) {        window.getSelection().removeAllRanges();    }    else if (document.selection && document.selection.type != \"Control\") {        document.selection.empty();    } })()");
    }

    /**
     * Heading positions arrive as strings; their first number is kept.
     */
    public void addSectionHeadingPosition(String elementId, String top, String bottom) {
        PositionIndex positions = sectionPositions;
        if (positions != null) {
            positions.addPosition(elementId, StringUtils.getFirstNumber(top));
        }
    }

    /**
     * Clears the colour that highlightSelectedVerse gave the element audio playback reached.
     */
    public void clearHighlights() {
        if (highlightedElementId != null) {
            highlightSelectedVerse(highlightedElementId, "", 0, true);
            highlightedElementId = null;
        }
    }

    /**
     * While chapter audio is paused the picture stands still as well.
     */
    public void setAudioPaused(boolean paused) {
        if (paused) {
            stopImage();
        } else {
            resumeImage();
        }
    }

    /**
     * Readies a page next to the current one: its picture restarts and the configured font size is
     * applied.
     */
    public void updatePageState() {
        refreshImage();
        applyFontSize();
    }

    /**
     * Data manager, app and AI manager all come from the host application object.
     */
    private DataManager getDataManager() {
        return getApp().getPageController();
    }

    private AssistantActivity getApp() {
        return (AssistantActivity) getHostApp();
    }

    private AIManager getAIManager() {
        return getApp().getAiManager();
    }

    private String getAppName() {
        return getConfig().getTitle();
    }

    private boolean isDataLoaded() {
        return getLibrary() != null && getLibrary().isLoaded();
    }

    private int getPaneIndex() {
        return paneIndex;
    }

    private void setPaneIndex(int paneIndex) {
        this.paneIndex = paneIndex;
    }

    /**
     * Only logs which page of which book this fragment shows.
     */
    private void registerFragment() {
        logDebug("Fragment " + getFragmentId() + " shows page " + pageIndex + " of " + bookId + " in pane " + paneIndex);
    }

    private int getBackgroundColor() {
        return getStyleColor("body", "background-color");
    }

    /**
     * Applies the body background colour to the root view and the web view.
     */
    private void refreshAppearance() {
        int backgroundColor = getBackgroundColor();
        rootView.setBackgroundColor(backgroundColor);
        if (hasWebView()) {
            getWebView().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * The collection's own style sheet replaces the standard colours when it has one.
     */
    private boolean usesCustomStyles() {
        Document collection = getCollection();
        return collection != null && collection.hasStyles();
    }

    /**
     * Only called after usesCustomStyles has confirmed the collection has styles.
     */
    private IconSpec getCustomStyles() {
        return getCollection().getStyles();
    }

    /**
     * The book and chapter of the display content, which follow this pane's tab.
     */
    private BookDocument getDisplayedBook() {
        return getDisplayContent().getBook();
    }

    private Chapter getDisplayedChapter() {
        return getDisplayContent().getChapter();
    }

    /**
     * Quiz pages and the assistant have no verses to select.
     */
    private boolean isSelectionDisabled() {
        return isAssistantActive() || BookDocument.isQuizDocument(getBook());
    }

    /**
     * Null-safe when no host activity or action bar exists; the flag is then false.
     */
    private void updateActionBarState() {
        ActionBar actionBar = getHostActivity() != null ? getHostActivity().getSupportActionBar() : null;
        actionBarShowing = actionBar != null && actionBar.isShowing();
    }

    private boolean isActionBarShowing() {
        return actionBarShowing;
    }

    /**
     * At most one indicator is added, centred in the wrapper frame.
     */
    private void showLoading() {
        FrameLayout layout = rootView != null ? (FrameLayout) rootView.findViewById(R.id.chapter_fragment_wrapper) : null;
        if (layout != null && loadingView == null) {
            loadingView = new ProgressBar(getActivity());
            layout.addView(loadingView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
    }

    /**
     * The indicator is removed from whatever parent it was added to.
     */
    private void hideLoading() {
        if (loadingView != null) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * Absolute paths load from the file system and others from the app's assets; a file that
     * cannot be decoded gives null, which loadTopImage checks.
     */
    private Drawable loadImageDrawable(String path) throws IOException {
        if (path.startsWith("/")) {
            return Drawable.createFromPath(path);
        }
        return new BitmapDrawable(getResources(), getAssetManager().open(path));
    }

    /**
     * The clip is labelled with the app title.
     */
    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getAppName(), text));
    }

    private ReaderWebView createWebView(int backgroundColor) {
        ReaderWebView view = new ReaderWebView(getActivity());
        view.setBackgroundColor(backgroundColor);
        return view;
    }

    /**
     * Audio counts as on while the reading screen's player is active.
     */
    private AudioMode getAudioMode() {
        return AudioController.isActive(getAudioService()) ? AudioMode.ON : AudioMode.OFF;
    }

    private void displayText(String text) {
        showPage(null, text);
    }

    /**
     * Records the share type and the reference string, or an empty string when there is no
     * reference.
     */
    private void trackShare(String type, LookupOptions reference) {
        AnalyticsEventShareContent event = new AnalyticsEventShareContent();
        event.withAttribute("type", type);
        event.withAttribute("reference", reference != null ? reference.getRefString() : "");
        getAnalytics().trackShareContent(event);
    }

    /**
     * Takes the spare width by weight, matching the web view inside it.
     */
    private LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0F));
        return layout;
    }

    private void addBorderTop(LinearLayout layout) {
        addBorder(layout, -1, dpToPx(BORDER_SIZE));
    }

    private void addBorderBottom(LinearLayout layout) {
        addBorder(layout, -1, dpToPx(BORDER_SIZE));
    }

    private void addBorderLeft(LinearLayout layout) {
        addBorder(layout, dpToPx(BORDER_SIZE), -1);
    }

    private void addBorderRight(LinearLayout layout) {
        addBorder(layout, dpToPx(BORDER_SIZE), -1);
    }

    /**
     * Border colour comes from the "ui.border" style, with a fixed fallback colour.
     */
    private void addBorder(LinearLayout layout, int width, int height) {
        View border = new View(getActivity());
        border.setBackgroundColor(ViewUtils.parseColorOrDefault(getConfig().resolveAttribute("ui.border", "background-color"), -3355444));
        layout.addView(border, new LinearLayout.LayoutParams(width, height));
    }

    /**
     * Implemented by the host activity; called when a shown page matches the session's current
     * chapter.
     */
    public interface OnPageLoadedListener {
        void onPageLoaded();
    }

    public interface OnScrollPositionChangedListener {
        void onScrollPositionChanged(ScrollPosition position, String collectionId);
    }

    public interface OnVerseSelectedListener {
        void onVerseSelected(String verseId);
    }

    /**
     * Implemented by the host activity, which owns the selection menu, notes, search and
     * text-on-image screens.
     */
    public interface OnSelectedTextListener {
        void closeSelectionMenu();

        void searchText(String selectedText);

        void showTextOnImage(LookupOptions reference, String text, String title);

        void selectPane(int pane);

        void addNote(Document collection, BookDocument book, Chapter page, ItemRange selectedVerses);

        void onSelectionCleared();

        boolean showSelectionMenu(Document collection, boolean hasBookmark);

        void onSelectionChanged(int pane);

        void onIndexSelected(int index);
    }

    /**
     * Each accepted scale event changes the font by one level: a factor of 1.05 gives 105 and
     * increases it, 0.97 gives 97 and decreases it, and exactly 100 leaves it unchanged.
     * fontSizeListener is notified in all three cases.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Ignore scale events arriving within 100 ms of the last font size change
            if (System.currentTimeMillis() - lastScaleTime > 100L) {
                int percentChange = (int) (detector.getScaleFactor() * 100.0F);
                ConfigStore config = getConfig();
                if (percentChange > 100) {
                    config.increaseFontSize();
                    setFontSize(config.getFontSizeLevel());
                } else if (percentChange < 100) {
                    config.decreaseFontSize();
                    setFontSize(config.getFontSizeLevel());
                }
                fontSizeListener.onFontSizeChanged();
                lastScaleTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    /**
     * The field chapter holds the BookDocument and pageIndex holds the selected tab index. page is null
     * for an introduction, and displayPage then holds the introduction chapter.
     */
    private static class PageRequest {
        /**
         * Immutable result of createPageRequest, read by shouldDisplayPage, displayPage and
         * getPageHtml.
         */
        private final BookDocument chapter;
        private final Chapter page;
        private final Chapter displayPage;
        private final int pageIndex;
        private final boolean reloadNeeded;
        private final boolean restricted;

        PageRequest(BookDocument chapter, Chapter page, Chapter displayPage, int pageIndex, boolean reloadNeeded, boolean restricted) {
            this.chapter = chapter;
            this.page = page;
            this.displayPage = displayPage;
            this.pageIndex = pageIndex;
            this.reloadNeeded = reloadNeeded;
            this.restricted = restricted;
        }
    }

    /**
     * Pans the picture from the crop given by the cover settings' padding to the crop given by
     * their margin, over the page's duration with ease-in and ease-out.
     */
    public static class ZoomTransitionGenerator implements TransitionGenerator {
        private long duration;
        private Interpolator interpolator;
        private Transition lastTransition;
        private LayoutConfig settings = null;

        public ZoomTransitionGenerator(LayoutConfig settings, long duration) {
            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setSettings(settings);
        }

        // Largest rectangle with the viewport's aspect ratio that fits in the drawable
        private RectF getMaxCrop(RectF drawableBounds, RectF viewport) {
            // With a 2000x1000 drawable and a square viewport, the wider drawable gives a
            // 1000x1000 crop. A 1000x2000 drawable with a 1000x500 viewport gives 1000x500.
            if (RectUtils.aspectRatio(drawableBounds) > RectUtils.aspectRatio(viewport)) {
                float width = drawableBounds.height() / viewport.height() * viewport.width();
                float height = drawableBounds.height();
                return new RectF(0.0F, 0.0F, width, height);
            }
            float width = drawableBounds.width();
            float height = drawableBounds.width() / viewport.width() * viewport.height();
            return new RectF(0.0F, 0.0F, width, height);
        }

        // Values between 0 and 2 are fractions of the image size, others are pixels
        private RectF getCropRect(RectF drawableBounds, RectF viewport, RectF maxCrop, Insets2 rect) {
            // x comes from the top field, width from bottom and y from right, scaled from the
            // settings' size to the drawable. With settings 1000x800, drawable 2000x1600, x 0.25,
            // width 0.5 and y 100 px, the crop is 1000x800 at (500, 200). Offsets are capped so
            // the crop stays inside the drawable.
            float rectX = rect.top;
            int x = rectX > 0.0 && rectX < 2.0 ? (int) (rectX * settings.getWidth()) : (int) rectX;
            float rectWidth = rect.bottom;
            int width = rectWidth > 0.0 && rectWidth < 2.0 ? (int) (rectWidth * settings.getWidth()) : (int) rectWidth;
            float rectY = rect.right;
            int y = rectY > 0.0 && rectY < 2.0 ? (int) (rectY * settings.getHeight()) : (int) rectY;
            float scaleX = drawableBounds.width() / settings.getWidth();
            int scaledY = (int) (y * (drawableBounds.height() / settings.getHeight()));
            float scale = (int) (width * scaleX) / maxCrop.width();
            float cropWidth = maxCrop.width() * scale;
            float cropHeight = scale * maxCrop.height();
            int spaceX = (int) (drawableBounds.width() - cropWidth);
            int left = spaceX > 0 ? Math.min((int) (x * scaleX), spaceX) : 0;
            int spaceY = (int) (drawableBounds.height() - cropHeight);
            int top = spaceY > 0 ? Math.min(scaledY, spaceY) : 0;
            float leftValue = left;
            float topValue = top;
            return new RectF(leftValue, topValue, cropWidth + leftValue, cropHeight + topValue);
        }

        @Override
        public Transition createTransition(RectF drawableBounds, RectF viewport) {
            RectF endRect;
            RectF startRect;
            if (settings != null) {
                RectF maxCrop = getMaxCrop(drawableBounds, viewport);
                startRect = getCropRect(drawableBounds, viewport, maxCrop, settings.getPadding());
                endRect = getCropRect(drawableBounds, viewport, maxCrop, settings.getMargin());
            } else {
                startRect = null;
                endRect = null;
            }
            return lastTransition = new Transition(startRect, endRect, duration, interpolator);
        }

        @Override
        public RectF getInitialRect(RectF drawableBounds, RectF viewport) {
            // Starts on the padding crop, the same rectangle createTransition uses as the start.
            return getCropRect(drawableBounds, viewport, getMaxCrop(drawableBounds, viewport), settings.getPadding());
        }

        public void setSettings(LayoutConfig settings) {
            this.settings = settings;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }
    }
}
