/*
 * Keeps an on-disk cache of Bibles and chapters fetched through LandaTroApi and turns them into
 * session documents. requestBookCollection fetches a Bible's metadata and then its book list,
 * builds a new nested document whose nesting depth holds the Bible ID, and saves it as
 * book-collection.xml under landatro/bible-N in the data directory. countCachedBooks later reloads
 * those folders into the session. Chapter text goes through requestChapter, which merges
 * concurrent requests by key, and then fetchChapter, which tries the chapter's .yvr file before
 * fetching the passage, writing the file and applying the verses.
 */
package app.landatro.cache;

import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;

import app.media2.FileUtils;

import app.settings.TextFileIo;

import app.zalnolio.VerseApplier;

import app.xml.export.BookXmlWriter;
import collection.BookCollectionReader;

import app.landatro.ApiClient;
import app.landatro.LandaTroApi;
import app.landatro.LandaTroCallback;

import app.html.FileChecks;
import app.html.StringUtils;

import app.media.MediaFileManager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.scripture.landatro.response.BibleItem;
import org.renvaren.app.lib.scripture.landatro.response.BookItem;
import org.renvaren.app.lib.scripture.landatro.response.ChapterItem;

public class LandaTroCache {

    private final MediaFileManager store;
    private final BibleSession platform;
    /**
     * Created on first use by ensureApi and shared by every request; the anonymous callbacks read
     * results back from this same instance.
     */
    private LandaTroApi api;
    /**
     * Keys from chapterKey whose fetch is still in flight; guarded by the synchronized methods
     * together with listenersByChapter.
     */
    private final Set pendingChapters = new HashSet();
    /**
     * Maps a chapter key to the list of callbacks waiting on it; takeListeners removes a list and
     * its pending key under one lock.
     */
    private final Map listenersByChapter = new HashMap();

    public LandaTroCache(BibleSession platform, MediaFileManager store) {
        this.platform = platform;
        this.store = store;
    }

    /**
     * Loads into the session every cached Bible folder whose ID is not already present, and
     * returns how many were newly loaded. Calling it again does not duplicate books, because
     * loaded IDs are skipped through hasBookNumber.
     */
    public int countCachedBooks() {
        File cacheFolder = this.getCacheDirectory();
        int count = 0;
        // A missing project folder, or no landatro folder, yields 0 rather than an error.
        if (cacheFolder == null || !cacheFolder.exists() || !cacheFolder.isDirectory()) {
            return count;
        }
        File[] files = cacheFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Each entry under landatro is a "bible-N" style folder; the number parsed from
                // its name is the Bible ID that was stored as nesting depth.
                int number = this.getChapterNumber(file);
                // Only a folder whose collection file parses into a new book is counted; folders
                // with a non-positive number or an unreadable collection are passed over silently.
                if (number > 0 && !this.platform.hasBookNumber(number) && this.loadBookCollection(file)) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Only nested documents, the kind built from LandaTro, are evicted. The cache folder is
     * deleted even if removeBook then reports failure.
     */
    public boolean evictBook(Document book) {
        if (book != null && book.isNested()) {
            this.deleteBookCache(book);
            return this.platform.removeBook(book);
        } else {
            return false;
        }
    }

    public void fetchChapter(final Document book, final BookDocument bookData, final Chapter chapter, final LandaTroCallback callback) {
        // There are three outcomes in order: not fetchable gives an error, a readable cache file
        // gives "CACHED" with the verses already applied, and otherwise the passage is fetched
        // from the network.
        if (!this.canFetchChapter(book, bookData, chapter)) {
            callback.onResponseError("LandaTro is not configured for this chapter.");
        } else if (this.loadChapterCache(book, bookData, chapter)) {
            callback.onResponseSuccess("CACHED");
        } else {
            LandaTroApi api = this.ensureApi();
            api.fetchPassage(book.getNestingDepth(), bookData.getBookCode(), chapter.getOffset(), new LandaTroCallback() {
                public void onResponseSuccess(String response) {
                    // The raw response is split into verse lines by the shared api using the
                    // chapter offset. Those lines are written to the chapter file first, so a
                    // later call can take the cache path, and then applied to the chapter.
                    List verses = LandaTroCache.this.api.getPassageParts(chapter.getOffset(), response);
                    LandaTroCache.this.writeChapterFile(book, bookData, chapter, verses);
                    LandaTroCache.this.applyVerses(bookData, chapter, verses);
                    // Callers on the network path receive the raw response text, whereas callers
                    // on the cache path receive only "CACHED".
                    callback.onResponseSuccess(response);
                }

                public void onFailure(String message) {
                    callback.onFailure(message);
                }

                public void onResponseError(String message) {
                    callback.onResponseError(message);
                }
            });
        }
    }

    // Concurrent requests for the same chapter share one fetch; all listeners are notified when it ends.
    public synchronized boolean requestChapter(final Document book, final BookDocument bookData, final Chapter chapter, LandaTroCallback callback) {
        if (chapter != null && !chapter.isDirty() && this.canFetchChapter(book, bookData, chapter)) {
            String key = this.chapterKey(book, bookData, chapter);
            // The listener is registered before the pending check, so a caller that joins an
            // in-flight fetch is notified by the first caller's delegate.
            this.addListener(key, callback);
            if (this.pendingChapters.contains(key)) {
                Log.d("AB-Platform", "Joining pending chapter request: " + key + ", listeners=" + this.listenerCount(key));
                return true;
            } else {
                this.pendingChapters.add(key);
                LandaTroCallback delegate = this.createNotifyingCallback(key);
                this.fetchChapter(book, bookData, chapter, delegate);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Fetching is limited to nested documents whose book data is an online book, and only while
     * the API is enabled in the notification state.
     */
    public boolean canFetchChapter(Document book, BookDocument bookData, Chapter chapter) {
        return book != null && bookData != null && chapter != null && book.isNested() && this.isApiEnabled() && bookData.isLandaTro();
    }

    /**
     * A Bible that is already loaded is answered at once with its book code and no network call.
     * Otherwise fetchBible runs, then startFetchBook, and success delivers the code of the newly
     * built document.
     */
    public void requestBookCollection(final int bibleId, final LandaTroCallback callback) {
        if (bibleId <= 0) {
            callback.onResponseError("LandaTro Bible ID is not valid.");
        } else {
            Log.i("AB-Platform", "Adding book collection from Platform: " + bibleId);
            Document book = this.platform.getBookByNumber(bibleId);
            if (book != null) {
                callback.onResponseSuccess(book.getBookCode());
            } else {
                LandaTroApi api = this.ensureApi();
                api.fetchBible(bibleId, new LandaTroCallback() {
                    public void onFailure(String message) {
                        callback.onFailure(message);
                    }

                    public void onResponseError(String message) {
                        callback.onResponseError(message);
                    }

                    public void onResponseSuccess(String response) {
                        BibleItem version = LandaTroCache.this.api.getCurrentBible();
                        LandaTroCache.this.startFetchBook(bibleId, version, callback);
                    }
                });
            }
        }
    }

    /**
     * Key and base URL are reapplied from the current notification state on every call, so a
     * changed setting takes effect on the next request even though the api object is reused.
     */
    private LandaTroApi ensureApi() {
        if (this.api == null) {
            this.api = new LandaTroApi();
        }

        this.api.setAppKey(this.getApiKey());
        ApiClient.setBaseUrl(this.platform.getNotificationState().getSettings().getString("base-url"));
        return this.api;
    }

    private String getApiKey() {
        return this.platform.getNotificationState().getApiKey();
    }

    private String getBookDirectory(Document book) {
        String projectFolder = this.store.getDataDirectory();
        // For example, a book with nesting depth 111 maps to <data>/landatro/bible-111. The result
        // is an empty string when there is no book or no data directory, and callers treat empty
        // as "no cache".
        return book != null && StringUtils.isNotEmpty(projectFolder) ? FileUtils.joinPaths(projectFolder, "landatro", "bible-" + book.getNestingDepth()) : "";
    }

    private File getCacheDirectory() {
        String projectFolder = this.store.getDataDirectory();
        return StringUtils.isNotEmpty(projectFolder) ? new File(FileUtils.joinPath(projectFolder, "landatro")) : null;
    }

    private String getChapterFilePath(Document book, BookDocument bookData, Chapter chapter) {
        String folder = this.getBookDirectory(book);
        if (bookData != null && chapter != null && StringUtils.isNotEmpty(folder)) {
            // The name is the book code, a dash, the offset formatted by formatOffset(3), and
            // ".yvr", placed in the Bible's folder.
            String name = bookData.getBookCode() + "-" + chapter.formatOffset(3) + ".yvr";
            return FileUtils.joinPath(folder, name);
        } else {
            return "";
        }
    }

    private String getCopyrightText(BibleItem version) {
        StringBuilder text = new StringBuilder();
        if (version != null) {
            if (version.hasPromotionalContent()) {
                this.appendParagraph(text, version.getPromotionalContent());
            } else {
                this.appendParagraph(text, version.getCopyright());
            }
        }

        return text.toString();
    }

    /**
     * Takes a bible-N folder, not a chapter file, and points at its book-collection.xml.
     */
    private File getCollectionFile(File chapterFile) {
        return chapterFile != null ? new File(chapterFile, "book-collection.xml") : null;
    }

    /**
     * Strips "bible-" from the folder name and parses the rest as the Bible ID; "bible-111" gives
     * 111.
     */
    private int getChapterNumber(File chapterFile) {
        return chapterFile != null ? StringUtils.parseInt(chapterFile.getName().replace("bible-", "")) : 0;
    }

    private String getCollectionPath(Document book) {
        String bookFolder = this.getBookDirectory(book);
        return StringUtils.isNotEmpty(bookFolder) ? FileUtils.joinPath(bookFolder, "book-collection.xml") : "";
    }

    private boolean isApiEnabled() {
        return this.platform.getNotificationState().isEnabled();
    }

    private void saveBookCollection(Document book) {
        String path = this.getCollectionPath(book);
        if (StringUtils.isNotEmpty(path) && book != null) {
            BookXmlWriter exporter = new BookXmlWriter(this.platform, this.platform.getSettings(), null);
            String xml = exporter.buildBookXml(book);
            // The bible-N folder may not exist yet for a newly fetched Bible, so its parent
            // directory is created before writing.
            FileChecks.createDirectory(FileChecks.getParentPath(path));
            this.store.writeFile(path, xml);
        }
    }

    /**
     * Prefers the numeric id, then the passage id, and then the item's 1-based position. For
     * example, a third item with neither id positive becomes chapter 3.
     */
    private int getChapterNumberOf(ChapterItem chapterItem, int defaultNumber) {
        int number = 0;
        if (chapterItem != null) {
            number = StringUtils.parseInt(chapterItem.getId());
            if (number <= 0) {
                number = StringUtils.parseInt(chapterItem.getPassageId());
            }
        }

        return number > 0 ? number : defaultNumber;
    }

    private void writeChapterFile(Document book, BookDocument bookData, Chapter chapter, List lines) {
        String path = this.getChapterFilePath(book, bookData, chapter);
        // An empty or null verse list writes nothing, so no empty file can later count as a cache
        // hit.
        if (StringUtils.isNotEmpty(path) && lines != null && !lines.isEmpty()) {
            FileChecks.createDirectory(FileChecks.getParentPath(path));
            TextFileIo.writeLines(lines, path);
        }
    }

    private boolean loadChapterCache(Document book, BookDocument bookData, Chapter chapter) {
        String path = this.getChapterFilePath(book, bookData, chapter);
        if (!FileChecks.fileExists(path)) {
            return false;
        } else {
            try {
                InputStream inputStream = new FileInputStream(path);

                boolean loaded;
                try {
                    List lines = TextFileIo.readGzipLines(inputStream);
                    // An empty file counts as a miss; the finally block still closes the stream on
                    // this early return.
                    if (lines == null || lines.isEmpty()) {
                        return false;
                    }

                    // applyVerses resets the chapter first, so cached lines replace any existing
                    // content rather than add to it.
                    this.applyVerses(bookData, chapter, lines);
                    loaded = true;
                } finally {
                    inputStream.close();
                }

                return loaded;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private boolean loadBookCollection(File chapterFile) {
        File collection = this.getCollectionFile(chapterFile);
        if (collection != null && collection.exists() && collection.isFile()) {
            // The book count is taken before parsing so that lastBook can tell whether the reader
            // actually added a document.
            int offset = this.platform.getBooks().size();

            try {
                InputStream inputStream = new FileInputStream(collection);

                try {
                    BookCollectionReader importer = new BookCollectionReader();
                    
                    importer.setSession(this.platform);
                    importer.parseStream(inputStream);
                    importer.finishParsing();
                } finally {
                    inputStream.close();
                }

                Document book = this.lastBook(offset);
                if (book != null) {
                    this.finishChapters(book);
                    return true;
                }
            } catch (Exception e) {
                // an unreadable collection is skipped
            }
        }

        return false;
    }

    /**
     * Returns the last document only when the list has grown past offset, which relies on parsing
     * appending new books at the end; otherwise it returns null.
     */
    private Document lastBook(int offset) {
        List books = this.platform.getBooks();
        return books.size() > offset ? (Document)books.get(books.size() - 1) : null;
    }

    private void applyVerses(BookDocument bookData, Chapter chapter, List lines) {
        // The reset clears earlier verses so a re-fetch or cache load does not mix old and new
        // content.
        chapter.reset();
        VerseApplier applier = new VerseApplier(this.platform);
        applier.parseChapter(lines, bookData, chapter);
    }

    /**
     * Runs on a reloaded collection. It fills in full names and falls back to applyChapterSpec for
     * entries that came back with no chapters.
     */
    private void finishChapters(Document book) {
        if (book != null) {
            for (Object entry : book.getEntries()) {
                BookDocument bookData = (BookDocument)entry;
                if (bookData != null) {
                    this.markChapterCached(bookData);
                    if (bookData.getChapters().isEmpty()) {
                        bookData.applyChapterSpec();
                    }
                }
            }

        }
    }

    private void markChapterCached(BookDocument bookData) {
        // Only an empty full name is replaced, giving for example "GEN" → "GEN.yvr"; an existing
        // name is kept.
        if (bookData != null && StringUtils.isEmpty(bookData.getFullName())) {
            bookData.setFullName(bookData.getBookCode() + ".yvr");
        }

    }

    private void startFetchBook(final int bibleId, final BibleItem version, final LandaTroCallback callback) {
        LandaTroApi api = this.ensureApi();
        api.fetchBooks(bibleId, null, new LandaTroCallback() {
            public void onFailure(String message) {
                callback.onFailure(message);
            }

            public void onResponseError(String message) {
                callback.onResponseError(message);
            }

            public void onResponseSuccess(String responseST) {
                // fetchBooks leaves its result on the shared api, and it is read here rather than
                // parsed from responseST.
                List books = LandaTroCache.this.api.getBooks();
                if (books != null && !books.isEmpty()) {
                    Document book = LandaTroCache.this.buildBookFromItems(bibleId, version, books);
                    // The collection is saved right after building, which lets countCachedBooks
                    // restore this Bible on a later run.
                    LandaTroCache.this.saveBookCollection(book);
                    callback.onResponseSuccess(book.getBookCode());
                } else {
                    callback.onResponseError("No books were returned for this LandaTro Bible.");
                }
            }
        });
    }

    private Document buildBookFromItems(int bibleId, BibleItem version, List books) {
        // The new document is added to the session before it is filled in, and a failure part-way
        // leaves it partly built.
        Document book = this.platform.addBookWithNewCode();
        // Storing the Bible ID as nesting depth ties the document to its bible-N folder and to
        // getBookByNumber lookups.
        book.setNestingDepth(bibleId);
        this.applyBibleMetadata(book, bibleId, version);

        for (Object item : books) {
            // applyBookItem skips items with an empty id, so the built document can end up with
            // fewer entries than the response had items.
            BookItem bookItem = (BookItem)item;
            this.applyBookItem(book, bookItem);
        }

        return book;
    }

    private void applyBibleMetadata(Document book, int bibleId, BibleItem version) {
        // Defaults used when the Bible metadata has no title or abbreviation, for example
        // "LandaTro 111" and "YV 111" for ID 111. The localized values win over the plain ones.
        String displayName = "LandaTro " + bibleId;
        String code = "YV " + bibleId;
        if (version != null) {
            if (StringUtils.isNotEmpty(version.getLocalizedTitle())) {
                displayName = version.getLocalizedTitle();
            } else if (StringUtils.isNotEmpty(version.getTitle())) {
                displayName = version.getTitle();
            }

            if (StringUtils.isNotEmpty(version.getLocalizedAbbreviation())) {
                code = version.getLocalizedAbbreviation();
            } else if (StringUtils.isNotEmpty(version.getAbbreviation())) {
                code = version.getAbbreviation();
            }
        }

        book.setBookCode(code);
        // The chosen code is used for the book code, title and metadata value, while the display
        // name goes only into the note property.
        book.setTitleProperty(code);
        book.setMetadataValue(code);
        book.setNoteProperty(displayName);
        String copyright = this.getCopyrightText(version);
        book.getVariables().putValue("copyright-text", copyright);
        // The index is rebuilt once, after the code and names have been set.
        this.platform.rebuildBookIndex();
    }

    private void applyBookItem(Document book, BookItem bookItem) {
        if (book != null && bookItem != null && !StringUtils.isEmpty(bookItem.getId())) {
            // The BookItem id becomes the entry code, which chapter file names and chapter keys
            // later use.
            BookDocument bookData = book.insertEntry(bookItem.getId());
            this.markChapterCached(bookData);
            // A short title wins over a full title, and the abbreviation becomes the book group.
            if (bookItem.hasTitle()) {
                bookData.setBookName(bookItem.getTitle());
            } else if (bookItem.hasFullTitle()) {
                bookData.setBookName(bookItem.getFullTitle());
            }

            if (bookItem.hasAbbreviation()) {
                bookData.setBookGroup(bookItem.getAbbreviation());
            }

            List chapters = bookItem.getChapters();
            if (chapters != null) {
                List numbers = new ArrayList();
                int index = 0;

                for (Object item : chapters) {
                    ChapterItem chapterItem = (ChapterItem)item;
                    ++index;
                    // Each chapter is created in response order, and its number is recorded so the
                    // spec below matches what was created.
                    int number = this.getChapterNumberOf(chapterItem, index);
                    bookData.getOrCreateChapter(number);
                    numbers.add(number);
                }

                if (!numbers.isEmpty()) {
                    bookData.setChapterSpec(this.formatChapterRanges(numbers));
                }
            }

            if (bookItem.getIntroduction() != null) {
                // Any non-null introduction marks chapter 1 as the intro chapter.
                bookData.setIntroChapter(1);
            }

        }
    }

    /**
     * Collapses ascending runs into ranges separated by spaces. For [1,2,3,5,7,8]: 1 to 3 extends,
     * 5 breaks the run and appends "1-3", 7 appends "5", and the final call appends "7-8", giving
     * "1-3 5 7-8". Null and non-positive values are skipped, and an empty list gives "".
     */
    private String formatChapterRanges(List numbers) {
        StringBuilder builder = new StringBuilder();
        int start = 0;
        int end = 0;

        for (Object item : numbers) {
            Integer number = (Integer)item;
            if (number != null && number > 0) {
                if (start == 0) {
                    start = number;
                    end = number;
                } else if (number == end + 1) {
                    end = number;
                } else {
                    this.appendVerseRange(builder, start, end);
                    start = number;
                    end = number;
                }
            }
        }

        // Flushes the last open run; when no positive number was seen start stays 0 and nothing is
        // appended.
        this.appendVerseRange(builder, start, end);
        return builder.toString();
    }

    private void appendParagraph(StringBuilder text, String paragraph) {
        if (StringUtils.isNotEmpty(paragraph)) {
            // A blank line separates paragraphs, and none is added before the first.
            if (text.length() > 0) {
                text.append("\n\n");
            }

            text.append(paragraph);
        }

    }

    private void appendVerseRange(StringBuilder builder, int start, int end) {
        if (builder != null && start > 0) {
            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(start);
            // A single-number run prints just the number, for example start 5 and end 5 give "5".
            if (end > start) {
                builder.append("-");
                builder.append(end);
            }

        }
    }

    /**
     * Deletes depth-first, children before their folder. It keeps going after a failed child and
     * returns false if any deletion failed, while a missing item counts as success.
     */
    private boolean deleteRecursively(File item) {
        if (item != null && item.exists()) {
            boolean ok = true;
            if (item.isDirectory()) {
                File[] children = item.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (!this.deleteRecursively(child)) {
                            ok = false;
                        }
                    }
                }
            }

            // A folder whose child could not be deleted is not empty, so its own deletion fails
            // here as well.
            if (!item.delete()) {
                return false;
            }
            return ok;
        } else {
            return true;
        }
    }

    private void deleteBookCache(Document book) {
        String folder = this.getBookDirectory(book);
        if (StringUtils.isNotEmpty(folder)) {
            this.deleteRecursively(new File(folder));
        }
    }

    /**
     * For example, book code "YV 111", entry code "GEN" and offset 1 give "YV 111|GEN.1". All
     * arguments must be non-null; requestChapter checks this through canFetchChapter before
     * calling.
     */
    public String chapterKey(Document book, BookDocument bookData, Chapter chapter) {
        return book.getBookCode() + "|" + bookData.getBookCode() + "." + chapter.getOffset();
    }

    private synchronized void addListener(String key, LandaTroCallback callback) {
        if (callback != null) {
            List list = (List)this.listenersByChapter.get(key);
            if (list == null) {
                list = new ArrayList();
                this.listenersByChapter.put(key, list);
            }

            ((List)list).add(callback);
        }

    }

    /**
     * Removing the listeners and the pending key together means a request arriving afterwards
     * starts a new fetch instead of joining one that has finished.
     */
    private synchronized List takeListeners(String key) {
        List list = (List)this.listenersByChapter.remove(key);
        this.removePending(key);
        return list;
    }

    private synchronized int listenerCount(String key) {
        List list = (List)this.listenersByChapter.get(key);
        return list != null ? list.size() : 0;
    }

    private synchronized void removePending(String key) {
        this.pendingChapters.remove(key);
    }

    /**
     * Wraps the fetch so that every outcome is fanned out to all callbacks registered under this
     * key.
     */
    private LandaTroCallback createNotifyingCallback(final String key) {
        return new LandaTroCallback() {
            public void onFailure(String message) {
                LandaTroCache.this.notifyFailure(key, message);
            }

            public void onResponseError(String message) {
                LandaTroCache.this.notifyResponseError(key, message);
            }

            public void onResponseSuccess(String message) {
                LandaTroCache.this.notifySuccess(key, message);
            }
        };
    }

    private void notifySuccess(String key, String message) {
        // The listeners are taken under the lock but called after it is released, so a callback
        // may safely issue a new requestChapter for the same chapter.
        List listeners = this.takeListeners(key);
        Log.d("AB-Platform", "Notifying chapter request success: " + key + ", listeners=" + (listeners != null ? listeners.size() : 0));
        if (listeners != null) {
            for (Object listener : listeners) {
                LandaTroCallback callback = (LandaTroCallback)listener;
                callback.onResponseSuccess(message);
            }
        }

    }

    private void notifyFailure(String key, String message) {
        // This follows the same take-then-notify order as notifySuccess; after a failure the key
        // is free, so the next request retries.
        List listeners = this.takeListeners(key);
        Log.d("AB-Platform", "Notifying chapter request failure: " + key + ", listeners=" + (listeners != null ? listeners.size() : 0) + ", message=" + message);
        if (listeners != null) {
            for (Object listener : listeners) {
                LandaTroCallback callback = (LandaTroCallback)listener;
                callback.onFailure(message);
            }
        }

    }

    private void notifyResponseError(String key, String message) {
        // A response error also clears the key and notifies each waiting callback once.
        List listeners = this.takeListeners(key);
        Log.d("AB-Platform", "Notifying chapter request error: " + key + ", listeners=" + (listeners != null ? listeners.size() : 0) + ", error=" + message);
        if (listeners != null) {
            for (Object listener : listeners) {
                LandaTroCallback callback = (LandaTroCallback)listener;
                callback.onResponseError(message);
            }
        }

    }
}
