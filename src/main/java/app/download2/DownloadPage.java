/*
 * Builds a self-contained HTML page that lists downloadable items at one of three levels: every
 * book in the library, the chapters of one book, or the media sections of one chapter. It also
 * produces JavaScript snippets that update that page in place. A caller first runs load with a
 * filter string, which picks the level and fills the shared downloadList; render then writes the
 * head, CSS, rows and an embedded script through the exporter base's output helpers. Each row's
 * index in element ids such as ITEM-, INFO- and PROGRESS- is its position in downloadList. The
 * script methods and findItem all work against that same list and numbering.
 */
package app.download2;

import app.xml.export.TextExporterBase;

import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.MediaItem;

import app.settings.ConfigStore;

import app.config.ColorScheme;

import app.css.CssRule;
import app.css.OutputFormat;

import app.download.base.ChapterDownloadItem;
import app.html.DownloadItem;
import app.html.StringUtils;

import app.settings2.TextLayout;

import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.EntryList;
import app.scripture.Segment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static app.audio.AccessMode.DOWNLOAD;
import static app.download2.DocumentKind.BOOK;
import static app.download2.DocumentKind.BOOK_COLLECTION;
import static app.download2.DocumentKind.CHAPTER;
import static app.download2.DocumentState.DOWNLOADED;
import static app.download2.DocumentState.DOWNLOADING;
import static app.download2.DocumentState.DOWNLOAD_NOT_REQUIRED;
import static app.download2.DocumentState.DOWNLOAD_PENDING;
import static app.download2.DocumentState.NOT_DOWNLOADED_YET;
import static app.html2.OutputFormat.HTML;

/**
 * Extends the text exporter, so writeLine, the div helpers, localize and getOutput all feed one
 * output; a page is produced by a single pass through buildPage.
 */
public class DownloadPage extends TextExporterBase {

    /**
     * Rows of the current page, replaced by each load call. render, findItem and every script
     * method read its kind or items, so load has to run first.
     */
    private DocumentList downloadList;
    private final BibleSession library;
    /**
     * Captured once at construction, so formatDate uses the default locale as it was when this
     * page object was made.
     */
    private final Locale locale;
    /**
     * Read from the app-state key layout-direction with a default of 0; only the value 1 switches
     * rows and chevrons to right-to-left order.
     */
    private final int layoutDirection;

    public DownloadPage (BibleSession library) {
        this.library = library;
        this.locale = Locale.getDefault ();
        this.layoutDirection = library.getSettings ().getAppState ().getInt ("layout-direction", 0);
    }

    /** The model keeps its sections and entries in untyped lists. */
    @SuppressWarnings ("unchecked")
    private static List<Segment> sectionsOf (BookDocument book) {
        return book.getSections ();
    }

    /**
     * Same unchecked cast as sectionsOf, here for the chapters held by a document.
     */
    @SuppressWarnings ("unchecked")
    private static List<BookDocument> entriesOf (Document document) {
        return document.getEntries ();
    }

    /**
     * True only when every section's main media resolves to an ASSETS fileset. A section with no
     * fileset makes it false, and a chapter with no sections counts as assets-only. loadBook uses
     * this to show a chapter as contained in the app instead of offering it for download.
     */
    private boolean isAssetsOnly (BookDocument book) {
        for (Segment segment : sectionsOf (book)) {
            FilesetVariant walk = findDownloadInfo (segment.getMain ());
            if ((walk == null) || (walk.getKind () != FilesetKind.ASSETS)) return false;
        }
        return true;
    }

    /**
     * Returns false as soon as one section maps to a fileset that is neither DOWNLOAD nor FCBH, or
     * to one whose modes include DOWNLOAD. Sections without a fileset are ignored. So a chapter is
     * left out of the book list only when each mapped section is a DOWNLOAD or FCBH fileset
     * lacking the DOWNLOAD mode, or when no section maps at all.
     */
    private boolean isDownloadNotAllowed (BookDocument book) {
        for (Segment segment : sectionsOf (book)) {
            FilesetVariant walk = findDownloadInfo (segment.getMain ());
            if (walk != null) {
                if ((walk.getKind () != FilesetKind.DOWNLOAD) && (walk.getKind () != FilesetKind.FCBH)) return false;
                if (walk.getModes ().contains (DOWNLOAD)) return false;
            }
        }
        return true;
    }

    private boolean isRightToLeft () {
        // layout direction 1 means right to left
        return layoutDirection == 1;
    }

    /**
     * findBook uses this to decide whether a filter without a separator falls back to the first
     * book.
     */
    private boolean hasMultipleBooks () {
        return getLibrary ().getBooks ().size () > 1;
    }

    /**
     * Emits the CSS inside the style element in a fixed order. Font faces come first, then the
     * registry's rules that have a selector and are not UI rules. Next come one title rule per
     * book and one per chapter that has its own page layout. Last are the fixed classes that the
     * generated script toggles.
     */
    private void writeItems() {

        ConfigStore config = getLibrary ().getSettings ();

        writeFontFaces(config.getScreens(), getTitle (), getBuffer ());

        ColorScheme scheme = config.getResources();
        String language = config.getLanguageCode ();
        // Multi-line CSS when the exporter's format is HTML, single-line for any other format.
        OutputFormat format = this.format == HTML ? OutputFormat.MULTI_LINE : OutputFormat.SINGLE_LINE;

        for (CssRule rule : config.getFontRegistry()) {
            if (rule.isSelectorEmpty()) continue;
            if (rule.isUi()) continue;

            writeLine(rule.toCss(scheme, language, format, resetBuilder ()));
        }

        for (Document book : getLibrary ().getBooks ()) {
            // The book-level title rule has no chapter and uses the book's default text style.
            // Chapters whose page layout is empty are skipped, so only chapters with their own
            // layout add a rule.
            writeStyleRule("div.download-bc-title", scheme, language, book, null, book.getDefaultTextStyle());
            for (BookDocument chapter : entriesOf (book)) {
                TextLayout layout = chapter.getPageLayout ();
                if (layout.isEmpty()) continue;
                writeStyleRule ("div.download-book-title", scheme, language, book, chapter, layout);
            }
        }

        // The .hidden class below is what the done-icon functions add and remove. The checkbox
        // class keeps an unused checkbox's space while hiding it.
        writeLine (".download-checkbox-invisible { visibility: hidden; }");

        // A fixed-height track that clips the inner bar; the script only ever changes the inner
        // bar's width.
        writeLine (".download-progress { " +
                "width:100%; " +
                "margin-top:3px; " +
                "border-radius:3px; " +
                "overflow:hidden; " +
                "height:4px; }");

        writeLine (".download-progress-bar { " +
                "height:100%; " +
                "border-radius:2px 0 0 2px; }");

        writeLine (".show { display: block; }");

        writeLine (".hidden { display: none; }");
    }

    /**
     * Writes the page's JavaScript. Element ids combine a fixed prefix with the row index: ITEM-
     * for the row, INFO- for the status text, PROGRESS- for the bar, and IMG-CHECKBOX- and
     * IMG-ICON- for the images. The HTML writers below must keep producing exactly these ids for
     * the functions to find their targets. Image file names are substituted now, so the script
     * uses the theme that was active at render time.
     */
    private void writeScripts() {
        // onClickItem climbs from the clicked element to the first ancestor with a non-empty id
        // and navigates to that id. A click inside a row therefore becomes a navigation to a value
        // such as ITEM-4, CHECKBOX-4 or SELECT-ALL.
        writeLine ("function onClickItem(e) {");
        writeLine ("    e.stopPropagation();");
        writeLine ("    var target = e.currentTarget;");
        writeLine ("    while (target.id == '') { target = target.parentNode; }");
        writeLine ("    var targetId = target.id;");
        writeLine ("    window.location.href = targetId;");
        writeLine ("}");
        writeLine ("");
        writeLine ("function changeCheckbox(index, value) {");
        writeLine ("    var el = document.getElementById('IMG-CHECKBOX-' + index);");
        writeLine ("    updateCheckboxImage(el, value);");
        writeLine ("    updateItemSelected(index, value);");
        writeLine ("}");
        writeLine ("");
        writeLine ("function changeSelectAllCheckbox(value) {");
        writeLine ("    var el = getSelectAllCheckboxElement();");
        writeLine ("    updateCheckboxImage(el, value);");
        writeLine ("}");
        writeLine ("");
        writeLine ("function getSelectAllCheckboxElement() {");
        writeLine ("    return document.getElementById('IMG-SELECT-ALL');");
        writeLine ("}");
        writeLine ("");
        writeLine ("function selectAllCheckboxes() {");
        writeLine ("    var selectAllCheckbox = getSelectAllCheckboxElement();");
        writeLine ("    updateCheckboxImage(selectAllCheckbox, true);");
        writeLine ("");
        writeLine ("    var checkboxes = document.querySelectorAll('[id^=\"IMG-CHECKBOX-\"]');");
        writeLine ("    checkboxes.forEach(function(checkbox) {");
        writeLine ("        updateCheckboxImage(checkbox, true);");
        writeLine ("    });");
        writeLine ("");
        writeLine ("    updateAllItemsSelected(true);");
        writeLine ("}");
        writeLine ("function deselectAllCheckboxes() {");
        writeLine ("    var selectAllCheckbox = getSelectAllCheckboxElement();");
        writeLine ("    updateCheckboxImage(selectAllCheckbox, false);");
        writeLine ("");
        writeLine ("    var checkboxes = document.querySelectorAll('[id^=\"IMG-CHECKBOX-\"]');");
        writeLine ("    checkboxes.forEach(function(checkbox) {");
        writeLine ("        updateCheckboxImage(checkbox, false);");
        writeLine ("    });");
        writeLine ("");
        writeLine ("    updateAllItemsSelected(false);");
        writeLine ("}");
        // The icon is hidden only when its current source is the download-done image, so chevrons
        // on book and collection rows stay visible. Removing the class before adding it leaves a
        // single hidden class on the element.
        writeLine ("function hideItemDownloadDoneIcon(index) {");
        writeLine ("    const el = document.getElementById('IMG-ICON-' + index)");
        writeLine ("    if (el && (typeof el.src === 'string') && el.src.includes('ic_download_done')) {");
        writeLine ("        el.classList.remove('hidden');");
        writeLine ("        el.classList.add('hidden');");
        writeLine ("    }");
        writeLine ("}");
        writeLine ("");
        writeLine ("function showItemDownloadDoneIcon(index) {");
        writeLine ("    const el = document.getElementById('IMG-ICON-' + index)");
        writeLine ("    if (el) {");
        writeLine ("        el.classList.remove('hidden');");
        writeLine ("        el.src = '" + downloadDoneImageName () + "';");
        writeLine ("    }");
        writeLine ("}");
        writeLine ("");
        writeLine ("function updateCheckboxImage(checkboxElement, value) {");
        writeLine ("    if (value) {");
        writeLine ("        checkboxElement.src = '" + checkboxImageName (true) + "';");
        writeLine ("    }");
        writeLine ("    else {");
        writeLine ("        checkboxElement.src = '" + checkboxImageName (false) + "';");
        writeLine ("    }");
        writeLine ("}");
        writeLine ("");
        // A positive percent moves the row from pending to downloading; a zero percent only
        // updates the text and the bar width.
        writeLine ("function updateItemProgress(index, message, percent) {");
        writeLine ("    updateItemInfo(index, message);");
        writeLine ("    updateItemProgressBar(index, percent);");
        writeLine ("    if (percent > 0) {");
        writeLine ("       updateItemPending(index, false);");
        writeLine ("       updateItemDownloading(index, true);");
        writeLine ("    }");
        writeLine ("}");
        writeLine ("");
        // Marking pending hides the done icon but leaves the bar as it was, so earlier progress
        // stays visible.
        writeLine ("function updateItemDownloadPending(index, message) {");
        writeLine ("    hideItemDownloadDoneIcon(index);");
        writeLine ("    updateItemInfo(index, message);");
        writeLine ("    updateItemPending(index, true);");
        writeLine ("}");
        writeLine ("");
        // A finished row shows the done icon, fills the bar to 100, and clears the selected,
        // pending and downloading classes.
        writeLine ("function updateItemDownloaded(index, message) {");
        writeLine ("    showItemDownloadDoneIcon(index);");
        writeLine ("    updateItemProgressBar(index, 100);");
        writeLine ("    updateItemInfo(index, message);");
        writeLine ("    updateItemSelected(index, false);");
        writeLine ("    updateItemPending(index, false);");
        writeLine ("    updateItemDownloading(index, false);");
        writeLine ("}");
        writeLine ("");
        // Sets only the bar and the text and leaves the state classes alone. It serves book and
        // collection rows, whose progress counts chapters or sections.
        writeLine ("function updateMultipleItemsDownloaded(index, message, percent) {");
        writeLine ("    updateItemProgressBar(index, percent);");
        writeLine ("    updateItemInfo(index, message);");
        writeLine ("}");
        writeLine ("");
        // Clears the selected class on every row, then re-adds it only on rows marked selectable.
        // Select-all therefore never highlights assets-only rows or collection rows.
        writeLine ("function updateAllItemsSelected(value) {");
        writeLine ("    var items = document.querySelectorAll('[id^=\"ITEM-\"]');");
        writeLine ("    items.forEach(function(el) {");
        writeLine ("        el.classList.remove('download-item-selected')");
        writeLine ("        if (value && el.classList.contains('selectable')) {");
        writeLine ("            el.classList.add('download-item-selected')");
        writeLine ("        }");
        writeLine ("    });");
        writeLine ("}");
        writeLine ("");
        writeLine ("function updateItemSelected(index, value) {");
        writeLine ("    const el = document.getElementById('ITEM-' + index)");
        writeLine ("    if (el) {");
        writeLine ("        el.classList.remove('download-item-selected')");
        writeLine ("        if (value) {");
        writeLine ("            el.classList.add('download-item-selected')");
        writeLine ("        }");
        writeLine ("    }");
        writeLine ("}");
        writeLine ("");
        writeLine ("function updateItemDownloading(index, value) {");
        writeLine ("    const el = document.getElementById('ITEM-' + index)");
        writeLine ("    if (el) {");
        writeLine ("        el.classList.remove('download-item-downloading')");
        writeLine ("        if (value) {");
        writeLine ("            el.classList.add('download-item-downloading')");
        writeLine ("        }");
        writeLine ("    }");
        writeLine ("}");
        writeLine ("");
        writeLine ("function updateItemPending(index, value) {");
        writeLine ("    const el = document.getElementById('ITEM-' + index)");
        writeLine ("    if (el) {");
        writeLine ("        el.classList.remove('download-item-pending')");
        writeLine ("        if (value) {");
        writeLine ("            el.classList.add('download-item-pending')");
        writeLine ("        }");
        writeLine ("    }");
        writeLine ("}");
        writeLine ("");
        writeLine ("function updateItemInfo(index, text) {");
        writeLine ("    const el = document.getElementById('INFO-' + index)");
        writeLine ("    if (el) {");
        writeLine ("        el.textContent = text;");
        writeLine ("    }");
        writeLine ("}");
        writeLine ("");
        writeLine ("function updateItemProgressBar(index, percent) {");
        writeLine ("    const el = document.getElementById('PROGRESS-' + index)");
        writeLine ("    if (el) {");
        writeLine ("        el.style.width = `${percent}%`;");
        writeLine ("    }");
        writeLine ("}");
        writeLine ("");
        // Reverse of updateItemDownloaded: it hides the done icon, empties the bar and clears the
        // three state classes.
        writeLine ("function updateItemNotDownloaded(index, message) {");
        writeLine ("    hideItemDownloadDoneIcon(index);");
        writeLine ("    updateItemProgressBar(index, 0);");
        writeLine ("    updateItemInfo(index, message);");
        writeLine ("    updateItemSelected(index, false);");
        writeLine ("    updateItemPending(index, false);");
        writeLine ("    updateItemDownloading(index, false);");
        writeLine ("}");
        writeLine ("");
        // Handlers are attached once, when the script runs at the end of the body, to rows,
        // checkbox cells and the select-all row; elements added later get none.
        writeLine ("let els = document.querySelectorAll('.download-item, .download-item-checkbox, .download-select-all-items');");
        writeLine ("");
        writeLine ("els.forEach(el => {");
        writeLine ("    el.addEventListener('click', onClickItem, false);");
        writeLine ("});");
        writeLine ("");
    }

    /**
     * Selectable rows get a checkbox image with an id, which selectAllCheckboxes finds by its
     * IMG-CHECKBOX- prefix. Other rows still get an image, so the 36px column keeps its width, but
     * it is hidden through visibility and has no ids. A click there climbs to the ITEM- row
     * instead.
     */
    private void writeCheckboxCell (DocumentItem item, int index) {
        String img = checkboxImageName (false);
        writeLine ("<td width=\"36px\">");
        if (item.isSelectable ()) {
            writeLine (openDivWithId ("download-item-checkbox", "CHECKBOX-" + index));
            img = "<img id=\"IMG-CHECKBOX-" + index + "\" src=\"" + img + "\">";
        }
        else {
            writeLine (openDiv ("download-item-checkbox download-checkbox-invisible"));
            img = "<img src=\"" + img + "\">";
        }
        writeLine ("<span>" + img + "</span>");
        writeLine (closeDiv ());
        writeLine ("</td>");
    }

    /**
     * The class list reflects selectability and any pending or downloading state at render time.
     * For example, a selectable pending row gets "download-item selectable download-item-pending".
     * Cell order follows the layout direction: checkbox, name, icon for left to right, and icon,
     * name, checkbox for right to left.
     */
    private void writeItemRow (DocumentItem item, int index) {
        String cls = "download-item";
        if (item.isSelectable ()) cls += " selectable";
        if (item.getState () == DOWNLOAD_PENDING) {
            cls += " download-item-pending";
        } else if (item.getState () == DOWNLOADING) {
            cls += " download-item-downloading";
        }
        writeLine (openDivWithId (cls, "ITEM-" + index));
        writeLine ("<table style=\"width:100%;\">");
        writeLine ("<tr>");
        if (isRightToLeft ()) {
            writeIconCell (item, index);
        } else {
            writeCheckboxCell (item, index);
        }
        writeNameCell (item, index);
        if (isRightToLeft()) {
            writeCheckboxCell (item, index);
        } else {
            writeIconCell (item, index);
        }
        writeLine ("</tr>");
        writeProgressRow (item, index);
        writeLine ("</table>");
        writeLine (closeDiv ());
    }

    /**
     * This counter is the index built into every element id, so it equals each item's position in
     * downloadList.
     */
    private void writeItemRows () {
        int i = 0;
        for (DocumentItem item : downloadList) {
            writeItemRow (item, i);
            i++;
        }
    }

    /**
     * Chapter rows show the download-done image, hidden while the item is NOT_DOWNLOADED_YET so
     * the script can reveal it later. Other kinds show a chevron pointing in the reading
     * direction. The kind is taken from the item itself.
     */
    private void writeIconCell (DocumentItem item, int index) {
        boolean invisible = false;
        String img;
        writeLine ("<td width=\"36px\" style=\"text-align:right;\">");
        DocumentKind level = item.getKind ();
        if (level == CHAPTER) {
            img = downloadDoneImageName();
            invisible = (item.getState() == NOT_DOWNLOADED_YET);
        } else {
            img = chevronImageName ();
        }
        writeLine (openDivWithId ("download-item-icon", "ICON-" + index));
        img = "<img id=\"IMG-ICON-" + index + "\" src=\"" + img + "\"" + (invisible ? " class=\"hidden\"" : "") + ">";
        writeLine ("<span>" + img + "</span>");
        writeLine (closeDiv ());
        writeLine ("</td>");
    }

    /**
     * The INFO- div holds the status text that updateItemInfo later replaces.
     */
    private void writeNameCell (DocumentItem item, int index) {
        writeLine ("<td style=\"text-align:left;\">");
        writeLine (wrapDivContent("download-item-name", item.getName ()));
        writeLine (buildDiv ("download-item-info", "INFO-" + index, describeStatus (item)));
        writeLine ("</td>");
    }

    /**
     * Empty first and last cells place the bar under the name column only. The initial width is
     * the stored progress percentage, which updateItemProgressBar later overwrites.
     */
    private void writeProgressRow (DocumentItem item, int index) {
        writeLine ("<tr>");
        writeLine ("<td></td>");
        writeLine ("<td>");
        writeLine ("<div class=\"download-progress download-item-progress\">");
        int progress = item.getProgress ();
        String attripute;
        attripute = " id=\"PROGRESS-" + index + "\"";
        writeLine ("  <div class=\"download-progress-bar download-item-progress-bar\"" + attripute + " style=\"width:" + progress + "%;\"></div>");
        writeLine ("</div>");
        writeLine ("</td>");
        writeLine ("<td></td>");
        writeLine ("</tr>");
    }

    /**
     * getSelectAllCheckboxElement looks up this row's image by the IMG-SELECT-ALL id, and a click
     * on the row navigates to the SELECT-ALL div id.
     */
    private void writeSelectAllRow () {
        writeLine (openDivWithId ("download-select-all-items", "SELECT-ALL"));
        writeLine ("<table style=\"width: 100%;\">");
        writeLine ("<tr>");
        writeLine ("<td width=\"36px\">");
        writeLine (openDiv ("download-checkbox"));
        String img = "<img id=\"IMG-SELECT-ALL\" src=\"" + checkboxImageName (false) + "\">";
        writeLine ("<span>" + img + "</span>");
        writeLine (closeDiv ());
        writeLine ("</td>");
        writeLine ("<td>");
        writeLine (wrapDivContent ("download-select-all", localize ("Download_Select_All")));
        writeLine ("</td>");
        writeLine ("</tr>");
        writeLine ("</table>");
        writeLine (closeDiv ());
    }

    /**
     * Adds one item per book that has sections, keyed by book code. None is selectable, so the
     * collection page offers no usable checkboxes. The state is DOWNLOADED only when the computed
     * percentage reaches 100.
     */
    private void loadBookCollection () {
        downloadList = new DocumentList (BOOK_COLLECTION);

        for (Document book : getLibrary ().getBooks ()) {
            if (!book.hasSections()) continue;
            DocumentItem downloadItem = downloadList.addItem (book.getBookCode ());
            downloadItem.setDocument (book);
            downloadItem.setName (book.getTitleProps ().firstAvailableValue ());
            downloadItem.setSelectable (false);
            int progress = computeProgressPercent(downloadItem);
            downloadItem.setProgress (progress);
            if (progress < 100) {
                downloadItem.setState (NOT_DOWNLOADED_YET);
            } else {
                downloadItem.setState (DOWNLOADED);
            }
        }
    }

    /**
     * Adds one item per chapter that has a flagged section and is not excluded by
     * isDownloadNotAllowed, keyed by the chapter's book code. Assets-only chapters need no
     * download, get full progress and have no checkbox. Other chapters get a percentage from their
     * sections and stay selectable even when already complete.
     */
    private void loadBook (Document document) {
        downloadList = new DocumentList (BOOK);

        for (BookDocument chapter : entriesOf (document)) {
            if (!chapter.hasFlaggedSection()) continue;
            if (isDownloadNotAllowed (chapter)) continue;
            DocumentItem downloadItem = downloadList.addItem (chapter.getBookCode ());
            downloadItem.setName (chapter.getBookName ());
            downloadItem.setDocument (document);
            downloadItem.setBook (chapter);
            if (isAssetsOnly (chapter)) {
                downloadItem.setState (DOWNLOAD_NOT_REQUIRED);
                downloadItem.setSelectable (false);
                downloadItem.setProgress (100);
            } else {
                int progress = computeProgressPercent (downloadItem);
                if (progress < 100) {
                    downloadItem.setState (NOT_DOWNLOADED_YET);
                } else {
                    downloadItem.setState(DOWNLOADED);
                }
                downloadItem.setProgress(progress);
                downloadItem.setSelectable(true);
            }
        }
    }

    /**
     * Returns an integer percentage from counts chosen by the list's kind. Integer division
     * truncates, so 2 of 3 gives 66 and only a complete count yields 100; the callers use 100 to
     * mark DOWNLOADED. For a chapter list the value is whatever was stored on the item.
     */
    private int computeProgressPercent (DocumentItem downloadItem) {
        switch (downloadList.getKind ()) {
            case BOOK_COLLECTION: {
                Document bookDocument = downloadItem.getDocument ();
                int totalChapters = bookDocument.countUnits ();
                int downloadedChapters = bookDocument.countSubunits ();
                return downloadedChapters * 100 / totalChapters;
            }

            case BOOK: {
                BookDocument chapter = downloadItem.getBook ();
                int totalMediaItems = chapter.countFlaggedSections ();
                int downloadedMediaItems = chapter.countSectionsWithFlag ();
                return downloadedMediaItems * 100 / totalMediaItems;
            }

            case CHAPTER: {
                return downloadItem.getProgress ();
            }

            default: return 0;
        }
    }

    @Override
    protected String formatDate (Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat ("dd MMM yyyy", locale);
        return formatter.format (date);
    }

    /**
     * Maps a section's main media to its fileset variant through the library. A null result means
     * there is no fileset, and every caller here skips the section or treats it as not
     * downloadable.
     */
    private FilesetVariant findDownloadInfo (MediaItem item) {
        return getLibrary ().findMedia (item);
    }

    /**
     * With a separator, the second component names an entry inside the found book; for example,
     * components GEN and 3 look up entry 3 of book GEN. Without a separator, a chapter is implied
     * only when the chosen book has exactly one section entry. Every other case returns null,
     * which load reads as book or collection level.
     */
    private BookDocument findChapter (String filters) {
        Document book = findBook (filters);
        if (StringUtils.hasSeparator (filters)) {
            List<String> components = StringUtils.split (filters, '|', true);
            if ((book != null) && (!components.isEmpty ()) && (components.size () > 1)) {
                return book.findEntry (components.get (1));
            }
        } else {
            if (book != null) {
                EntryList chapters = book.getSectionEntries ();
                if (chapters.size () == 1) {
                    return (BookDocument) chapters.get (0);
                }
            }
        }
        return null;
    }

    /**
     * With a separator, the first component is a book code, or the whole string is used if
     * splitting yields nothing. Without one, the string's content is not consulted. A library with
     * more than one book yields its single flagged book, or null when zero or several are flagged.
     * A library with at most one book yields getFirstBook.
     */
    private Document findBook (String filters) {
        if (StringUtils.hasSeparator (filters)) {
            List<String> components = StringUtils.split (filters, '|', true);
            String code = components.isEmpty() ? filters : components.get (0);
            return getLibrary ().findBookByCode (code);
        } else {
            if (hasMultipleBooks()) {
                List<Document> books = getLibrary ().getBooksWithFlag ();
                if (books.size () == 1) {
                    return books.get (0);
                } else {
                    return null;
                }
            } else {
                return getLibrary ().getFirstBook ();
            }
        }
    }

    /**
     * Builds the "downloaded X of Y" text from the same counts as computeProgressPercent, so the
     * text and the bar agree.
     */
    private String describeCollectionProgress (DocumentItem downloadItem) {
        Document bookDocument = downloadItem.getDocument ();
        int totalChapters = bookDocument.countUnits ();
        int downloadedChapters = bookDocument.countSubunits ();
        return localizeFormat ("Download_Downloaded_X_Of_Y", downloadedChapters, totalChapters);
    }

    /**
     * Chapter-level counterpart of describeCollectionProgress, counting flagged sections instead
     * of units.
     */
    private String describeBookProgress (DocumentItem downloadItem) {
        BookDocument chapter = downloadItem.getBook ();
        int totalMediaItems = chapter.countFlaggedSections ();
        int downloadedMediaItems = chapter.countSectionsWithFlag ();
        return localizeFormat ("Download_Downloaded_X_Of_Y", downloadedMediaItems, totalMediaItems);
    }

    /**
     * Dark themes get white icons and light themes black ones; the same names go into the markup
     * and into updateCheckboxImage.
     */
    private String checkboxImageName (boolean selected) {
        if (getSettings ().isDarkTheme()) {
            return selected ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
        } else {
            return selected ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
        }
    }

    /**
     * The chevron points left in right-to-left layouts and right otherwise.
     */
    private String chevronImageName () {
        boolean rtl = isRightToLeft ();
        if (getSettings ().isDarkTheme()) {
            return rtl ? "ic_chevron_left_white_24.png" : "ic_chevron_right_white_24.png";
        } else {
            return rtl ? "ic_chevron_left_black_24.png" : "ic_chevron_right_black_24.png";
        }
    }

    private ConfigStore getSettings () {
        return getLibrary ().getSettings ();
    }

    private String downloadDoneImageName () {
        if (getSettings().isDarkTheme()) {
            return "ic_download_done_white_24.png";
        } else {
            return "ic_download_done_black_24.png";
        }
    }


    /**
     * Writes the page in document order: the head with meta tags and the CSS from writeItems, then
     * the body with title, optional select-all row and item rows. The script comes last so its
     * query selectors and listener setup find rows that already exist. Returns the exporter's
     * accumulated output.
     */
    private String buildPage (String title, boolean hasSelectAllOption) {

        startDocument ();

        openHead ();

        writeCharsetMeta ();

        writeViewportMeta ();

        openStyle ();

        writeItems ();

        closeStyle ();

        closeHead ();

        openBodyWithClass ("downloads");

        writeLine (wrapDivContent ("download-title", title));

        if (hasSelectAllOption) {
            writeSelectAllRow ();
        }

        writeItemRows ();

        writeLine ("<script>");

        writeScripts ();

        writeLine ("</script>");

        closeBody ();

        closeHtml ();

        return getOutput ();
    }

    /**
     * Picks the status text for one row by state and then by the item's own kind. While
     * downloading, book and collection rows name the item in progress as one past the completed
     * count, so 3 of 10 done reads as 4 of 10. Chapter rows show a percentage only when the item
     * has progress. Any combination not handled falls through to an empty string.
     */
    private String describeStatus (DocumentItem downloadItem) {
        DocumentState status = downloadItem.getState ();
        switch (status) {
            case DOWNLOAD_NOT_REQUIRED:
                return localize ("Download_Contained_In_App");

            case DOWNLOAD_PENDING:
                return localize ("Download_Waiting_To_Download");

            case DOWNLOADING:
                switch (downloadItem.getKind ()) {
                    case BOOK_COLLECTION: {
                        Document bookDocument = downloadItem.getDocument ();
                        int totalChapters = bookDocument.countUnits ();
                        int downloadedChapters = bookDocument.countSubunits ();
                        return localizeFormat("Download_Downloading_X_Of_Y", downloadedChapters + 1, totalChapters);
                    }
                    case BOOK: {
                        BookDocument fragment = downloadItem.getBook ();
                        int totalSegments = fragment.countFlaggedSections ();
                        int loadedSegments = fragment.countSectionsWithFlag ();
                        return localizeFormat("Download_Downloading_X_Of_Y", loadedSegments + 1, totalSegments);
                    }
                    case CHAPTER: {
                        if (downloadItem.hasProgress()) {
                            return localizeFormat("Download_Downloading_Percent", downloadItem.getProgress());
                        } else {
                            return localize("Download_Downloading");
                        }
                    }
                }
                break;

            case DOWNLOADED:
                switch (downloadItem.getKind ()) {
                    case BOOK_COLLECTION: {
                        return describeCollectionProgress (downloadItem);
                    }
                    case BOOK: {
                        return describeBookProgress (downloadItem);
                    }
                    case CHAPTER: {
                        // The size is filled in from the media item when the list recorded none;
                        // the write stays on the item for later calls.
                        if (!downloadItem.hasSize()) {
                            MediaItem mediaItem = downloadItem.getMediaItem();
                            if (mediaItem != null) {
                                downloadItem.setSize(mediaItem.getSize());
                            }
                        }

                        String describeText = localize("Download_Downloaded");
                        // The date and size are appended only when a size is known, so a date
                        // alone is never shown. The result reads as the localized downloaded text,
                        // an optional date, then the formatted size in parentheses.
                        if (downloadItem.hasSize ()) {
                            String dateDescription;
                            if (downloadItem.hasDate ()) {
                                dateDescription = formatDate (downloadItem.getDate ());
                            } else {
                                dateDescription = null;
                            }
                            if (dateDescription != null) {
                                describeText = describeText + " " + dateDescription;
                            }

                            describeText = describeText + " (" + StringUtils.formatSize (downloadItem.getSize ()) + ")";

                            return describeText;
                        }
                        return describeText;
                    }
                }
                break;

            case NOT_DOWNLOADED_YET:
                switch (downloadItem.getKind ()) {
                    case BOOK_COLLECTION:
                        return describeCollectionProgress (downloadItem);
                    case BOOK:
                        return describeBookProgress (downloadItem);
                    case CHAPTER:
                        return localize ("Download_Not_Downloaded_Yet");
                }
        }
        return "";
    }

    /**
     * Snippet for the host to evaluate after a single row toggles. It updates that row's checkbox
     * image and selected class, then sets the select-all image to the given value.
     */
    public String changeCheckboxScript (int index, boolean selected, boolean isSelectAll) {
        return "changeCheckbox(" + index + ", " + StringUtils.toJsBoolean(selected) + "); changeSelectAllCheckbox(" + StringUtils.toJsBoolean(isSelectAll) + ");";
    }

    public String deselectAllScript () {
        return "deselectAllCheckboxes();";
    }

    /**
     * Book and collection rows get partial progress updates and become DOWNLOADED only at 100
     * percent; chapter rows are marked downloaded outright.
     */
    public String updateScript (DocumentItem item, int index) {
        switch (downloadList.getKind ()) {
            case BOOK_COLLECTION: return multipleDownloadedScript(item, index);
            case BOOK:            return multipleDownloadedScript(item, index);
            case CHAPTER:         return downloadedScript(item, index);
            default:              return "";
        }
    }

    /**
     * The index is the item's position in the list, matching the id numbering in writeItemRows.
     * The message reflects whatever state the item holds at the time of the call.
     */
    public String notDownloadedScript (DocumentItem downloadItem) {
        int index = downloadList.indexOf (downloadItem);
        return "updateItemNotDownloaded(" + index + ", \"" + describeStatus(downloadItem) + "\");";
    }

    /**
     * Clears every selection first, then marks each given row pending with one shared waiting
     * message. The indices are row positions as used in the element ids.
     */
    public String pendingScript (List<Integer> indices) {
        StringBuilder bld = new StringBuilder ();
        bld.append ("deselectAllCheckboxes(); ");
        String message = localize ("Download_Waiting_To_Download");
        for (int index : indices) {
            bld.append ("updateItemDownloadPending(");
            bld.append (index);
            bld.append (", \"");
            bld.append (message);
            bld.append ("\"); ");
        }
        return bld.toString ();
    }

    public String selectAllScript () {
        return "selectAllCheckboxes();";
    }

    /**
     * Sends the status text and the percent from computeProgressPercent; in the page, a positive
     * percent switches the row to downloading.
     */
    public String progressScript (DocumentItem downloadItem, int index) {
        return "updateItemProgress(" + index + ", \"" + describeStatus(downloadItem) + "\", " + computeProgressPercent (downloadItem) + ")";
    }

    /**
     * Sets the state before describing it, so the message is the downloaded text, with date and
     * size when known.
     */
    private String downloadedScript (DocumentItem downloadItem, int index) {
        downloadItem.setState (DOWNLOADED);
        return "updateItemDownloaded(" + index + ", \"" + describeStatus(downloadItem) + "\");";
    }

    /**
     * Changes the state only when progress is exactly 100; below that, the item keeps its state
     * and its text follows that state.
     */
    private String multipleDownloadedScript (DocumentItem downloadItem, int index) {
        int progress = computeProgressPercent (downloadItem);
        if (progress == 100) downloadItem.setState (DOWNLOADED);
        return "updateMultipleItemsDownloaded(" + index + ", \"" + describeStatus(downloadItem) + "\", " + progress + ");";
    }

    private BibleSession getLibrary () {
        return library;
    }

    /**
     * True when any section with a main track maps to a fileset other than ASSETS; sections
     * without a track or a fileset are ignored. render uses this to decide whether to offer a
     * select-all row.
     */
    private boolean hasNonAssetDownloads (BookDocument book) {
        for (Segment segment : sectionsOf (book)) {
            if (!segment.hasMainTrack()) continue;
            FilesetVariant download = findDownloadInfo(segment.getMain());
            if (download == null) continue;
            FilesetKind assetType = download.getKind ();
            if (assetType != FilesetKind.ASSETS) return true;
        }
        return false;
    }

    /**
     * Book-level form, true as soon as one chapter has a non-asset download.
     */
    private boolean hasNonAssetDownloadsInBook (Document book) {
        for (BookDocument chapter : entriesOf (book)) {
            if (hasNonAssetDownloads (chapter)) return true;
        }
        return false;
    }

    /**
     * The level follows from what the filter resolves to: neither a book nor a chapter gives the
     * collection, a chapter gives chapter level, and a book alone gives book level. findChapter
     * returns a chapter only after finding its book, so at chapter level both are set. The new
     * list replaces the previous one and is returned.
     */
    public DocumentList load (String filters) {

        Document book = findBook (filters);
        BookDocument chapter = findChapter (filters);

        DocumentKind baseLevel;
        if ((book == null) && (chapter == null)) {
            baseLevel = BOOK_COLLECTION;
        } else {
            if (chapter != null) {
                baseLevel = CHAPTER;
            } else {
                baseLevel = BOOK;
            }
        }

         switch (baseLevel) {
             case BOOK_COLLECTION:
                 loadBookCollection ();
                 break;
             case BOOK:
                 loadBook (book);
                 break;
             case CHAPTER:
                 downloadList = loadChapter (book, chapter);
                 break;
         }
         return downloadList;
    }

    /**
     * Builds a separate list, which load stores in the field. It adds one item per section that
     * has a main track and a fileset, keyed by section index. DOWNLOAD and FCBH filesets without
     * the DOWNLOAD mode are skipped. Assets count as contained, with full progress and no
     * checkbox; flagged media counts as downloaded; the rest starts at zero.
     */
    public DocumentList loadChapter (Document book, BookDocument chapter) {
        DocumentKind level = CHAPTER;
        DocumentList downloadList = new DocumentList (level);

        for (Segment segment : sectionsOf (chapter)) {
            if (!segment.hasMainTrack()) continue;
            MediaItem mediaInfo = segment.getMain ();
            FilesetVariant downloadInfo = findDownloadInfo(mediaInfo);
            if (downloadInfo == null) continue;
            FilesetKind assetKind = downloadInfo.getKind ();

            // downloadable filesets are only listed when they allow downloading
            if ((assetKind == FilesetKind.DOWNLOAD) || (assetKind == FilesetKind.FCBH)) {
                if (!downloadInfo.getModes ().contains (DOWNLOAD)) {
                    continue;
                }
            }

            int segmentIndex = segment.getIndex ();
            boolean isSelectable = assetKind != FilesetKind.ASSETS;

            DocumentItem downloadItem = downloadList.getOrCreateItem (segmentIndex);
            downloadItem.setDocument (book);
            downloadItem.setBook (chapter);
            downloadItem.setSelectable (isSelectable);
            downloadItem.setName (chapter.getBookName () + " " + segmentIndex);
            downloadItem.setSize (mediaInfo.getSize ());
            downloadItem.setDate (mediaInfo.getDate ());

            if (assetKind == FilesetKind.ASSETS) {
                downloadItem.setState (DOWNLOAD_NOT_REQUIRED);
                downloadItem.setProgress (100);
            }
            else if (mediaInfo.isFlagged()) {
                downloadItem.setState (DOWNLOADED);
                downloadItem.setProgress (100);
            }
            else {
                downloadItem.setState (NOT_DOWNLOADED_YET);
                downloadItem.setProgress (0);
            }
        }

        return downloadList;
    }

    /**
     * Maps a download event to its row according to the list's level. The collection matches on
     * book code; a book list matches on the same document and the chapter's code; a chapter list
     * matches on the same chapter document and chapter number. Documents are compared by
     * reference. Returns null for other event types or when nothing matches.
     */
    public DocumentItem findItem (DownloadItem id) {

        if (id instanceof ChapterDownloadItem) {
            ChapterDownloadItem loc = (ChapterDownloadItem) id;

            switch (downloadList.getKind ()) {

                case BOOK_COLLECTION: {
                    for (DocumentItem downloadItem : getDownloadList ()) {
                        if (loc.getDocument ().getBookCode ().equals (downloadItem.getId ())) {
                            return downloadItem;
                        }
                    }
                } break;

                case BOOK: {
                    if (loc.getDocument () == getDownloadList ().getDocument ()) {
                        for (DocumentItem downloadItem : getDownloadList ()) {
                            if (loc.getBook ().getBookCode ().equals (downloadItem.getId ())) {
                                return downloadItem;
                            }
                        }
                    }
                } break;

                case CHAPTER: {
                    if (loc.getBook () == getDownloadList ().getBookDocument ()) {
                        for (DocumentItem downloadItem : getDownloadList ()) {
                            if (loc.getChapter () == downloadItem.getChapterNumber ()) {
                                return downloadItem;
                            }
                        }
                    }
                } break;
            }
        }

        return null;
    }

    public DocumentList getDownloadList () {
        return downloadList;
    }

    /**
     * The title and the select-all option follow the list's kind. The collection gets a fixed
     * localized title and never a select-all row. Book and chapter lists use their document's name
     * and offer select-all only when something in them is not an asset. A missing document gives
     * an empty title.
     */
    public String render () {

        boolean hasSelectAllOption = false;
        String title;
        switch (downloadList.getKind ()) {

            case BOOK_COLLECTION: {
                title = localize ("Download_Title");
            } break;

            case BOOK: {
                Document book = downloadList.getDocument ();
                if (book != null) {
                    title = book.getTitleProps ().firstAvailableValue ();
                    hasSelectAllOption = hasNonAssetDownloadsInBook(book);
                } else {
                    title = "";
                }
            } break;

            case CHAPTER: {
                BookDocument chapter = downloadList.getBookDocument ();
                if (chapter != null) {
                    title = chapter.getBookName ();
                    hasSelectAllOption = hasNonAssetDownloads(chapter);
                } else {
                    title = "";
                }
            } break;

            default:
                title = "";
        }

        return buildPage (title, hasSelectAllOption);
    }
}
