/*
 * Loads the reading library held by the host activity's session. It reads the app configuration,
 * restores saved preferences and pane layouts, then loads the saved and primary books with their
 * chapters, the same chapters in other selected collections, and per-chapter study-note rows from
 * a SQLite database. loadLibrary is synchronized and uses the session's loading flag with wait and
 * notifyAll, so a second caller blocks until the running load ends. Books load lazily through
 * ensureBookLoaded and loadChapterWithLinks, which navigation reaches via onChapterChanged and
 * page swipes, while a book's draft-mode mark stops nested calls from reloading it. Factory
 * methods build renderers and writers passed through applyAssetPath, and reading history is kept
 * as an XML file under the data directory.
 */
package app.datamanager;

import app.annotation.AnnotationHtmlRenderer;

import app.assistant.AssistantPage;

import app.landatro.LandaTroCallback;

import catalog.CollectionLoader;
import catalog.CollectionRequest;
import catalog.ResourceTask;

import collection.BookCollectionReader;

import app.audio.AssetEntry;
import app.audio.SettingList;

import app.content.ContentLoader;

import app.contents.FlaggedText;
import app.contents.ContentsRenderer;


import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;
import app.settings.TextFileIo;

import app.download.MediaPathResolver;
import app.download.MediaDownloader;

import history.BookmarkSerializer;
import history.BookmarkXmlParser;

import app.media2.InternetChecker;
import app.media2.FileUtils;

import app.settings2.DocumentState;
import app.settings2.SettingsHolder;

import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.SectionType;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.NamedBinding;
import app.scripture.SongList;

import app.html2.OutputFormat;

import quiz.QuizPageRenderer;

import app.xml.export.HtmlRenderer;
import app.xml.export.PageRenderer;
import app.xml.export.LayoutMode;
import app.xml.export.LayoutWriter;
import app.xml.export.SearchResultsWriter;

import app.labels.ReferenceLabel;
import app.reference.ResourceConfig;
import app.reference.ResourceConfigList;
import app.resource.Resource;
import app.resource.ResourceEntry;
import app.resource.StudyNoteSet;
import resources.SyncTask;

import sfm.SfmParser;

import app.ui.ListenerNotifier;


import app.html.FileChecks;
import app.html.StringUtils;

import app.landatro.cache.LandaTroCache;

import app.media.Navigator;
import app.plans.ui.PlanSyncTask;

import bookmarks.BookmarkStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Coordinates library loading with the renderers and readers it creates, and implements
 * PageRenderer so a chapter change loads that chapter's text and resources on demand.
 */
public class DataManager extends app.media.DataManager implements PageRenderer, Navigator {

    /**
     * Filled on the first getLibrary call from host.getAppState() and cached. createDisplayTask,
     * createThemeTask, createCollectionTask, createSyncTask and loadAllBookDetails read this field
     * directly, so they rely on getLibrary having run at least once before them.
     */
    private BibleSession library;
    /**
     * The constructor's context, cast once; it supplies the session, the offline-mode setting and
     * the language registry used below.
     */
    private final AssistantActivity host;
    /**
     * Created on first use by getReadingManager; every call that delegates to it goes through that
     * getter.
     */
    private LandaTroCache readingManager;
    /**
     * Created on first use by getChapterLoader, which needs the note manager first.
     */
    private MediaDownloader chapterLoader;
    /**
     * Created on first use by getNoteManager.
     */
    private MediaPathResolver noteManager;
    /**
     * Set to true by displayBook and back to false when loadLibrary finds a primary book; while it
     * is true, refreshAllBooks does nothing.
     */
    private boolean needsRefresh = false;

    /**
     * The context must be an AssistantActivity, otherwise the cast throws ClassCastException and
     * no manager is built.
     */
    public DataManager(Context context) {
        super(context);
        this.host = (AssistantActivity) context;
    }

    @Override
    public void update() {
        // Hands the session to a PlanSyncTask and starts it; nothing here waits for its result.
        new PlanSyncTask(host, getLibrary()).execute();
    }

    @Override
    public boolean load() {
        // Does not force a reload, so a library that is already loaded returns true without
        // reading anything.
        return loadLibrary(false);
    }

    @Override
    public boolean isConfigured() {
        // Reports only the session's loaded flag, which loadLibrary's work sets through the
        // session.
        return getLibrary().isLoaded();
    }

    /**
     * Returns true at once when the library is loaded and no reload is forced; otherwise runs the
     * full load and returns whether the configuration and the saved and primary books all loaded.
     * Because the method is synchronized and waits on this object, only one thread runs the load
     * body at a time.
     */
    public synchronized boolean loadLibrary(boolean forceReload) {
        BibleSession library = getLibrary();
        boolean waited = false;
        // wait() releases this object's monitor so the loading thread can finish. The loop checks
        // the flag again after each wake-up, because notifyAll wakes every waiter and a wake-up
        // can come before the flag clears.
        while (library.isLoading()) {
            try {
                wait();
                waited = true;
            } catch (InterruptedException e) {
                // Restores the interrupt status that wait() cleared, so the caller can still see
                // the interruption after false is returned.
                Thread.currentThread().interrupt();
                reportError("Library loading was interrupted");
                return false;
            }
        }
        // After a wait, the other thread's load usually satisfies this check, so the library is
        // not loaded twice.
        if (!forceReload && library.isLoaded()) {
            if (waited) {
                Log.i("AB-DataManager", "Library already loaded by another thread");
            } else {
                Log.i("AB-DataManager", "Library already loaded");
            }
            return true;
        } else {
            // Raised before any work, so a caller that enters now blocks in the loop above instead
            // of starting a second load.
            library.setLoading(true);
            boolean isSuccess;
            try {
                Log.i("AB-DataManager", "Loading library...");
                // Clears existing books so a forced reload does not stack new books on top of old
                // ones.
                if (library.hasBooks()) {
                    library.clearBooks();
                }
                // A failed configuration does not stop the steps below: text size, preferences,
                // layouts and onLibraryLoaded still run, and only the book loading is skipped.
                isSuccess = loadAppConfiguration();
                SettingsHolder holder = getSettingsHolder();
                if (isSuccess && library.getNotificationState().isEnabled()) {
                    Log.i("AB-DataManager", "Loaded user-added LandaTro book collections: " + getUserCollectionCount());
                }
                // The text size is reset before preferences and
                // layouts are applied, because those steps write into the same holder.
                applyDefaultTextSize(library, holder);
                applyPreferences();
                restoreLayouts();
                Document doc = library.getActiveBook();
                BookDocument savedBook = null;
                // The saved book comes first. When none is saved, the load only fails if the
                // session has no chapters at all, as shouldReportMissingBook decides.
                if (isSuccess) {
                    savedBook = getSavedBook();
                    if (savedBook != null) {
                        isSuccess = loadBookAndLinks(doc, savedBook);
                    } else if (shouldReportMissingBook()) {
                        reportError("No book found");
                        isSuccess = false;
                    }
                }
                BookDocument currentBook = null;
                if (isSuccess) {
                    // The primary entry is then loaded with every chapter and their links.
                    // Clearing needsRefresh here lets a later refreshAllBooks run again.
                    currentBook = doc.findPrimaryEntry();
                    if (currentBook != null) {
                        needsRefresh = false;
                        isSuccess = loadBookAndChapterLinks(doc, currentBook);
                    }
                }

                if (isSuccess && holder != null) {
                    // With the "splash-screen" option, the primary book is handed to the listener,
                    // and the saved book's starting chapter and its neighbours are rendered ahead
                    // of time.
                    if (holder.hasOption("splash-screen")) {
                        HtmlRenderer task = createChapterRenderer();
                        displayBook(doc, currentBook, task);
                        showAdjacentChapters(task, doc, savedBook);
                    }
                }
                onLibraryLoaded();
                Log.i("AB-DataManager", "Library loaded");
            } finally {
                // Done in finally so the flag drops and waiters wake even if an exception escapes;
                // without it, threads waiting in the loop above would block forever.
                library.setLoading(false);
                notifyAll();
            }
            return isSuccess;
        }
    }

    /**
     * Runs the reader over the configuration file. On success it binds the preferences store to
     * the session, updates the language registry when the menu items have providers, reloads
     * ContentLoader's settings and checks the contents file. The result of verifyLibraryState is
     * not used, so the return value depends only on runTask.
     */
    public boolean loadAppConfiguration() {
        BookCollectionReader task = createLoadTask();

        boolean isSuccess = runTask(task, getConfigFileName(), "App configuration");
        if (isSuccess) {
            getPreferencesStore().bind(getLibrary());
            ConfigStore holder = getSettingsHolder();
            if (holder != null && holder.getMenuItems().hasProviders()) {
                host.getLanguageRegistry().updateFromLanguage(holder.getMenuItems(), host);
            }
            ContentLoader.reloadSettings(getLibrary());
            verifyLibraryState();
        }
        return isSuccess;
    }

    /**
     * Protected so a subclass can supply another reader; loadAppConfiguration uses whatever this
     * returns.
     */
    protected BookCollectionReader createLoadTask() {
        return new BookCollectionReader();
    }

    @Override
    protected ProjectSettingsBase getCurrentLibrary() {
        return getLibrary();
    }

    private SettingsHolder getSettingsHolder() {
        // Returns null when there is no session; callers below check for that before using the
        // holder.
        BibleSession library = getLibrary();
        if (library != null) {
            return library.getSettings();
        }
        return null;
    }

    // Uses the "cf" argument, or else looks for the configuration file among the assets
    private String getConfigFileName() {
        // A "cf" argument with text is normalized, except exactly "Config.xml", which falls
        // through and is returned unchanged. With no text, the asset root is searched. If listing
        // fails or returns null, the original argument is returned, and it may be null or empty.
        String fileName = getArgument("cf");
        if (StringUtils.hasText(fileName)) {
            if (!fileName.equals("Config.xml")) {
                return StringUtils.normalizeFileName(fileName);
            }
        } else {
            try {
                // An empty path lists the top level of the app's assets.
                String[] files = context.getAssets().list("");
                if (files != null) {
                    return ContentLoader.findConfigFile(Arrays.asList(files));
                }
            } catch (IOException e) {
                Log.e("DataManager",
                        e.getMessage() != null ? "Unable to get config filename: " + e.getMessage()
                        : "Unable to get config filename");
            }
        }
        return fileName;
    }

    private boolean verifyLibraryState() {
        // The contents file's flagged result decides success, and its text becomes the reported
        // error when the flag is off.
        FlaggedText result = ContentLoader.loadContentsFile(getPreferencesStore(), getLibrary());
        if (!result.isEnabled()) {
            reportError(result.getText());
        }
        return result.isEnabled();
    }

    /**
     * Writes the keys that restoreLayouts reads back; the caller owns the editor and must apply or
     * commit it. Nothing is written when there is no settings holder. getOrCreateForLayout is used
     * for each layout, so asking may create settings for a layout that had none.
     */
    public void saveLayoutPreferences(SharedPreferences.Editor editor) {
        SettingsHolder holder = getSettingsHolder();
        Log.i("AB-DataManager", "Saving layout preferences...");
        if (holder != null) {
            // Store the layout that was last used
            editor.putString("current-layout", holder.getLayoutMode().getLabel());

            // Save single pane
            DocumentState singlePaneSettings = holder.getLayoutSettings().getOrCreateForLayout(LayoutMode.SINGLE_PANE);
            if (singlePaneSettings != null && !singlePaneSettings.getNotes().isEmpty()) {
                // Only the first note of the single pane is kept, e.g. notes [A, B] save just "A".
                String bc = singlePaneSettings.getNotes().get(0).getText();
                editor.putString("layout-single-bc", bc);
                Log.i("AB-DataManager", "Saving preference - Single Pane: " + bc);
            }

            // Save two pane
            DocumentState twoPaneSettings = holder.getLayoutSettings().getOrCreateForLayout(LayoutMode.TWO_PANE);
            if (twoPaneSettings != null) {
                if (!twoPaneSettings.getNotes().isEmpty()) {
                    editor.putString("layout-two-pane-bc1", twoPaneSettings.getNotes().get(0).getText());
                }
                if (twoPaneSettings.getNotes().size() > 1) {
                    editor.putString("layout-two-pane-bc2", twoPaneSettings.getNotes().get(1).getText());
                }
                // Both sizes are written unconditionally; restoreLayouts applies them only when
                // they are not negative.
                editor.putInt("layout-two-pane-size-portrait", twoPaneSettings.getSettings().getInt("size-portrait"));
                editor.putInt("layout-two-pane-size-landscape", twoPaneSettings.getSettings().getInt("size-landscape"));
            }

            // Save verse by verse pane
            DocumentState verseByVersePaneSettings = holder.getLayoutSettings().getOrCreateForLayout(LayoutMode.VERSE_BY_VERSE);
            if (verseByVersePaneSettings != null) {
                if (!verseByVersePaneSettings.getNotes().isEmpty()) {
                    editor.putString("layout-verse-by-verse-bc1", verseByVersePaneSettings.getNotes().get(0).getText());
                }
                if (verseByVersePaneSettings.getNotes().size() > 1) {
                    editor.putString("layout-verse-by-verse-bc2", verseByVersePaneSettings.getNotes().get(1).getText());
                }
                if (verseByVersePaneSettings.getNotes().size() > 2) {
                    editor.putString("layout-verse-by-verse-bc3", verseByVersePaneSettings.getNotes().get(2).getText());
                } else {
                    // An empty string is written when there are fewer than three notes, so an
                    // earlier third value cannot come back on the next restore.
                    editor.putString("layout-verse-by-verse-bc3", "");
                }
            }
        }
    }

    /**
     * Compares by identity, so an equal but different instance is still cleared. Hidden books keep
     * their contents.
     */
    public void releaseBookIfChanged(BookDocument availableBook, BookDocument doc) {
        // Clears the contents of a book that is not the given one
        if (availableBook != null && availableBook != doc && !availableBook.isHidden()) {
            availableBook.clearContents();
        }
    }

    /**
     * The text size level starts from the app's text size. The first collection's own text size
     * replaces it, but only when it is positive.
     */
    private void applyDefaultTextSize(BibleSession library, SettingsHolder holder) {
        // Example: with a holder text size of 3, a first collection whose size is 0 leaves the
        // level at 3, while a size of 5 sets it to 5.
        if (holder != null) {
            holder.setFontSizeLevel(holder.getTextSize());
            if (library.hasBooks()) {
                int textSize = library.getFirstBook().getDefaultTextStyle().getTextSize();
                if (textSize > 0) {
                    holder.setFontSizeLevel(textSize);
                }
            }
        }
    }

    /**
     * Each layout's notes are replaced only when its first key has text; otherwise the notes from
     * the configuration stay. Nothing is restored when there is no settings holder.
     */
    private void restoreLayouts() {
        SettingsHolder holder = getSettingsHolder();
        if (holder != null) {
            SharedPreferences preferences = getPreferences();

            // Restore single pane
            String singleBC = preferences.getString("layout-single-bc", "");
            if (StringUtils.hasText(singleBC)) {
                DocumentState singlePaneSettings = holder.getLayoutSettings().getOrCreateForLayout(LayoutMode.SINGLE_PANE);
                singlePaneSettings.getNotes().clear();
                singlePaneSettings.getNotes().addMainNote(singleBC);
            }
            Log.i("AB-DataManager", "Loading preference - Single Pane: " + singleBC);

            // Restore two pane
            String twoPaneBC1 = preferences.getString("layout-two-pane-bc1", "");
            String twoPaneBC2 = preferences.getString("layout-two-pane-bc2", "");
            Log.i("AB-DataManager", "Loading preference - Two Pane 1: " + twoPaneBC1);
            Log.i("AB-DataManager", "Loading preference - Two Pane 2: " + twoPaneBC2);
            if (StringUtils.hasText(twoPaneBC1)) {
                DocumentState paneSettings = holder.getLayoutSettings().getOrCreateForLayout(LayoutMode.TWO_PANE);
                paneSettings.getNotes().clear();
                paneSettings.getNotes().addMainNote(twoPaneBC1);
                if (StringUtils.hasText(twoPaneBC2)) {
                    paneSettings.getNotes().addMainNote(twoPaneBC2);
                }

                // -1 marks a size that was never saved, so the configured size is kept.
                int sizePortrait = preferences.getInt("layout-two-pane-size-portrait", -1);
                if (sizePortrait >= 0) {
                    paneSettings.getSettings().setInt("size-portrait", sizePortrait);
                }
                int sizeLandscape = preferences.getInt("layout-two-pane-size-landscape", -1);
                if (sizeLandscape >= 0) {
                    paneSettings.getSettings().setInt("size-landscape", sizeLandscape);
                }
            }

            // Restore verse by verse pane
            String verseByVerseBC1 = preferences.getString("layout-verse-by-verse-bc1", "");
            String verseByVerseBC2 = preferences.getString("layout-verse-by-verse-bc2", "");
            String verseByVerseBC3 = preferences.getString("layout-verse-by-verse-bc3", "");
            if (StringUtils.hasText(verseByVerseBC1)) {
                DocumentState paneSettings = holder.getLayoutSettings().getOrCreateForLayout(LayoutMode.VERSE_BY_VERSE);
                paneSettings.getNotes().clear();
                // The order of main notes follows the saved keys, so pane one gets bc1, and an
                // empty bc2 with a set bc3 still adds bc3 as the second note.
                paneSettings.getNotes().addMainNote(verseByVerseBC1);
                if (StringUtils.hasText(verseByVerseBC2)) {
                    paneSettings.getNotes().addMainNote(verseByVerseBC2);
                }
                if (StringUtils.hasText(verseByVerseBC3)) {
                    paneSettings.getNotes().addMainNote(verseByVerseBC3);
                }
            }

            // Reset to single pane if the library has fewer than two books
            if (getLibrary().getBooks().size() < 2) {
                holder.setLayoutMode(LayoutMode.SINGLE_PANE);
            } else {
                // Uses the saved "current-layout" label, or the default layout's label when none
                // is saved. A mode the settings do not contain is replaced by the fallback.
                String layoutName = preferences.getString("current-layout", holder.getLayoutSettings().getDefault().getLabel());
                LayoutMode mode = LayoutMode.fromLabel(layoutName);
                if (!holder.getLayoutSettings().contains(mode)) {
                    mode = holder.getLayoutSettings().getFallback();
                }
                holder.setLayoutMode(mode);
            }
            // Runs after the mode is set, so the pane selection matches the restored mode.
            getLibrary().reapplyPaneSelection();
        }
    }

    /**
     * A missing saved book counts as an error only when the session has no chapters at all.
     */
    private boolean shouldReportMissingBook() {
        return !getLibrary().hasAnyChapters();
    }

    /**
     * Does nothing in offline mode. Otherwise the connectivity check reports back through the
     * listener, and only an online result starts a ChapterLinkLoader on a new thread, so the
     * caller never waits for the sync.
     */
    public void syncAnnotations() {
        if (!host.getSettings().isOfflineMode()) {
            checkInternetConnection(context, new InternetChecker.ResultListener() {
                @Override
                public void onConnectivityResult(boolean isOnline) {
                    if (isOnline) {
                        ChapterLinkLoader task = new ChapterLinkLoader(host, getLibrary());
                        // The callback overrides nothing, so any notification uses the Callback
                        // type's own behaviour.
                        ChapterLinkLoader.Callback callback = new ChapterLinkLoader.Callback() {
                        };
                        // Start synchronization task
                        ListenerNotifier notifier = new ListenerNotifier(task, callback);
                        new Thread(notifier).start();
                    } else {
                        Log.i("AB-DataManager", "No internet connection to synchronize annotations with server");
                    }
                }
            });
        }
    }

    /**
     * Applies the target from getPageSwipeTarget only when it has a book. The filter text set here
     * is always empty, because that method always clears the name.
     */
    public void applySwipeTarget(Document doc, int page) {
        NamedBinding target = getPageSwipeTarget(doc, page);
        if (target.hasBook()) {
            // Make the selected components current
            BibleSession library = getLibrary();
            library.setCurrentChapter(target.getBook());
            library.setCurrentSection(target.getChapter());
            library.setFilterText(target.getName());
        }
    }

    /**
     * With the flag "book-swipe-between-books" set, the page counts across every entry of the
     * document. Otherwise it counts only within the current book. When the default style is set,
     * pages run in reverse. For example, with 5 pages, page 0 maps to index 4. The page is a reader
     * pager's, which holds the current book's pages: across the document, the pages of the books
     * before it are added.
     */
    public NamedBinding getPageSwipeTarget(Document doc, int page) {
        NamedBinding target = new NamedBinding();
        SettingsHolder holder = getSettingsHolder();
        if (holder != null && holder.hasOption("book-swipe-between-books")) {
            if (doc != null) {
                BookDocument current = getLibrary().getCurrentChapter();
                // Turns the pager's page into a page across the whole document. Example: if the
                // current book starts at document page 10, pager page 2 becomes 12.
                page += doc.getEntryStartPage(current != null ? doc.findEntry(current.getBookCode()) : null);
                int size = doc.countEntries();
                if (doc.isDefaultStyleSet()) {
                    // Reverses within the entry count. Example: with 20 entries, page 12 becomes
                    // 20 - 12 - 1 = 7.
                    page = size - page - 1;
                }
                BookDocument book = doc.getEntryAtPage(page);
                if (book != null) {
                    // The book is loaded before the chapter lookup so its chapters exist.
                    ensureBookLoaded(doc, book);
                    target.setBook(book);
                    // Example: page 12 in a book that starts at page 10 gives index 2. If the book
                    // has an introduction, getChapterAt maps that to the second chapter in its
                    // list.
                    int chapterIndex = page - doc.getEntryStartPage(book);
                    target.setChapter(getChapterAt(book, chapterIndex));
                }
            }
        } else {
            // In this branch the current chapter and doc are used without null checks, so both
            // must be set.
            BookDocument book = getLibrary().getCurrentChapter();
            target.setBook(book);
            // Example: 3 sections plus an introduction give a count of 4. Reversed, page 0 becomes
            // 3, which getChapterAt maps to the third section.
            int count = getLibrary().getSectionsForChapter(book).size();
            if (book.hasIntroduction())
                count += 1;
            if (doc.isDefaultStyleSet())
                page = count - page - 1;
            target.setChapter(getChapterAt(book, page));
        }
        target.setName("");
        return target;
    }

    // Index 0 is the introduction when the book has one
    private Chapter getChapterAt(BookDocument book, int index) {
        // Any other index is shifted down by one when there is an introduction, and out of range
        // gives null. Example: intro plus 3 sections, index 3 gives list item 2, and index 4 gives
        // null.
        List list = getLibrary().getSectionsForChapter(book);
        if (book.hasIntroduction() && index == 0) {
            return book.getIntroductionSection();
        }
        if (book.hasIntroduction()) {
            index--;
        }
        if (index >= 0 && index < list.size()) {
            return (Chapter) list.get(index);
        }
        return null;
    }

    public void loadBookDetails(Document doc, BookDocument availableBook) {
        // The outline holds the source of the book's details. A failed read keeps it, so the next
        // call tries again.
        if (availableBook.hasOutline()) {
            BookCollectionReader task = new BookCollectionReader();
            // Points the reader at this document and book so the outline it parses is stored on
            // them.
            task.setDocument(doc);
            task.setBook(availableBook);
            if (runTask(task, availableBook.getOutline(), "Book details for " + getBookLabel(doc, availableBook))) {
                // Details loaded; they are not read again
                availableBook.setOutline(null);
            }
        }
    }

    /**
     * Returns only the book's load result; its chapters are loaded even when that failed. A null
     * book returns false without loading anything.
     */
    public boolean loadBookAndChapterLinks(Document doc, BookDocument book) {
        if (book != null) {
            boolean isSuccess = loadBookAndLinks(doc, book);
            loadAllChapters(doc, book);
            return isSuccess;
        }
        return false;
    }

    /**
     * Returns false for a null book or one already in draft mode, which is how a nested call made
     * while this book loads stops early. Otherwise the book's details, content, group books and
     * chapter links are loaded, and in multi-pane layouts also the same book in the other selected
     * collections.
     */
    public boolean loadBookAndLinks(Document doc, BookDocument book) {
        if (book != null && !book.isDraftMode()) {
            // Marks the book while it loads, so nested calls skip it
            book.setDraftMode(true);

            boolean isSuccess = false;
            loadBookDetails(doc, book);
            if (book.isAudioOnly()) {
                // Audio-only books only rebuild their chapter list; no text is parsed.
                book.refreshChapters();
                isSuccess = true;
            } else if (book.isLandaTro()) {
                if (book.getChapters().isEmpty()) {
                    // A LandaTro book builds chapters from its spec only when it has none, so
                    // chapters already present are kept.
                    book.applyChapterSpec();
                }
                isSuccess = true;
            }
            // Audio-only and LandaTro books never read asset files; every other book is parsed
            // from the assets.
            if (!isSuccess) {
                isSuccess = loadBookFromAssets(doc, book);
            }
            if (isSuccess) {
                // Books grouped with this one are loaded from the assets too, but only after the
                // main book succeeded.
                loadBooksInCollection(doc, book);
            }
            // One link loader serves the main book and every linked book below.
            ChapterLinkLoader t = new ChapterLinkLoader(context, getLibrary());
            if (isSuccess) {
                applyToChapters(doc, book, t);
            }
            // In multi-pane layouts, also load the same book in the other selected collections
            if (isSuccess && !(getSettingsHolder().getLayoutMode() == LayoutMode.SINGLE_PANE)) {
                String bc = book.getBookCode();
                List<Document> library = getLibrary().getSelectedBooks();
                for (Document cur : library) {
                    if (cur != doc) {
                        BookDocument data = cur.findEntry(bc);
                        if (data != null && data != book) {
                            loadBookDetails(cur, data);
                            // Linked books with the same full name are skipped. Each branch that
                            // sets isSuccess overwrites it, so the return reflects the last linked
                            // book handled.
                            if (!data.getFullName().equals(book.getFullName())) {
                                if (data.isAudioOnly()) {
                                    data.refreshChapters();
                                } else if (data.isLandaTro()) {
                                    isSuccess = true;
                                } else {
                                    isSuccess = loadBookFromAssets(cur, data);
                                    if (isSuccess) {
                                        applyToChapters(cur, data, t);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Clearing the mark lets a later call load this book again.
            book.setDraftMode(false);
            return isSuccess;
        }
        return false;
    }

    private void applyToChapters(Document doc, BookDocument current, ChapterLinkLoader t) {
        // Loads links for every chapter of the given book, using the same loader for each.
        for (Chapter chapter : current.getChapters()) {
            t.loadLinks(doc, current, chapter);
        }
    }

    /**
     * SFM books are parsed whole from the directory of chapter heading 0. Bloom player and HTML5
     * books get a single chapter 1, other HTML books get their resources read and then finish
     * loading, and any other format fails. Song lists and the first chapter are loaded whatever
     * the result.
     */
    private boolean loadBookFromAssets(Document doc, BookDocument data) {
        long start = startTimer();
        String title = getBookLabel(doc, data);
        Log.i("AB-DataManager", "Loading book from assets: " + title);
        boolean isSuccess = false;
        switch (data.getFormat()) {
            case SFM: {
                String dir = getBookDirectory(data.getChapterHeading(0));
                // A null result means the directory could not be read, and the book stays
                // unloaded.
                List<String> bookDirs = getPreferencesStore().readAssetLines(dir);
                if (bookDirs != null) {
                    SfmParser loader = new SfmParser(getLibrary());
                    loader.parseBook(bookDirs, data);
                    isSuccess = true;
                }
                break;
            }
            case HTML:
                if (data.isBloomPlayer() || data.isHtml5Module()) {
                    data.getOrCreateChapter(1);
                    isSuccess = true;
                    break;
                }
                resolveBookResources(data);
                data.finishLoading();
                isSuccess = true;
                break;
            default:
                break;
        }

        // Runs even when the format failed, so song books get their lists either way.
        loadSongBookLists(data);

        Chapter current = data.getFirstChapter();
        if (current != null) {
            // This goes through loadChapterWithLinks, whose ensureBookLoaded call does not restart
            // the load while loadBookAndLinks holds the book in draft mode.
            loadChapter(doc, data, current);
        }
        if (isSuccess) {
            // Timing is logged only on success, so failed loads leave no elapsed-time entry.
            logElapsedTime("Book " + title + " loaded", start);
        }
        return isSuccess;
    }

    private void loadSongBookLists(BookDocument book) {
        if (book.getKind() == SectionType.SONG_BOOK) {
            // Both lists receive the same existence flag of the secondary file, so each load knows
            // whether a second list is present.
            boolean secondaryExists = FileChecks.exists(book.getSecondarySongListPath());
            List list = getPreferencesStore().loadSongList(book.getPrimarySongListPath(), secondaryExists);
            SongList primary = new SongList();
            primary.setItems(list);
            book.setTextEntries(primary);
            List list1 = getPreferencesStore().loadSongList(book.getSecondarySongListPath(), secondaryExists);
            SongList secondary = new SongList();
            secondary.setItems(list1);
            book.setSecondaryEntries(secondary);
        }
    }

    /**
     * The chapter's offset selects its heading, which gives the directory to read. Returns false
     * without parsing when the lines cannot be read.
     */
    private boolean loadChapterFromAssets(Document doc, BookDocument data, Chapter chapter) {
        long start = startTimer();
        String title = getBookLabel(doc, data) + " " + chapter.getOffsetText();
        Log.i("AB-DataManager", "Loading chapter from assets: " + title);
        String id = data.getChapterHeading(chapter.getOffset());
        String dir = getBookDirectory(id);
        List<String> labels = getPreferencesStore().readAssetLines(dir);
        if (labels != null) {
            SfmParser loader = new SfmParser(getLibrary());
            loader.parseChapter(labels, data, chapter);
            logElapsedTime("Chapter loaded: " + title, start);
            return true;
        }
        return false;
    }

    private void loadBooksInCollection(Document doc, BookDocument data) {
        // A null group means the book has no companions, and nothing is loaded.
        ArrayList<BookDocument> group = doc.findGroup(data);
        if (group != null) {
            for (BookDocument cur : group) {
                loadBookFromAssets(doc, cur);
            }
        }
    }

    public void loadAllBookDetails() {
        // Reads the field directly and loads details for every entry of every collection; books
        // without an outline are passed over by loadBookDetails.
        for (Document cur : library.getBooks()) {
            ArrayList<BookDocument> group = cur.getEntries();
            for (BookDocument data : group) {
                loadBookDetails(cur, data);
            }
        }
    }

    /**
     * A book that already has content is left alone. Inside loadBookAndLinks the draft mark makes
     * this call return without reloading.
     */
    public void ensureBookLoaded(Document doc, BookDocument chapterBook) {
        if (chapterBook != null && !chapterBook.hasContent()) {
            loadBookAndLinks(doc, chapterBook);
        }
    }

    private void loadBookWithChapters(Document doc, BookDocument book) {
        if (book != null) {
            // The book is loaded first so its chapter list is complete before each chapter is
            // read.
            ensureBookLoaded(doc, book);
            for (Chapter chapter : book.getChapters()) {
                loadChapter(doc, book, chapter);
            }
        }
    }

    public void loadAllChapters(Document doc, BookDocument book) {
        // Includes links, so each chapter is also loaded in the other selected collections.
        for (Chapter chapter : book.getChapters()) {
            loadChapterWithLinks(doc, book, chapter, true);
        }
    }

    public String getBookLabel(Document doc, BookDocument data) {
        // Example: collection "C01" and book "GEN" give "C01|GEN"; with a chapter label and
        // language "en" it becomes "C01|GEN|en".
        String title = doc.getBookCode() + "|" + data.getBookCode();
        if (data.hasChapterLabel()) {
            title += "|" + data.getLanguageCode();
        }
        return title;
    }

    private void resolveBookResources(BookDocument data) {
        // Only bookmarks of CSS, JavaScript or HTML type get their contents read, and the text is
        // stored through setUrl.
        if (data.hasBookmarks()) {
            ArrayList<AssetEntry> items = data.getBookmarks();
            for (AssetEntry cb : items) {
                String path;
                // A shipped file kept under an encoded name is read by that stored name
                if (!cb.hasHash()) {
                    path = cb.getFileName();
                } else {
                    path = cb.getHash();
                }
                // There is no default case, so other content types keep their URL unchanged.
                switch (cb.getContentType()) {
                    case CSS:
                    case JAVASCRIPT:
                    case HTML:
                        cb.setUrl(ContentLoader.readContents(getPreferencesStore(), getLibrary(), path));
                        break;
                }
            }
        }
    }

    /**
     * Each value is overridden from SharedPreferences only when its matching "settings-…" flag is
     * true. The current setting serves as the default, so a preference never saved leaves the
     * configured value as it is. Nothing happens without preferences or a holder.
     */
    @Override
    public void applyPreferences() {
        super.applyPreferences();
        SharedPreferences preferences = getPreferences();
        SettingsHolder holder = getSettingsHolder();
        if (preferences != null && holder != null) {
            SettingList settings = holder.getSettings();
            if (settings.isTrue("settings-red-letters")) {
                // Red letters default to visible only when both "wj-enabled" and
                // "show-red-letters" are true.
                boolean defaultVisible = settings.isTrue("wj-enabled") && settings.isTrue("show-red-letters");
                boolean showRedLetters = preferences.getBoolean("red-letters", defaultVisible);

                settings.setBoolean("show-red-letters", showRedLetters);
            }
            if (settings.isTrue("settings-glossary-links")) {
                boolean showGlossaryWords = preferences.getBoolean("glossary-words", settings.isTrue("show-glossary-words"));
                settings.setBoolean("show-glossary-words", showGlossaryWords);
            }
            if (settings.isTrue("settings-verse-numbers")) {
                boolean showVerseNumbers = preferences.getBoolean("verse-numbers", settings.isTrue("show-verse-numbers"));
                settings.setBoolean("show-verse-numbers", showVerseNumbers);
            }
            // Apply saved setting for verse-layout.
            if (settings.isTrue("settings-verse-layout")) {
                settings.setString("verse-layout", preferences.getString("verse-layout", settings.getString("verse-layout")));
            }
            // Apply saved setting for showing the border; enabled unless the setting is offered and turned off.
            if (settings.isTrue("settings-show-border")) {
                if (preferences.contains("show-border")) {
                    boolean defaultBorders = preferences.getBoolean("show-border", settings.isTrue("show-border"));
                    // Border state goes into the app state, not into the settings list, and it is
                    // true in every case except a saved false.
                    getSettingsHolder().getAppState().putBoolean("border-enabled", defaultBorders);
                } else {
                    getSettingsHolder().getAppState().putBoolean("border-enabled", true);
                }
            } else {
                getSettingsHolder().getAppState().putBoolean("border-enabled", true);
            }
            if (settings.isTrue("settings-display-images-in-bible-text")) {
                settings.setString("display-images-in-bible-text", preferences.getString("display-images-in-bible-text", settings.getString("display-images-in-bible-text")));
            }
            if (settings.isTrue("settings-display-videos-in-bible-text")) {
                settings.setString("display-videos-in-bible-text", preferences.getString("display-videos-in-bible-text", settings.getString("display-videos-in-bible-text")));
            }

            // Apply saved setting for phrase highlighting in audio.
            if (settings.isTrue("settings-audio-highlight-phrase")) {
                boolean defaultValue = settings.isTrue("audio-highlight-phrase");
                boolean phraseLevel = preferences.getBoolean("audio-highlight-phrase", defaultValue);
                settings.setBoolean("audio-highlight-phrase", phraseLevel);
            }
            // Apply saved setting for player speed.
            if (settings.isTrue("settings-audio-speed")) {
                // The speed is stored as a string, with "1.0" when none is saved; a saved value
                // that is not a number makes parseFloat throw NumberFormatException.
                settings.setFloat("audio-speed", Float.parseFloat(preferences.getString("audio-speed", "1.0")));
            }
            // Verse of the day
            if (settings.isTrue("settings-verse-of-the-day")) {
                boolean defaultValue = settings.isTrue("verse-of-the-day-default");
                boolean isPostEnabled = preferences.getBoolean("verse-of-the-day", defaultValue);
                settings.setBoolean("verse-of-the-day", isPostEnabled);
            }
            if (settings.isTrue("settings-verse-of-the-day-time")) {
                String time = preferences.getString("verse-of-the-day-time", settings.getString("verse-of-the-day-time"));
                settings.setString("verse-of-the-day-time", time);
            }
            if (settings.isTrue("settings-verse-of-the-day-book-collection")) {
                settings.setString("verse-of-the-day-book-collection", preferences.getString("verse-of-the-day-book-collection", settings.getString("verse-of-the-day-book-collection")));
            }
            // Daily reminder
            if (settings.isTrue("settings-daily-reminder")) {
                boolean defaultValue = settings.isTrue("daily-reminder-default");
                boolean isPostEnabled = preferences.getBoolean("daily-reminder", defaultValue);
                settings.setBoolean("daily-reminder", isPostEnabled);
            }
            if (settings.isTrue("settings-daily-reminder-time")) {
                String time = preferences.getString("daily-reminder-time", settings.getString("daily-reminder-time"));
                settings.setString("daily-reminder-time", time);
            }
            if (settings.isTrue("settings-book-selection")) {
                // The preference key "book-selection" feeds the setting "book-select"; the two
                // names differ.
                settings.setString("book-select", preferences.getString("book-selection", settings.getString("book-select")));
            }
            if (settings.isTrue("settings-verse-selection")) {
                boolean defaultValue = settings.isTrue("show-verse-selector");
                boolean showVerseSelector = preferences.getBoolean("verse-selection", defaultValue);
                settings.setBoolean("show-verse-selector", showVerseSelector);
            }
            // A font chosen for a collection on the settings screen
            for (Object item : getLibrary().getBooks()) {
                Document collection = (Document) item;
                // The key is "font-" plus the collection code, e.g. "font-C01"; with no saved
                // value the collection's font is kept.
                String font = preferences.getString("font-" + collection.getBookCode(), null);
                if (font != null) {
                    collection.getAllFonts().setFontName(font);
                }
            }
        }
    }

    /**
     * Returns false when there is no holder or no settings, so callers can test a flag without
     * null checks.
     */
    private boolean hasSetting(String name) {
        SettingList settings;
        if (getSettingsHolder() != null) {
            settings = getSettingsHolder().getSettings();
        } else {
            settings = null;
        }
        return settings != null && settings.isTrue(name);
    }

    /**
     * Intro-only books start at their lead chapter. Otherwise the saved chapter is used unless
     * "start-at-reference-always" is set. A negative result falls back to the chapter in
     * "start-at-reference", and -1 stays when there is no holder. Example: saved chapter 4 returns
     * 4, and with the flag set a reference naming chapter 1 returns 1.
     */
    public int getStartingChapter(BookDocument chapterBook) {
        if (BookDocument.isIntroOnly(chapterBook)) {
            return chapterBook.getLeadChapter().getOffset();
        }
        int chapter;
        if (!hasSetting("start-at-reference-always")) {
            chapter = getSavedChapter();
        } else {
            chapter = -1;
        }
        if (chapter < 0) {
            SettingsHolder holder = getSettingsHolder();
            if (holder != null) {
                chapter = new LookupOptions(holder.getSettings().getString("start-at-reference", "")).getChapter();
            }
        }
        return chapter;
    }

    private void prepareChapter(HtmlRenderer renderer, Document doc, BookDocument book, Chapter chapter) {
        // Media is preloaded before rendering so the renderer can find it.
        getChapterLoader().preload(book, chapter);
        renderer.renderContent(doc, book, chapter);
    }

    // Prepares the starting chapter and its neighbours
    private void showAdjacentChapters(HtmlRenderer renderer, Document doc, BookDocument book) {
        // Example: starting chapter 5 prepares 5, then 6, then 4. A start of 0 or below prepares
        // the first two chapters in the list, or only the first when there is just one.
        if (book != null && !book.getChapters().isEmpty()) {
            int index = getStartingChapter(book);
            if (index > 0) {
                Chapter chapter = book.getChapter(index);
                if (chapter != null) {
                    prepareChapter(renderer, doc, book, chapter);
                }
                Chapter next = book.getChapter(index + 1);
                if (next != null) {
                    prepareChapter(renderer, doc, book, next);
                }
                if (index > 1) {
                    Chapter previous = book.getChapter(index - 1);
                    if (previous != null) {
                        prepareChapter(renderer, doc, book, previous);
                        return;
                    }
                }
            } else {
                prepareChapter(renderer, doc, book, (Chapter) book.getChapters().get(0));
                if (book.getChapters().size() > 1) {
                    prepareChapter(renderer, doc, book, (Chapter) book.getChapters().get(1));
                }
            }
        }
    }

    public boolean canEditBook(Document doc) {
        // Returns whatever the reading manager's evictBook reports for this collection.
        return getReadingManager().evictBook(doc);
    }

    public int getUserCollectionCount() {
        // Counts the books cached by the reading manager; loadLibrary logs this number.
        return getReadingManager().countCachedBooks();
    }

    public boolean hasSavedBook() {
        // False when no book is saved, and also when there are no preferences, since the id is
        // then null.
        return StringUtils.hasText(getSavedBookId());
    }

    public BookDocument getSavedBook() {
        Log.i("AB-DataManager", "Saved book ID: " + getSavedBookId());
        // The stored id is resolved against the session; an unknown or empty id resolves however
        // ContentLoader handles it.
        return ContentLoader.resolveEntry(getLibrary(), getSavedBookId());
    }

    private String getSavedBookId() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // An empty string means no book was saved, and null means there are no preferences at
            // all.
            return preferences.getString("book", "");
        }
        return null;
    }

    private int getSavedChapter() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // -1 means no chapter was saved, which makes getStartingChapter fall back to the
            // configured reference.
            return preferences.getInt("chapter", -1);
        }
        return -1;
    }

    /**
     * Saves the book code under "book" and the chapter under "chapter", where getSavedBook and
     * getStartingChapter read them at the next start.
     */
    public void setLastLocation(Binding location) {
        SharedPreferences preferences = getPreferences();
        // Nothing is saved without a book. When the location has no chapter, the chapter saved
        // earlier stays.
        if (preferences != null && location.hasBook()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("book", location.getBook().getBookCode());
            if (location.hasChapter()) {
                editor.putInt("chapter", location.getChapter().getOffset());
            }
            // apply() writes in the background, so the call returns before the file is written.
            editor.apply();
        }
    }

    /**
     * Makes the book the session's current one, loading it first when it has no content yet.
     */
    public void setCurrentBook(Document doc, BookDocument book) {
        // The book is loaded before it becomes current, so listeners never see an empty current
        // book.
        ensureBookLoaded(doc, book);
        getLibrary().setCurrentChapter(book);
    }

    public void loadFromLocation(Binding location) {
        if (location != null) {
            // Loads with links, so the chapter is also read in the other selected collections.
            loadChapterWithLinks(location.getTestament(), location.getBook(), location.getChapter(), true);
        }
    }

    @Override
    public void onChapterChanged(Document doc, BookDocument book, Chapter selection) {
        // Loads without links: only this collection and the book's group are read, and other
        // selected collections wait until they are shown.
        loadChapterWithLinks(doc, book, selection, false);
    }

    /**
     * Flagged chapters and Bloom player books are skipped. Clean chapters of non-LandaTro books
     * are read from the assets, and so are the same chapters in the book's group. With
     * includeLinks, the same chapter in the other selected collections is loaded too. Study-note
     * resources are reloaded every time.
     */
    public void loadChapterWithLinks(Document doc, BookDocument chapterBook, Chapter chapter, boolean includeLinks) {
        if (chapterBook != null) {
            // The book is loaded first so its chapters exist before this chapter is read.
            ensureBookLoaded(doc, chapterBook);
            if (chapter != null && !chapter.isFlagged() && !chapterBook.isBloomPlayer()) {
                // Chapters reporting isDirty are not read from the assets again.
                if (!chapter.isDirty()) {
                    if (!chapterBook.isLandaTro()) {
                        Log.i("AB-DataManager", "Loading chapter from assets path: " + getBookLabel(doc, chapterBook) + " " + chapter.getOffset());
                        loadChapterFromAssets(doc, chapterBook, chapter);
                    } else {
                        Log.i("AB-DataManager", "Skipping asset chapter load for user-added LandaTro book: " + getBookLabel(doc, chapterBook) + " " + chapter.getOffset());
                    }
                }

                ArrayList<BookDocument> group = doc.findGroup(chapterBook);
                if (group != null) {
                    for (BookDocument cur : group) {
                        // Group books are matched by chapter offset, and LandaTro group books are
                        // never read from the assets.
                        Chapter temp = cur.getChapter(chapter.getOffset());
                        if (temp != null && !temp.isDirty() && !cur.isLandaTro()) {
                            loadChapterFromAssets(doc, cur, temp);
                        }
                    }
                }
                if (includeLinks) {
                    String code = chapterBook.getBookCode();
                    List<Document> library = getLibrary().getSelectedBooks();
                    for (Document cur : library) {
                        if (cur != doc) {
                            BookDocument data = cur.findEntry(code);
                            if (data != null) {
                                Chapter temp = data.getChapter(chapter.getOffset());
                                if (temp != null && !temp.isDirty() && !data.isLandaTro()) {
                                    loadChapterFromAssets(cur, data, temp);
                                }
                            }
                        }
                    }
                }
                // Study-note resources are reloaded after the text, on every call for a chapter
                // that passed the checks above.
                loadChapterResources(doc, chapterBook, chapter);
            }
        }
    }

    private void loadChapterResources(Document doc, BookDocument book, Chapter chapter) {
        // Clearing first keeps repeated calls from adding the same resources twice.
        chapter.getLists().clear();
        ResourceConfigList selection = doc.getResourceConfigs();
        StudyNoteSet collections = getLibrary().getStudyNotes();
        for (ResourceConfig item : selection) {
            if (item.isDisplayed()) {
                // Only displayed configurations are read, each found in the study notes by its id.
                loadCollectionChapterResources(book, chapter, collections.findLabel(item.getId()));
            }
        }
    }

    public void loadChapterByIndex(Document doc, BookDocument chapterBook, int page) {
        // The page is used directly as the chapter number. If no chapter has it, only the book is
        // loaded.
        loadChapterWithLinks(doc, chapterBook, chapterBook.getChapter(page), true);
    }

    public void loadChapter(Document doc, BookDocument chapterBook, Chapter chapter) {
        // Always loads with links, like loadAllChapters.
        loadChapterWithLinks(doc, chapterBook, chapter, true);
    }

    private LandaTroCache getReadingManager() {
        if (readingManager == null) {
            // Built from the session and the preferences store; every reading-manager delegate
            // below goes through this getter.
            readingManager = new LandaTroCache(getLibrary(), getPreferencesStore());
        }
        return readingManager;
    }

    public QuizPageRenderer createBookTask(Document doc, BookDocument book) {
        QuizPageRenderer task = new QuizPageRenderer(getLibrary(), doc, book);
        // The asset names are passed to the task as its media files, and the asset path is applied
        // next.
        task.setMediaFiles(getAssetNames());
        applyAssetPath(task);
        return task;
    }

    public HtmlRenderer createChapterRenderer() {
        HtmlRenderer task = new HtmlRenderer(getLibrary(), OutputFormat.APP);
        // Inline CSS, the asset file list, and this manager as resolver are set only here;
        // createDisplayTask builds the same renderer type without them.
        task.setCssInline(true);
        task.setFileList(getAssetNames());
        applyAssetPath(task);
        task.setResolver(this);
        return task;
    }

    public LayoutWriter createLayoutTask() {
        LayoutWriter task = new LayoutWriter(getLibrary(), OutputFormat.APP);
        applyAssetPath(task);
        return task;
    }

    public HtmlRenderer createDisplayTask() {
        HtmlRenderer task = new HtmlRenderer(library, OutputFormat.APP);
        applyAssetPath(task);
        return task;
    }

    public AnnotationHtmlRenderer createSearchTask() {
        AnnotationHtmlRenderer task = new AnnotationHtmlRenderer(getLibrary());
        applyAssetPath(task);
        return task;
    }

    public ContentsRenderer createVerseTask() {
        ContentsRenderer task = new ContentsRenderer(getLibrary(), OutputFormat.APP);
        applyAssetPath(task);
        return task;
    }

    public SearchResultsWriter createThemeTask() {
        SearchResultsWriter task = new SearchResultsWriter(library);
        applyAssetPath(task);
        return task;
    }

    public AssistantPage createReadingPlanTask() {
        AssistantPage task = new AssistantPage(getLibrary(), getLibrary().getPromptBuilder());
        applyAssetPath(task);
        return task;
    }

    public ResourceTask createCollectionTask() {
        ResourceTask task = new ResourceTask(library);
        applyAssetPath(task);
        return task;
    }

    public SyncTask createSyncTask() {
        SyncTask task = new SyncTask(library);
        applyAssetPath(task);
        return task;
    }

    public MediaPathResolver getNoteManager() {
        if (noteManager == null) {
            // Built with the current library from getCurrentLibrary, which returns the same
            // session as getLibrary.
            noteManager = new MediaPathResolver(host, getCurrentLibrary(), getPreferencesStore());
        }
        return noteManager;
    }

    public MediaDownloader getChapterLoader() {
        if (chapterLoader == null) {
            // Needs the note manager, so that one is created first when missing.
            chapterLoader = new MediaDownloader(context, getLibrary(), getPreferencesStore(), getNoteManager());
        }
        return chapterLoader;
    }

    public BibleSession getLibrary() {
        // Returns null while there is no host; the result is cached after the first non-null
        // session.
        if (library == null && host != null) {
            library = host.getAppState();
        }
        return library;
    }

    public boolean loadBookFromCollection(CollectionRequest task) {
        // The request's book id is used as the asset path to read. Returns false without loading
        // when the lines cannot be read.
        List list = getPreferencesStore().readAssetLines(task.getBookId());
        if (list != null) {
            CollectionLoader loader = new CollectionLoader(getLibrary());
            loader.load(task, list);
            return true;
        }
        return false;
    }

    /**
     * Returns the last row that has both a name and content, or null when there is no database, no
     * matching row, or an exception, which is logged rather than thrown.
     */
    public ResourceEntry loadResourceById(int resourceId) {
        ResourceEntry entry = null;
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                String sql = "SELECT resource_name, content FROM resources WHERE resource_id = " + resourceId;
                Cursor c = db.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    do {
                        String name = c.getString(c.getColumnIndexOrThrow("resource_name"));
                        String text = c.getString(c.getColumnIndexOrThrow("content"));
                        if (StringUtils.hasText(name) && StringUtils.hasText(text)) {
                            entry = new ResourceEntry();
                            entry.setName(name);
                            entry.setContent(text);
                        }
                    } while (c.moveToNext());
                }
                // The cursor is closed only on the normal path; an exception raised while reading
                // skips this line.
                c.close();
            }
        } catch (Exception e) {
            Log.e("AB-DataManager", Log.getStackTraceString(e));
        }
        return entry;
    }

    public void loadCollectionChapterResources(BookDocument book, Chapter chapter, ReferenceLabel cb) {
        Resource collection = new Resource(cb.getName());
        // The collection index is the label's position in the session's study notes, and it must
        // match the stored collection_index.
        int collectionId = getLibrary().getStudyNotes().indexOf(cb);
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                String sql = "SELECT reference, content "
                        + "FROM resources WHERE collection_index = " + collectionId
                        + " AND book = ?"
                        + " AND chapter = " + chapter.getOffset();
                // The book code is bound as a query argument, while the collection index and
                // chapter offset are numbers joined into the SQL.
                Cursor c = db.rawQuery(sql, new String[] {String.valueOf(book.getBookCode())});
                if (c.moveToFirst()) {
                    do {
                        String colRef = c.getString(c.getColumnIndexOrThrow("reference"));
                        String text = c.getString(c.getColumnIndexOrThrow("content"));
                        // Rows lacking a reference or content are skipped, and each kept row
                        // becomes an entry with its reference parsed into LookupOptions.
                        if (StringUtils.hasText(colRef) && StringUtils.hasText(text)) {
                            ResourceEntry entry = new ResourceEntry();
                            entry.setReference(new LookupOptions(colRef));
                            entry.setContent(text);
                            collection.add(entry);
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e("AB-DataManager", Log.getStackTraceString(e));
        }
        // Only a non-empty resource is attached, so chapters get no empty lists.
        if (!collection.isEmpty()) {
            chapter.getLists().add(collection);
        }
    }

    public void refreshBook(Document doc) {
        // Loads the primary entry with every chapter and then hands it to the listener with a
        // fresh chapter renderer. A collection without a primary entry is skipped.
        BookDocument book = doc.findPrimaryEntry();
        if (book != null) {
            loadBookWithChapters(doc, book);
            displayBook(doc, book, createChapterRenderer());
        }
    }

    public void displayBook(Document doc, BookDocument book, HtmlRenderer task) {
        ContentLoader.notifyListener(doc, book, task);
        // Marks that books were shown, which stops refreshAllBooks until loadLibrary clears the
        // mark.
        needsRefresh = true;
    }

    public void refreshAllBooks() {
        // The check runs once before the loop, so all books refresh even though each refreshBook
        // sets needsRefresh. Later calls then do nothing until loadLibrary loads a primary book.
        if (!needsRefresh && getLibrary() != null) {
            for (Document doc : getLibrary().getBooks()) {
                refreshBook(doc);
            }
        }
    }

    public boolean isChapterFlagged(Document doc, BookDocument book, Chapter chapter) {
        // Returns the reading manager's canFetchChapter result for this chapter.
        return getReadingManager().canFetchChapter(doc, book, chapter);
    }

    public String getChapterLabel(Document doc, BookDocument book, Chapter chapter) {
        // The label is the reading manager's key for this chapter.
        return getReadingManager().chapterKey(doc, book, chapter);
    }

    public void setLayoutMode(int desiredVariations, LandaTroCallback callback) {
        // Passes the count to the reading manager's requestBookCollection; the callback receives
        // the outcome.
        getReadingManager().requestBookCollection(desiredVariations, callback);
    }

    public void applyChapterState(Document doc, BookDocument book, Chapter chapter, LandaTroCallback callback) {
        // The reading manager fetches the chapter and reports through the callback.
        getReadingManager().fetchChapter(doc, book, chapter, callback);
    }

    public boolean tryFetchChapter(Document doc, BookDocument book, Chapter chapter, LandaTroCallback callback) {
        // Returns whatever requestChapter reports; the callback receives the outcome.
        return getReadingManager().requestChapter(doc, book, chapter, callback);
    }

    public void deleteHistory() {
        // The in-memory store is cleared before the file is removed, so a later saveHistory has
        // nothing to write back.
        getLibrary().getBookmarkStore().clear();
        deleteHistoryFile();
    }

    private void deleteHistoryFile() {
        String bookmarkPath = getHistoryFilePath();
        // The delete is attempted only when the file exists.
        if (FileChecks.exists(bookmarkPath)) {
            FileChecks.delete(bookmarkPath);
        }
    }

    private String getHistoryFilePath() {
        String dir = getHistoryDirectory();
        // The path is the data directory's "history" folder plus "history.xml".
        return FileUtils.join(dir, "history.xml");
    }

    private String getHistoryDirectory() {
        return FileUtils.join(getPreferencesStore().getDataDirectory(), "history");
    }

    public void saveHistory() {
        String bookmarkPath = getHistoryFilePath();
        BookmarkStore store = getLibrary().getBookmarkStore();
        if (store != null) {
            // A non-empty store is written after its folder is made. An empty store deletes the
            // file only when it was loaded, so history that was never read is not wiped.
            if (!store.isEmpty()) {
                BookmarkSerializer serializer = new BookmarkSerializer();
                String outputString = serializer.serialize(getLibrary().getBookmarkStore());
                FileChecks.ensureDirectory(FileChecks.getParentDirectory(bookmarkPath));
                getPreferencesStore().writeHistory(bookmarkPath, outputString);
            } else if (store.isLoaded()) {
                deleteHistoryFile();
            }
        }
    }

    public BookmarkStore getOrLoadHistory() {
        BookmarkStore store = getLibrary().getBookmarkStore();
        // The store is marked loaded even when the file is missing or fails to parse, so the read
        // is tried once.
        if (!store.isLoaded()) {
            applyBookmarksFromFile(store);
            store.setLoaded(true);
        }
        return store;
    }

    private void applyBookmarksFromFile(BookmarkStore store) {
        String bookmarkPath = getHistoryFilePath();
        if (FileChecks.exists(bookmarkPath)) {
            // The whole file is read into memory and turned into UTF-8 bytes for the parser; a
            // read error is logged and the store keeps what it had.
            StringBuilder builder = TextFileIo.readFileToBuilder(bookmarkPath);
            try {
                InputStream inputStream = new ByteArrayInputStream(builder.toString().getBytes("UTF-8"));
                try {
                    BookmarkXmlParser parser = new BookmarkXmlParser();
                    parser.setStore(store);
                    parser.parseStream(inputStream);
                    parser.finishParsing();
                } finally {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e("History", e.getMessage() != null ? e.getMessage() : "");
            }
        }
    }

    public String getBookDirectory(String heading) {
        // Resolves the heading as a subfolder under "books" through FileUtils; both chapter and
        // book loading read their lines from here.
        return FileUtils.resolveSubdir(context, heading, "books");
    }
}
