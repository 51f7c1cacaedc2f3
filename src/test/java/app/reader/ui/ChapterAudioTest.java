/*
 * Drives the reader's audio bar on John 1 and 2 of the sample under Robolectric. It checks,
 * through the verse highlight scripts the page runs, that playback follows the verse timings.
 * playOnTheClock swaps the application's remoteSource for a PlaybackController whose players have
 * audio output turned off, so the position advances with the test clock that highlightsFor runs.
 * The static helpers find the bar's buttons in the reader's view tree, and AudioDownloadTest uses
 * them too. Other tests replace the chapterLoader to capture what a clip export receives, restart
 * the activity to check kept settings, and select verses through web view links.
 */
package app.reader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.datamanager.DataManager;
import app.datamanager.DrawableIds;
import app.datamanager.MainActivity;
import app.datamanager.ReaderApplication;
import app.download.MediaDownloader;
import app.html.Translator;
import app.media.MediaIds;
import app.media.compose.ComposeCallback;
import app.datamanager.TestDefinition;
import app.media.compose.AudioService;
import app.media.compose.PlaybackController;
import app.media.compose.PlaybackState;
import app.pager.PlaylistSource;
import app.player.AudioPlayerController;
import app.reader.R;
import app.scripture.LookupOptions;
import app.scripture.Segment;
import app.scripture.TextToken;
import app.ui.RepeatButton;
import playback.RepeatMode;

/**
 * Chapter audio of the sample: John 1 and 2 play the WAV in the assets, with verse timings.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterAudioTest {
    /**
     * Matches a highlight script that sets a backgroundColor and ends with a call whose quoted
     * argument is the element id. For "...backgroundColor = '#ff0'...})('3')", group 1 is "3".
     */
    private static final Pattern COLOURED = Pattern.compile("backgroundColor = '[^']+'.*\\}\\)\\('([^']*)'\\)");

    /**
     * The app's players with their audio track turned off: Robolectric has no audio output, so the
     * player's own clock, driven by the test's clock, moves the position.
     */
    @Before
    public void playOnTheClock() {
        // Replaces a private field of the application by reflection. It must run before the
        // activity starts, so that every player created afterwards comes from this controller.
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), "remoteSource", new PlaybackController(null) {
            @Override
            public AudioService createPlayer(Context context) {
                // The default player is built first; only its track selection parameters change,
                // with every other setting kept.
                AudioService service = super.createPlayer(context);
                ExoPlayer player = service.getPlayer();
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
                return service;
            }
        });
    }

    @Test
    public void playOnTheBarPlaysJohnOneAndTheHighlightFollowsTheTimings() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = openJohnOne(activity, pager);
        AudioPlayerController play = playButton(reader);
        assertTrue("the audio bar shows its play button", play.isShown());

        play.performClick();
        // The first 500 ms of play leave time for the media item to be set before playingUri reads
        // it.
        List<String> highlighted = highlightsFor(pager, 500);
        assertEquals("asset:///audio/tone-5s.wav", playingUri(reader));
        // Continues into the same list, so the ids from the first 500 ms stay at its start.
        highlightsFor(pager, 5000, highlighted);
        // John 1 plays verses 1 to 5 in order within the five seconds of the tone.
        assertEquals(List.of("1", "2", "3", "4", "5"), highlighted.subList(0, 5));
    }

    @Test
    public void nextOnTheBarGoesToChapterTwosAudio() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = openJohnOne(activity, pager);
        playButton(reader).performClick();
        highlightsFor(pager, 500);

        barButton(reader, DrawableIds.ic_chapter_next).performClick();
        // Next moves the pager to index 1 and plays chapter 2's own timings.
        List<String> second = highlightsFor(pager, 4000);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(ReaderScreenTest.pageText(pager).contains("wedding in Cana"));
        // Chapter 2's timings: verse 1 to 2.5 s, verse 2 to 5 s.
        assertEquals(List.of("1", "2"), second.subList(0, 2));
    }

    @Test
    public void playAfterPauseGoesOnFromWhereItPaused() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = openJohnOne(activity, pager);
        AudioPlayerController play = playButton(reader);
        play.performClick();
        // 2600 ms falls inside verse 3, which runs from 2000 to 3000 ms per the share test's
        // timings.
        highlightsFor(pager, 2600);
        play.performClick();
        ReaderScreenTest.idle();
        AudioService player = reader.getAudioPlayer();
        assertFalse(player.isPlaying());
        // The paused position, about 2600 ms; resuming must pass it rather than start over.
        long paused = player.getCurrentPosition();

        play.performClick();
        List<String> resumed = highlightsFor(pager, 300);
        assertTrue(reader.getAudioPlayer().getCurrentPosition() + " after " + paused,
                reader.getAudioPlayer().getCurrentPosition() > paused);
        // The first highlight after resuming is still verse 3, as the position from 2600 ms is
        // inside it.
        assertEquals("3", resumed.get(0));
    }

    @Test
    public void aSwipeAndPreviousWhilePlayingPlayTheNewChaptersOwnAudio() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = openJohnOne(activity, pager);
        playButton(reader).performClick();
        highlightsFor(pager, 1500);
        AudioService first = reader.getAudioPlayer();

        // A swipe to John 2 while playing builds a new player for the new chapter.
        pager.setCurrentItem(1);
        List<String> second = highlightsFor(pager, 3000);
        assertNotSame(first, reader.getAudioPlayer());
        // John 2's file from its start, not John 1's position.
        assertTrue(reader.getAudioPlayer().getCurrentPosition() < 4000);
        assertEquals("1", second.get(0));

        // Previous returns to index 0, and John 1 plays again.
        barButton(reader, DrawableIds.ic_chapter_previous).performClick();
        highlightsFor(pager, 500);
        assertEquals(0, pager.getCurrentItem());
        AudioService john = reader.getAudioPlayer();
        assertTrue("the previous chapter plays", john.isPlaying());

        // The reader built again on the way back from another screen shows that it plays.
        ReaderScreenTest.openDrawerItem(activity, "About");
        assertNotNull(ReaderScreenTest.waitForFragment(activity, AboutFragment.class));
        // Coming back rebuilds the reader; the bar's button must read PLAYING from the player that
        // is still running.
        activity.onBackPressed();
        highlightsFor(ReaderScreenTest.waitForPagers(activity, 1).get(0), 300);
        assertTrue(john.isPlaying());
        assertEquals(PlaybackState.PLAYING, playButton(reader).getAudioState());

        // Another book opened from the contents, also a song book's song lists, leaves nothing of John playing.
        ReaderScreenTest.tapLink(ContentsScreenTest.openContents(activity, "Songs"), "I-5");
        assertNotNull(ReaderScreenTest.waitForFragment(activity, BookTabsFragment.class));
        ReaderScreenTest.idle();
        assertFalse("John 1 plays on under the song lists", john.isPlaying());
    }

    @Test
    public void theRepeatButtonShowsAndRepeatsThePageOrGoesOnToTheNext() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = openJohnOne(activity, pager);
        RepeatButton repeat = repeatButton(reader);
        assertTrue("the audio bar shows the repeat button", repeat.isShown());
        // Two taps from the starting mode reach REPEAT_PAGE.
        repeat.performClick();
        repeat.performClick();
        assertEquals(RepeatMode.REPEAT_PAGE, repeat.getRepeatMode());

        playButton(reader).performClick();
        // 7500 ms covers the five verses of the five-second tone plus the restart at verse 1. The
        // list keeps that second "1" because only back-to-back duplicates are dropped.
        List<String> played = highlightsFor(pager, 7500);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(List.of("1", "2", "3", "4", "5", "1"), played.subList(0, 6));

        // Without a selected verse the next mode is "continue to the next page".
        repeat.performClick();
        assertEquals(RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, repeat.getRepeatMode());
        // 6000 ms is past the tone's end, so in continue mode the pager has moved to index 1 and
        // chapter 2 plays.
        highlightsFor(pager, 6000);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(reader.getAudioPlayer().isPlaying());
    }

    @Test
    public void repeatSelectionFromTheSelectionBarKeepsPlaybackToTheSelectedVerse() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = openJohnOne(activity, pager);
        WebView page = ReaderScreenTest.webView(((PlaylistSource) pager.getAdapter()).getCurrentFragment());
        // Verse 2 through its number (playback starts there), verses 3 and 2 through their texts (the selection bar).
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "V-2");
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "SELECT-3");
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "SELECT-2");
        ReaderScreenTest.idle();
        // closeButton is the private field for the selection bar's repeat-selection button, read
        // through reflection.
        View repeatSelection = ReflectionHelpers.getField(reader, "closeButton");
        assertTrue("the selection bar offers repeat selection", repeatSelection.isShown());
        repeatSelection.performClick();

        playButton(reader).performClick();
        // 4000 ms of clock time passes verse 3's end at 3000 ms. Playback must stop there, never
        // reaching verses 4 and 5.
        List<String> played = highlightsFor(pager, 4000);
        assertTrue(played.toString(), played.contains("2") && played.contains("3"));
        assertFalse(played.toString(), played.contains("4") || played.contains("5"));
        assertFalse(reader.getAudioPlayer().isPlaying());
        assertEquals(PlaybackState.PAUSED, playButton(reader).getAudioState());
        // Verse 3 (2 s to 3 s) was heard to verse 4's start.
        assertTrue(String.valueOf(reader.getAudioPlayer().getCurrentPosition()), reader.getAudioPlayer().getCurrentPosition() > 2900);
    }

    @Test
    public void aSpeedAndARepeatModeChosenFromTheBarAreAppliedAndKeptAfterARestart() throws Exception {
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = openJohnOne(activity, pager);
        RepeatButton repeat = repeatButton(reader);
        // The same two taps as in the repeat test set REPEAT_PAGE before playing.
        repeat.performClick();
        repeat.performClick();
        assertEquals(RepeatMode.REPEAT_PAGE, repeat.getRepeatMode());
        playButton(reader).performClick();
        highlightsFor(pager, 500);

        View menuButton = ReflectionHelpers.getField(reader, "audioSettingsButton");
        assertTrue(menuButton.isShown());
        menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 1 opens the settings list dialog tagged Fragment-Settings-List.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        ReaderScreenTest.idle();
        Dialog list = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List")).getDialog();
        ListView options = ((androidx.appcompat.app.AlertDialog) list).getListView();
        Shadows.shadowOf(options).performItemClick(7); // "1.2x"
        ReaderScreenTest.idle();
        assertEquals(1.2f, reader.getAudioPlayer().getPlayer().getPlaybackParameters().speed, 0.001f);

        // The second launch must get speed 1.2 and REPEAT_PAGE from what the first run kept, since
        // nothing sets them again.
        activity.finish();
        TestDefinition.load("<app-name>", "<app-name>");
        MainActivity restarted = ReaderScreenTest.startLauncher();
        CustomViewPager restartedPager = ReaderScreenTest.waitForPagers(restarted, 1).get(0);
        AudioReaderFragment restartedReader = openJohnOne(restarted, restartedPager);
        playButton(restartedReader).performClick();
        highlightsFor(restartedPager, 500);
        assertEquals(1.2f, restartedReader.getAudioPlayer().getPlayer().getPlaybackParameters().speed, 0.001f);
        assertEquals(RepeatMode.REPEAT_PAGE, repeatButton(restartedReader).getRepeatMode());
    }

    @Test
    public void theShareMenusClipExportGetsTheChaptersFileAndTheSelectedVersesTimes() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // Granted so that choosing Share_Audio reaches the export step.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        DataManager dataManager = app.getPageController();
        List<Object[]> exports = new ArrayList<>();
        // MediaCodec's encoders do not run here: the test keeps what the clip export is handed.
        ReflectionHelpers.setField(dataManager, "chapterLoader", new MediaDownloader(app, dataManager.getLibrary(),
                dataManager.getPreferencesStore(), dataManager.getNoteManager()) {
            @Override
            public void exportAudio(LookupOptions reference, Segment segment, String inDir, String outFile,
                                    ComposeCallback callback, boolean verseAudioOnly) {
                // Only the reference, segment and input directory are recorded for the checks
                // below; the callback is never called.
                exports.add(new Object[] {reference, segment, inDir});
            }
        });
        MainActivity activity = ReaderScreenTest.startLauncher();
        CustomViewPager pager = ReaderScreenTest.waitForPagers(activity, 1).get(0);
        AudioReaderFragment reader = openJohnOne(activity, pager);
        ChapterFragment page = ((PlaylistSource) pager.getAdapter()).getCurrentFragment();
        List<WebView> webViews = new ArrayList<>();
        ReaderScreenTest.collect(page.getView(), WebView.class, webViews);
        // Selects verse 3 through its text, so the export's reference is "3".
        Shadows.shadowOf(webViews.get(0)).getWebViewClient().shouldOverrideUrlLoading(webViews.get(0), "SELECT-3");
        ReaderScreenTest.idle();

        barButton(reader, MediaIds.ic_share_text).performClick();
        PopupWindow menu = Shadows.shadowOf(app).getLatestPopupWindow();
        List<TextView> labels = new ArrayList<>();
        ReaderScreenTest.collect(menu.getContentView(), TextView.class, labels);
        // Each popup row's label is a TextView; its parent is clicked, as the row itself takes the
        // tap.
        for (TextView label : labels) {
            if (label.getText().toString().equals(Translator.INSTANCE.translate("Share_Audio"))) {
                ((View) label.getParent()).performClick();
            }
        }
        // Up to 100 idle rounds for the export call.
        for (int i = 0; i < 100 && exports.isEmpty(); i++) {
            ReaderScreenTest.idle();
        }

        assertEquals(1, exports.size());
        assertEquals("3", ((LookupOptions) exports.get(0)[0]).getVerses());
        TextToken verse = ((Segment) exports.get(0)[1]).getVerses().findByKey("3");
        // Verse 3's offsets are 2000 and 3000 ms, the timings the pause and repeat-selection tests
        // rely on.
        assertEquals(2000, verse.getStartOffset());
        assertEquals(3000, verse.getEndOffset());
        byte[] wav;
        try (InputStream in = app.getAssets().open("audio/tone-5s.wav")) {
            wav = in.readAllBytes();
        }
        // The input directory string points at a file whose bytes equal the asset WAV, the
        // chapter's file.
        assertArrayEquals(wav, Files.readAllBytes(Paths.get((String) exports.get(0)[2])));
    }

    static AudioReaderFragment openJohnOne(MainActivity activity, CustomViewPager pager) throws Exception {
        // Waits for John 1's text, then returns the fragment in the container, the reader that
        // owns the pager.
        ReaderScreenTest.waitForPageText(pager, "In the beginning");
        return (AudioReaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static RepeatButton repeatButton(AudioReaderFragment reader) {
        // The first RepeatButton in the reader's view tree; get(0) throws if the bar has none.
        List<RepeatButton> buttons = new ArrayList<>();
        ReaderScreenTest.collect(reader.getView(), RepeatButton.class, buttons);
        return buttons.get(0);
    }

    static AudioPlayerController playButton(AudioReaderFragment reader) {
        List<AudioPlayerController> buttons = new ArrayList<>();
        // The first AudioPlayerController in the reader's view; it is both the play/pause button
        // and the holder of the playback state.
        ReaderScreenTest.collect(reader.getView(), AudioPlayerController.class, buttons);
        return buttons.get(0);
    }

    static ImageButton barButton(AudioReaderFragment reader, int icon) {
        List<ImageButton> buttons = new ArrayList<>();
        ReaderScreenTest.collect(reader.getView(), ImageButton.class, buttons);
        // A button matches if it is shown and its drawable was created from the given resource id;
        // hidden buttons with the same icon are skipped.
        for (ImageButton button : buttons) {
            if (button.isShown() && button.getDrawable() != null
                    && Shadows.shadowOf(button.getDrawable()).getCreatedFromResId() == icon) {
                return button;
            }
        }
        throw new AssertionError("the audio bar shows the button");
    }

    static String playingUri(AudioReaderFragment reader) {
        AudioService player = reader.getAudioPlayer();
        assertNotNull("a player plays", player);
        assertTrue(player.isPlaying());
        return player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /**
     * Runs the clock for the given time from when the player plays, and lists the page's elements
     * that the audio coloured, in order and once each.
     */
    static List<String> highlightsFor(CustomViewPager pager, long millis) throws Exception {
        return highlightsFor(pager, millis, new ArrayList<>());
    }

    static List<String> highlightsFor(CustomViewPager pager, long millis, List<String> ids) throws Exception {
        // Clock time counts only from the first round in which the player plays, so time spent
        // loading before playback does not use up millis.
        boolean started = false;
        // At most 1000 rounds, so a player that never starts still ends the loop.
        for (long t = 0, i = 0; t < millis && i < 1000; i++) {
            // The real sleep gives the player's background threads time to run; the idle then
            // moves the main looper's clock 50 ms.
            Thread.sleep(15);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Read every round, because the current chapter changes when playback moves on or the
            // pager is swiped.
            ChapterFragment page = ((PlaylistSource) pager.getAdapter()).getCurrentFragment();
            List<WebView> webViews = new ArrayList<>();
            ReaderScreenTest.collect(page.getView(), WebView.class, webViews);
            String script = Shadows.shadowOf(webViews.get(0)).getLastEvaluatedJavascript();
            // getLastEvaluatedJavascript is null before any script runs, and "" never matches.
            Matcher matcher = COLOURED.matcher(script == null ? "" : script);
            // An id equal to the last one added is skipped, so a verse highlighted again later, as
            // after a repeat, is listed again.
            if (matcher.find() && (ids.isEmpty() || !ids.get(ids.size() - 1).equals(matcher.group(1)))) {
                ids.add(matcher.group(1));
            }
            // The chapter's parent fragment is the reader, whose player may be null before play
            // starts.
            AudioService player = ((AudioReaderFragment) page.getParentFragment()).getAudioPlayer();
            started |= player != null && player.isPlaying();
            // For example, millis 500 ends after 10 rounds of 50 ms once the player plays.
            t += started ? 50 : 0;
        }
        return ids;
    }
}
