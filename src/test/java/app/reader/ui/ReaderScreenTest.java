/*
 * Robolectric tests of the reading screen, plus static helpers that the other screen tests share.
 * Nothing is rendered, so the helpers work through Robolectric shadows. Pages are read back from a
 * web view shadow's last loadDataWithBaseURL, and taps are faked by calling the web view client's
 * shouldOverrideUrlLoading with a link. The waitFor methods poll the main looper up to 300 times,
 * sleeping 20 ms each time. On timeout they return what they last saw rather than failing, which
 * leaves the checks to the callers. startLauncher must be used to create the activity, because it
 * also clears FileProvider's static cache between tests.
 */
package app.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.landatro.cache.LayoutPagerAdapter;
import app.landatro.cache.LayoutTabsFragment;
import app.landatro.cache.TwoPaneFragment;
import app.datamanager.MainActivity;
import app.datamanager.ReaderApplication;
import app.datamanager.TestDefinition;
import app.media.MediaIds;
import app.pager.PlaylistSource;
import app.reader.R;
import app.scripture.Element;
import app.xml.export.LayoutMode;

/**
 * The reading screen as the launcher opens it on the sample app: John in the World English Bible
 * (C01) and the King James Version (C02).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreenTest {

    @Test
    public void showsChapterOneAndASwipeMovesToChapterTwo() throws Exception {
        MainActivity activity = startLauncher();
        // The default definition opens one pane, so a single pager is expected.
        List<CustomViewPager> pagers = waitForPagers(activity, 1);
        assertEquals("single-pane layout", 1, pagers.size());
        CustomViewPager pager = pagers.get(0);
        assertTrue(pageText(pager).contains("1 In the beginning was the Word"));

        // Setting the item directly skips the touch path that drag exercises.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        String second = waitForPageText(pager, "wedding in Cana");
        assertTrue(second, second.contains("2 Jesus also was invited"));
    }

    @Test
    public void twoPaneLayoutShowsBothCollectionsSideBySide() throws Exception {
        // Switches the definition's default layout to two panes before the launcher starts.
        TestDefinition.load("<layouts default=\"single\">", "<layouts default=\"two\">");
        MainActivity activity = startLauncher();
        List<CustomViewPager> pagers = waitForPagers(activity, 2);
        assertEquals(2, pagers.size());
        String left = waitForPageText(pagers.get(0), "In the beginning");
        String right = waitForPageText(pagers.get(1), "In the beginning");
        assertTrue(left, left.contains("Without him, nothing was made"));
        assertTrue(right, right.contains("without him was not any thing made"));

        // A swipe in either pane brings the other to the same chapter.
        CustomViewPager web = pagers.get(0);
        CustomViewPager kjv = pagers.get(1);
        // Direction -1 drags to the next page; the other pane must follow to chapter two in its
        // own wording.
        drag(web, -1);
        assertEquals(1, web.getCurrentItem());
        assertTrue(pageText(kjv), waitForPageText(kjv, "marriage in Cana").contains("marriage in Cana"));
        drag(kjv, 1);
        assertTrue(pageText(web), waitForPageText(web, "In the beginning").contains("In the beginning"));
        drag(kjv, -1);
        assertTrue(pageText(web), waitForPageText(web, "wedding in Cana").contains("wedding in Cana"));
        assertEquals(1, kjv.getCurrentItem());

        // So do the audio bar's previous and next chapter.
        AudioReaderFragment reader = (AudioReaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The audio bar's chapter buttons are found by their drawable ids.
        ChapterAudioTest.barButton(reader, app.datamanager.DrawableIds.ic_chapter_previous).performClick();
        assertTrue(pageText(kjv), waitForPageText(kjv, "In the beginning").contains("In the beginning"));
        ChapterAudioTest.barButton(reader, app.datamanager.DrawableIds.ic_chapter_next).performClick();
        assertTrue(pageText(kjv), waitForPageText(kjv, "marriage in Cana").contains("marriage in Cana"));

        // A book that the other collection lacks shows in one pane: the quiz, and a song of the song book.
        tapLink(ContentsScreenTest.openContents(activity, "John Quiz"), "I-4");
        pagers = waitForPagers(activity, 1);
        assertEquals(1, pagers.size());
        assertTrue(pageText(pagers.get(0)), waitForPageText(pagers.get(0), "sent from God").contains("sent from God"));
        tapLink(ContentsScreenTest.openContents(activity, "Songs"), "I-5");
        // Clicks the first song in the song list that "I-5" opened.
        ScreensTest.songList(activity).performItemClick(null, 0, 0);
        pagers = waitForPagers(activity, 1);
        assertEquals(1, pagers.size());
        assertTrue(pageText(pagers.get(0)), waitForPageText(pagers.get(0), "Morning Song").contains("Morning Song"));

        // 3 John from the contents: a drag on its one page leaves both panes on it.
        tapLink(ContentsScreenTest.openContents(activity, "3 John"), "I-2");
        pagers = waitForPagers(activity, 2);
        waitForPageText(pagers.get(1), "wellbeloved Gaius");
        // The book has one page, so a drag toward the next page has nowhere to go and each pane
        // stays on it.
        drag(pagers.get(1), -1);
        drag(pagers.get(0), -1);
        assertTrue(pageText(pagers.get(1)), pageText(pagers.get(1)).contains("wellbeloved Gaius"));
        assertTrue(pageText(pagers.get(0)), pageText(pagers.get(0)).contains("Gaius the beloved"));

        // The split that a drag stores (30 % for the first pane) stays when a rotation builds the panes
        // again, which leaves one separator handle and its two grips; the handle takes the drag.
        reader = (AudioReaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Stores 30 as the landscape split before the rebuild that onConfigurationChanged
        // triggers; the first pane's weight then reads 30 / 100 = 0.3.
        reader.getThemeSettings().getLayoutSettings().getOrCreateForLayout(LayoutMode.TWO_PANE).getSettings().setInt("size-landscape", 30);
        reader.onConfigurationChanged(reader.getResources().getConfiguration());
        pagers = waitForPagers(activity, 2);
        assertEquals(0.3f, ((android.widget.LinearLayout.LayoutParams) pagers.get(0).getLayoutParams()).weight, 0.001f);
        ViewGroup frame = activity.findViewById(app.datamanager.ViewIds.textFrame);
        List<View> grips = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) {
            // Only the separator handle and its two grips have touch listeners among the text
            // frame's children, so there must be exactly 3.
            if (Shadows.shadowOf(frame.getChildAt(i)).getOnTouchListener() != null) {
                grips.add(frame.getChildAt(i));
            }
        }
        assertEquals(3, grips.size());
        // The first listener-bearing child must accept an ACTION_DOWN at (5, 5) by returning true.
        assertTrue(grips.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    /**
     * A finger dragged across half the pager, to the next page (direction -1) or the previous (1).
     */
    static void drag(CustomViewPager pager, int direction) throws Exception {
        long time = android.os.SystemClock.uptimeMillis();
        int width = pager.getWidth();
        // The finger starts at 90 % of the width for the next page and at 10 % for the previous
        // one. With a width of 1000 and direction -1, it starts at x = 900, moves 80 per step to x
        // = 100 at step 10, and lifts there at 220 ms.
        int x = direction < 0 ? width * 9 / 10 : width / 10;
        int y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x + direction * step * width * 8 / 100, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x + direction * width * 8 / 10, y, 0));
        // A drawn frame ends the pager's settling: it is idle on its page.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The pager's scroll is computed twice after the clock has advanced, so its settling can
        // finish.
        pager.computeScroll();
        pager.computeScroll();
        // The 30 idles, about 600 ms of sleeps plus looper drains, let the new page's fragment
        // load its content.
        for (int i = 0; i < 30; i++) {
            idle();
        }
    }

    @Test
    public void selectingAVerseAndChoosingCopyPutsItsTextOnTheClipboard() throws Exception {
        MainActivity activity = startLauncher();
        CustomViewPager pager = waitForPagers(activity, 1).get(0);
        waitForPageText(pager, "In the beginning");
        ChapterFragment page = ((PlaylistSource) pager.getAdapter()).getCurrentFragment();
        List<WebView> webViews = new ArrayList<>();
        collect(page.getView(), WebView.class, webViews);
        WebView webView = webViews.get(0);
        // Verse 3 ends with words of Jesus, a nested marker inside them; the markers go and leave the spaces around them.
        for (Element element : ((ReaderApplication) activity.getApplication()).getAppState().findBookByCode("C01").findEntry("JHN").getChapter(1).getElements()) {
            if (element.getValue().startsWith("All things were made")) {
                element.appendValue("He \\wj said \\+nd Lord\\+nd*\\wj* and");
            }
        }
        // A tap on verse 3 makes the page load "SELECT-3", as its onClickText script does.
        Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "SELECT-3");
        idle();

        ImageButton copy = null;
        List<ImageButton> buttons = new ArrayList<>();
        // Looks at every ImageButton in the window; the last one that is shown and was made from
        // the copy icon wins.
        collect(activity.getWindow().getDecorView(), ImageButton.class, buttons);
        for (ImageButton button : buttons) {
            if (button.isShown() && Shadows.shadowOf(button.getDrawable()).getCreatedFromResId() == MediaIds.ic_copy_text) {
                copy = button;
            }
        }
        assertNotNull("the text-select bar offers copy", copy);
        copy.performClick();
        idle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The markers are removed and the spaces around them kept, so "He \wj said \+nd
        // Lord\+nd*\wj* and" must copy as "He said Lord and"; the check on "In the beginning"
        // shows verse 1 was not copied.
        assertTrue(copied, copied.contains("All things were made through him.") && copied.contains("He said Lord and"));
        assertFalse(copied, copied.contains("In the beginning"));
    }

    @Test
    public void layoutChooserSwitchesToTwoPanes() throws Exception {
        MainActivity activity = startLauncher();
        assertEquals(1, waitForPagers(activity, 1).size());
        activity.onChangeViewerClicked();
        LayoutTabsFragment chooser = null;
        // The chooser replaces the reader in the container asynchronously, so the loop polls until
        // it is there and has a view.
        for (int i = 0; i < 300 && (chooser == null || chooser.getView() == null); i++) {
            idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            chooser = fragment instanceof LayoutTabsFragment ? (LayoutTabsFragment) fragment : null;
        }
        assertNotNull("the layout chooser opens", chooser);
        List<ViewPager> tabs = new ArrayList<>();
        collect(chooser.getView(), ViewPager.class, tabs);
        LayoutPagerAdapter layouts = (LayoutPagerAdapter) tabs.get(0).getAdapter();
        List<com.google.android.material.tabs.TabLayout> tabLayouts = new ArrayList<>();
        collect(chooser.getView(), com.google.android.material.tabs.TabLayout.class, tabLayouts);
        for (int i = 0; i < layouts.getCount(); i++) {
            // Each tab shows its layout's word, cut out of a placeholder picture.
            assertTrue(tabLayouts.get(0).getTabAt(i).getIcon() instanceof android.graphics.drawable.BitmapDrawable);
            // The chooser's pager moves to the tab whose layout is two-pane; the loop also checks
            // every tab's icon.
            if (layouts.getModeAt(i) == LayoutMode.TWO_PANE) {
                tabs.get(0).setCurrentItem(i);
            }
        }
        idle();
        // The tab's first pane picks the King James Version (C02) from its dialog.
        Fragment twoPanes = null;
        for (Fragment tab : chooser.getChildFragmentManager().getFragments()) {
            // Keeps the last TwoPaneFragment among the chooser's children.
            twoPanes = tab instanceof TwoPaneFragment ? tab : twoPanes;
        }
        // "I-0" opens the first pane's collection dialog, found afterwards by its tag.
        tapLink(twoPanes, "I-0");
        idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Layout-Dialog");
        String list = loadedHtml(dialog);
        assertTrue(list, list.indexOf("World English Bible") < list.indexOf("King James Version"));
        // "I-1" is the second entry; the order check above makes it the King James Version.
        tapLink(dialog, "I-1");
        idle();
        // Going back leaves the chooser, and the reader is rebuilt with the chosen layout.
        activity.getOnBackPressedDispatcher().onBackPressed();

        List<CustomViewPager> pagers = waitForPagers(activity, 2);
        assertEquals(2, pagers.size());
        // The first pane now shows C02's wording.
        assertTrue(waitForPageText(pagers.get(0), "In the beginning").contains("without him was not any thing made"));
    }

    @Test
    public void pinchZoomEnlargesTheTextOfTheNextPageShown() throws Exception {
        MainActivity activity = startLauncher();
        CustomViewPager pager = waitForPagers(activity, 1).get(0);
        waitForPageText(pager, "In the beginning");
        int size = ((app.media.AppContext) activity.getApplication()).getSettings().getApp().getFontSizeLevel();
        WebView view = webView(((PlaylistSource) pager.getAdapter()).getCurrentFragment());
        long time = android.os.SystemClock.uptimeMillis();
        // The first finger goes down at (100, 300). The second joins as pointer index 1, which is
        // why its action carries the shifted index. The fingers then spread from 200 apart to 300,
        // 400, 500, 600 and 700 apart in 150 ms steps.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(twoFingers(time + step * 150, MotionEvent.ACTION_MOVE, 200 + step * 100));
            Thread.sleep(120);
        }
        idle();
        // The zoom is read back from the app's stored font size level, not from the page.
        int zoomed = ((app.media.AppContext) activity.getApplication()).getSettings().getApp().getFontSizeLevel();
        assertTrue(size + " then " + zoomed, zoomed > size);

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        waitForPageText(pager, "wedding in Cana");
        WebView next = webView(((PlaylistSource) pager.getAdapter()).getCurrentFragment());
        String script = Shadows.shadowOf(next).getLastEvaluatedJavascript();
        // The next page shown must apply the new level by script, as "fontSize = '<level>px'".
        assertTrue(script, script != null && script.contains("fontSize = '" + zoomed + "px'"));
    }

    /**
     * Builds a two-finger touchscreen event with pointer ids 0 and 1, at x = 100 and x = 100 +
     * span, both at y = 300; with span 300 they are at 100 and 400.
     */
    private static MotionEvent twoFingers(long time, int action, int span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * span;
            coords[i].y = 300;
        }
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    public static MainActivity startLauncher() {
        forgetFileProviderRoots();
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * FileProvider keeps the folders it shares from in a static cache, which outlives a test's app
     * data folder: each test's start makes it read them again for its own.
     */
    private static void forgetFileProviderRoots() {
        try {
            // Reaches FileProvider's private static cache by reflection; if the field is missing,
            // the failure surfaces as an AssertionError.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static List<CustomViewPager> waitForPagers(MainActivity activity, int count) throws Exception {
        List<CustomViewPager> pagers = new ArrayList<>();
        // The list is cleared each round so it holds only the current screen's pagers. Pagers are
        // collected only while the container holds an AudioReaderFragment with a view. The loop
        // stops once count is reached, so waiting for 1 with two panes up returns 2, which
        // callers' size checks then catch.
        for (int i = 0; i < 300 && pagers.size() < count; i++) {
            idle();
            pagers.clear();
            Fragment reader = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (reader instanceof AudioReaderFragment && reader.getView() != null) {
                collect(reader.getView(), CustomViewPager.class, pagers);
            }
        }
        return pagers;
    }

    public static String waitForPageText(CustomViewPager pager, String expected) throws Exception {
        String text = "";
        // Returns the last text read, even if it never contained expected.
        for (int i = 0; i < 300 && !text.contains(expected); i++) {
            idle();
            text = pageText(pager);
        }
        return text;
    }

    public static String pageText(CustomViewPager pager) {
        ChapterFragment page = ((PlaylistSource) pager.getAdapter()).getCurrentFragment();
        assertNotNull("the pager shows a chapter page", page);
        // Script and style blocks go first; the \1 backreference makes each end at its own closing
        // tag. Then each tag becomes a space and runs of white space collapse, so
        // "<p><b>1</b>&nbsp;In</p>" becomes " 1 In ".
        return loadedHtml(page).replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ")
                .replace("&nbsp;", " ").replaceAll("\\s+", " ");
    }

    /**
     * The HTML last loaded into a web view of the fragment; empty before its view or page exists.
     */
    public static String loadedHtml(Fragment fragment) {
        List<WebView> webViews = new ArrayList<>();
        if (fragment.getView() != null) {
            collect(fragment.getView(), WebView.class, webViews);
        }
        // The first web view in tree order that holds loaded data supplies the result.
        for (WebView webView : webViews) {
            ShadowWebView.LoadDataWithBaseURL loaded = Shadows.shadowOf(webView).getLastLoadDataWithBaseURL();
            if (loaded != null && loaded.data != null) {
                return loaded.data;
            }
        }
        return "";
    }

    /**
     * Each image the page names opens from the assets, the base of the app's pages.
     */
    public static void assertImagesInAssets(String html) throws Exception {
        // Matches a .png path after src=" or url('. The asset prefix is stripped so that open()
        // takes an asset-relative path and throws if the file is absent. At least one image must
        // be found.
        java.util.regex.Matcher image = java.util.regex.Pattern.compile("(?:src=\"|url\\(')([^\"']+\\.png)").matcher(html);
        int count = 0;
        for (; image.find(); count++) {
            String path = image.group(1).replace("file:///android_asset/", "");
            org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(path).close();
        }
        assertTrue(html, count > 0);
    }

    /**
     * Depth-first, with each parent before its children, so index 0 of the result is the outermost
     * match.
     */
    public static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /**
     * A tap on the drawer's item with this title.
     */
    public static void openDrawerItem(MainActivity activity, String title) {
        android.view.Menu menu = ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the title as a CharSequence; the first item with the title is
            // fired.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    public static void idle() throws InterruptedException {
        // The sleep gives background threads real time to post their results before the main
        // looper runs what is queued.
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A tap on a link of the fragment's web page, as a page-loading request reaches its client.
     */
    public static void tapLink(Fragment fragment, String url) {
        List<WebView> webViews = new ArrayList<>();
        collect(fragment.getView(), WebView.class, webViews);
        // Passes a request object to the client, where the other helpers here pass the bare link
        // string.
        Shadows.shadowOf(webViews.get(0)).getWebViewClient().shouldOverrideUrlLoading(webViews.get(0), request(url));
    }

    /**
     * The first page's web view loads this link once John 1 shows, as its scripts do for a tap or
     * a selection ("SELECT-3").
     */
    public static ChapterFragment tapFirstPage(MainActivity activity, String link) throws Exception {
        CustomViewPager pager = waitForPagers(activity, 1).get(0);
        // Waiting for John 1's text makes sure the page's web view exists before the link is
        // delivered.
        waitForPageText(pager, "In the beginning");
        ChapterFragment page = ((PlaylistSource) pager.getAdapter()).getCurrentFragment();
        WebView view = webView(page);
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        idle();
        return page;
    }

    public static WebView webView(Fragment fragment) {
        List<WebView> webViews = new ArrayList<>();
        collect(fragment.getView(), WebView.class, webViews);
        return webViews.get(0);
    }

    /**
     * A page-loading request for a tapped link.
     */
    public static WebResourceRequest request(String url) {
        // The request reports a main-frame GET made by a gesture, not a redirect, and with no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    /**
     * The screen of this type once it shows in the launcher's container, or null.
     */
    public static <T extends Fragment> T waitForFragment(MainActivity activity, Class<T> type) throws Exception {
        // The container is checked before idling, so a screen already shown returns at once; after
        // 300 polls the result is null.
        for (int i = 0; i < 300; i++) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
            idle();
        }
        return null;
    }
}
