/*
 * Exercises annotations through the reading screen. Each test selects a verse by handing a SELECT
 * link to the first page and presses a selection-bar button found by its icon resource. It then
 * checks the page's script, the chapter's data, the drawer's annotation lists or an exported file.
 * The notes tests go through NoteEditorFragment by way of writeNote, and through the list opened
 * from the drawer, whose items are tapped as links such as I-0 and E-0. One test restarts by
 * finishing the launcher and reloading the unchanged definition, so what was saved must be read
 * back.
 */
package app.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.datamanager.AssistantActivity;
import app.datamanager.DrawableIds;
import app.datamanager.MainActivity;
import app.datamanager.TestDefinition;
import app.pager.PlaylistSource;
import app.reader.R;
import app.scripture.Chapter;
import app.widgets.SearchButton;

/**
 * Bookmarks, highlights and notes made from the selection bar of the sample app's reading screen
 * (John 1 in the World English Bible), and the notes list of the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest {

    @Test
    public void highlightInTheFirstColourShowsAndIsThereAfterARestart() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        // SELECT-2 selects verse 2 of John 1; the returned page is the one the highlight script
        // must run on.
        ChapterFragment page = ReaderScreenTest.tapFirstPage(activity, "SELECT-2");
        // The favourite icon opens the highlight colours.
        barButton(activity, DrawableIds.ic_favorite).performClick();
        ReaderScreenTest.idle();
        SearchButton firstColour = null;
        List<SearchButton> colours = new ArrayList<>();
        ReaderScreenTest.collect(activity.getWindow().getDecorView(), SearchButton.class, colours);
        // Colours are matched by tag 1 among shown buttons; if more than one matches, the last one
        // found is kept.
        for (SearchButton colour : colours) {
            if (colour.isShown() && Integer.valueOf(1).equals(colour.getTag())) {
                firstColour = colour;
            }
        }
        assertNotNull("the highlight bar offers colour 1", firstColour);
        firstColour.performClick();
        ReaderScreenTest.idle();
        // Colour 1 on verse 2 runs highlightElements('2', 1) in the page.
        assertEquals("highlightElements('2', 1);", Shadows.shadowOf(ReaderScreenTest.webView(page)).getLastEvaluatedJavascript());

        activity.finish();
        // The app loads its definition and books again, as it does when it starts.
        TestDefinition.load("<app-name>", "<app-name>");
        MainActivity restarted = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(restarted, 1).get(0);
        ReaderScreenTest.waitForPageText(pager, "In the beginning");
        String html = ReaderScreenTest.loadedHtml(((PlaylistSource) pager.getAdapter()).getCurrentFragment());
        // (?s) lets .* cross line breaks; verse 2's div must have a class ending in hlp1, the mark
        // of colour 1.
        assertTrue(html, html.matches("(?s).*<div id=\"2\" class=\"[^\"]*hlp1\">.*"));
    }

    @Test
    public void noteFromTheBarIsInTheNotesListAndOpensItsVerse() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.tapFirstPage(activity, "SELECT-3");
        // The copy icon opens the note editor for verse 3.
        barButton(activity, DrawableIds.ic_copy).performClick();
        writeNote(activity, "All things through him");
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        // Moving to the next page, John 2, leaves the verse, so the note's link has to bring it
        // back.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        ReaderScreenTest.waitForPageText(pager, "wedding in Cana");

        AnnotationsFragment notes = openNotesList(activity, "All things through him");
        // I-0 is the first list item; tapping it opens its verse.
        tap(notes, "I-0");
        pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        String opened = ReaderScreenTest.waitForPageText(pager, "In the beginning");
        // The verse label and text together show that John 1 is open again at verse 3.
        assertTrue(opened, opened.contains("3 All things were made through him"));
    }

    @Test
    public void noteEditedFromTheListKeepsItsPlaceWithTheNewText() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.tapFirstPage(activity, "SELECT-3");
        barButton(activity, DrawableIds.ic_copy).performClick();
        writeNote(activity, "First thought");
        AnnotationsFragment notes = openNotesList(activity, "First thought");
        // E-0 opens the first note for editing; the editor must show its old text, which writeNote
        // returns before replacing it.
        tap(notes, "E-0");
        assertEquals("First thought", writeNote(activity, "Second thought"));

        notes = waitForScreen(activity, AnnotationsFragment.class);
        String html = "";
        for (int i = 0; i < 300 && !html.contains("Second thought"); i++) {
            ReaderScreenTest.idle();
            html = ReaderScreenTest.loadedHtml(notes);
        }
        assertTrue(html, html.contains("Second thought"));
        // Neither the old text nor an element with id 1 may appear, so the edit has changed the
        // note instead of adding a second one.
        assertFalse("the note is changed, not added again", html.contains("First thought") || html.contains("id=\"1\""));
    }

    @Test
    public void bookmarkButtonAddsAndThenRemovesABookmark() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.tapFirstPage(activity, "SELECT-1");
        // Chapter 1 of the current book is read from the app state so its bookmarks can be checked
        // directly.
        Chapter chapter = ((AssistantActivity) activity.getApplication()).getAppState().getCurrentChapter().getChapter(1);
        barButton(activity, DrawableIds.ic_repeat_off).performClick();
        ReaderScreenTest.idle();
        // While verse 1 has no bookmark, the bar shows ic_repeat_off; one bookmark is then stored
        // under verse 1.
        assertEquals(1, chapter.getPageData().getBookmarks("1").size());

        // The bar shows the verse's bookmark as on; the same button removes it.
        ReaderScreenTest.tapFirstPage(activity, "SELECT-1");
        barButton(activity, DrawableIds.ic_repeat_on).performClick();
        ReaderScreenTest.idle();
        // With the bookmark removed, getBookmarks gives null rather than an empty list.
        assertEquals(null, chapter.getPageData().getBookmarks("1"));
    }

    @Test
    public void bookmarksListSortsByReferenceAndExportsInThatOrder() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        ReaderScreenTest.tapFirstPage(activity, "SELECT-1");
        barButton(activity, DrawableIds.ic_repeat_off).performClick();
        // Saved dates keep whole seconds: the second bookmark is the newer one.
        Thread.sleep(1100);
        ReaderScreenTest.tapFirstPage(activity, "SELECT-3");
        barButton(activity, DrawableIds.ic_repeat_off).performClick();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Menu id 2000 opens the bookmarks list, which starts sorted newest first.
        drawer.getMenu().performIdentifierAction(2000, 0);
        AnnotationsFragment bookmarks = waitForScreen(activity, AnnotationsFragment.class);
        String html = ReaderScreenTest.loadedHtml(bookmarks);
        assertTrue("newest first", html.indexOf("1:3") >= 0 && html.indexOf("1:3") < html.indexOf("1:1"));

        // Menu item 313 sorts by reference, putting 1:1 before 1:3.
        Shadows.shadowOf(activity).clickMenuItem(313);
        html = ReaderScreenTest.loadedHtml(bookmarks);
        assertTrue("by reference", html.indexOf("1:1") >= 0 && html.indexOf("1:1") < html.indexOf("1:3"));

        // Menu item 315 writes annotations.txt to the cache directory, starting with the app title
        // and a CRLF, in the list's current order, and starts an activity to share it.
        Shadows.shadowOf(activity).clickMenuItem(315);
        String exported = new String(Files.readAllBytes(new File(activity.getCacheDir(), "annotations.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.startsWith("Reader Sample\r\n"));
        assertTrue(exported, exported.indexOf("1:1") >= 0 && exported.indexOf("1:1") < exported.indexOf("1:3"));
        assertNotNull("the file is shared", Shadows.shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Types the text into the open note editor and presses OK; returns the text the editor showed.
     */
    private static String writeNote(MainActivity activity, String text) throws Exception {
        NoteEditorFragment editor = waitForScreen(activity, NoteEditorFragment.class);
        List<EditText> texts = new ArrayList<>();
        ReaderScreenTest.collect(editor.getView(), EditText.class, texts);
        // The editor's first text field and first button serve as the note text and OK.
        String shown = texts.get(0).getText().toString();
        texts.get(0).setText(text);
        List<Button> buttons = new ArrayList<>();
        ReaderScreenTest.collect(editor.getView(), Button.class, buttons);
        buttons.get(0).performClick();
        return shown;
    }

    private static AnnotationsFragment openNotesList(MainActivity activity, String expected) throws Exception {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Menu id 2002 opens the notes list, whose HTML is then polled until the expected note
        // shows.
        drawer.getMenu().performIdentifierAction(2002, 0);
        AnnotationsFragment notes = waitForScreen(activity, AnnotationsFragment.class);
        String html = "";
        for (int i = 0; i < 300 && !html.contains(expected); i++) {
            ReaderScreenTest.idle();
            html = ReaderScreenTest.loadedHtml(notes);
        }
        assertTrue(html, html.contains(expected));
        return notes;
    }

    /**
     * A tap on a list item or its menu makes the list load the link, as its script does.
     */
    private static void tap(AnnotationsFragment list, String link) {
        WebView view = ReaderScreenTest.webView(list);
        // Unlike the plan tests' tap, this passes a request built by ReaderScreenTest.request
        // rather than the bare link string.
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, ReaderScreenTest.request(link));
    }

    private static ImageButton barButton(MainActivity activity, int icon) {
        List<ImageButton> buttons = new ArrayList<>();
        ReaderScreenTest.collect(activity.getWindow().getDecorView(), ImageButton.class, buttons);
        for (ImageButton button : buttons) {
            // Buttons are told apart by the resource their drawable was created from, and only a
            // shown one counts.
            if (button.isShown() && Shadows.shadowOf(button.getDrawable()).getCreatedFromResId() == icon) {
                return button;
            }
        }
        throw new AssertionError("the selection bar shows no button with icon " + icon);
    }

    /**
     * Returns the container's fragment once it has the type and its view has been created, polling
     * up to 300 idle rounds.
     */
    private static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type) throws Exception {
        for (int i = 0; i < 300; i++) {
            ReaderScreenTest.idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " does not open");
    }
}
