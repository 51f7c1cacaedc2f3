/*
 * Robolectric tests that start the reading app and check what its secondary screens do. They cover
 * a text-on-image picture that is rendered, saved and rendered again after cropping, and each
 * selection pop-up action reaching the clipboard, a share intent, text on image or search. They
 * also open a song from the song book's tab list, keep a checkbox ticked across a relaunch and
 * open the about screen from a bottom-bar tap. Each test starts the launcher through
 * ReaderScreenTest helpers and polls with idle() until fragments, pagers or loaded HTML appear.
 * The WebView's JavaScript side is played by calling the shadow's WebViewClient and the registered
 * bridge directly.
 */
package app.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.datamanager.DrawableIds;
import app.datamanager.MainActivity;
import app.datamanager.ReaderApplication;
import app.datamanager.TestDefinition;
import app.pager.PlaylistSource;
import app.reader.R;
import app.scripture.BibleSession;
import app.scripture.LookupOptions;

/**
 * The screens opened from the reading screen's selections, its links and the menus: text on
 * image, the selection pop-up, a song book's tabs, the checkbox page and the bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Verse selection is entered by tapping the first page with "SELECT-3". The test then answers
     * the renderer page's script by hand and checks both the saved PNG and the crop round trip.
     */
    @Test
    public void selectedVersesAreRenderedOnThePictureAndTheResultIsSaved() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ChapterFragment page = ReaderScreenTest.tapFirstPage(activity, "SELECT-3");
        ImageButton textOnImage = null;
        List<ImageButton> buttons = new ArrayList<>();
        ReaderScreenTest.collect(activity.getWindow().getDecorView(), ImageButton.class, buttons);
        for (ImageButton button : buttons) {
            // Only a shown button whose drawable came from DrawableIds.textOnImage counts; if
            // several match, the last one found wins.
            if (button.isShown() && Shadows.shadowOf(button.getDrawable()).getCreatedFromResId() == DrawableIds.textOnImage) {
                textOnImage = button;
            }
        }
        assertNotNull("the text-select bar offers text on image", textOnImage);
        textOnImage.performClick();

        TextOnImageFragment screen = ReaderScreenTest.waitForFragment(activity, TextOnImageFragment.class);
        assertNotNull("the text-on-image screen opens", screen);
        TextImageRenderer renderer = screen.getRenderer();
        // The renderer holds the script it will run once its page loads, so checking it first
        // shows that the verse text, its reference and the picture's base64 data are all embedded.
        String script = TextImageRenderer.getPendingScript(renderer);
        assertTrue(script, script.contains("All things were made through him."));
        assertTrue(script, script.contains("John 1:3"));
        assertTrue("the picture goes too", script.contains("png;base64,iVBOR"));

        // The page finishes loading, runs the script and answers as its renderAsync does.
        WebView view = (WebView) TextImageRenderer.getRenderer(renderer);
        // Firing onPageFinished by hand is what makes the renderer evaluate its pending script;
        // the next assertion proves it ran exactly that string.
        Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, "");
        assertEquals(script, Shadows.shadowOf(view).getLastEvaluatedJavascript());
        // The request id is read out of the script's onRenderError call so the faked result
        // carries the same id the script itself would report.
        Matcher id = Pattern.compile("onRenderError\\('(\\d+)'\\)").matcher(script);
        assertTrue(id.find());
        // A 300 by 300 solid blue PNG lets the saved file be checked by its size and by its centre
        // pixel, getPixel(150, 150), which must be Color.BLUE.
        Bitmap rendered = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        rendered.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        rendered.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The result JSON carries requestId, textHeight and imageData as a data URL; NO_WRAP keeps
        // line breaks out of the base64 text.
        String result = new JSONObject().put("requestId", Integer.parseInt(id.group(1))).put("textHeight", 2)
                .put("imageData", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).toString();
        // The bridge is found under its registered name "RendererBridge", and onRenderResult is
        // invoked through reflection with setAccessible; the JSON is URI-encoded before it is
        // passed.
        Object bridge = Shadows.shadowOf(view).getJavascriptInterface("RendererBridge");
        Method onRenderResult = bridge.getClass().getDeclaredMethod("onRenderResult", String.class);
        onRenderResult.setAccessible(true);
        onRenderResult.invoke(bridge, Uri.encode(result));
        // Idling lets work posted by the bridge finish before saveImage runs.
        ReaderScreenTest.idle();

        // One save must post exactly one notification and write the picture into the app's
        // external pictures directory under the name "C01.JHN.1.3.png".
        screen.saveImage();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("the save is told of", 1, Shadows.shadowOf(notifications).size());
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "C01.JHN.1.3.png");
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(saved.getPath(), picture);
        assertEquals(300, picture.getWidth());
        assertEquals(Color.BLUE, picture.getPixel(150, 150));

        // Cropping the picture puts the text on the cropped picture.
        assertNotNull("the bar offers crop", Shadows.shadowOf(activity).getOptionsMenu().findItem(304));
        // Menu item 304 opens the crop screen, and item 305 there leads back to text on image with
        // a background file ending in "cropped.jpg", whose pending script then embeds JPEG data.
        Shadows.shadowOf(activity).clickMenuItem(304);
        assertNotNull("the crop screen opens", ReaderScreenTest.waitForFragment(activity, CropFragment.class));
        Shadows.shadowOf(activity).clickMenuItem(305);
        screen = ReaderScreenTest.waitForFragment(activity, TextOnImageFragment.class);
        assertTrue(screen.getBackgroundFile(), screen.getBackgroundFile().endsWith("cropped.jpg"));
        script = TextImageRenderer.getPendingScript(screen.getRenderer());
        assertTrue("the cropped picture goes", script.contains("jpeg;base64,"));
    }

    @Test
    public void eachSelectionPopupChoiceDoesItsAction() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        // The icons are in action order: copy, share, text on image and search for actions 1 to 4,
        // read as icons[action - 1].
        int[] icons = {app.common.R.drawable.ic_copy, app.common.R.drawable.ic_share, R.drawable.ic_text_on_image,
                app.common.R.drawable.ic_search};
        // Each pass taps the page again, so the pop-up is shown anew for every action; actions 3
        // and 4 press back to leave the screen they opened.
        for (int action = 1; action <= 4; action++) {
            // Text selected in the page makes it load "TEXT-SELECTED-x-y"; the pop-up shows.
            ChapterFragment page = ReaderScreenTest.tapFirstPage(activity, "TEXT-SELECTED-40-80");
            PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            View choice = null;
            ViewGroup row = (ViewGroup) popup.getContentView();
            // Each child of the pop-up row is a group whose first child is the icon; the last
            // child whose icon resource matches is chosen.
            for (int i = 0; i < row.getChildCount(); i++) {
                ImageView icon = (ImageView) ((ViewGroup) row.getChildAt(i)).getChildAt(0);
                if (Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() == icons[action - 1]) {
                    choice = row.getChildAt(i);
                }
            }
            assertNotNull("the pop-up offers choice " + action, choice);
            choice.performClick();
            // Clicking a choice only asks the page's script for the selection, passing the action
            // number; action 2, for example, must produce "JsInterface.retrievedSelectedText(text,
            // 2)".
            String script = Shadows.shadowOf(ReaderScreenTest.webView(page)).getLastEvaluatedJavascript();
            assertTrue(script, script.contains("JsInterface.retrievedSelectedText(text, " + action + ")"));
            // The page's script hands back the selected text.
            page.retrievedSelectedText("the light of men", action);
            ReaderScreenTest.idle();
            if (action == 1) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                assertEquals("the light of men", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            } else if (action == 2) {
                // The started intent holds the send intent under EXTRA_INTENT, and its EXTRA_TEXT
                // must contain the selection.
                Intent share = Shadows.shadowOf(activity).getNextStartedActivity();
                Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
                assertTrue(String.valueOf(sent), sent.getStringExtra(Intent.EXTRA_TEXT).contains("the light of men"));
            } else if (action == 3) {
                TextOnImageFragment screen = ReaderScreenTest.waitForFragment(activity, TextOnImageFragment.class);
                assertEquals("the light of men", screen.getSubtext());
                // The text-on-image screen gets the selection as its subtext and the chapter
                // reference "John 1" as its text.
                assertEquals("John 1", screen.getText());
                activity.onBackPressed();
            } else {
                assertNotNull("the search screen opens", ReaderScreenTest.waitForFragment(activity, SearchFragment2.class));
                activity.onBackPressed();
            }
        }
    }

    @Test
    public void theSongBookOpensItsTabsAndASongOpensInTheReader() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        // The contents item "Songs" links to the book without a chapter.
        BibleSession library = ((ReaderApplication) activity.getApplication()).getAppState();
        // A LookupOptions of "C01.HYM" with no chapter opens the book's tabs instead of a chapter
        // page.
        activity.goToReference(library.getActiveBook(), new LookupOptions("C01.HYM"), 0);
        ListView songs = songList(activity);
        assertEquals(2, songs.getCount());
        // Position 1 picks the second of the two songs, whose page must show "Evening Song".
        songs.performItemClick(null, 1, 1);

        List<CustomViewPager> pagers = ReaderScreenTest.waitForPagers(activity, 1);
        String text = ReaderScreenTest.waitForPageText(pagers.get(0), "Evening Song");
        assertTrue(text, text.contains("the fields are still"));
    }

    @Test
    public void aTickedCheckboxStaysTickedAfterARestart() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        CheckboxFragment checkboxes = openCheckboxPage(activity);
        String html = ReaderScreenTest.loadedHtml(checkboxes);
        assertTrue(html, html.contains("3 John"));
        assertTrue(html, html.contains("id=\"C-2\" onclick"));
        WebView view = ReaderScreenTest.webView(checkboxes);
        // A tap in the page is played as a URL load of "R-2"; the fragment answers by evaluating
        // changeCheckbox(2, true) for box 2.
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, ReaderScreenTest.request("R-2"));
        assertEquals("changeCheckbox(2, true);", Shadows.shadowOf(view).getLastEvaluatedJavascript());

        // The app starts again: the definition is read anew and the page is opened again.
        TestDefinition.load("</app-definition>", "</app-definition>");
        activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        html = ReaderScreenTest.loadedHtml(openCheckboxPage(activity));
        // After the relaunch, box C-2 is written as checked while C-1 still carries only its
        // onclick handler, so only the ticked box changed.
        assertTrue(html, html.contains("id=\"C-2\" checked"));
        assertTrue(html, html.contains("id=\"C-1\" onclick"));
    }

    @Test
    public void aBottomBarTapOnTheContentsScreenOpensItsScreen() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.waitForPagers(activity, 1);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Drawer item 1001 is expected to open the contents screen, as the following wait shows.
        drawer.getMenu().performIdentifierAction(1001, 0);
        ContentsFragment contents = ReaderScreenTest.waitForFragment(activity, ContentsFragment.class);
        List<BottomNavigationView> bars = new ArrayList<>();
        ReaderScreenTest.collect(contents.getView(), BottomNavigationView.class, bars);
        assertEquals("the contents screen has a bottom bar", 1, bars.size());
        // The second item of the bottom menu is "About".
        bars.get(0).setSelectedItemId(5001);

        AboutFragment about = ReaderScreenTest.waitForFragment(activity, AboutFragment.class);
        assertNotNull("the about screen opens", about);
        String html = "";
        // The loop polls for up to 300 idle rounds until the about screen's HTML has loaded; if it
        // never loads, html stays empty and the assertion fails, showing the empty string.
        for (int i = 0; i < 300 && html.isEmpty(); i++) {
            ReaderScreenTest.idle();
            html = ReaderScreenTest.loadedHtml(about);
        }
        assertTrue(html, html.contains("with a few songs"));
    }

    /**
     * The song list of the song book's tabs once it shows the sample's two songs.
     */
    static ListView songList(MainActivity activity) throws Exception {
        BookTabsFragment tabs = ReaderScreenTest.waitForFragment(activity, BookTabsFragment.class);
        assertNotNull("the song book's tabs open", tabs);
        List<ListView> lists = new ArrayList<>();
        // Lists are collected afresh each round so one added later is found, and polling stops
        // once the first list has at least two items or after 300 rounds.
        for (int i = 0; i < 300 && (lists.isEmpty() || lists.get(0).getCount() < 2); i++) {
            ReaderScreenTest.idle();
            lists.clear();
            ReaderScreenTest.collect(tabs.getView(), ListView.class, lists);
        }
        // If no list view ever appeared, this throws IndexOutOfBoundsException instead of
        // returning.
        return lists.get(0);
    }

    /**
     * Both launches of the checkbox test open the page the same way through this helper, which
     * fails the test if the fragment never appears.
     */
    private static CheckboxFragment openCheckboxPage(MainActivity activity) throws Exception {
        // The drawer's item "Reading record" is the document of collection C01.
        ReaderScreenTest.openDrawerItem(activity, "Reading record");
        CheckboxFragment checkboxes = ReaderScreenTest.waitForFragment(activity, CheckboxFragment.class);
        assertNotNull("the checkbox page opens", checkboxes);
        return checkboxes;
    }
}
