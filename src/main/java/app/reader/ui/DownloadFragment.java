/*
 * Shows a web page listing book collections, books or chapters for the current id, and turns link
 * commands from it into checkbox changes, navigation, chapter downloads and file deletions.
 * setCurrentId and reloadList replace the whole page with HTML rendered by DownloadPage, after
 * marking items already in the downloader's queue as pending. Smaller changes are patched into the
 * page with JavaScript built by DownloadPage and passed to runScript. The downloader callback
 * registered in onCreate updates item states and the page as downloads start, end, fail or are
 * cancelled. The host activity must implement DownloadManagerListener, which is told after most
 * changes.
 */
package app.reader.ui;

import app.datamanager.DataManager;
import app.download.AudioRequestCallback;
import app.download.MediaDownloader;
import app.download.base.ChapterDownloadItem;
import app.download2.DocumentItem;
import app.download2.DocumentKind;
import app.download2.DocumentList;
import app.download2.DocumentState;
import app.download2.DownloadPage;
import app.html.DownloadQueue;
import app.html.DownloadItem;
import app.html.StringUtils;
import app.media2.InternetChecker;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.Segment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import org.renvaren.app.android.common.components.CustomisedWebView;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends BaseProjectFragment {

    /**
     * Items on the current page; replaced by every refreshSelection, so list indexes used in
     * scripts refer to the latest render.
     */
    private DocumentList itemList;
    private String currentId;
    /**
     * Created in loadPage; the download callbacks check it for null because they can arrive before
     * a page has been loaded.
     */
    private DownloadPage downloadManager2;
    /**
     * Created in onCreate, set as the downloader's listener and also passed with each enqueued
     * group.
     */
    private AudioRequestCallback downloadListener;
    private DownloadManagerListener listener = null; // Activity
    /**
     * Created fresh by deleteSelected to collect items whose file could not be deleted;
     * queueDelete needs it set.
     */
    private DocumentList pendingDeletes;

    /**
     * The Interface downloadManagerListener.
     */
    public interface DownloadManagerListener {

        /**
         * On list changed.
         */
        void onListChanged();
    }

    /**
     * Clear selection.
     */
    private void clearSelection() {
        // Clearing the id also pushes it on the tag stack and reloads the page, through
        // setCurrentId.
        setCurrentId(null);
    }

    /**
     * Each item not yet downloaded is queued: a book adds all of its chapters not yet downloaded,
     * a chapter adds itself, and other kinds add nothing but are still marked pending.
     */
    private void startDownloads() {
        ArrayList<DocumentItem> selected = itemList.getItems();

        List<Integer> indexList = new ArrayList<>();

        DownloadQueue items = new DownloadQueue();

        for (DocumentItem entry : selected) {
            if (entry.getState() == DocumentState.NOT_DOWNLOADED_YET) {
                switch (entry.getKind()) {
                    case BOOK:
                        items.addAll(collectPendingItems(entry));
                        break;

                    case CHAPTER:
                        items.add(buildItem(entry));
                        break;

                    default:
                        break;
                }

                entry.setState(DocumentState.DOWNLOAD_PENDING);

                // Indexes are collected so a single script can mark all the new pending rows at
                // once.
                indexList.add(itemList.indexOf(entry));
            }
        }

        // The page is updated and selections cleared before the group is enqueued, so callbacks
        // from the downloader find the items already pending.
        String script = downloadManager2.pendingScript(indexList);
        runScript(script);

        itemList.clearSelections();

        notifyListener();

        MediaDownloader downloader = getLibrary();
        downloader.enqueueGroup(items, downloadListener);
    }

    /**
     * Linear scan of the queue; books are matched by reference, chapters by number, and every
     * queued item is cast to ChapterDownloadItem.
     */
    private ChapterDownloadItem findChapterItem(DocumentItem entry) {
        DownloadQueue queue = getLibrary().getQueue();

        for (int i = 0; i < queue.size(); i++) {
            ChapterDownloadItem item = (ChapterDownloadItem) queue.get(i);

            if (item.getBook() == entry.getBook() && item.getChapter() == entry.getChapterNumber()) {
                return item;
            }
        }

        return null;
    }

    /**
     * Loads the list for the id, marks items with something already in the queue as pending so the
     * page shows them in progress, and returns the rendered HTML; kinds not listed in the switch
     * are left as loaded.
     */
    private String refreshSelection(String id) {
        itemList = downloadManager2.load(id);

        switch (itemList.getKind())
        {
            case BOOK:
                for (DocumentItem entry : itemList) {
                    if (hasBook(entry.getBook())) {
                        entry.setState(DocumentState.DOWNLOAD_PENDING);
                    }
                }
                break;

            case CHAPTER:
                for (DocumentItem entry : itemList) {
                    if (findChapterItem(entry) != null) {
                        entry.setState(DocumentState.DOWNLOAD_PENDING);
                    }
                }
                break;

            case BOOK_COLLECTION:
                for (DocumentItem entry : itemList) {
                    if (hasCollection(entry.getDocument())) {
                        entry.setState(DocumentState.DOWNLOAD_PENDING);
                    }
                }
                break;
        }

        return downloadManager2.render();
    }

    private MediaDownloader getLibrary() {
        DataManager ret = this.getLibraryService();
        return ret.getChapterLoader();
    }

    /**
     * The index is parsed from the command; missing or unselectable items are ignored, and
     * allSelected lets the script also set the select-all box.
     */
    private void toggleCheckbox(String code) {
        final int index = StringUtils.parseIndex(code);

        final DocumentItem entry = itemList.get(index);

        if (entry != null && entry.isSelectable()) {
            entry.toggleChecked();

            final boolean allSelected = !itemList.hasUnselected();

            final String script = downloadManager2.changeCheckboxScript(index, entry.isChecked(), allSelected);

            runScript(script);
        }
    }

    /**
     * Collections navigate by their id and books by the document's book code, a bar and the item
     * id (code X and id 3 give X|3); chapters do nothing.
     */
    private void onItemClicked(String code) {
        final int index = StringUtils.parseIndex(code);
        final DocumentItem entry = itemList.get(index);

        switch (entry.getKind()) {
            case BOOK_COLLECTION:
                setCurrentId(entry.getId());
                break;

            case BOOK:
                setCurrentId(entry.getDocument().getBookCode() + "|" + entry.getId());
                break;

            case CHAPTER:
                break;
        }
    }

    /**
     * True when any queued item refers to this very book object.
     */
    private boolean hasBook(BookDocument book) {
        DownloadQueue events = getLibrary().getQueue();

        for (int i = 0; i < events.size(); i++) {
            ChapterDownloadItem ev = (ChapterDownloadItem) events.get(i);

            if (ev.getBook() == book) {
                return true;
            }
        }

        return false;
    }

    private boolean hasCollection(Document collection) {
        DownloadQueue events = getLibrary().getQueue();

        for (int i = 0; i < events.size(); i++) {
            ChapterDownloadItem ev = (ChapterDownloadItem) events.get(i);

            if (ev.getDocument() == collection) {
                return true;
            }
        }

        return false;
    }

    /**
     * Instantiates a new download fragment.
     */
    static public DownloadFragment newInstance() {
        DownloadFragment ret = new DownloadFragment();

        return ret;
    }

    /**
     * Posts to the main handler so the message and page reload run there, whichever thread
     * reported the failure.
     */
    private void postDownloadFailed(final DownloadItem entry) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                showDownloadFailure(entry);
            }
        });
    }

    private void showDownloadFailure(DownloadItem item) {
        // Assumes every failed item is a ChapterDownloadItem. Any other DownloadItem throws
        // ClassCastException here.
        ChapterDownloadItem event = (ChapterDownloadItem)item;
        String name = event.getBook().getBookName();

        final String title = getLocalizedString("Download_Title");
        String message = getLocalizedString("Download_Failure_Message");
        // Fills the placeholders, so a template of %book %chapter with Genesis and chapter 3 reads
        // Genesis 3.
        message = message.replaceAll("%book", name);
        message = message.replaceAll("%chapter", Integer.toString(event.getChapter()));
        message += "\n\n";
        message += getLocalizedString("Download_Check_Internet_Connection");

        this.showHostMessage(title, message);

        // Re-renders so the failed item is no longer shown as pending.
        reloadList();
        notifyListener();
    }

    /**
     * Selects every item on the page and in the model; it starts no download.
     */
    private void downloadAllItems() {
        String script = downloadManager2.selectAllScript();
        runScript(script);

        itemList.selectAll();
    }

    /**
     * Acts as a toggle: selects all while anything is unselected, otherwise clears every
     * selection.
     */
    private void onSelectAll() {
        if (itemList.hasUnselected()) {
            downloadAllItems();
        }
        else {
            cancelDownloads();
        }
    }

    private void notifyListener() {
        // Relies on the host activity captured in onAttach.
        listener.onListChanged();
    }

    private void updateItemView(DocumentItem item) {
        // An index below zero means the item is not on the current page, so no script is sent.
        int index = getItemList().indexOf(item);

        if (index >= 0) {
            String script = downloadManager2.updateScript(item, index);
            runScript(script);
        }
    }

    /**
     * Maps the download back to its row, marks it downloading, copies its progress and patches the
     * row.
     */
    private void onDownloadStarted(DownloadItem download) {
        if (downloadManager2 != null) {
            DocumentItem item = downloadManager2.findItem(download);

            if (item != null) {
                item.setState(DocumentState.DOWNLOADING);

                int index = getItemList().indexOf(item);

                item.setProgress(download.getProgress());
                String script = this.downloadManager2.progressScript(item, index);

                runScript(script);
            }
        }
    }

    private void onDownloadCancelled(DownloadItem download) {
        if (downloadManager2 != null) {
            DocumentItem item = downloadManager2.findItem(download);

            if (item != null) {
                item.setState(DocumentState.NOT_DOWNLOADED_YET);
            }

            // The whole page is reloaded even when no row matched the download.
            reloadList();
            notifyListener();
        }
    }

    /**
     * Handles both completion and event errors; the row is re-rendered from the item's current
     * state, and the listener is told even without a loaded page.
     */
    private void onDownloadEnded(DownloadItem download) {
        if (downloadManager2 != null) {
            DocumentItem item = downloadManager2.findItem(download);

            if (item != null) {
                int index = getItemList().indexOf(item);

                String script = downloadManager2.updateScript(item, index);
                runScript(script);
            }
        }

        notifyListener();
    }

    /**
     * Does nothing without a content view, and an empty render leaves the previous page in place.
     */
    private void reloadList() {
        if (getContentView() != null) {
            String script = this.refreshSelection(currentId);

            if (StringUtils.hasText(script)) {
                getContentView().loadHtml(script);
            }
        }
    }

    /**
     * Runs a script that patches the page in place; without a web view nothing runs.
     */
    private void runScript(String script) {
        CustomisedWebView view = getContentView();

        if (view != null) {
            view.evaluateJavascript(script, null);
        }
    }

    private ChapterDownloadItem buildItem(DocumentItem section) {
        BookDocument book = section.getBook();

        // The chapter number is parsed from the item id and picks the segment whose main entry the
        // download item uses.
        final int sectionNumber = StringUtils.parseIndex(section.getId());
        final Document documentEntry = section.getDocument();
        final Segment sectionEntry = book.getSectionByNumber(sectionNumber);

        ChapterDownloadItem item = new ChapterDownloadItem(
                documentEntry,
                book,
                sectionNumber,
                sectionEntry.getMain()
        );

        return item;
    }

    /**
     * Loads the book's chapter items and wraps each one not yet downloaded as a download item.
     */
    private DownloadQueue collectPendingItems(DocumentItem entry) {
        DownloadQueue ret = new DownloadQueue();

        Document document = entry.getDocument();
        BookDocument book = entry.getBook();

        ArrayList<DocumentItem> items = downloadManager2.loadChapter(document, book);

        for (DocumentItem item : items) {
            if (item.getState() == DocumentState.NOT_DOWNLOADED_YET) {
                ChapterDownloadItem newItem = buildItem(item);
                ret.add(newItem);
            }
        }

        return ret;
    }

    private AudioRequestCallback createDownloadListener() {
        // Both failure callbacks go through postDownloadFailed, and event errors are treated like
        // completion.
        return new AudioRequestCallback() {
            @Override
            public void onEventFailed(ChapterDownloadItem failedItem) {
                postDownloadFailed(failedItem);
            }

            @Override
            public void onFailed(DownloadItem download) {
                postDownloadFailed(download);
            }

            @Override
            public void onCancelled(DownloadItem download) {
                onDownloadCancelled(download);
            }

            @Override
            public void onComplete(DownloadItem download) {
                onDownloadEnded(download);
            }

            @Override
            public void onStarted(DownloadItem download) {
                onDownloadStarted(download);
            }

            @Override
            public void onEventError(ChapterDownloadItem event) {
                onDownloadEnded(event);
            }
        };
    }

    protected Rect getPadding() {
        return new Rect(1, 3, 1, 3);
    }

    /**
     * Book details and restored downloads are loaded before clearSelection renders the page, since
     * rendering checks the downloader's queue.
     */
    @Override
    protected void loadPage() {
        DataManager library = getLibraryService();
        library.loadAllBookDetails();

        MediaDownloader manager = getLibrary();
        manager.restoreDownloads();

        getContentView().reset();

        this.downloadManager2 = new DownloadPage(getProject());

        clearSelection();
    }

    @Override
    public int getDefaultFragmentId() {
        return 71;
    }

    /**
     * Commands are matched by prefix; anything unrecognised is ignored, but the listener is still
     * told.
     */
    @Override
    protected void handleLink(String text) {
        String code = StringUtils.normalizeCommand(text);

        if (code.startsWith("SELECT-ALL")) {
            onSelectAll();
        }
        else {
            if (code.startsWith("CHECKBOX")) {
                toggleCheckbox(code);
            }
            else {
                if (code.startsWith("ITEM-")
                        || code.startsWith("ICON-")
                        || code.startsWith("INFO-")) {
                    onItemClicked(code);
                }
            }
        }

        notifyListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context sets the listener; one that lacks the interface fails here with
        // a message naming it.
        if (context instanceof Activity){
            Activity activity = (Activity) context;

            try {
                this.listener = (DownloadManagerListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnDownloadManagerListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.downloadListener = createDownloadListener();

        MediaDownloader downloader = this.getLibrary();
        downloader.setListener(this.downloadListener);
    }

    /**
     * Deletes at once: on success the item becomes not downloaded and, if asked, its row is
     * patched; on failure it is added to pendingDeletes for the summary message.
     */
    private void queueDelete(DocumentItem item, Document document, BookDocument book, Segment section, boolean updateView) {
        final MediaDownloader library = getLibrary();
        LookupOptions options = new LookupOptions(document.getBookCode(), book.getBookCode(), section.getIndex());

        if (library.deleteDownloadedFile(section.getMain(), options)) {
            item.setState(DocumentState.NOT_DOWNLOADED_YET);

            if (updateView) {
                String script = downloadManager2.notDownloadedScript(item);
                runScript(script);
            }
        }
        else {
            pendingDeletes.add(item);
        }
    }

    /**
     * Deletes each downloaded chapter of the book without per-chapter scripts, since those rows
     * are not on the page, then refreshes the book's row once.
     */
    private void deleteBook(DocumentItem item) {
        Document document = itemList.getDocument();
        BookDocument book = document.findEntry(item.getId());
        ArrayList<DocumentItem> list = this.downloadManager2.loadChapter(document, book);

        for (final DocumentItem entry : list) {
            this.deleteChapter(entry, false);
        }

        this.updateItemView(item);
    }

    private void deleteChapter(DocumentItem item, boolean updateView) {
        // Only downloaded chapters are touched; other states are skipped.
        if (item.getState() == DocumentState.DOWNLOADED) {
            int number = StringUtils.parseIndex(item.getId());
            Document document = itemList.getDocument();
            BookDocument book = item.getBook();
            Segment section = book.getSectionByNumber(number);

            queueDelete(item, document, book, section, updateView);
        }
    }

    /**
     * Delete selected.
     */
    public void deleteSelected() {
        // The items are fetched before cancelDownloads clears the selections.
        ArrayList<DocumentItem> items = itemList.getItems();

        pendingDeletes = new DocumentList(DocumentKind.CHAPTER);

        cancelDownloads();

        notifyListener();

        for (DocumentItem entry : items) {
            switch (entry.getKind()) {
                case CHAPTER:
                    deleteChapter(entry, true);
                    break;

                case BOOK:
                    deleteBook(entry);
                    break;
            }
        }

        // Failures are reported once after all deletions, with a separate message when exactly one
        // file failed.
        if (!pendingDeletes.isEmpty()) {
            String title = getLocalizedString("Download_Delete_Failed");

            if (pendingDeletes.size() == 1) {
                String message = getLocalizedString("Download_Failed_To_Delete_File");
                this.showHostMessage(title, message);
            }
            else {
                String message = getFormattedString("Download_Failed_To_Delete_Files", pendingDeletes.size());
                this.showHostMessage(title, message);
            }
        }
    }

    /**
     * Cancel downloads.
     */
    public void cancelDownloads() {
        // Clears the checkboxes on the page and in the model; it leaves queued downloads alone.
        String script = downloadManager2.deselectAllScript();

        runScript(script);
        itemList.clearSelections();
    }

    /**
     * Sets the current id.
     *
     * @param id the new current id
     */
    public void setCurrentId(String id) {
        this.currentId = id;
        // Records the id under this fragment's id 71 before the page is reloaded.
        getTagStack().pushUnique(71, id);
        reloadList();
    }

    /**
     * Check network and download.
     */
    public void checkNetworkAndDownload() {
        // Downloads start only once the connectivity check reports a connection; otherwise a
        // message asks the user to check it.
        getLibraryService().checkInternetConnection(getActivity(), new InternetChecker.ResultListener() {
            @Override
            public void onConnectivityResult(boolean result) {
                if (result) {
                    startDownloads();
                }
                else {
                    final String title = getLocalizedString("Download_Title");
                    final String message = getLocalizedString("Download_Check_Internet_Connection");

                    showHostMessage(title, message);
                }
            }
        });
    }

    /**
     * Gets the item list.
     *
     * @return the item list
     */
    public DocumentList getItemList() {
        return itemList;
    }
}
