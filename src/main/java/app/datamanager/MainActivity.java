package app.datamanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import annotations.HighlightSet;

import app.TitleHost;
import app.annotation.Annotation;
import app.annotation.AnnotationSortMode;
import app.annotation.AnnotationType;
import app.audio.BundleItem;
import app.calculator.AudioBaseFragment;
import app.contents.ContentItem;
import app.download.AudioEventListener;
import app.field.StyleRule;
import app.media.PermissionHelper;
import app.html.StringUtils;
import app.landatro.cache.BookCollectionFragment;
import app.landatro.cache.LayoutDialogFragment;
import app.landatro.cache.LayoutTabsFragment;
import app.links.LinkListener;
import app.media.BaseActivity;
import app.media.DataManager;
import app.media.MediaFileManager;
import app.media.compose.AudioService;
import app.media2.FileUtils;
import app.menu.MenuConfig;
import app.plan.Plan;
import app.plans.ui.PlanDetailsFragment;
import app.plans.ui.PlanQuestionFragment;
import app.plans.ui.PlanStartDateDialog;
import app.plans.ui.PlanTimeDialog;
import app.position.ScrollPosition;
import app.reader.R;
import app.reader.ui.AboutFragment;
import app.reader.ui.RadioPlayerFragment;
import app.reader.ui.AnnotationsFragment;
import app.reader.ui.AssistantFragment;
import app.reader.ui.AudioReaderFragment;
import app.reader.ui.BookTabsFragment;
import app.reader.ui.SpeedSettingsFragment;
import app.reader.ui.ChapterFragment;
import app.reader.ui.CheckboxFragment;
import app.reader.ui.ContentsFragment;
import app.reader.ui.DownloadFragment;
import app.reader.ui.NoteEditorFragment;
import app.reader.ui.SearchFragment2;
import app.reader.ui.SearchTask;
import app.reader.ui.SongListFragment;
import app.popup.ContextMenuPopup;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.DocumentItem;
import app.scripture.LookupOptions;
import app.scripture.Notes;
import app.scripture.Reference;
import app.scripture.SearchResult;
import app.scripture.Song;
import app.selection.ItemRange;
import app.settings.ConfigStore;
import app.ui.PlayerListener;
import app.video.VideoItem;
import app.views.OnFontSizeChangedListener;
import app.views.OnScreenTapListener;
import app.xml.export.LayoutMode;
import fragments.UsersListFragment;
import menu.ShareMenu;
import model.PlanDay;
import model.PlanItem;
import model.PlanRecord;

/**
 * The launcher: sets up the toolbar and drawer, waits for the app definition, then runs the
 * licence and access checks before the first screen is shown. AppContext finds it by the "Main"
 * part of its name. It hosts the reading screen and takes the calls its fragments make on the
 * host activity.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, AudioEventListener,
        ChapterFragment.OnSelectedTextListener, OnScreenTapListener, ChapterFragment.OnScrollPositionChangedListener,
        ChapterFragment.OnPageLoadedListener, OnFontSizeChangedListener, LinkListener,
        ChapterFragment.OnVerseSelectedListener, LayoutTabsFragment.LayoutListener, SearchTask.SearchCallback,
        ContentsFragment.ContentsListener, PlayerListener, AudioBaseFragment.MenuItemSelectionListener,
        DownloadFragment.DownloadManagerListener, AnnotationsFragment.AnnotationsListener,
        SongListFragment.OnSongSelectedListener, PlanDetailsFragment.OnPlanListener, TitleHost,
        ContextMenuPopup.Listener {
    private View contentView;
    private AudioService shortAudioPlayer;
    private final TextOnImageController textOnImage = new TextOnImageController(this);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setAppHolder(appContext().getSettings());
        ensureContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar);
        initDrawer(R.id.drawer_layout, R.id.nav_view);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The home button stands for the drawer. onOptionsItemSelected opens the drawer on it.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setupDrawerIndicator();
        getNavigationView().setNavigationItemSelectedListener(item -> {
            // The drawer closes before the item's screen is shown.
            closeDrawer();
            onDrawerItemSelected(item.getItemId());
            return true;
        });

        // The app definition is loaded off the main thread by the application; this waits for
        // that load to finish before anything reads the definition.
        final DataManager dataManager = appContext().getDataManager();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean loaded = dataManager.load();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The load result is posted back to the main thread, and it can arrive
                        // after the activity has finished or been destroyed. It is dropped then,
                        // so no views or fragments are touched on a dead activity.
                        if (!isFinishing() && !isActivityDestroyed()) {
                            onLibraryReady(loaded, dataManager.getErrorMessage());
                        }
                    }
                });
            }
        }, "main-startup").start();
    }

    private void onLibraryReady(boolean loaded, String errorMessage) {
        // When the load fails, only the error message is shown. The toolbar colours, drawer items
        // and first screen are never set up.
        if (!loaded) {
            showPlainMessage(errorMessage);
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getBarBackgroundColor());
        toolbar.setTitleTextColor(getToolbarColorInt());
        setTitle(getAppHolder().getDefaultName());
        // The definition's menu items carry ids from 1000. The annotation items are added after
        // them with ids from 2000.
        addDrawerMenuItems(getNavigationView().getMenu(), 0);
        addAnnotationMenuItems(getNavigationView().getMenu());
        applyDrawerColors();
        applyLayoutDirection();
        // A failed start-date check, or an activity already finishing, ends startup here. In that
        // case there is no access check, no first screen, no startup flow and no permission
        // request.
        if (!checkStartDate() || isFinishing()) {
            return;
        }
        // Only an allowed result shows the first screen and the notified plan. runStartupFlow and
        // the permission request below do not wait for this result and do not depend on it.
        checkAccess(isAllowed -> {
            if (isAllowed) {
                onContentReset();
                showNotifiedPlan(getIntent());
            }
        });
        runStartupFlow();
        requestNotificationsInUse();
    }

    /**
     * The daily reminder and the verse of the day, when on, need the notification permission.
     */
    private void requestNotificationsInUse() {
        if (getAppHolder().hasAvailableItems()) {
            new PermissionHelper(this).requestNotificationPermission(221);
        }
    }


    /**
     * The download notification's cancel action cancels the downloads, and a tap on it shows the
     * downloads screen; a plans reminder shows its plan.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The same "notification-action" extra carries either action. Comparing from the constant
        // side keeps an intent without the extra from failing.
        if ("notification-action-cancel-download".equals(intent.getStringExtra("notification-action"))) {
            getReaderApp().getPageController().getChapterLoader().cancelAll();
        } else if ("notification-action-show-downloads".equals(intent.getStringExtra("notification-action"))) {
            showFragment(DownloadFragment.newInstance(), "Fragment-Download");
        }
        // Every new intent is checked for a plan id, including those that carry a download action.
        showNotifiedPlan(intent);
    }

    /**
     * A tap on a plans reminder names the plan to show.
     */
    private void showNotifiedPlan(Intent intent) {
        String planId = intent.getStringExtra("plan-id");
        // The plan must still exist. A reminder for a plan that is gone does nothing.
        if (planId != null && getLibrary().getPaneSettings().findPlan(planId) != null) {
            showFragment(PlanDetailsFragment.newInstance(planId, 0), "Fragment-Plan");
        }
    }

    /**
     * The bookmark, highlight and note lists follow the menu's items, where those features are on,
     * under the ids 2000, 2001 and 2002 (the order of AnnotationType).
     */
    private void addAnnotationMenuItems(Menu menu) {
        String[] titles = {"Annotation_Bookmarks", "Annotation_Highlights", "Annotation_Notes"};
        for (AnnotationType type : AnnotationType.values()) {
            if (hasFeature("annotation-" + type.getValue() + "s")) {
                // The id and the order are both 2000 plus the ordinal. titles is indexed by that
                // ordinal, so it must list one title per AnnotationType, in the same order. The
                // feature key is "annotation-", then the type's value, then "s".
                menu.add(0, 2000 + type.ordinal(), 2000 + type.ordinal(), translate(titles[type.ordinal()]));
            }
        }
    }

    /**
     * Drawer items carry the ids 1000, 1001, ... in the order of the app definition's menu.
     */
    private void onDrawerItemSelected(int itemId) {
        // Ids from 2000 up are the annotation lists and are checked before the menu range. For
        // example, 2001 is AnnotationType.values()[1], the highlights.
        if (itemId >= 2000) {
            showFragment(AnnotationsFragment.newInstance(AnnotationType.values()[itemId - 2000]), "Fragment-Annotations");
            return;
        }
        ConfigStore config = getAppConfig();
        if (config != null) {
            ArrayList<MenuConfig> items = config.getAttributes();
            // For example, id 1003 is the menu's item at index 3. An id outside the menu's range
            // does nothing.
            int index = itemId - 1000;
            if (index >= 0 && index < items.size()) {
                onMenuItemClicked(items.get(index));
            }
        }
    }

    /**
     * The bottom navigation's items carry the ids 5000, 5001, ... in the order of the app
     * definition's bottom menu.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        ConfigStore config = getAppConfig();
        // For example, 5002 is the bottom menu's item at index 2. An id outside that range is
        // returned as not handled.
        int index = item.getItemId() - 5000;
        if (config != null && index >= 0 && index < config.getStyleAttributesMap().size()) {
            onMenuItemClicked((MenuConfig) config.getStyleAttributesMap().get(index));
            return true;
        }
        return false;
    }

    /**
     * The screens this activity hosts; the other types are handled as BaseActivity handles them.
     * The book item goes back to the reading screen, the first screen.
     */
    @Override
    protected void onMenuItemClicked(MenuConfig item) {
        switch (item.getType()) {
            case BOOK:
                clearState();
                break;
            case ABOUT:
                showFragment(AboutFragment.newInstance(), "Fragment-About");
                break;
            case CONTENTS:
                showFragment(ContentsFragment.newInstance(item.getLabel(BundleItem.defaultName)), "Fragment-Contents");
                break;
            case CHAT:
                showFragment(AssistantFragment.newInstance(), "Fragment-Assistant");
                break;
            case SEARCH:
                showFragment(SearchFragment2.newInstance(""), "Fragment-Search");
                break;
            case PLANS:
                showFragment(PlanDetailsFragment.newInstance(item.getLabel(BundleItem.defaultName), 0), "Fragment-Plan");
                break;
            case SETTINGS:
                showFragment(new SpeedSettingsFragment(), "Fragment-Settings");
                break;
            default:
                super.onMenuItemClicked(item);
        }
    }

    /**
     * The text-on-image screen has crop, edit, save and share in the bar; its crop and edit screens
     * have OK. The annotation lists sort and export; the users list shares its users; elsewhere a
     * device of the device list adds and lists users.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the first matching branch adds items, so this order decides which screen's items
        // win when several screens are found. A non-empty download list comes before everything
        // else. Each item id here must match a branch of onOptionsItemSelected.
        DownloadFragment downloads = getScreen(DownloadFragment.class);
        if (downloads != null && downloads.getItemList() != null && !downloads.getItemList().getItems().isEmpty()) {
            menu.add(0, 316, 0, translate("Download_Title")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 317, 0, translate("Menu_Item_Delete")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else if (getSupportFragmentManager().findFragmentByTag("Edit_Text_On_Image") != null) {
            menu.add(0, 303, 0, translate("Button_OK")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (getSupportFragmentManager().findFragmentByTag("Crop_Image") != null) {
            menu.add(0, 305, 0, translate("Button_OK")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (textOnImage.findTextFragment() != null) {
            if (hasFeature("backgrounds-crop")) {
                menu.add(0, 304, 0, translate("Menu_Item_Crop")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            menu.add(0, 300, 0, translate("Menu_Item_Edit")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 301, 0, translate("Text_On_Image_Save_Image")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 302, 0, translate("Menu_Item_Share")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else if (getSupportFragmentManager().findFragmentByTag("Fragment-Users-List") != null) {
            menu.add(0, 312, 0, translate("Menu_Item_Share")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else if (getScreen(AnnotationsFragment.class) != null) {
            menu.add(0, 313, 0, translate("Annotation_Sort_Reference"));
            menu.add(0, 314, 0, translate("Annotation_Sort_Date"));
            menu.add(0, 315, 0, translate("Annotation_Export"));
        } else if (isNotSpecialScreen() && checkDeviceAccess()) {
            // A device of the definition's device list adds users and lists them, behind the PIN.
            menu.add(0, 310, 0, translate("Menu_Item_Add_User"));
            menu.add(0, 311, 0, translate("Menu_Item_Users"));
        }
        // BaseActivity may add its own items after these.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onBackStackChanged() {
        refreshActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the drawer, even though the bar shows the up indicator.
        if (item.getItemId() == android.R.id.home) {
            openDrawer();
            return true;
        }
        if (item.getItemId() == 300) {
            // Item 300 is offered only while the text-on-image screen is found, and both of its
            // texts are read from that screen.
            String text = textOnImage.findTextFragment().getText();
            String subtext = textOnImage.findTextFragment().getSubtext();
            textOnImage.openEditTextFragment(getLibrary().getActiveBook(), getLibrary().getCurrentChapter(), text, subtext);
            return true;
        }
        if (item.getItemId() == 301) {
            textOnImage.showSaveOptions();
            return true;
        }
        if (item.getItemId() == 302) {
            textOnImage.showShareOptions();
            return true;
        }
        if (item.getItemId() == 303) {
            textOnImage.confirmEdit();
            return true;
        }
        if (item.getItemId() == 304) {
            textOnImage.openCropFragment();
            return true;
        }
        if (item.getItemId() == 305) {
            textOnImage.confirmCrop();
            return true;
        }
        if (item.getItemId() == 310) {
            showPinScreen();
            return true;
        }
        if (item.getItemId() == 311) {
            showPinConfirm();
            return true;
        }
        if (item.getItemId() == 312) {
            ((UsersListFragment) getSupportFragmentManager().findFragmentByTag("Fragment-Users-List")).shareCsv();
            return true;
        }
        // Items 313 to 315 act only while the annotation lists are in the container. Otherwise
        // these ids fall through to the checks below.
        AnnotationsFragment annotations = getScreen(AnnotationsFragment.class);
        if (annotations != null && item.getItemId() >= 313 && item.getItemId() <= 315) {
            if (item.getItemId() == 315) {
                annotations.exportAnnotations();
            } else {
                annotations.setSortOrder(item.getItemId() == 313 ? AnnotationSortMode.REFERENCE : AnnotationSortMode.DATE_MODIFIED);
            }
            return true;
        }
        // Items 316 and 317 are offered only while the downloads screen is in the container and
        // its list has items.
        if (item.getItemId() == 316) {
            getScreen(DownloadFragment.class).checkNetworkAndDownload();
            return true;
        }
        if (item.getItemId() == 317) {
            getScreen(DownloadFragment.class).deleteSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View getContentView() {
        // The layout is inflated once, with no parent, and the same view is returned afterwards.
        // Snackbars are anchored on it.
        if (contentView == null) {
            contentView = getLayoutInflater().inflate(R.layout.activity_main, null);
        }
        return contentView;
    }

    @Override
    protected int getContainerId() {
        return R.id.fragment_container;
    }

    /**
     * The first screen is the reading screen.
     */
    @Override
    protected void onContentReset() {
        showReader(getStartBookId());
    }

    private void showReader(String bookId) {
        Fragment fragment = AudioReaderFragment.newInstance(bookId);
        // This commit may run from the access callback or other late callbacks, which can come
        // after the state was saved. A plain commit would throw then. With this one, the
        // transaction may be lost if the activity is later restored from saved state.
        getSupportFragmentManager().beginTransaction().replace(getContainerId(), fragment, "Fragment-Reader").commitAllowingStateLoss();
        updateScreenFromFragment(fragment);
    }

    /**
     * The current book, else the book saved when the reader last changed book, else the primary
     * entry of the primary collection, else its first entry; empty when there is none.
     */
    private String getStartBookId() {
        BibleSession library = getLibrary();
        BookDocument book = library.getCurrentChapter();
        if (book == null && getReaderApp().getPageController().hasSavedBook()) {
            book = getReaderApp().getPageController().getSavedBook();
        }
        Document collection = library.getPrimaryBook();
        if (book == null && collection != null) {
            book = collection.findPrimaryEntry();
        }
        if (book == null) {
            book = library.getActiveChapter();
        }
        return book != null ? book.getBookCode() : "";
    }

    private AssistantActivity getReaderApp() {
        return (AssistantActivity) getApplication();
    }

    BibleSession getLibrary() {
        return getReaderApp().getAppState();
    }

    /**
     * The screen in the container when it is of that type; null while it holds another screen.
     */
    private <T extends Fragment> T getScreen(Class<T> type) {
        // Only the fragment in the container right now is matched. A screen of that type lower in
        // the back stack gives null.
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    private AudioReaderFragment getReader() {
        return getScreen(AudioReaderFragment.class);
    }

    /**
     * Opens the reading screen on the book of that code in the collection, at the chapter with that
     * number when the book has it.
     */
    void openReader(Document collection, String bookCode, int chapterNumber) {
        // A null collection, or a code the collection lacks, opens nothing.
        BookDocument book = collection != null ? collection.findEntry(bookCode) : null;
        if (book != null) {
            // A collection that no pane shows becomes the one pane's collection.
            if (!getLibrary().getSelectedBooks().contains(collection)) {
                getLibrary().selectSingleBook(collection);
            }
            // The book's content is loaded before the book becomes current and the reader is made
            // for it.
            if (!book.hasContent()) {
                getReaderApp().getPageController().loadBookAndLinks(collection, book);
            }
            getLibrary().setCurrentChapter(book);
            // The app-wide player list would hand the earlier chapter's player on to the new reader.
            getReaderApp().getTracker().reset();
            // A chapter number the book does not have leaves the current section as it was, unless
            // the book is a song book.
            Chapter chapter = book.getChapter(chapterNumber);
            if (chapter != null) {
                getLibrary().setCurrentSection(chapter);
            } else if (book.isSongBook()) {
                // A song book without a chapter opens at its song lists; a song opens the reader.
                showFragment(BookTabsFragment.newInstance(bookCode), "Fragment-Book-Tabs");
                return;
            }
            showReader(book.getBookCode());
        }
    }

    /**
     * A document named by a collection's id is that collection's checkbox page; any other is a
     * document file.
     */
    @Override
    protected void showDocument(String filename) {
        // A filename that names a collection's id opens the checkbox page instead of a file.
        if (getLibrary().findBookByCode(filename) != null) {
            showFragment(CheckboxFragment.newInstance(filename), "Fragment-Checkbox");
        } else {
            super.showDocument(filename);
        }
    }

    private void showNoteText(DocumentItem note) {
        showInfoMessage(note.getLabel(), note.getText());
    }

    @Override
    protected void onDestroy() {
        // The short-audio player is the only player this activity owns, so it is released here.
        if (shortAudioPlayer != null) {
            shortAudioPlayer.release();
        }
        super.onDestroy();
    }

    // ==== Pages of the reading screen ====

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * A verse selection belongs to the page that was left.
     */
    @Override
    public void onPageSelected(int position) {
        // The selection is cleared before the swipe target is applied, so no verse id is carried
        // over to the new page.
        getLibrary().setSelectedVerseId(null);
        getReaderApp().getPageController().applySwipeTarget(getLibrary().getPrimaryBook(), position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageLoaded() {
        dismissDialog();
    }

    @Override
    public void onScrollPositionChanged(ScrollPosition position, String collectionId) {
        AudioReaderFragment reader = getReader();
        if (reader != null) {
            reader.openAudioLink(position, collectionId);
        }
    }

    @Override
    public void onScreenTap() {
        if (isActionBarShowing()) {
            hideActionBar();
        } else {
            showActionBar();
        }
    }

    @Override
    public void onScreenDoubleTap() {
        if (isNotFullscreen()) {
            enableFullscreen();
        } else {
            disableFullscreen();
        }
    }

    /**
     * The page has already changed the size in the settings; the reader passes it on.
     */
    @Override
    public void onFontSizeChanged() {
        AudioReaderFragment reader = getReader();
        if (reader != null) {
            reader.setFontSize(getAppConfig().getFontSizeLevel());
        }
    }

    @Override
    public void onVerseSelected(String verseId) {
        getLibrary().setSelectedVerseId(verseId);
    }

    // ==== Audio ====

    @Override
    public void onPlayClicked() {
        AudioReaderFragment reader = getReader();
        if (reader != null) {
            reader.startPlayback2();
        }
    }

    @Override
    public void onPauseClicked() {
        AudioReaderFragment reader = getReader();
        if (reader != null) {
            reader.pauseOnFocusLoss();
        }
    }

    /**
     * The book is saved under "book", where DataManager.getSavedBook looks for it at the next start.
     */
    @Override
    public void onBookChanged(BookDocument book) {
        getLibrary().setCurrentChapter(book);
        if (book != null) {
            // A null book clears the current book but leaves the saved code in place, so the next
            // start still finds the last book.
            getSharedPrefs().edit().putString("book", book.getBookCode()).apply();
        }
    }

    /**
     * The audio bar's menu: the speed list, and the downloads screen when a media source of the
     * app definition downloads its files.
     */
    @Override
    public void onShowAudioSettingsMenu(View anchor) {
        StyleRule speed = getAppHolder().getPreferenceScreen().findByName("audio-speed");
        PopupMenu menu = new PopupMenu(this, anchor);
        if (speed != null) {
            menu.getMenu().add(0, 1, 0, translate(speed.getLabel()));
        }
        if (getAppHolder().getApp().getPageLayout().hasDownload()) {
            menu.getMenu().add(0, 2, 0, translate("Download_Title"));
        }
        // Only items 1 and 2 can exist, so every other id is the downloads item. Item 1 is added
        // only when the speed setting exists.
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                showSettingsList(speed, this);
            } else {
                showFragment(DownloadFragment.newInstance(), "Fragment-Download");
            }
            return true;
        });
        menu.show();
    }

    /**
     * A reminder or verse-of-the-day setting sets the alarms again; turning one on asks for the
     * notification permission. The audio bar's speed list has no settings screen under it: its
     * choice is saved here as the settings screen saves it, and the reader's player takes the
     * speed at once.
     */
    @Override
    public void onSettingChanged(StyleRule setting) {
        super.onSettingChanged(setting);
        // A null tooltip becomes empty here, so the prefix checks cannot fail on null.
        String key = StringUtils.nullToEmpty(setting.getTooltip());
        if (key.startsWith("daily-reminder") || key.startsWith("verse-of-the-day")) {
            requestNotificationsInUse();
            appContext().getBackend().show();
        }
        // While the settings screen is open, it saves its own changes. A change from anywhere
        // else, such as the audio bar's speed list, is saved here under the setting's tooltip as
        // its key. The preferences are then applied again.
        if (getSupportFragmentManager().findFragmentByTag("Fragment-Settings") == null) {
            getSharedPrefs().edit().putString(setting.getTooltip(), setting.getValue()).apply();
            appContext().getDataManager().applyPreferences();
            AudioReaderFragment reader = getReader();
            if (reader != null) {
                reader.applyAudioSpeed();
            }
        }
    }

    /**
     * The icon is the menu icon.
     */
    @Override
    public void onIconClicked() {
        openDrawer();
    }

    /**
     * A short audio file: a URL, or a name in the assets' audio folder. The file played before is
     * released first.
     */
    @Override
    public void playAudio(String audio, AudioService.CompletionListener listener) {
        // The earlier player is released first, so only one short sound is held at a time.
        if (shortAudioPlayer != null) {
            shortAudioPlayer.release();
        }
        shortAudioPlayer = getPlaybackController().createPlayer(this);
        // Anything containing "://" is taken as a URI. Any other name is resolved in the "audio"
        // folder and read from the assets.
        boolean added = audio.contains("://") ? shortAudioPlayer.addUri(audio)
                : shortAudioPlayer.addAssetFile(getAssets(), FileUtils.resolveFilePath(this, audio, "audio"));
        // If adding or preparing fails, nothing plays and the listener is never set. The player is
        // still kept until the next call or onDestroy releases it.
        if (added && shortAudioPlayer.prepare()) {
            shortAudioPlayer.setCompletionListener(listener);
            shortAudioPlayer.start();
        }
    }

    // ==== Selected text ====

    @Override
    public void closeSelectionMenu() {
        AudioReaderFragment reader = getReader();
        if (reader != null) {
            reader.clearPlaylists();
        }
    }

    /**
     * Opens the search screen with the selected text as the search text.
     */
    @Override
    public void searchText(String selectedText) {
        showFragment(SearchFragment2.newInstance(selectedText), "Fragment-Search");
    }

    // ==== The search screen ====

    private SearchFragment2 getSearchScreen() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Search");
        return fragment instanceof SearchFragment2 ? (SearchFragment2) fragment : null;
    }

    @Override
    public void onSearchStart() {
    }

    @Override
    public void onFirstResultFound() {
        SearchFragment2 search = getSearchScreen();
        if (search != null) {
            search.hideProgressPanel();
        }
    }

    @Override
    public void onResultAdded(SearchResult result) {
        SearchFragment2 search = getSearchScreen();
        if (search != null) {
            search.addSearchResult2(result);
        }
    }

    @Override
    public void onSearchComplete() {
        SearchFragment2 search = getSearchScreen();
        // Nothing is reported unless the search produced no results at all.
        if (search != null && getLibrary().getPendingSections().isEmpty()) {
            search.showNoMatches();
        }
    }

    /**
     * A chosen result opens the reading screen at its chapter.
     */
    @Override
    public void onResultSelected(int position) {
        // The position indexes the pending sections, which is the list the results were added to.
        SearchResult result = (SearchResult) getLibrary().getPendingSections().get(position);
        openReader(getLibrary().findBookByCode(result.getCollectionId()), result.getBookCode(), result.getChapter());
    }

    /**
     * The title is the formatted reference of the verses, the text their words.
     */
    @Override
    public void showTextOnImage(LookupOptions reference, String text, String title) {
        textOnImage.openTextFragment(reference, title, text);
    }

    /**
     * The text selection pop-up's items 5001-5004 (copy, share, text on image, search) act on the
     * page of the selected pane.
     */
    @Override
    public void onContextMenuItemSelected(int itemId) {
        AudioReaderFragment reader = getReader();
        // With no reader, or no page in its selected pane, the item is ignored.
        ChapterFragment page = reader != null ? reader.getCurrentPageFragment() : null;
        if (page == null) {
            return;
        }
        switch (itemId) {
            case 5001:
                page.copySelectedText();
                break;
            case 5002:
                page.shareSelectedText();
                break;
            case 5003:
                page.showSelectedTextOnImage();
                break;
            case 5004:
                page.searchSelectedText();
                break;
        }
    }

    @Override
    public void selectPane(int pane) {
        AudioReaderFragment reader = getReader();
        if (reader != null) {
            reader.setCurrentPosition(pane);
        }
    }

    /**
     * Opens the note editor on a new note for the first selected verse.
     */
    @Override
    public void addNote(Document collection, BookDocument book, Chapter page, ItemRange selectedVerses) {
        // A null page or an empty selection does nothing. The note's section is the first selected
        // verse, and its reference uses the page's offset as the chapter.
        if (page != null && !selectedVerses.isEmpty()) {
            Annotation note = new Annotation(AnnotationType.NOTE);
            note.setSection(selectedVerses.get(0).getId());
            note.setReference(new Reference(collection.getBookCode(), book.getBookCode(), page.getOffset()));
            showFragment(NoteEditorFragment.newInstance(note), "Fragment-Note");
        }
    }

    @Override
    public void onSelectionCleared() {
        closeSelectionMenu();
    }

    /**
     * The selection bar of the reading screen; the selection is kept only while the bar shows.
     */
    @Override
    public boolean showSelectionMenu(Document collection, boolean hasBookmark) {
        AudioReaderFragment reader = getReader();
        return reader != null && reader.tryStartPlaylist(collection, hasBookmark);
    }

    @Override
    public void onSelectionChanged(int pane) {
        selectPane(pane);
    }

    /**
     * A colour button of the highlight bar: the selected verses of the reader's pages take that
     * highlight colour.
     */
    @Override
    public void onIndexSelected(int index) {
        AudioReaderFragment reader = getReader();
        if (reader != null) {
            for (Fragment fragment : reader.getChildFragmentManager().getFragments()) {
                // Every page of the reader that holds a selection takes the colour, so all panes
                // are covered, not only the selected one.
                if (fragment instanceof ChapterFragment && ((ChapterFragment) fragment).hasSelection()) {
                    ((ChapterFragment) fragment).highlightSelection(index);
                }
            }
        }
    }

    // ==== Links on a page ====

    @Override
    public void goToReference(Document collection, LookupOptions reference, int mode) {
        if (reference != null) {
            // A reference that names a collection opens that collection's chapter.
            Document named = reference.hasCollection() ? getLibrary().lookupBook(reference.getCollectionId()) : null;
            openReader(named != null ? named : collection, reference.getBookCode(), reference.getChapter());
        }
    }

    /**
     * The screens are the drawer menu's items.
     */
    @Override
    public void goToScreen(int index, int mode) {
        // Index 0 is drawer id 1000.
        onDrawerItemSelected(1000 + index);
    }

    @Override
    public void showFootnote(Document collection, int index, Notes notes) {
        showNoteText((DocumentItem) notes.getFootnotes().get(index));
    }

    @Override
    public void showCrossReference(Document collection, int index, Notes notes) {
        showNoteText((DocumentItem) notes.getCrossReferences().get(index));
    }

    @Override
    public void showLink(Document collection, int index, Notes notes) {
        showNoteText(notes.getNote(index));
    }

    /**
     * The same book in another collection.
     */
    @Override
    public void showCollectionChapter(Document collection, int chapter) {
        BookDocument current = getLibrary().getCurrentChapter();
        if (current != null) {
            openReader(collection, current.getBookCode(), chapter);
        }
    }

    @Override
    public void showImage(int index, Notes notes) {
        openImageViewer(FileUtils.resolveFilePath(this, notes.getLabel(index), "illustrations"), false);
    }

    @Override
    public void showNote(Annotation note) {
        showInfoMessage(note.getTitle(), note.getText());
    }

    /**
     * Opens the plan screen at the day whose readings are being read.
     */
    @Override
    public void showPlan(HighlightSet progress) {
        Object active = progress.getActive();
        // Each entry is a Plan. The first day whose items contain the active reading wins. If no
        // day has it, nothing opens.
        for (Object o : getLibrary().getPaneSettings()) {
            Plan plan = (Plan) o;
            for (PlanRecord record : plan.getRecords().getRecordList()) {
                PlanDay day = record.getPlanDay();
                if (day != null && day.getItems().contains(active)) {
                    showFragment(PlanDetailsFragment.newInstance(plan.getId(), record.getDayNumber()), "Fragment-Plan");
                    return;
                }
            }
        }
    }

    @Override
    public void onVideoDownload(VideoItem video) {
        AudioReaderFragment reader = getReader();
        if (reader != null) {
            reader.openVideo(video);
        }
    }

    @Override
    public void onBack() {
        goBack();
    }

    // ==== Layout chooser ====

    /**
     * A selection in the layout chooser changed; it is applied when the chooser is left.
     */
    @Override
    public void onChanged() {
        invalidateOptionsMenu();
    }

    @Override
    public void onDialogDismissed() {
        AudioReaderFragment reader = getReader();
        if (reader != null) {
            reader.refreshPagers();
        }
    }

    /**
     * The catalogue closes, back to the layout chooser that opened it, which selects the added
     * collection.
     */
    @Override
    public void onCollectionAdded(Document doc) {
        // The catalogue is popped at once, so the layout chooser is back in the container before
        // it is looked up. getScreen only sees the fragment that is in the container now.
        getSupportFragmentManager().popBackStackImmediate();
        LayoutTabsFragment chooser = getLayoutChooser();
        if (chooser != null) {
            chooser.requestSelection(doc);
        }
    }

    @Override
    public void onCollectionRemoved(Document doc) {
        onChanged();
    }

    /**
     * Opens the online Bible catalogue: a language, then a Bible in it, which is added as a
     * collection (onCollectionAdded).
     */
    @Override
    public void onAddBible() {
        showFragment(app.landatro.cache.BibleLanguageFragment.newInstance(), "Fragment-LandaTro");
    }

    /**
     * The chooser closes. The reading screen under it lays its panes out again when its view is
     * made, so the books saved for the new layout are selected first.
     */
    @Override
    public void onSelectionChanged(boolean applied) {
        if (applied) {
            getLibrary().reapplyPaneSelection();
        }
        // The pane selection is reapplied before the pop, so the reading screen lays out its panes
        // with the new books.
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Leaving the layout chooser applies the layout chosen there: the chooser closes and, when
     * the layout changed, the reading screen restarts with it.
     */
    @Override
    protected boolean isBackBlocked() {
        // Returning true blocks the default back step. Committing the layout closes the chooser
        // itself.
        LayoutTabsFragment chooser = getLayoutChooser();
        if (chooser != null) {
            chooser.commitSelectedLayout();
            return true;
        }
        return false;
    }

    private LayoutTabsFragment getLayoutChooser() {
        return getScreen(LayoutTabsFragment.class);
    }

    @Override
    public void onCollectionChosen(Document doc) {
        showFragment(BookCollectionFragment.newInstance(doc.getBookCode()), "Fragment-Book-Collection");
    }

    @Override
    public void onPaneSelected(LayoutMode mode, int index, Document doc) {
        LayoutTabsFragment chooser = getLayoutChooser();
        if (chooser != null) {
            chooser.setPaneCollection(mode, index, doc);
        }
    }

    @Override
    public void onPaneUpdated(LayoutMode mode, int index, Document doc) {
        LayoutDialogFragment dialog = LayoutDialogFragment.newInstance(mode, index, doc);
        dialog.setDataProvider(getLibrary());
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "Fragment-Layout-Dialog");
    }

    /**
     * The viewer button of a page opens the layout chooser; a choice there starts the reader again.
     */
    @Override
    public void onChangeViewerClicked() {
        showFragment(LayoutTabsFragment.newInstance(getLibrary()), "Fragment-Layout");
    }

    // ==== Text on image and lookups ====

    boolean hasFeature(String key) {
        ConfigStore config = getAppConfig();
        return config != null && config.hasOption(key);
    }

    ShareMenu getActionSheet() {
        // A new share menu is made on each call.
        return new ShareMenu(this, getLibrary());
    }

    void addFragment(Fragment fragment, String tag) {
        showFragment(fragment, tag);
    }

    void refreshActionBar() {
        invalidateOptionsMenu();
    }

    boolean checkReady() {
        return hasAppConfig();
    }

    /**
     * Drops the screens opened over the first one.
     */
    void clearState() {
        // Passing null with the inclusive flag pops every back stack entry. The pop is scheduled,
        // not run at once.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    void closeDrawers() {
        closeDrawer();
    }

    /**
     * The intent's "reference" extra, as LookupOptions.getRefString writes it (e.g. "JHN.3.16").
     */
    LookupOptions getLookupOptions(Intent intent) {
        // A missing extra is passed on as null.
        return new LookupOptions(intent.getStringExtra("reference"));
    }

    void setDisplayMode(int mode) {
        setCurrentScreen(mode);
    }

    void showSnackbar(String message, int duration) {
        // The snackbar is anchored on the activity's content view.
        Snackbar.make(getContentView(), message, duration).show();
    }

    /**
     * The reference that was looked up is opened, the index standing as the link mode.
     */
    void onLookupSuccess(Document document, LookupOptions options, int index) {
        goToReference(document, options, index);
    }

    // ==== Contents screen ====

    /**
     * A reference item opens the reading screen; other items open what their link action names.
     */
    @Override
    public void onItemOpened(ContentItem item) {
        String target = item.getLinkTarget();
        if (item.isReferenceLink()) {
            // A reference link opens in the active book, with mode 0.
            goToReference(getLibrary().getActiveBook(), item.getNavigationTarget(), 0);
        } else if (item.getLinkAction() != null) {
            switch (item.getLinkAction()) {
                case FEED:
                    showFeed(target);
                    break;
                case DOCUMENT:
                    showDocument(target);
                    break;
                case IMAGE:
                    openImageViewer(FileUtils.resolveFilePath(this, target, "illustrations"), false);
                    break;
                case WEBSITE:
                    openLink(target);
                    break;
                case ABOUT:
                    showFragment(AboutFragment.newInstance(), "Fragment-About");
                    break;
                case CHAT:
                    showFragment(AssistantFragment.newInstance(), "Fragment-Assistant");
                    break;
                case LAYOUT:
                    onChangeViewerClicked();
                    break;
                case RADIO:
                    showFragment(RadioPlayerFragment.newInstance(target), "Fragment-Radio");
                    break;
                case PLANS:
                    showFragment(PlanDetailsFragment.newInstance(target, 0), "Fragment-Plan");
                    break;
            }
        }
    }

    /**
     * The links "F-feedId-index" of the feed items on a contents screen.
     */
    @Override
    public void onFootnoteOpened(String target, int index) {
        showFeedOrLink(target, index);
    }

    @Override
    public void onContentsLoaded() {
        dismissDialog();
    }

    @Override
    public void onBeforeLoad() {
    }

    // ==== About screen ====

    /**
     * A reference of the about screen's table of contents. The about screen makes no other call.
     */
    @Override
    public void onProgressUpdated(Document podcast, LookupOptions options, int index) {
        goToReference(podcast, options, index);
    }

    @Override
    public void onErrorOccurred(VideoItem playerItem) {
    }

    @Override
    public void onItemAdded(Document podcast, int index, Notes item) {
    }

    @Override
    public void onItemRemoved(Document podcast, int index, Notes item) {
    }

    @Override
    public void onItemSelected(int index, Notes item) {
    }

    @Override
    public void onItemUpdated(Document podcast, int index, Notes item) {
    }

    @Override
    public void onMetadataChanged(HighlightSet mediaMetadata) {
    }

    @Override
    public void onSeekCompleted(Document podcast, LookupOptions options) {
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onStateChanged(Document podcast, int oldTrackIndex) {
    }

    @Override
    public void onTrackEnded(Annotation item) {
    }

    @Override
    public void onTrackStarted(Annotation item) {
    }

    @Override
    public void onPlaybackFinished() {
    }

    // ==== Downloads, annotations, songs and titles ====

    @Override
    public void onListChanged() {
        refreshActionBar();
    }

    @Override
    public void onEditAnnotation(Annotation annotation) {
        showFragment(NoteEditorFragment.newInstance(annotation), "Fragment-Note");
    }

    @Override
    public void onAnnotationNavigate(LookupOptions options) {
        goToReference(getLibrary().getActiveBook(), options, 0);
    }

    /**
     * A song is a chapter of the current book.
     */
    @Override
    public void onSongSelected(Song song) {
        // The song's chapter number is opened in the active book.
        showCollectionChapter(getLibrary().getActiveBook(), song.getChapterNumber());
    }

    @Override
    public void setScreenTitle(String title) {
        setTitle(title);
    }

    // ==== Reading plans ====

    /**
     * The plan screen has already made the chosen reading the one being read; a link reading is
     * opened.
     */
    @Override
    public void onDayChosen(Plan plan, PlanItem item) {
        if (item.hasReference()) {
            // A reading with a reference opens in the active book with mode 2. Other readings open
            // themselves.
            goToReference(getLibrary().getActiveBook(), item.getReference(), 2);
        } else {
            item.open();
        }
    }

    /**
     * The script is a reference, as LookupOptions.getRefString writes it.
     */
    @Override
    public void onScriptRequested(String script) {
        goToReference(getLibrary().getActiveBook(), new LookupOptions(script), 0);
    }

    /**
     * The setup questions are answered: the plan screen starts the plan.
     */
    @Override
    public void onPlanContinued(Plan plan) {
        PlanDetailsFragment fragment = PlanDetailsFragment.newInstance(plan.getId(), 0);
        showFragment(fragment, "Fragment-Plan");
        // The new plan screen has to be attached before startPlan is called on it. Running the
        // pending transactions here attaches it; showFragment on its own may only schedule that.
        getSupportFragmentManager().executePendingTransactions();
        fragment.startPlan();
    }

    @Override
    public void onDateRequested(Plan plan) {
        PlanStartDateDialog.newInstance(plan.getId()).show(getSupportFragmentManager(), "Dialog-Plan-Date");
    }

    @Override
    public void onPlanUpdated(Plan plan) {
        showFragment(PlanQuestionFragment.newInstance(plan.getId()), "Fragment-Plan-Question");
    }

    @Override
    public void onTimeRequested(Plan plan, int timeIndex) {
        PlanTimeDialog.newInstance(plan.getId(), timeIndex).show(getSupportFragmentManager(), "Dialog-Plan-Time");
    }

    @Override
    public void onTimeSaved() {
        refreshPlanQuestions();
    }

    @Override
    public void onDateSaved() {
        refreshPlanQuestions();
    }

    private void refreshPlanQuestions() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Plan-Question");
        if (fragment instanceof PlanQuestionFragment) {
            ((PlanQuestionFragment) fragment).refreshView();
        }
    }

    /**
     * Code 220 is the notification permission that the plan reminders ask for.
     */
    @Override
    protected void onPermissionGranted(int requestCode) {
        // Code 221 is the request made by requestNotificationsInUse. It goes to BaseActivity like
        // every code other than 220.
        if (requestCode == 220) {
            refreshPlanQuestions();
        } else {
            super.onPermissionGranted(requestCode);
        }
    }

    @Override
    protected MediaFileManager getMediaManagerForStartup() {
        return appContext().getDataManager().getPreferencesStore();
    }

    /**
     * The calculator gate opens only for the calculator code of the app definition.
     */
    @Override
    public void onResult(String code) {
        String calcCode = getAccessConfig().getCalcCode();
        // An empty or missing calculator code never opens the gate, whatever code was entered.
        if (StringUtils.isNotEmpty(calcCode) && calcCode.equals(code)) {
            resetContent();
        }
    }
}
