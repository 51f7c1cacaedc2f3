package app.reader.ui;

import app.reader.AnnotationWriter;
import app.reader.R;

import app.settings.ContentItems;
import app.settings.FeatureSet;
import app.settings.Fileset;
import app.settings.FilesetLocation;
import app.settings.ImageRect;
import app.settings.KenBurnsMode;
import app.settings.KenBurnsSettings;
import app.settings.StyleSelectors;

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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;

import app.analytics.Analytics;
import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.annotation.AnnotationType;
import app.assistant.Assistant;
import app.assistant.AssistantPage;
import app.assistant.AssistantTopic;
import app.download.AudioEventListener;
import app.audio.AudioFinder;
import app.audio.FindAudioTask;
import app.audio.VideoDownloadRequest;
import app.base.AppUtils;
import app.common.AppState;
import app.media.BaseActivity;
import app.config.AppConfig;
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
import app.links.LinkListener;
import app.media2.FileUtils;
import app.media2.ViewUtils;
import app.menu.MenuItems;
import app.plans.PlanEntry;
import app.plans.PlanProgress;
import app.plans.ui.PlanSyncTask;
import app.player.AudioMode;
import app.media.compose.AudioService;
import app.player.DownloadResult;
import app.popup.ContextMenuPopup;
import app.position.ItemRange;
import app.position.PositionIndex;
import app.position.ScrollPosition;
import app.position.SelectedVerse;
import app.position.VersePosition;
import quiz.Quiz;
import app.quiz.QuizAnswer;
import quiz.QuizPageRenderer;
import app.quiz.QuizQuestion;
import app.scripture.AppDefinition;
import app.scripture.AudioTimings;
import app.scripture.Book;
import app.scripture.BookCollection;
import app.scripture.Chapter;
import app.scripture.ChapterAudio;
import app.scripture.ChapterContent;
import app.scripture.DisplayContent;
import app.scripture.Reference;
import app.tabs.Tab;
import app.tabs.TabType;
import app.util.ColorUtils;
import app.html.DateUtils;
import app.html.StringUtils;
import app.video.Video;
import app.video.VideoList;
import app.views.DownloadCallback;
import app.views.KenBurnsImageView;
import app.views.OnFontSizeChangedListener;
import app.views.OnScreenTapListener;
import app.views.ReaderWebView;
import app.views.ScaledImageView;
import app.views.ShareHelper;
import app.views.WebViewCallback;

public class ChapterFragment extends BaseReaderFragment
    implements GestureDetector.OnGestureListener, KenBurnsView.TransitionListener {

    private static final String ARG_BOOK_ID = "book-id";
    private static final String ARG_BOOK_COLLECTION_ID = "book-collection-id";
    private static final String ARG_PAGE_INDEX = "page-index";
    private static final String ARG_PANE_ID = "pane-index";

    private static final String SAVE_CURRENT_POSITION_ID = "state-current-position-id";
    private static final String SAVE_TEXT_HIDDEN = "state-text-hidden";
    private static final String SAVE_CURRENT_QUIZ_QUESTION = "state-current-quiz-question";

    private ContextMenuPopup contextMenu;
    private View rootView;
    private ReaderWebView webView;
    private PopupWindow popupWindow;
    private HtmlRenderer htmlBuilder;

    // Screen position
    private float pageScale;
    /**
     * Section heading tops in page units, filled by page script.
     */
    private PositionIndex sectionPositions;
    private PositionIndex versePositions;
    private Runnable scrollRetryTask;
    private Runnable clearSelectionTask;

    /**
     * Element ids the user has selected on this page.
     */
    private ItemRange selectedVerses;
    private Video selectedVideo;
    /**
     * Range last passed to scrollToYPos, so repeated identical calls are ignored.
     */
    private String lastScrollStart;
    private String lastScrollEnd;

    private Chapter currentPage = null;

    private String bookId = "";
    private String collectionId = "";
    private int pageIndex = -1;

    private ScaledImageView imageView = null;
    private KenBurnsImageView largeImageView = null;
    private TextView paneButton = null;

    private int fontSize = 0;
    private int lineHeight = 0;
    private long lastScaleTime = 0L;
    /**
     * Last mode passed to highlightVerse; mode 2 makes scrollToYPos animate.
     */
    private int highlightMode = 0;
    private boolean linkTapped = false;
    /**
     * Set after font size or line height changes, because text reflows.
     */
    private boolean sectionPositionsStale = false;
    private boolean versePositionsStale = false;
    /**
     * True from the start of loadVersePositions until the page script reports completion.
     */
    private boolean updatingVersePositions = false;
    /**
     * Element id waiting for the page to become ready.
     */
    private String pendingScrollId = null;
    private int bottomInset = 0;
    /**
     * Position id restored from saved state; takes priority over the app's current verse.
     */
    private String savedPositionId = null;
    /**
     * Scroll position to restore once verse positions are available.
     */
    private ScrollPosition pendingScroll = null;
    /**
     * Last web view scroll offset in screen pixels.
     */
    private int scrollY = 0;
    private long lastTouchTime = 0L;
    private boolean textHidden = false;
    /**
     * 1-based question index; 0 means not yet set.
     */
    private int quizQuestionIndex = 0;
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

    private int lastScrollY = 0;
    private boolean doubleTapEnabled = true;

    // Identity of the active platform chapter request for this fragment.
    private String activeRequestId = null;
    /**
     * Id of the request that failed most recently; consumed by the next requestChapterIfNeeded for
     * it.
     */
    private String lastRequestId = null;

    public ChapterFragment() {
        // Required public constructor
    }

    private void addCenterColumn(LinearLayout layout) {
        LinearLayout column = createVerticalLayout();
        addBorderTop(column);
        addWebView(column, true);
        addBorderBottom(column);
        layout.addView(column);
    }

    /**
     * For a locked quiz, CODE shows the access-code page and turns double tap off, and AFTER shows
     * its own page. Other modes give empty HTML. Double tap is turned back on for every unlocked
     * page. A finished quiz shows its results instead of a question.
     */
    private String getQuizHtml(Book book) {
        Quiz quiz = book.getQuiz();
        QuizPageRenderer builder = getLibrary().createBookTask(getCollection(), book);
        Log.d("AB-Quiz", "Get HTML for Quiz " + book.getId());
        getAnalytics().logQuizShown();
        boolean unlocked = getAppDefinition().isQuizUnlocked(getCollection(), book);
        String html;
        if (!unlocked) {
            switch (quiz.getAccessMode()) {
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

    private void saveHighlights(AnnotationList highlights) {
        AnnotationWriter writer = new AnnotationWriter(getApp(), getAppDefinition());
        setAnnotationReferences(highlights);
        writer.saveHighlights(getCollection(), getBook(), getCurrentChapter(), highlights);
        getLibrary().saveAnnotations();
    }

    /**
     * Example: "What does this mean?" with a reference becomes "What does this mean? Reference:
     * John 3:16." The language is applied first.
     */
    private String buildAssistantPrompt(String question, Reference reference) {
        String language = getConfig().getInterfaceLanguage().getCode();
        Assistant assistant = getAppDefinition().getAssistant();
        if (assistant != null) {
            question = assistant.applyLanguage(question, language);
        }
        if (reference != null) {
            BookCollection collection = getCollection();
            String referenceText;
            if (collection != null) {
                referenceText = getAppDefinition().getReferenceText(collection, reference, true, false);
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
     * Quiz books render quiz HTML. A book with an introduction and no page renders the
     * introduction. With no page at all the result is empty.
     */
    private String getPageHtml(BookCollection collection, PageRequest pageRequest) {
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

    private void saveScrollPosition() {
        ScrollPosition currentPosition = getScrollPosition();
        if (currentPosition != null) {
            pendingScroll = currentPosition;
        }
    }

    /**
     * Sizes the top image outside picture mode, capped at the book's maximum height percentage of
     * the screen. Example: a 1080 × 1920 screen at 45% gives maxHeight 864. An 800 × 1000 image
     * has aspect 1.25 and would be 1350 high at full width, so width becomes 864 / 1.25 = 691.
     * Otherwise the rect carries the layout constants -1 and -2, which layoutImage reads back
     * through width() and height().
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

    private void deleteAnnotations(AnnotationList annotations) {
        new AnnotationWriter(getApp(), getAppDefinition()).deleteAnnotations(getCollection(), getBook(), getCurrentChapter(), annotations);
        getLibrary().saveAnnotations();
    }

    private String getJsInterfaceName() {
        if (isBloomBook()) {
            return "ParentProxy";
        }
        return "JsInterface";
    }

    /**
     * Saved only when scrolled down, so a page at the top restores to its default position.
     */
    private void savePosition(Bundle outState) {
        if (scrollY > 0) {
            String position = getCurrentPositionId(true);
            if (StringUtils.isNotEmpty(position)) {
                outState.putString(SAVE_CURRENT_POSITION_ID, position);
                log("Save position: " + position);
            }
        }
    }

    private void changeAnswerColor(int index, String textColor, String backgroundColor) {
        String answerId = "answer-" + index;
        runScript("changeAnswerColor('" + answerId + "', '" + textColor + "', '" + backgroundColor + "')");
    }

    private ChapterContent getPageContent() {
        DisplayContent content = getDisplayContent();
        if (content.hasChapter()) {
            return content.getChapter().getContent();
        }
        return null;
    }

    /**
     * If the page is not ready, the id is parked in pendingScrollId and retried after 100 ms
     * through scrollRetryTask, and also from onPageFinished. The script looks up id, then id +
     * 'a', then the split parts id + '+1', id + '+2' and so on. It reports the top of the first
     * part and the bottom of the last part, in page coordinates, to scrollToYPos.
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
                pendingScrollId = null;
                return;
            }
            log("Not ready to scroll yet");
            pendingScrollId = elementId;
            getHandler().postDelayed(scrollRetryTask, 100L);
        }
    }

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

    private int getImageMaxHeightPercent() {
        int limit = getBook().getBookSettings().getInt("story-image-max-height");
        return limit == 0 ? 45 : limit;
    }

    /**
     * Looks up the entry at the screen top in page units, with 10 units of slack. Returns null
     * before positions exist or while they are being refreshed, so callers must accept null.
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
     * Reverses getScrollPosition. With two verse ids, the percentage interpolates back up from the
     * end verse. Example: endY 500, startY 400 and percent 50 give 450, times pageScale 2.0 = 900.
     * With only one verse id, that verse is placed 10% of the visible height below the top.
     * Nothing moves while positions are being collected, or when getPosition returns a negative
     * value for an id.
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

    private Chapter resolveDisplayChapter(Book book, Chapter chapter) {
        if (chapter == null && book != null && book.hasIntroduction()) {
            return book.getIntroduction();
        }
        return chapter;
    }

    private void preparePictureAudio(PageRequest pageRequest) {
        getAudioManager().preparePage(pageRequest.chapter, pageRequest.displayPage);
    }

    private void clearViewer() {
        if (hasWebView()) {
            getWebView().clear();
        }
    }

    private int countPages(Book book, List pages) {
        int pageCount = pages.size();
        return book.hasIntroduction() ? pageCount + 1 : pageCount;
    }

    /**
     * The Ken Burns settings receive the image's pixel size before the view is built, because
     * ZoomTransitionGenerator converts fractional rectangles with it. IOException and
     * OutOfMemoryError are only logged, and the page then shows no top image. Without an image
     * path, image views from an earlier page are removed.
     */
    private void loadTopImage() {
        String imagePath = getTopImagePath();
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_fragment);
        if (StringUtils.isNotEmpty(imagePath)) {
            try {
                Drawable drawable = getAssetLoader().loadDrawable(imagePath);
                if (drawable != null) {
                    Chapter page = getDisplayContent().getChapter();
                    if (page.hasKenBurnsSettings()) {
                        float density = getResources().getDisplayMetrics().density;
                        int imageWidth = (int) (drawable.getIntrinsicWidth() * density);
                        int imageHeight = (int) (drawable.getIntrinsicHeight() * density);
                        page.getKenBurnsSettings().setWidth(imageWidth);
                        page.getKenBurnsSettings().setHeight(imageHeight);
                    }
                    if (page.hasKenBurnsSettings() && page.getKenBurnsSettings().getMode() != KenBurnsMode.NONE) {
                        largeImageView = createKenBurnsView(drawable);
                        layout.addView(largeImageView, 0);
                        setupImageTransition(page);
                    } else {
                        imageView = createImageView(drawable);
                        layout.addView(imageView, 0);
                    }
                }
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
     * Transition length in milliseconds. Book-level timings are used first when the book has them,
     * otherwise the page's own audio. Audio without a file returns its stated duration as it is.
     * Everything else that finds no positive duration falls back to 5000 ms.
     */
    private long getPageDuration(Chapter page) {
        if (Book.hasBookAudioTimings(getBook())) {
            ChapterAudio audio = getBook().getAudio(page);
            if (audio != null) {
                getAudioManager().prepareTimings(getBook(), page);
                AudioTimings timings = audio.getTimings();
                if (timings != null) {
                    int pageDuration = timings.getDuration(page.getNumber());
                    if (pageDuration > 0) {
                        return pageDuration;
                    }
                }
            }
        } else {
            ChapterAudio audio = page.getAudio();
            if (audio != null) {
                if (!audio.hasFile()) {
                    return audio.getDuration();
                }
                long duration = audio.getFile().getDuration();
                if (duration > 0L) {
                    return duration;
                }
            }
        }
        return 5000L;
    }

    /**
     * Each instance gets a fresh "fragment-id" from AppUtils.nextFragmentId.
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

    private void closeAssistant(String action) {
        setAssistantActive(false);
        showTextContent();
    }

    private void selectElements(String ids) {
        if (StringUtils.isNotEmpty(ids)) {
            runScript("selectElements('" + ids + "');");
        }
    }

    private PaneHostFragment getPaneHost() {
        if (getParentFragment() instanceof PaneHostFragment) {
            return (PaneHostFragment) getParentFragment();
        }
        return null;
    }

    /**
     * Sends a free-form question in the "assistant-chat" history. Instructions are sent only when
     * the provider has no assistant id of its own. "[DONE]" ends a streamed reply and finalizes
     * it; every other chunk is appended. The question is shown even when no assistant or provider
     * exists, but then nothing is sent.
     */
    private void askAssistant(String question) {
        stopAssistant();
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
                    if ("[DONE]".equals(response)) {
                        manager.finalizeAssistantResponse("assistant-chat", 20);
                    } else {
                        manager.appendAssistantResponse("assistant-chat", response);
                    }
                    postAssistantResponse(response);
                }
            };
            Assistant assistant = getAppDefinition().getAssistant();
            Reference reference = getCurrentReference();
            AIProvider provider;
            if (assistant != null) {
                provider = assistant.getProvider();
            } else {
                provider = null;
            }
            String instructions = assistant != null && provider != null && !provider.hasAssistantId() ? assistant.getInstructions() : "";
            Messages messages = manager.addUserMessageToHistory("assistant-chat", buildAssistantPrompt(question, reference), instructions);
            ReaderWebView viewer = getWebView();
            if (viewer != null) {
                if (isAssistantActive()) {
                    viewer.runJavaScript("addChatQuestion(\"" + AppUtils.escapeJs(question) + "\");");
                } else {
                    AssistantPage builder = getLibrary().createReadingPlanTask();
                    builder.setLanguage(getConfig().getInterfaceLanguage().getCode());
                    viewer.loadHtml(builder.renderChatPage(reference, question, "", false));
                }
            }
            if (assistant != null && provider != null) {
                manager.sendMessages(messages, listener, AssistantTopic.getDefaultSettings(), provider.getAssistantId());
            }
        }
    }

    private void setAssistantActive(boolean active) {
        PaneHostFragment host = getPaneHost();
        if (host != null) {
            host.setAssistantActive(active);
        }
    }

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

    private ContextMenuPopup getContextMenu() {
        if (contextMenu == null) {
            contextMenu = new ContextMenuPopup((BaseActivity) getActivity(), getAppDefinition());
        }
        return contextMenu;
    }

    private void startAssistantTopic(AssistantTopic topic) {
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
        Assistant assistant = getAppDefinition().getAssistant();
        Reference selectedReference = getSelectedReference();
        Messages messages = getAppDefinition().getAssistantMessages(topic, selectedReference);
        AssistantPage builder = getLibrary().createReadingPlanTask();
        builder.setLanguage(getConfig().getInterfaceLanguage().getCode());
        String html = builder.renderTaskResponse(topic, getCurrentReference(), "");
        getWebView().loadHtml(html);
        BaseAIManager manager = getAIManager();
        AIProvider provider = assistant.getProvider();
        if (manager != null && provider != null) {
            manager.sendMessages(messages, listener, topic.getSettings(), provider.getAssistantId());
        }
    }

    private Object createJsInterface() {
        return ((ReaderJsInterfaceBuilder) getApp().getJsInterfaceBuilder()).build(getActivity(), this);
    }

    private Analytics getAnalytics() {
        return getApp().getAnalytics();
    }

    /**
     * Handles "PLAN-" link commands. "continue" opens the next chapter of the current entry's
     * reference. "next" marks the entry complete and moves to the following entry: a reference is
     * navigated to, anything else is opened. "view" shows the plan. Progress is saved before any
     * navigation.
     */
    private void handlePlanCommand(String command) {
        PlanProgress progress = getAppDefinition().getPlanProgress();
        if (progress != null) {
            PlanEntry currentEntry = progress.getCurrentEntry();
            PlanSyncTask task = new PlanSyncTask(getContext(), getAppDefinition());
            if (command.equals("continue")) {
                Reference reference = new Reference(currentEntry.getReference().getRefString());
                reference.setChapter(getChapterNumber() + 1);
                BookCollection currentCollection = getCollection();
                getAppDefinition().savePlanProgress();
                linkListener.goToReference(currentCollection, reference, 2);
                return;
            }
            if (command.equals("close")) {
                // Hiding the plan block shifts the content, so scroll tracking is off for the next
                // second while that shift happens.
                disableScrollTracking();
                runScript("hidePlanProgressBlock()");
                scheduleScrollTrackingReset();
                getAppDefinition().getPlanProgress().close();
                getAppDefinition().savePlanProgress();
                return;
            }
            if (command.equals("next")) {
                task.markCompleted(progress);
                PlanEntry nextEntry = progress.getPlan().getNextEntry(currentEntry);
                if (nextEntry != null) {
                    getAppDefinition().getPlanProgress().setCurrentEntry(nextEntry);
                    if (nextEntry.isReference()) {
                        Reference reference = nextEntry.getReference();
                        BookCollection currentCollection = getCollection();
                        getAppDefinition().savePlanProgress();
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
     * canRotate takes priority over landscape; otherwise portrait is locked.
     */
    private void applyBloomBookProperties(JsonObject message) {
        JsonObject params = message.getObject("params");
        boolean canRotate = params.getBoolean("canRotate");
        boolean landscape = params.getBoolean("landscape");
        if (canRotate) {
            allowRotation();
            return;
        }
        if (landscape) {
            lockLandscape();
            return;
        }
        lockPortrait();
    }

    private KenBurnsImageView createKenBurnsView(Drawable drawable) {
        KenBurnsImageView view = new KenBurnsImageView(getActivity());
        layoutImage(view, drawable);
        view.setOnScreenTapListener(tapListener);
        view.restart();
        view.setImageDrawable(drawable);
        view.requestLayout();
        return view;
    }

    private Reference getCurrentReference() {
        if (hasSelection()) {
            return getSelectedReference();
        }
        return new Reference(getCollection().getId(), getBookId(), getChapterNumber());
    }

    /**
     * Only the first answer to a question counts, because isAnswered blocks later taps. Completion
     * is logged when the answered question is the last one. With quiz audio on, the right or wrong
     * sound plays before the correct answer is revealed.
     */
    private void answerQuizQuestion(int index) {
        Quiz quiz = getBook().getQuiz();
        QuizQuestion question = getCurrentQuestion();
        if (question != null && !question.isAnswered()) {
            QuizAnswer answer = (QuizAnswer) question.getAnswers().get(index);
            boolean correct = answer.isCorrect();
            question.setAnswered(true);
            question.setCorrect(correct);
            if (quiz.isLastQuestion(question)) {
                getAnalytics().logQuizCompleted(getCollection(), getBook(), quiz.getScore());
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

    private void deselectAll() {
        ItemRange selection = this.selectedVerses;
        if (selection != null) {
            for (Object item : selection) {
                runScript("deselectElements('" + ((SelectedVerse) item).getId() + "');");
            }
        }
    }

    /**
     * The index stops at the number of questions, so it never passes the last one. refreshPage
     * then re-renders, and getQuizHtml shows results once the quiz reports finished.
     */
    private void nextQuizQuestion() {
        if (quizQuestionIndex < getBook().getQuiz().getQuestions().size()) {
            quizQuestionIndex++;
        }
        refreshPage();
    }

    /**
     * An entry is done when it is not a reference, or when this is its last chapter (no end
     * chapter, or chapter ≥ end). It is marked completed once the "plan-progress" element comes
     * into view. Example: position 1500 at pageScale 2.0 gives 3000; lastScrollY 2500 plus visible
     * height 600 = 3100 > 3000, so it is marked.
     */
    private void updatePlanProgress() {
        if (getAppDefinition().hasActivePlan()) {
            PlanProgress progress = getAppDefinition().getPlanProgress();
            PlanEntry currentEntry = progress.getCurrentEntry();
            boolean done;
            if (currentEntry.isReference()) {
                Reference reference = currentEntry.getReference();
                int chapterNumber = getChapterNumber();
                done = !(reference.hasEndChapter() && chapterNumber < reference.getEndChapter());
            } else {
                done = true;
            }
            if (!progress.getCurrentEntry().isCompleted() && done) {
                PositionIndex positions = versePositions;
                if (positions != null && !updatingVersePositions) {
                    int endPosition = positions.getPosition("plan-progress");
                    if (endPosition > 0) {
                        int adjustedPosition = (int) (endPosition * pageScale);
                        int visibleHeight = getVisibleHeight();
                        // plan entry is complete when its end is visible
                        if (lastScrollY + visibleHeight > adjustedPosition) {
                            Log.i("ChapterFragment", "Plan item completed");
                            new PlanSyncTask(getContext(), getAppDefinition()).markCompleted(progress);
                        }
                    }
                }
            }
        }
    }

    /**
     * The quiz is re-rendered only when the code equals the "access-code" setting exactly; any
     * other code does nothing.
     */
    private void unlockQuiz(String code) {
        if (getBook().getQuiz().getSettings().getString("access-code", "").equals(code)) {
            getAnalytics().logQuizUnlocked(getCollection(), getBook());
            displayPageInViewer();
        }
    }

    private void disableScrollTracking() {
        scrollTracking = false;
    }

    private String getHighlightColor() {
        return getConfig().getStylePropertyValue("highlighting", "background-color");
    }

    private void shareText(String text) {
        ShareHelper share = new ShareHelper(getActivity(), getAppName());
        trackShare("text", getSelectedReference());
        share.shareText(getLocalizedString("Share_Via"), text);
    }

    private void showAssistantStart() {
        AssistantPage builder = getLibrary().createReadingPlanTask();
        builder.setLanguage(getConfig().getInterfaceLanguage().getCode());
        String html = builder.renderTaskList(getCurrentReference());
        setAssistantActive(false);
        showPage(null, html);
    }

    private String getShareText() {
        DisplayContent content = getSelectionContent();
        String text = appendShareMessage(htmlBuilder.renderFragment(getCollection(), content.getBook(), content.getChapter(), selectedVerses));
        Reference reference = getSelectedReference();
        String notice = getAppDefinition().getCopyrightNotice(reference);
        return StringUtils.isNotEmpty(notice) ? text + "\n" + notice : text;
    }

    /**
     * Removing the last selected verse also tells the listener that the selection is gone.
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
     * priority, and restore is not disabled for the app.
     */
    private boolean shouldRestoreScroll() {
        AppDefinition appDefinition = getAppDefinition();
        return pendingScroll != null && appDefinition != null && isCurrentChapterShown()
                && StringUtils.isEmpty(savedPositionId) && !appDefinition.isScrollRestoreDisabled();
    }

    private void showAssistantChat(String question) {
        BaseAIManager manager = getAIManager();
        if (manager != null) {
            manager.clearChatHistory("assistant-chat");
        }
        AssistantPage builder = getLibrary().createReadingPlanTask();
        builder.setLanguage(getConfig().getInterfaceLanguage().getCode());
        String html = builder.renderChatPage(getCurrentReference(), question, "", false);
        setAssistantActive(true);
        showPage(null, html);
    }

    private String getTopImagePath() {
        DisplayContent chapterInfo = getDisplayContent();
        Book book = chapterInfo.getBook();
        Chapter page = chapterInfo.getChapter();
        String filenameOrUrl;
        if (page != null && page.hasImage()) {
            filenameOrUrl = page.getImageFilename();
        } else if (book != null && book.hasImage()) {
            filenameOrUrl = book.getImageFilename();
        } else {
            filenameOrUrl = null;
        }
        return StringUtils.isNotEmpty(filenameOrUrl) ? getAppDefinition().getImagePath(filenameOrUrl, getCollection(), book) : filenameOrUrl;
    }

    /**
     * Adds a verse unless "annotation-max-select" is reached. If the selection menu cannot be
     * shown, the id is removed again, so the selection only holds verses the page marks as
     * selected.
     */
    private void selectVerse(String elementId) {
        if (!isSelectionDisabled()) {
            int maxSelections = getSettings().getInt("annotation-max-select");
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
     * Menu ids 5001–5004 are copy, share, text on image and search, each gated by collection
     * features. x and y come from the page in CSS pixels; they are scaled by density and offset by
     * the web view's screen location. The 160 px lift places the menu above the touch point.
     */
    private void showTextSelectionMenu(int x, int y) {
        ContextMenuPopup menu = getContextMenu();
        menu.dismiss();
        MenuItems items = new MenuItems();
        FeatureSet features = getCollection().getFeatures();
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

    private void showPage(Book book, String html) {
        if (hasWebView()) {
            ReaderWebView viewer = getWebView();
            viewer.setFullyZoomedOut(false);
            if (book != null && book.isBloomBook()) {
                View button = paneButton;
                if (button != null) {
                    button.setVisibility(View.INVISIBLE);
                }
                hideLoading();
                viewer.loadUrl(getBloomPlayerUrl(book));
                return;
            }
            if (book != null && book.isHtmlBook()) {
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
     * The Ken Burns view takes precedence over the plain image view.
     */
    private ImageView getTopImageView() {
        KenBurnsImageView kenBurnsView = largeImageView;
        if (kenBurnsView != null) {
            return kenBurnsView;
        }
        return imageView;
    }

    private void pauseBloomPlayer() {
        postBloomMessage("{\"messageType\":\"control\", \"pause\":true}");
    }

    private void showExplanation(QuizQuestion question, QuizAnswer answer, boolean showNextButton) {
        String explanation = question.getExplanation(answer);
        if (StringUtils.isNotEmpty(explanation)) {
            // Single quotes are escaped because the HTML is placed inside a single-quoted script
            // string.
            String html = getLibrary().createBookTask(getCollection(), getBook()).fixPunctuationSpacing(explanation).replace("'", "\\'");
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
     * Hidden text only clears the viewer. currentPage is re-derived from the pager index on each
     * call.
     */
    private void displayPageInViewer() {
        Book book = getBook();
        BookCollection collection = getCollection();
        if (isTextHidden()) {
            clearViewer();
            return;
        }
        if (book != null) {
            currentPage = getCurrentChapter();
            log("displayPageInViewer: " + getPageTitle());
            loadTopImage();
            PageRequest pageRequest = createPageRequest(book);
            if (shouldDisplayPage(collection, pageRequest)) {
                displayPage(collection, pageRequest);
            }
        }
    }

    /**
     * The book url goes into the player's query string. "independent=false" is added only when the
     * Bloom settings are not independent.
     */
    private String getBloomPlayerUrl(Book book) {
        String url = getBookUrl(book);
        boolean showBackButton = getAppDefinition().showBloomBackButton();
        String params = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true&hideFullScreenButton=true&host=readerapp";
        if (showBackButton) {
            params = params + "&showBackButton=true";
        }
        return "file:///android_asset/bloom-player/bloomplayer.htm?url=" + url
                + (!getAppDefinition().getSystemSettings().getBloomSettings().isIndependent() ? params + "&independent=false" : params);
    }

    /**
     * Media is paused first. Back navigation follows 100 ms later when a handler exists, and
     * immediately otherwise.
     */
    private void onBloomBackButton() {
        pauseMedia();
        if (getHandler() != null) {
            getHandler().postDelayed(new Runnable() {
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

    private void showNextOrAdvance() {
        if (getBook().getQuiz().getSettings().getBoolean("auto-advance")) {
            scheduleAutoAdvance();
            return;
        }
        runScript("showNextButton()");
    }

    /**
     * Runs from a delay or an audio callback, so it does nothing if another question is current by
     * then. Without audio the correct answer appears after 1 s; with audio the sound has already
     * provided the pause.
     */
    private void revealCorrectAnswer(QuizQuestion question, QuizAnswer answer) {
        if (question == getCurrentQuestion()) {
            if (answer.isCorrect()) {
                finishQuizAnswer(question, answer);
                return;
            }
            int correctIndex = question.getCorrectAnswerIndex();
            if (correctIndex >= 0) {
                if (getConfig().isQuizAudioEnabled()) {
                    markAnswer(correctIndex, true);
                    finishQuizAnswer(question, answer);
                    return;
                }
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        markAnswer(correctIndex, true);
                        finishQuizAnswer(question, answer);
                    }
                }, 1000L);
            }
        }
    }

    private String resolveVerseId(String verseId) {
        Chapter page = currentPage;
        return page != null ? page.getElementId(verseId) : verseId;
    }

    /**
     * Passes whether the first selected verse already has a bookmark. The listener's result tells
     * selectVerse whether to keep the new selection.
     */
    private boolean updateSelectionMenu() {
        boolean empty = selectedVerses.isEmpty();
        boolean hasBookmark = false;
        if (!empty && currentPage != null) {
            SelectedVerse startVerse = (SelectedVerse) selectedVerses.get(0);
            AbstractCollection bookmarks = currentPage.getAnnotations().getBookmarks(startVerse.getId());
            if (bookmarks != null && !bookmarks.isEmpty()) {
                hasBookmark = true;
            }
        }
        return selectedTextListener.showSelectionMenu(getCollection(), hasBookmark);
    }

    /**
     * Same current-question guard. With explanation audio the next step waits for that audio. With
     * auto-advance the next button is not shown and the question advances on a timer.
     */
    private void finishQuizAnswer(QuizQuestion quizQuestion, QuizAnswer choice) {
        Quiz quiz = getBook().getQuiz();
        if (quizQuestion == getCurrentQuestion()) {
            String audio = quizQuestion.getExplanationAudio(choice);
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
     * A position id restored from saved state wins over the app's current verse. A pending verse
     * highlight is applied once, cleared, and faded over 3 s. Without any id the saved scroll is
     * restored. Bloom and HTML books, and pages that are not current, skip all of this.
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
                positionId = getAppDefinition().getCurrentVerseId();
            }
            if (StringUtils.isNotEmpty(positionId)) {
                String elementId = resolveVerseId(positionId);
                log("Scroll to verse: " + elementId);
                log("Verse highlighting: " + StringUtils.boolToString(getConfig().isVerseHighlightPending()));
                if (getConfig().isVerseHighlightPending()) {
                    String color = getHighlightColor();
                    highlightVerse(elementId, color, 1, true);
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
            if (Book.isQuizBook(getBook()) && !getBook().getQuiz().isFinished()) {
                playQuizQuestionAudio();
            }
        }
    }

    /**
     * Page links arrive encoded, and the prefix of the decoded command selects the action.
     * Substring offsets equal the prefix lengths, for example 7 for "SELECT-". Parts read with
     * Integer.parseInt must be digits, or NumberFormatException is thrown. "R-" and "r-" are
     * different commands. Web, mail and phone links are matched on the raw url, not the decoded
     * command.
     */
    private void handleLink(String url) {
        String command = StringUtils.decodeLink(url);
        BookCollection collection = getCollection();
        Activity activity = getActivity();
        if (command.startsWith("SELECT-")) {
            selectVerse(command.substring(7));
        } else if (command.startsWith("DESELECT-")) {
            deselectVerse(command.substring(9));
        } else if (command.startsWith("TEXT-SELECTED")) {
            showTextSelectionMenu(StringUtils.getFirstNumber(command), StringUtils.getSecondNumber(command));
        } else if (command.startsWith("A-")) {
            playAudio(command.substring(2), null);
        } else if (command.startsWith("AT-")) {
            int topicIndex = Integer.parseInt(command.substring(3));
            startAssistantTopic((AssistantTopic) getAppDefinition().getAssistant().getTopics().get(topicIndex));
        } else if (command.startsWith("ASSISTANT-")) {
            if (command.equals("ASSISTANT-CHAT")) {
                showAssistantChat("");
            } else if (command.startsWith("ASSISTANT-ASK-")) {
                String assistantQuestion = decodeUrl(command.substring(14));
                if (StringUtils.isNotEmpty(assistantQuestion)) {
                    askAssistant(assistantQuestion);
                }
            } else {
                closeAssistant(command.substring(10));
            }
        } else if (command.startsWith("B-")) {
            int linkIndex = Integer.parseInt(command.substring(2));
            Annotation link = (Annotation) getPageContent().getLinks().get(linkIndex);
            clearSelection();
            selectedVerses.addId(link.getElementId());
            updateSelectionMenu();
            selectElements(link.getElementId());
        } else if (command.startsWith("F-")) {
            int index = Integer.parseInt(command.substring(2));
            linkListener.showFootnote(collection, index, getPageContent());
        } else if (command.startsWith("E-")) {
            int index = Integer.parseInt(command.substring(2));
            linkListener.showCrossReference(collection, index, getPageContent());
        } else if (command.startsWith("G-")) {
            int collectionNumber = StringUtils.getFirstNumber(command);
            int page = StringUtils.getSecondNumber(command);
            if (collectionNumber < getAppDefinition().getCollections().size()) {
                BookCollection selectedCollection = (BookCollection) getAppDefinition().getCollections().get(collectionNumber);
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
            answerQuizQuestion(StringUtils.toInt(command.substring(9)));
        } else if (command.startsWith("Q-NEXT")) {
            nextQuizQuestion();
        } else if (command.startsWith("Q-UNLOCK-")) {
            unlockQuiz(command.substring(9));
        } else if (command.startsWith("R-")) {
            int number = StringUtils.toInt(command.substring(2));
            Reference reference = getPageContent().getReference(number);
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
        // Set for every link, handled or not, so the confirmed single tap that follows does not
        // also report a screen tap.
        linkTapped = true;
    }

    private void stopAssistant() {
        AIManager manager = getAIManager();
        if (manager != null) {
            manager.stopThreads();
        }
    }

    /**
     * scrollY is updated on every scroll. Listeners hear about it only within 1 s of a touch, so
     * scrolls made by code without a recent touch are not reported as user scrolls.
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
     * Failure callback of a platform chapter request; the work is moved to the UI thread. A
     * callback whose requestId is no longer the active one is ignored, so a stale failure cannot
     * disturb a newer page.
     */
    private void onChapterRequestFailed(String requestId, String message) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Log.d("AB-Platform",
                        "Platform chapter request callback failure: requestId=" + requestId + ", fragment=" + getPageTitle()
                        + ", activeRequestId=" + activeRequestId);
                if (requestId.equals(activeRequestId)) {
                    activeRequestId = null;
                    // Lets the redisplay below render whatever content exists instead of sending
                    // the same request again.
                    lastRequestId = requestId;
                    hideLoading();
                    displayPageInViewer();
                    if (StringUtils.isNotEmpty(message)) {
                        showMessage(message, -1);
                    }
                }
            });
        }
    }

    /**
     * Delay comes from "auto-advance-delay", 2000 ms when unset.
     */
    private void scheduleAutoAdvance() {
        int delay = getBook().getQuiz().getSettings().getInt("auto-advance-delay", 2000);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextQuizQuestion();
            }
        }, delay);
    }

    private boolean isRecentTouch() {
        return System.currentTimeMillis() - lastTouchTime < 1000L;
    }

    private void playAudio(String audio, AudioService.CompletionListener listener) {
        audioListener.playAudio(audio, listener);
    }

    private void resetAnswerColor(int index) {
        changeAnswerColor(index, getThemeColor("QuizAnswerTextColor", "white"), getThemeColor("QuizAnswerBackgroundColor", "silver"));
    }

    /**
     * Question audio, when present, is followed by the answers starting at index 0.
     */
    private void playQuizQuestionAudio() {
        if (getConfig().isQuizAudioEnabled()) {
            QuizQuestion quizQuestion = getCurrentQuestion();
            if (quizQuestion != null && quizQuestion.hasAudio()) {
                if (quizQuestion.hasQuestionAudio()) {
                    playAudio(quizQuestion.getQuestionAudio(), new AudioService.CompletionListener() {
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

    private boolean hasTopImage() {
        return getTopImageView() != null;
    }

    private void playVideoFile(Video video) {
        Fileset fileset = getConfig().getFilesets().getFileset(video.getFilesetId());
        FilesetLocation location = fileset != null ? fileset.getLocation() : FilesetLocation.NONE;
        String url;
        switch (location) {
            case ASSETS:
                url = video.getFilename();
                break;
            case FOLDER:
            case DOWNLOAD:
                url = null;
                if (getStorageHelper().checkAccess(getAppDefinition(), fileset, 202, 501)) {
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
                                if (result.isSuccessful()) {
                                    playVideoFile(result.getVideo());
                                }
                            }

                            @Override
                            public void onDownloadError(DownloadResult result) {
                                if (result.getVideo().isOnlineVideo()) {
                                    playOnlineVideo(result.getVideo());
                                    return;
                                }
                                showErrorMessage(result.getVideo().getFilename());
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
            String videoId = "VIDEO" + getPageContent().getVideos().indexOf(video);
            runScript("playVideoFile(\"" + videoId + "\", \"" + url + "\")");
        }
    }

    private void applyFontSize() {
        AppConfig config = getConfig();
        if (config != null) {
            int size = config.getFontSize();
            if (fontSize != size) {
                setFontSize(size);
            }
        }
    }

    private void scheduleScrollTrackingReset() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollTracking = true;
            }
        }, 1000L);
    }

    private boolean hasWebView() {
        return getWebView() != null;
    }

    private void playOnlineVideo(Video video) {
        if (playVideosInline()) {
            String videoId = "VIDEO" + getPageContent().getVideos().indexOf(video);
            String url = video.getUrl();
            if (url != null) {
                runScript(video.isLocalUrl() ? "playVideoFile('" + videoId + "', '" + url + "')"
                        : "playOnlineVideo('" + videoId + "', '" + Video.getEmbedUrl(video.getUrl(), true, getConfig().getVideoSettings()) + "')");
                return;
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(video.getUrl()));
            Context activity = getActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    }

    private void fadeElement(String elementId, String fromColor, String toColor, String options) {
        runScript("(function fadeElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  fade(el, "
                + ColorUtils.toRgbString(fromColor) + ", " + ColorUtils.toRgbString(toColor) + ", '" + options
                + "', 3000);  i++;  el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
    }

    private void onSelectionCleared() {
        selectedTextListener.onSelectionCleared();
    }

    /**
     * Plays each answer's audio in turn, highlighting it and restoring the colour of the one
     * before. The chain ends after the last answer or at the first answer without audio.
     */
    private void playAnswerAudio(int index) {
        QuizQuestion quizQuestion = getCurrentQuestion();
        if (quizQuestion != null) {
            if (index > 0) {
                resetAnswerColor(index - 1);
            }
            if (index < quizQuestion.getAnswers().size()) {
                QuizAnswer choice = (QuizAnswer) quizQuestion.getAnswers().get(index);
                if (choice.hasAudio()) {
                    AudioService.CompletionListener listener = new AudioService.CompletionListener() {
                        @Override
                        public void onCompletion(AudioService service) {
                            playAnswerAudio(index + 1);
                        }
                    };
                    highlightAnswer(index);
                    playAudio(choice.getAudio(), listener);
                }
            }
        }
    }

    /**
     * Pane 0 uses the "ui.pane1.name" style and any other pane "ui.pane2.name". The default border
     * is 0xFFCCCCCC.
     */
    private void updatePaneButton() {
        if (paneButton != null) {
            String styleName;
            if (getPaneIndex() == 0) {
                styleName = "ui.pane1.name";
            } else {
                styleName = "ui.pane2.name";
            }
            applyTextStyle(getAppDefinition(), paneButton, styleName, getActivity());
            int background = ViewUtils.parseColor(getConfig().getStylePropertyValue(styleName, "background-color"), getBackgroundColor());
            int border = ViewUtils.parseColor(getConfig().getStylePropertyValue(styleName, "border-color"), -3355444);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(background);
            drawable.setCornerRadius(6.0F);
            drawable.setStroke(dpToPx(1), border);
            setViewBackground(paneButton, drawable);
        }
    }

    /**
     * "searched-for-audio" is set before the task starts, so a book is searched at most once while
     * that property holds. Runs only when audio mode is OFF.
     */
    private void searchForAudio() {
        Book book = getBook();
        if (!AppState.isAudioSearchDisabled() && getAudioMode() == AudioMode.OFF && book != null && book.hasAudio()
                && !book.getProperties().getBoolean("searched-for-audio", false)
                && (book.hasAudioFrom(FilesetLocation.FCBH) || book.hasAudioFrom(FilesetLocation.DOWNLOAD) || book.hasAudioFrom(FilesetLocation.FOLDER))) {
            book.getProperties().setBoolean("searched-for-audio", true);
            AudioFinder finder = getLibrary().getAudioFinder();
            if (finder != null) {
                FindAudioTask task = new FindAudioTask();
                task.setFinder(finder);
                task.setAppDefinition(getAppDefinition());
                task.setBook(book);
                task.execute(new Void[0]);
            }
        }
    }

    /**
     * Indexes past the list are ignored. selectedVideo is kept for replayVideo.
     */
    private void playVideo(int index) {
        ContentItems content = getPageContent();
        VideoList videos;
        if (content != null) {
            videos = content.getVideos();
        } else {
            videos = null;
        }
        if (videos != null && index < videos.size()) {
            Video video = (Video) videos.get(index);
            selectedVideo = video;
            if (video.isFileVideo()) {
                playVideoFile(video);
                return;
            }
            if (video.isOnlineVideo()) {
                playOnlineVideo(video);
            }
        }
    }

    /**
     * In picture mode the image fills the height below any visible action bar, keeps its aspect
     * ratio and is centered. Example on a 1920 × 1080 screen with the bar hidden: a 1000 × 500
     * image (aspect 2.0) would be 2160 wide, so height becomes 960 with no margin. A 500 × 500
     * image gets width 1080 and 420 on each side.
     */
    private void layoutImage(ImageView view, Drawable drawable) {
        if (!isPictureMode()) {
            Rect rect = getImageBounds(drawable);
            ViewGroup.MarginLayoutParams layout = new LinearLayout.LayoutParams(rect.width(), rect.height());
            int margin;
            // A width of -1 fills the parent, so only a small fixed side margin is used.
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
     * Double quotes are escaped because the message sits inside a double-quoted script string:
     * {"a":1} becomes {\"a\":1}. Nothing is sent unless a Bloom book is shown.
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

    private void loadSectionPositions() {
        sectionPositions = new PositionIndex();
        runScript("(function getSectionHeadingPositions() { var i = 1; var el = document.getElementById('s' + i); var yTop = 0; var yBottom = 0; while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    yTop    = rect.top + window.pageYOffset;    yBottom = rect.bottom + window.pageYOffset;    JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom);   }  i++;  el = document.getElementById('s' + i); } })()");
        sectionPositionsStale = false;
    }

    private String getAnswerAudio(boolean correct) {
        return getBook().getQuiz().getAnswerAudio(correct);
    }

    private void highlightAnswer(int index) {
        changeAnswerColor(index, getThemeColor("QuizAnswerTextColor", "white"), getThemeColor("QuizAnswerHighlightBackgroundColor", "grey"));
    }

    /**
     * Returns false while a chapter request is pending. The failure path redraws through
     * onChapterRequestFailed. onChapterDisplayed is reported only for pages that are actually
     * drawn.
     */
    private boolean shouldDisplayPage(BookCollection collection, PageRequest pageRequest) {
        if (pageRequest.displayPage != null && requestChapterIfNeeded(collection, pageRequest.chapter, pageRequest.displayPage)) {
            return false;
        }
        if (pageRequest.page != null && requestFromOtherCollections(pageRequest.chapter, pageRequest.page, pageRequest.pageIndex)) {
            return false;
        }
        if (pageRequest.displayPage != null) {
            getLibrary().onChapterDisplayed(collection, pageRequest.chapter, pageRequest.displayPage);
        }
        return true;
    }

    /**
     * Verse positions are measured by page script in page coordinates and reported back through
     * JsInterface. updatingVersePositions stays true meanwhile, and readers of versePositions skip
     * the index until then. The configuration chooses one call per div ending with
     * finishedUpdatingVersePositions, or a single JSON batch through addVersePositions.
     */
    private void loadVersePositions() {
        if (hasWebView() && getWebView().isReady()) {
            pageScale = getWebView().getScale();
            versePositions = new PositionIndex();
            updatingVersePositions = true;
            versePositionsStale = false;
            runScript(getConfig().getTextSettings().getWebViewSettings().reportsPositionsSeparately()
                    ? "(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; "
                    + "       JsInterface.addVersePosition(id, yTop, yBottom);        }     }   }   JsInterface.finishedUpdatingVersePositions(); })()"
                    : "(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; "
                    + "         var item = {};         item[\"id\"] = id;         item[\"top\"] = yTop;         item[\"bottom\"] = yBottom;         jsonData.push(item);       }     }   }   JsInterface.addVersePositions(JSON.stringify(jsonData)); })()");
        }
    }

    private int getVisibleHeight() {
        if (hasWebView()) {
            return getWebView().getMeasuredHeight() - getBottomInset();
        }
        return 0;
    }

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
     * Old views and the web view are released before new ones are added. Picture mode builds no
     * web view.
     */
    private void buildLayout() {
        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.chapter_fragment_wrapper);
        LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.layout_fragment);
        detachViews(layout, contentLayout);
        if (!isPictureMode()) {
            if (isBorderVisible()) {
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
     * Maps a player url whose parent folder name is hex digits and dashes onto the book's asset
     * folder. Example: ".../3fa2-bc/index.htm" for a book whose start page is "start.htm" becomes
     * ".../books/<collection id>/<book id>/start.htm". Urls that don't match, or folders with no
     * book, are returned unchanged.
     */
    private String resolveBloomPath(String url) {
        Matcher matcher = Pattern.compile(".*/([0-9a-fA-F-]+)/(.+)").matcher(url);
        if (matcher.matches()) {
            String folder = matcher.group(1);
            String file = matcher.group(2);
            if (folder != null && file != null) {
                BookCollection collection = getCollection();
                Book book = collection.getBookByFolder(folder);
                if (book != null) {
                    String filename = decodeUrl(file);
                    String path = filename.startsWith("index.htm") && !book.getStartPage().equalsIgnoreCase("index.htm")
                            ? filename.replace("index.htm", book.getStartPage()) : filename;
                    url = "file:///android_asset/books/" + collection.getId() + "/" + book.getId() + "/" + path;
                    Log.d("AB-Bloom", "Bloom book path: " + url);
                }
            }
        }
        return url;
    }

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
                // Cleared after every confirmed tap, so only the tap that hit a link is swallowed.
                linkTapped = false;
                return false;
            }
        });
        if (isPinchZoomEnabled()) {
            scaleDetector = new ScaleGestureDetector(getActivity(), new PinchZoomListener());
        }
    }

    /**
     * Posts to the handler, so callers from other threads, such as assistant responses, reach the
     * web view on the handler's thread. The view may be released by the time the post runs, hence
     * the null check.
     */
    private void runScriptOnUiThread(String script) {
        getHandler().post(new Runnable() {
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
     * Starts loading the book the first time it is requested unloaded. Returns null before data is
     * loaded.
     */
    private Book getBook() {
        if (isDataLoaded()) {
            BookCollection collection = getCollection();
            if (collection != null) {
                Book book = collection.getBook(getBookId());
                if (book != null && !book.isLoaded()) {
                    getLibrary().loadBook(collection, book);
                }
                return book;
            }
        }
        return null;
    }

    private void setupImageTransition(Chapter page) {
        if (page.hasKenBurnsSettings()) {
            long duration = getPageDuration(page);
            ZoomTransitionGenerator transitionGenerator = new ZoomTransitionGenerator(page.getKenBurnsSettings(), duration);
            largeImageView.setTransitionGenerator(transitionGenerator);
            largeImageView.setTransitionListener(this);
        }
    }

    private AnnotationList removeHighlights() {
        AnnotationList highlights = new AnnotationList();
        Chapter page = currentPage;
        if (page != null) {
            highlights = page.removeHighlights(this.selectedVerses);
            for (Object item : this.selectedVerses) {
                runScript("removeHighlightingFromElements('" + ((SelectedVerse) item).getId() + "');");
            }
        }
        return highlights;
    }

    private void postAssistantResponse(String response) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    showAssistantResponse(response);
                }
            }
        });
    }

    private DisplayContent getSelectionContent() {
        Book book = getBook();
        Chapter page = currentPage;
        int tabIndex = getSelectedTab(getPaneIndex());
        if (tabIndex > 0) {
            return getAppDefinition().getTabContent(getCollection(), book, page, tabIndex);
        }
        return new DisplayContent(book, page);
    }

    private void setupWebViewClient(ReaderWebView viewer, String interfaceName) {
        Object jsInterface = createJsInterface();
        viewer.setup(new WebViewCallback() {
            @Override
            public String resolveUrl(String url) {
                return Book.usesBloomPaths(getBook()) ? resolveBloomPath(url) : url;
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
     * With a book and collection the tab content is returned; otherwise the introduction stands in
     * for a missing chapter.
     */
    private DisplayContent getDisplayContent() {
        AppDefinition appDefinition = getAppDefinition();
        int tabIndex = appDefinition != null ? getSelectedTab(getPaneIndex()) : 0;
        Book book = getBook();
        BookCollection collection = getCollection();
        Chapter page = currentPage;
        if (page == null) {
            page = getCurrentChapter();
        }
        DisplayContent chapterInfo = new DisplayContent(collection, book, page);
        if (page == null && book != null && book.hasIntroduction()) {
            page = book.getIntroduction();
            chapterInfo.setChapter(page);
        }
        if (appDefinition != null && collection != null && book != null) {
            return appDefinition.getTabContent(collection, book, page, tabIndex);
        }
        return chapterInfo;
    }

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
                // Recorded after the detectors run; isRecentTouch measures its 1000 ms window from
                // here.
                lastTouchTime = System.currentTimeMillis();
                return result;
            }
        });
        if (isLongPressSelectDisabled()) {
            viewer.disableLongPress();
        }
        viewer.finishSetup();
    }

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
     * Restricted requests show the assistant start page; all others switch assistant mode off
     * first. In picture mode no HTML is rendered and only the page audio is prepared.
     */
    private void displayPage(BookCollection collection, PageRequest pageRequest) {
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
     * Checks the displayed book, which for a secondary tab can differ from getBook().
     */
    private boolean isHtmlBook() {
        Book book = getDisplayContent().getBook();
        return book != null && book.isHtmlBook();
    }

    private void displayChapter(BookCollection collection, PageRequest pageRequest) {
        refreshAppearance();
        String html = getPageHtml(collection, pageRequest);
        fontSize = getConfig().getFontSize();
        showPage(pageRequest.chapter, html);
        afterPageShown(pageRequest.page, html);
    }

    /**
     * Only spaces are encoded, as %20.
     */
    private String getBookUrl(Book book) {
        return ("file:///android_asset/books/" + getCollection().getId() + "/" + book.getId() + "/" + book.getStartPage()).replace(" ", "%20");
    }

    private boolean isLongPressSelectDisabled() {
        BookCollection collection = getCollection();
        return collection == null || !collection.getFeatures().getBoolean("bc-allow-long-press-select") || Book.isQuizBook(getBook());
    }

    /**
     * In verse-by-verse layout, every other displayed collection must have the same chapter number
     * loaded before display. Derived books are looked up by their source book's id. Returns true
     * while any of those requests is outstanding.
     */
    private boolean requestFromOtherCollections(Book book, Chapter page, int tabIndex) {
        if (getConfig().getLayoutMode() == LayoutMode.VERSE_BY_VERSE && book != null && page != null) {
            Book sourceBook;
            if (book.isDerived()) {
                sourceBook = getAppDefinition().getSourceBook(book);
            } else {
                sourceBook = book;
            }
            int chapterNumber = page.getNumber();
            if (sourceBook != null) {
                book = sourceBook;
            }
            for (BookCollection collection : (List<BookCollection>) getAppDefinition().getDisplayedCollections()) {
                if (collection != getCollection()) {
                    Book otherBook = collection.getBook(book.getId());
                    if (requestChapterIfNeeded(collection, otherBook, otherBook != null ? otherBook.getChapter(chapterNumber) : null)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps the pager index to a chapter. In right-to-left collections the pager runs backwards,
     * and an introduction takes one slot ahead of the chapters. Example: 5 chapters plus an
     * introduction give 6 slots. In right-to-left, pageIndex 0 becomes 6 - 0 - 1 = 5, then 4 after
     * the introduction step, which is the last chapter. pageIndex 5 becomes 0, then -1, so null is
     * returned and callers fall back to the introduction.
     */
    private Chapter getCurrentChapter() {
        Book book = getBook();
        if (book != null) {
            List pages;
            if (isFeatureEnabled("hide-empty-chapters")) {
                pages = book.getNonEmptyChapters();
            } else {
                pages = book.getChapters();
            }
            if (pages != null) {
                int index = getPageIndexValue();
                if (getCollection().isRightToLeft()) {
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
     * Requests a platform chapter whose content is not loaded yet. It returns true while such a
     * request is outstanding, so the caller holds off rendering. A request id equal to
     * activeRequestId is never sent twice. lastRequestId marks a request that has just failed. The
     * redisplay after the failure finds it, clears it and returns false, so the page renders
     * without requesting again in a loop. A later call requests it again.
     */
    private boolean requestChapterIfNeeded(BookCollection collection, Book book, Chapter page) {
        boolean requested = false;
        if (page != null && !page.isContentLoaded() && getLibrary().isPlatformChapter(collection, book, page)) {
            String requestId = getLibrary().getChapterRequestId(collection, book, page);
            // The loading indicator appears only for the chapter the app treats as current, and
            // only while it is shown.
            boolean showLoadingIndicator = isCurrentChapterShown() && page == getAppDefinition().getCurrentChapter();
            if (requestId.equals(lastRequestId)) {
                lastRequestId = null;
            } else if (!requestId.equals(activeRequestId)) {
                activeRequestId = requestId;
                Log.i("AB-Platform", "Requesting chapter from Platform: " + requestId);
                if (showLoadingIndicator) {
                    showLoading();
                }
                requested = getLibrary().requestChapter(collection, book, page, new ChapterRequestCallback(this, requestId));
            }
            // When no new request was sent, true is still reported if the same chapter is already
            // in flight.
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
            return getCurrentChapter().getNumber();
        }
        return 0;
    }

    private boolean playVideosInline() {
        return true;
    }

    private String getThemeColor(String key, String defaultValue) {
        String value = getConfig().getColorThemes().getColor(key, getConfig().getCurrentTheme());
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        return defaultValue;
    }

    /**
     * pendingScroll is kept while positions are still being collected, so
     * finishedUpdatingVersePositions can retry it.
     */
    private void restoreScrollPosition() {
        if (shouldRestoreScroll()) {
            moveToPosition(pendingScroll, false);
            if (!updatingVersePositions) {
                pendingScroll = null;
            }
        }
    }

    private String appendShareMessage(String text) {
        String shareMessage = getCollection().getTexts().get("copy-share-message");
        return StringUtils.isNotEmpty(shareMessage) ? text + "\n" + shareMessage : text;
    }

    /**
     * quizQuestionIndex is 1-based. 0, the initial and restored default, is promoted to the first
     * question.
     */
    private QuizQuestion getCurrentQuestion() {
        Quiz quiz = getBook().getQuiz();
        if (quizQuestionIndex == 0) {
            quizQuestionIndex = 1;
        }
        return quiz.getQuestion(quizQuestionIndex);
    }

    /**
     * True only when this fragment shows the app's current chapter. Pane 0 compares chapter
     * objects; pane 1 compares books by id and chapters by number. An introduction counts as
     * current when the app has no current chapter or its current chapter is an introduction.
     */
    private boolean isCurrentChapterShown() {
        AppDefinition appDefinition = getAppDefinition();
        if (appDefinition != null) {
            int selectedPane = getPaneIndex();
            if (selectedPane == 0) {
                Book book = getBook();
                if (book != null && book.hasIntroduction()) {
                    Chapter page = currentPage;
                    if (page == null || page.isIntroduction()) {
                        return !appDefinition.hasCurrentChapter() || appDefinition.getCurrentChapter().isIntroduction();
                    }
                }
                if (book != null) {
                    return currentPage == appDefinition.getCurrentChapter();
                }
            } else if (selectedPane == 1) {
                Book book = getBook();
                Book pane2Book = appDefinition.getCurrentBook();
                if (book != null && pane2Book != null && book.getId().equals(pane2Book.getId())) {
                    Chapter page = currentPage;
                    if (page == null || page.isIntroduction()) {
                        return !appDefinition.hasCurrentChapter() || appDefinition.getCurrentChapter().isIntroduction();
                    }
                    if (appDefinition.hasCurrentChapter()) {
                        return currentPage.getNumber() == appDefinition.getCurrentChapter().getNumber();
                    }
                }
            }
        }
        return false;
    }

    private void resumeBloomPlayer() {
        postBloomMessage("{\"messageType\":\"control\", \"resume\":true}");
    }

    /**
     * Shown only with more than one collection and the feature enabled.
     */
    private void addViewerButton(FrameLayout holder) {
        boolean showButton = isFeatureEnabled("layout-config-change-viewer-button");
        if (appDefinition.getCollections().size() > 1 && showButton) {
            paneButton = new TextView(getActivity());
            paneButton.setPadding(12, 3, 12, 3);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
            layoutParams.setMargins(0, dpToPx(2), dpToPx(4), 0);
            layoutParams.gravity = 8388661;  // top | end
            paneButton.setLayoutParams(layoutParams);
            updatePaneButton();
            BookCollection collection = getCollection();
            if (collection != null) {
                String collectionName = collection.getName();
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

    /**
     * Describes the scroll as the pair of entries around the top of the view plus a percentage.
     * scrollY is in screen pixels and verse tops are in page units, hence the division by
     * pageScale. Example: previous top 400, end verse top 500, scrollY 900 at pageScale 2.0 give
     * top 450 and percent (500 - 450) * 100 / 100 = 50. Returns null until a scale and verse
     * positions exist, or while they are being refreshed. scrollY 0 yields an at-top position.
     */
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
                    // Entries at least 10 units above the screen top, and entries whose id is not
                    // a verse, only become the candidate start. A heading or other non-verse entry
                    // can therefore end up as the start id.
                    if (verse.getTop() <= top - 10 || !StringUtils.isVerseId(verse.getId())) {
                        previous = verse;
                        continue;
                    }
                    // first verse below the top of the screen
                    position.setEndId(verse.getId());
                    if (previous != null) {
                        position.setStartId(previous.getId());
                        int range = verse.getTop() - previous.getTop();
                        // Two entries at the same top give no range, so the position keeps its ids
                        // with the default percent.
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

    private boolean isPictureMode() {
        return isLandscape() && Book.isPictureBook(getBook());
    }

    /**
     * A tab index above 0 is a secondary tab. The assistant tab has no book or page and is marked
     * restricted. Other tabs take their content from getDisplayContent, and the viewer is only
     * cleared when that content lacks a book or chapter. Tab 0 uses currentPage.
     */
    private PageRequest createPageRequest(Book book) {
        int tabIndex = getSelectedTab(getPaneIndex());
        Chapter page;
        boolean reloadNeeded;
        boolean restricted;
        if (tabIndex > 0) {
            Tab selectedTab = getAppDefinition().getTab(tabIndex);
            reloadNeeded = true;
            if (selectedTab != null && selectedTab.getType() == TabType.ASSISTANT) {
                book = null;
                page = null;
                reloadNeeded = false;
                restricted = true;
            } else {
                DisplayContent selection = getDisplayContent();
                Book selectionBook = selection.getBook();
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
     * Built from currentPage's number, so a page must be displayed.
     */
    private void setAnnotationReference(Annotation annotation) {
        if (!annotation.hasReference()) {
            Reference reference = new Reference(getCollection().getId(), getBook().getId(), currentPage.getNumber());
            reference.setVerses(annotation.getElementId());
            annotation.setReference(reference);
        }
    }

    private HtmlRenderer getHtmlBuilder() {
        HtmlRenderer builder = getLibrary().getHtmlBuilder();
        if (usesCustomStyles()) {
            builder.setCustomStyles(getCustomStyles());
        }
        return builder;
    }

    /**
     * Checks the displayed book, which for a secondary tab can differ from getBook().
     */
    private boolean isBloomBook() {
        Book book = getDisplayContent().getBook();
        return book != null && book.isBloomBook();
    }

    private void setAnnotationReferences(AnnotationList annotations) {
        for (Object item : annotations) {
            setAnnotationReference((Annotation) item);
        }
    }

    private String getChapterHtml(Book book, Chapter page, BookCollection collection) {
        if (page == getAppDefinition().getCurrentChapter() && !Book.usesBloomPaths(book)) {
            showLoading();
        }
        getAudioManager().preparePage(book, page);
        htmlBuilder = getHtmlBuilder();
        return htmlBuilder.renderContent(collection, book, page);
    }

    private boolean hasPendingScroll() {
        return StringUtils.isNotEmpty(pendingScrollId);
    }

    private void runScript(String script) {
        if (hasWebView()) {
            getWebView().runJavaScript(script);
        }
    }

    /**
     * With weight, a width of 0 and weight 1 fill what the borders leave. In two-pane portrait, 12
     * px separates the panes.
     */
    private void addWebView(LinearLayout layout, boolean useWeight) {
        webView = createWebView(getBackgroundColor());
        webView.setAllowFullScreen(isFeatureEnabled("video-allow-fullscreen"));
        ViewGroup.MarginLayoutParams layoutParams;
        if (useWeight) {
            layoutParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
        } else {
            layoutParams = new LinearLayout.LayoutParams(-1, -1);
            if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE && isPortrait()) {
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

    private String getIntroductionHtml(Book book, BookCollection collection) {
        getAudioManager().preparePage(book, book.getIntroduction());
        htmlBuilder = getHtmlBuilder();
        return htmlBuilder.renderCover(collection, book);
    }

    private void saveBookmark(Annotation bookmark) {
        AnnotationWriter writer = new AnnotationWriter(getApp(), getAppDefinition());
        setAnnotationReference(bookmark);
        writer.saveBookmark(getCollection(), getBook(), getCurrentChapter(), bookmark);
        getLibrary().saveAnnotations();
    }

    /**
     * Called from page script for each div with an id. Ids containing '+' are later parts of a
     * split element and are skipped, so the first part alone sets the position. Verse ids are
     * reduced with StringUtils.getVerseId, and only the first occurrence of each is kept. top
     * arrives as text and its first number is used.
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
     * Called when the page script has reported every position. It retries the scroll restore and
     * the plan check, which were skipped while positions were incomplete.
     */
    public void finishedUpdatingVersePositions() {
        updatingVersePositions = false;
        restoreScrollPosition();
        updatePlanProgress();
    }

    /**
     * Changes the body font size in place. Text reflows, so both position indexes are marked stale
     * and re-measured on next use.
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
     * Some player message types need no action here; unknown types are only logged.
     */
    public void receiveBloomMessage(String messageText) {
        log("Bloom Player Message: " + messageText);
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
     * Called from page script with the selected text. Action codes match the callers: 1 copy, 2
     * share, 3 text on image, 4 search; any other value is ignored. The work is moved to the UI
     * thread.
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
                            selectedTextListener.showTextOnImage(null, text, "");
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
                        showMessage(message, -1);
                    }
                });
            }
        }
    }

    /**
     * Called from page script with page-coordinate strings. A repeated call with the same range is
     * ignored. The heading of the enclosing section is included when heading and element fit on
     * one screen together. The view moves only when the element's bottom falls into the lower 10%
     * of the view or its top is above it. Example with no heading included: visible height 1000,
     * margin 100, scroll 0 and element 1200–1300. 1300 > 900, so it scrolls. The element is short
     * (100 * 2 < 1000), so it lands at 1100, one margin above the element.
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
            // scrollToElement creates sectionPositions before running the script that calls back
            // here.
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
                // Animated when highlightMode is 2 or the jump is shorter than two screens; longer
                // jumps are immediate.
                boolean smooth = highlightMode == 2 || distance < visibleHeight * 2;
                getWebView().scrollToY(yTop, smooth);
            }
            this.lastScrollStart = top;
            this.lastScrollEnd = bottom;
        }
    }

    public void scrollToPosition(ScrollPosition position) {
        moveToPosition(position, true);
    }

    /**
     * Zeroing makes the next scrolls count as not touch-driven until the user touches again.
     */
    public void resetTouchTime() {
        lastTouchTime = 0L;
    }

    public void showText(Context context, String text) {
        displayText(text);
    }

    public void clearSelection() {
        deselectAll();
        selectedVerses.clear();
    }

    public void scrollToTop(boolean animate) {
        getWebView().scrollToY(0, animate);
    }

    public void scrollToVerse(int verseNumber) {
        if (!hasPendingScroll()) {
            scrollToElement(resolveVerseId(Integer.toString(verseNumber)));
        }
    }

    public void dismissPopup() {
        if (isPopupShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public void searchSelectedText() {
        retrieveSelectedText(4);
    }

    public void copySelectedText() {
        retrieveSelectedText(1);
    }

    public void copySelection() {
        String text = getShareText();
        copyToClipboard(getActivity(), text);
        clearSelection();
        onSelectionCleared();
        showMessage(getLocalizedString("Text_Copied"), -1);
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    public void setTextHidden(boolean textHidden) {
        this.textHidden = textHidden;
    }

    public Reference getSelectedReference() {
        if (hasSelection()) {
            return getLibrary().getHtmlBuilder().buildPageRanges(getCollection(), getDisplayedBook(), getDisplayedChapter(), getSelectedVerses());
        }
        return null;
    }

    public void shareSelectedText() {
        retrieveSelectedText(2);
    }

    public ItemRange getSelectedVerses() {
        return selectedVerses;
    }

    public void shareSelection() {
        shareText(getShareText());
        clearSelection();
        onSelectionCleared();
    }

    public void replayVideo() {
        Video video = this.selectedVideo;
        if (video != null) {
            playVideoFile(video);
        }
    }

    /**
     * Borders need the config, the app and the page to allow them. The "border-enabled" preference
     * (default true) can only turn them off.
     */
    @Override
    protected boolean isBorderVisible() {
        boolean border;
        if (getConfig().areBordersEnabled() && !getAppDefinition().isBorderDisabled()) {
            DisplayContent content = getDisplayContent();
            border = getAppDefinition().hasPageBorder(content);
        } else {
            border = false;
        }
        return border ? getPreferences().getBoolean("border-enabled", true) : border;
    }

    public void pauseMedia() {
        pauseBloomPlayer();
    }

    public void restartImageAnimation() {
        KenBurnsImageView view = largeImageView;
        if (view != null) {
            view.restart();
        }
    }

    public void showTextContent() {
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
     * Toggles the bookmark on the first selected verse. The page HTML is dropped so the next
     * render includes the change. The selection-cleared notice follows 200 ms later through
     * clearSelectionTask.
     */
    public void toggleBookmark() {
        if (!selectedVerses.isEmpty() && currentPage != null) {
            SelectedVerse verse = (SelectedVerse) selectedVerses.get(0);
            String elementId = verse.getId();
            AbstractList bookmarks = currentPage.getAnnotations().getBookmarks(elementId);
            if (bookmarks == null) {
                getLibrary().getAnnotationHistory().recordState(currentPage, selectedVerses);
                Annotation bookmark = currentPage.addBookmark(verse, null, DateUtils.now());
                runScript("addBookmark('" + elementId + "', " + getPageContent().getLinkIndex(bookmark) + ")");
                saveBookmark(bookmark);
            } else {
                Annotation bookmark = (Annotation) bookmarks.get(0);
                int index = getPageContent().getLinks().indexOf(bookmark);
                if (index >= 0) {
                    runScript("removeBookmark(" + index + ")");
                }
                deleteAnnotations(currentPage.getAnnotations().removeAnnotations(AnnotationType.BOOKMARK, elementId));
            }
            currentPage.clearHtml();
            updateSelectionMenu();
            clearSelection();
            getHandler().postDelayed(clearSelectionTask, 200L);
        }
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        KenBurnsImageView view = largeImageView;
        if (view != null) {
            view.restart();
        }
    }

    public void showSelectedTextOnImage() {
        retrieveSelectedText(3);
    }

    public boolean hasSelection() {
        AbstractCollection selection = this.selectedVerses;
        return selection != null && !selection.isEmpty();
    }

    /**
     * With standard styles, and a page that needs no reload, colours are changed by adding rules
     * to the first stylesheet. Otherwise the page HTML is dropped and rebuilt. Internal selectors
     * are skipped. "span.wj" colours apply only when words of Jesus and red letters are both
     * enabled.
     */
    public void applyColors() {
        int backgroundColor = getBackgroundColor();
        rootView.setBackgroundColor(backgroundColor);
        if (hasWebView()) {
            getWebView().setBackgroundColor(backgroundColor);
        }
        updatePaneButton();
        Chapter page = getCurrentChapter();
        if (!usesCustomStyles() && (page == null || !page.requiresReload())) {
            boolean wordsOfJesus = isFeatureEnabled("wj-enabled");
            boolean red = wordsOfJesus && isFeatureEnabled("show-red-letters");
            StringBuilder styles = new StringBuilder();
            ArrayList rules = getConfig().getStyles();
            for (Object item : rules) {
                CssRule rule = (CssRule) item;
                String selector = rule.getSelector();
                if (!StyleSelectors.isInternal(selector) && (red || !selector.equals("span.wj"))) {
                    if (rule.hasProperty("color")) {
                        String value = getConfig().getStylePropertyValue(selector, "color");
                        styles.append("ss.addRule('").append(selector).append("', 'color:").append(value).append("'); ");
                    }
                    if (rule.hasProperty("background-color")) {
                        String value = getConfig().getStylePropertyValue(selector, "background-color");
                        styles.append("ss.addRule('").append(selector).append("', 'background-color:").append(value).append("'); ");
                    }
                }
            }
            runScript("(function changeColors() { ss = document.styleSheets[0]; " + styles + " })()");
            refreshAppearance();
            return;
        }
        if (page != null) {
            page.clearHtml();
        }
        displayPageInViewer();
    }

    @Override
    public void onTransitionStart(Transition transition) {}

    public void showSelectionOnImage() {
        DisplayContent content = getSelectionContent();
        String text = htmlBuilder.renderParagraphs(getCollection(), content.getBook(), content.getChapter(), selectedVerses);
        Reference reference = htmlBuilder.buildPageRanges(getCollection(), getBook(), currentPage, selectedVerses);
        String title = getAppDefinition().getReferenceTitle(getCollection(), reference);
        selectedTextListener.showTextOnImage(reference, text, title);
        clearSelection();
    }

    public void updateImageLayout() {
        if (hasTopImage()) {
            Drawable drawable = getTopImageView().getDrawable();
            layoutImage(getTopImageView(), drawable);
            getTopImageView().requestLayout();
        }
    }

    public void hideTextContent() {
        textHidden = true;
        displayPageInViewer();
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public void highlightVerse(String elementId, String color, int mode, boolean applyColor) {
        if (applyColor) {
            runScript("(function colorElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  el.style.backgroundColor = '"
                    + color + "';  i++;  el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
        }
        if (mode != 0) {
            highlightMode = mode;
            scrollToElement(elementId);
            if (getConfig().getLayoutMode() == LayoutMode.TWO_PANE && StringUtils.isVerseId(elementId)) {
                String verseId = StringUtils.getVerseId(elementId);
                ScrollPosition position = new ScrollPosition(verseId);
                scrollListener.onScrollPositionChanged(position, collectionId);
            }
        }
    }

    /**
     * Existing highlights on the selected verses are removed from the page and the view before the
     * new colour is added, drawn and saved. removeHighlights walks selectedVerses, so it must run
     * before the selection is cleared.
     */
    public void highlightSelection(int color) {
        if (currentPage != null) {
            deselectAll();
            removeHighlights();
            getLibrary().getAnnotationHistory().recordState(currentPage, this.selectedVerses);
            AnnotationList highlights = currentPage.addHighlights(this.selectedVerses, color, DateUtils.now());
            for (Object item : this.selectedVerses) {
                runScript("highlightElements('" + ((SelectedVerse) item).getId() + "', " + color + ");");
            }
            this.selectedVerses.clear();
            saveHighlights(highlights);
        }
    }

    public void refreshPage() {
        saveScrollPosition();
        displayPageInViewer();
        hideLoading();
    }

    public String getPageTitle() {
        Chapter page = currentPage;
        String chapterTitle = page != null ? page.getTitle() : "";
        return getLibrary().getBookTitle(getCollection(), getBook()) + " " + chapterTitle;
    }

    public void invalidateImage() {
        View view = largeImageView;
        if (view != null) {
            view.postInvalidateDelayed(50L);
        }
    }

    /**
     * Media is paused before release. Nulling webView makes later runScript calls do nothing.
     */
    public void releaseWebView() {
        if (webView != null) {
            pauseMedia();
            webView.release();
            webView = null;
        }
    }

    public void removeSelectedHighlights() {
        if (currentPage != null) {
            deselectAll();
            deleteAnnotations(removeHighlights());
        }
        selectedVerses.clear();
    }

    public BookCollection getCollection() {
        AppDefinition appDefinition = getAppDefinition();
        if (appDefinition != null) {
            BookCollection collection = appDefinition.getCollection(collectionId);
            return collection == null ? getAppDefinition().getMainCollection() : collection;
        }
        return null;
    }

    /**
     * The host activity must implement all of the listener interfaces used by this fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * Picture mode depends on orientation, so only picture books rebuild their layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("Configuration", "Configuration changed");
        if (Book.isPictureBook(getBook())) {
            // change layout to match new configuration
            buildLayout();
        }
    }

    /**
     * Arguments are read before registerFragment and buildLayout. selectedVerses exists before the
     * layout is built. Saved state restores the position id, hidden text and quiz question.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prepareView();
        Bundle args = getArguments();
        if (args != null) {
            bookId = args.getString(ARG_BOOK_ID);
            collectionId = args.getString(ARG_BOOK_COLLECTION_ID);
            pageIndex = args.getInt(ARG_PAGE_INDEX, 0);
            setPaneIndex(args.getInt(ARG_PANE_ID, 0));
        }
        registerFragment();
        log("onCreateView " + args);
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

    /**
     * The scroll position is captured before the web view pauses.
     */
    @Override
    public void onPause() {
        log("onPause");
        saveScrollPosition();
        hideLoading();
        pauseViewer();
        pauseBloomPlayer();
        super.onPause();
    }

    @Override
    public void onResume() {
        log("onResume");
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

    public void pauseImageAnimation() {
        KenBurnsView view = largeImageView;
        if (view != null) {
            view.pause();
        }
    }

    /**
     * Reapplies the configured font size when this page becomes visible, if it differs from the
     * size last applied here.
     */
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

    public void resumeImageAnimation() {
        KenBurnsImageView view = largeImageView;
        if (view != null) {
            view.resume();
        }
    }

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
     * The script clears the browser selection after reading it, and reports through
     * JsInterface.retrievedSelectedText.
     */
    public void retrieveSelectedText(int action) {
        runScript("(function retrieveSelectedText() {     var text = \"\";    if (window.getSelection) {        text = window.getSelection().toString();    }    else if (document.selection && document.selection.type != \"Control\") {        text = document.selection.createRange().text;    }    JsInterface.retrievedSelectedText(text, "
                + action
                + ");    if (window.getSelection) {        window.getSelection().removeAllRanges();    }    else if (document.selection && document.selection.type != \"Control\") {        document.selection.empty();    } })()");
    }

    public void addSectionHeadingPosition(String elementId, String top, String bottom) {
        PositionIndex positions = sectionPositions;
        if (positions != null) {
            positions.addPosition(elementId, StringUtils.getFirstNumber(top));
        }
    }

    public interface OnPageLoadedListener {
        void onPageLoaded();
    }

    public interface OnScrollPositionChangedListener {
        void onScrollPositionChanged(ScrollPosition position, String collectionId);
    }

    public interface OnVerseSelectedListener {
        void onVerseSelected(String verseId);
    }

    public interface OnSelectedTextListener {
        void closeSelectionMenu();

        void searchText(String selectedText);

        void showTextOnImage(Reference reference, String text, String title);

        void selectPane(int pane);

        void addNote(BookCollection collection, Book book, Chapter page, ItemRange selectedVerses);

        void onSelectionCleared();

        boolean showSelectionMenu(BookCollection collection, boolean hasBookmark);

        void onSelectionChanged(int pane);
    }

    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Ignore scale events arriving within 100 ms of the last font size change
            if (System.currentTimeMillis() - lastScaleTime > 100L) {
                // Each event gives only a direction. Factor 1.04 → 104 → one step larger; 0.97 →
                // 97 → one step smaller; exactly 1.0 changes nothing, but the listener is still
                // notified.
                int percentChange = (int) (detector.getScaleFactor() * 100.0F);
                AppConfig config = getConfig();
                if (percentChange > 100) {
                    config.increaseFontSize();
                    setFontSize(config.getFontSize());
                } else if (percentChange < 100) {
                    config.decreaseFontSize();
                    setFontSize(config.getFontSize());
                }
                fontSizeListener.onFontSizeChanged();
                lastScaleTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    /**
     * The field chapter holds the Book and pageIndex holds the selected tab index. page is null
     * for an introduction, and displayPage then holds the introduction chapter.
     */
    private static class PageRequest {
        private final Book chapter;
        private final Chapter page;
        private final Chapter displayPage;
        private final int pageIndex;
        private final boolean reloadNeeded;
        private final boolean restricted;

        PageRequest(Book chapter, Chapter page, Chapter displayPage, int pageIndex, boolean reloadNeeded, boolean restricted) {
            this.chapter = chapter;
            this.page = page;
            this.displayPage = displayPage;
            this.pageIndex = pageIndex;
            this.reloadNeeded = reloadNeeded;
            this.restricted = restricted;
        }
    }

    public static class ZoomTransitionGenerator implements TransitionGenerator {
        private long duration;
        private Interpolator interpolator;
        private Transition lastTransition;
        private KenBurnsSettings settings = null;

        public ZoomTransitionGenerator(KenBurnsSettings settings, long duration) {
            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setSettings(settings);
        }

        // Largest rectangle with the viewport's aspect ratio that fits in the drawable
        private RectF getMaxCrop(RectF drawableBounds, RectF viewport) {
            // The first branch uses the full drawable height and the second the full width.
            // Example: a drawable 1000 high and a 500 × 500 viewport give a 1000 × 1000 crop in
            // the first branch.
            if (RectUtils.getRectRatio(drawableBounds) > RectUtils.getRectRatio(viewport)) {
                float width = drawableBounds.height() / viewport.height() * viewport.width();
                float height = drawableBounds.height();
                return new RectF(0.0F, 0.0F, width, height);
            }
            float width = drawableBounds.width();
            float height = drawableBounds.width() / viewport.width() * viewport.height();
            return new RectF(0.0F, 0.0F, width, height);
        }

        // Values between 0 and 2 are fractions of the image size, others are pixels
        private RectF getCropRect(RectF drawableBounds, RectF viewport, RectF maxCrop, ImageRect rect) {
            // x, y and width become image pixels using the settings size, which loadTopImage sets
            // to intrinsic size times density. They are then scaled to drawable pixels. The crop
            // keeps maxCrop's aspect ratio, scaled so its width matches the requested width. Left
            // and top are clamped so the crop stays inside the drawable, and a crop larger than
            // the drawable starts at 0. Example: settings width 1000, drawable 2000 wide (scaleX
            // 2.0), maxCrop 2000 × 1000, x 0.25, width 0.5. That gives x 250, width 500, scale
            // 1000 / 2000 = 0.5, crop 1000 × 500 and left min(500, 1000) = 500.
            float rectX = rect.x;
            // Exactly 0, and 2 or more, are taken as pixels; 1.0 is the full image size.
            int x = rectX > 0.0 && rectX < 2.0 ? (int) (rectX * settings.getWidth()) : (int) rectX;
            float rectWidth = rect.width;
            int width = rectWidth > 0.0 && rectWidth < 2.0 ? (int) (rectWidth * settings.getWidth()) : (int) rectWidth;
            float rectY = rect.y;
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
        public Transition generateNextTransition(RectF drawableBounds, RectF viewport) {
            RectF endRect;
            RectF startRect;
            if (settings != null) {
                RectF maxCrop = getMaxCrop(drawableBounds, viewport);
                startRect = getCropRect(drawableBounds, viewport, maxCrop, settings.getStart());
                endRect = getCropRect(drawableBounds, viewport, maxCrop, settings.getEnd());
            } else {
                startRect = null;
                endRect = null;
            }
            return lastTransition = new Transition(startRect, endRect, duration, interpolator);
        }

        /**
         * This dereferences settings directly, so it needs non-null settings.
         */
        @Override
        public RectF getInitialRect(RectF drawableBounds, RectF viewport) {
            return getCropRect(drawableBounds, viewport, getMaxCrop(drawableBounds, viewport), settings.getStart());
        }

        public void setSettings(KenBurnsSettings settings) {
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
