package app.xml.export;

import app.annotation.Color2;
import app.annotation.Linker;
import app.audio.AssetEntry;
import app.audio.IconSpec;
import app.export.phrase.PhraseTextBuilder;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.placement.InsertPosition;
import app.placement.Placement;
import app.placement.ProjectList;
import app.placement.VideoItem;
import app.references.ReferenceCollector;
import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.DocumentItem;
import app.scripture.Element;
import app.scripture.ElementList;
import app.scripture.Group;
import app.scripture.LookupOptions;
import app.scripture.Notes;
import app.scripture.Preface;
import app.scripture.Segment;
import app.scripture.TextLevel;
import app.scripture.TextToken;
import app.scripture.VerseList;
import app.scripture.VerseRange;
import app.settings2.FootnoteMode;
import app.settings2.NumberFormat;
import app.settings2.SettingsHolder;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRenderer extends TextExporterBase {

    private SettingsHolder bookInfo;
    private Binding[] footerEntries;

    private boolean enabled;

    private FootnoteMode footnoteMode;
    private String footnoteCallerSymbol;

    private String currentBookName;

    private String audioPhraseEndChars;

    private BibleSession book;
    private BookDocument currentReference = null;
    private Document bookContext = null;

    private String blockClass; // char(187) is >>

    private String footnoteSeparator;
    private String closingBrackets;


    private Pattern bodyPattern = null;

    private boolean hasAnchor = false;

    private Color2 footnoteLookup;
    private Color2 crossRefLookup;

    private String rangeSeparator;

    private String itemJoiner;

    private String baseHref;

    /**
     * Maps marker names to style class aliases.
     */
    private static final Map CLASS_NAMES = createClassAliases();

    /* Opens a resource block, with a collapsible button when requested. */
    private void openResourceBlock(StringBuilder output, PageState state, String title, boolean collapsible, String type) {
        // A block opens only while no resource block is open. The collapsible form adds a button
        // and one more div than the plain form.
        if (!state.isResourceOpen()) {
            output.append(HtmlBuilder.lineSeparator);
            output.append(HtmlBuilder.lineSeparator);
            output.append(divStartTag("resource-block " + type + "-block"));
            if (collapsible) {
                String buttonClass = "resource-collapsible-button " + type + "-collapsible-button";
                output.append("<button class=\"collapsible-button ");
                output.append(buttonClass);
                output.append("\">");
                output.append(title);
                output.append("</button>");
                output.append(divStartTag("collapsible-element"));
            }
            output.append(HtmlBuilder.lineSeparator);
            output.append(divStartTag("resource-content " + type + "-content"));
            state.setResourceOpen(true);
            // The title appears as the button text when collapsible, and otherwise as a title div.
            if (!collapsible && StringUtils.isNotEmpty(title)) {
                output.append(wrapDivContent("resource-title " + type + "-title", title));
            }
        }
    }

    private void appendBookmarks(StringBuilder output, Notes notes, String title) {
        boolean hasTitle = StringUtils.isNotEmpty(title);
        if (hasTitle) {
            output.append("<span id=\"bookmarks");
            output.append(title);
            output.append("\">");
        }

        ArrayList<Linker> bookmarks = footnoteLookup;
        if (bookmarks != null) {
            for (Linker anchor : bookmarks) {
                // The note index is used both in the span id and in the "B-" link target, so the
                // two stay in step.
                int number = notes.indexOf(anchor);
                String href = bookmarkIconUrl();
                String img = "<img src=\"" + href + "\" class=\"annotation-bookmark\"/>";
                String bookmarkAnchor = "<a href=\"B-" + number + "\">" + img + "</a>";
                output.append("<span id=\"bookmark");
                output.append(number);
                output.append("\">");
                output.append(bookmarkAnchor);
                output.append("</span>");
            }
            // The lookup is cleared after writing, so each batch of bookmark icons is emitted
            // once.
            footnoteLookup = null;
        }

        if (hasTitle) {
            output.append("</span>");
        }
    }

    private String renderMatchedRefs(
            String bookRef,
            Notes notes,
            ReferenceCollector refColl,
            Document document,
            String style,
            String documentBook,
            String prefix,
            String pre,
            String post,
            String separator,
            int chapter,
            String document1) {
        // The matches are counted in a first pass so that the second pass can tell which match is
        // last and append post to it. For example, three matches give count 3, and post goes on
        // the match at index 2.
        final Pattern pattern = buildSecondaryRangePattern();
        final Matcher matcher = pattern.matcher(document1);

        int count = 0;
        while (matcher.find()) {
            count++;
        }
        matcher.reset();
        String template = "";
        int index = 0;
        // Only the first match gets the full label built from pre, prefix and separator. Each
        // later match carries only its verse text and is joined with itemJoiner and a space.
        boolean multiple = true;
        while (matcher.find()) {
            String verse = matcher.group(1);
            String anotherVerse = matcher.group(2);
            boolean rtl = hasRightToLeftMark(bookRef);
            // Group 2 is present only for a range. In a right-to-left book reference, U+200F is
            // put before rangeSeparator so the two numbers keep their order.
            if (anotherVerse != null) {
                if (rtl) {
                    verse = verse + "\u200f" + rangeSeparator + anotherVerse;
                } else {
                    verse = verse + rangeSeparator + anotherVerse;
                }
            }
            LookupOptions options = new LookupOptions(documentBook, chapter, verse);
            String url = linkFor(document, options, notes);
            // Every match is added to the collector, including one whose verse text is empty.
            refColl.add(options);
            if (multiple) {
                String label = (prefix + separator).trim();
                if (StringUtils.isNotEmpty(verse)) {
                    if (hasRightToLeftMark(bookRef)) {
                        label = label + "\u200f";
                    }
                    // Without a separator, the verse follows the trimmed prefix after one space,
                    // so prefix "v" and verse "3" give "v 3". With a separator, baseHref is placed
                    // between the label and the verse.
                    if (StringUtils.isEmpty(separator)) {
                        label = (label + " " + verse).trim();
                    } else {
                        label = label + baseHref + verse;
                    }
                }
                String label1 = pre + label;
                if (index == count - 1) {
                    label1 = label1 + post;
                }
                template = buildLink(url, label1, style);
                multiple = false;
            } else {
                if (index == count - 1) {
                    verse = verse + post;
                }
                template = template + itemJoiner + " " + buildLink(url, verse, style);
            }
            index++;
        }
        return template;
    }

    private void appendVerseOpen(StringBuilder output, final String location, PageState state) {
        openVerseDiv(output, location, null, state);
    }

    private void flushAnnotations(StringBuilder output, Notes notes, PageState state) {
        String next = state.getFooter();
        // Notes and bookmarks are written only when the footer value has changed. Storing it as
        // the title afterwards means repeated calls for the same footer write nothing.
        if (!state.getTitle().equals(next)) {
            appendNotes(output, notes);
            appendBookmarks(output, notes, next);
            state.setTitle(next);
        }
    }

    /**
     * Get position in book for current section.
     * @param item    Book item.
     * @param bitem   Bible book item.
     * @return Position scaled by the progress setting.
     */
    private int progressPosition(Document item, BookDocument bitem) {
        // Progress is this item's page count relative to the first selected book, scaled by the
        // progress setting. A set page layout overrides the item's own count. For example, 30
        // pages against 60 with scale 100 gives 50.
        int pageCountRef = book.getFirstBook().getDefaultTextStyle().getPageCount();
        int pageCount = item.getDefaultTextStyle().getPageCount();
        if (bitem != null && !bitem.getPageLayout().isUnset()) {
            pageCount = bitem.getPageLayout().getPageCount();
        }
        // A reference count of zero gives Infinity or NaN instead of an exception. The int cast
        // turns these into Integer.MAX_VALUE or 0.
        double progress = ((double) pageCount / (double) pageCountRef);
        return (int) (bookInfo.getProgressScale() * progress);
    }

    private String progressButtonClass() {
        return "plan-progress-button";
    }

    private void openVerseDiv(StringBuilder output, String location, Linker reference, PageState state) {
        final String prefix = "txs";
        String baseClass = prefix;
        String className = "";

        // Only APP, EPUB and HTML write a div here. Any other format writes nothing and leaves the
        // dirty flag as it was.
        switch (format) {
            case APP:
                // A locked state adds seltxt, and a highlight reference adds hlp followed by its
                // id.
                if (state.isLocked()) {
                    baseClass = baseClass + " seltxt";
                }
                className = baseClass;
                if (reference != null) {
                    className = className + " hlp" + reference.getHighlightId();
                }
                output.append("<div id=\"");
                output.append(location);
                output.append("\" class=\"");
                output.append(className);
                output.append("\">");
                state.setDirty(true);
                break;
            case EPUB:
                output.append("<div id=\"");
                output.append(location);
                output.append("\" class=\"");
                output.append(prefix);
                output.append("\">");
                state.setDirty(true);
                break;
            case HTML:
                // In HTML, a div is opened only when the location is a label in the current
                // numbering. The dirty flag records whether a div was opened.
                TextToken verseNumber = state.hasNumbering() ? state.getNumbering().findByLabel(location) : null;
                if (verseNumber != null) {
                    // The id gets a "T" prefix and has each '=' replaced by '-'. For example,
                    // "a=b" becomes "Ta-b".
                    String displayId = "T" + toHtmlId(location);
                    output.append("<div id=\"");
                    output.append(displayId);
                    output.append("\" class=\"");
                    output.append(prefix);
                    output.append("\">");
                    state.setDirty(true);
                }
                else
                {
                    state.setDirty(false);
                }
                break;
        }
    }

    private void appendNotes(StringBuilder output, Notes notes) {
        ArrayList<Linker> references = crossRefLookup;
        if (references != null) {
            for (Linker reference : references) {
                int number = notes.indexOf(reference);
                String href = noteIconUrl();
                String img = "<img src=\"" + href + "\" class=\"annotation-note\"/>";
                String verseAnchor = "<a href=\"N-" + number + "\">" + img + "</a>";
                output.append(buildTitleSpan("note", verseAnchor));
            }
            // The lookup is cleared after writing, so each batch of note icons is emitted once.
            crossRefLookup = null;
        }
    }

    /**
     * Get number of pages in book item.
     * @param item        Current HTML publication.
     * @param bookDoc        Current reference book.
     * @return Number of pages in the book.
     */
    private int pageCount(Document item, BookDocument bookDoc) {
        return bookInfo.getPageCount();
    }

    /**
     * Map a marker name to its style class name.
     * @param name      Marker name.
     * @return Style class name, or the name itself when it has no alias.
     */
    private String mapTagName(final String name) {
        String newName = (String) CLASS_NAMES.get(name);
        if (newName == null) {
            newName = name;
        }
        return newName;
    }

    private String toHtmlId(final String location) {
        return location.replace("=", "-");
    }

    private void setQuoteStyle(Document document) {
        if (document != null && document.isRightToLeft()) {
            // Right-to-left documents use the left single and double quotation marks where other
            // documents use the right ones. The closing brackets are the same in both.
            blockClass = "\u2018\u201c\u00bb\u203a\"";
            footnoteSeparator = "\u2018\u201c\u00bb\u203a";
            closingBrackets = ")]";
            return;
        }
        blockClass = "\u2019\u201d\u00bb\u203a\"";
        footnoteSeparator = "\u2019\u201d\u00bb\u203a";
        closingBrackets = ")]";
    }

    private void appendCollapsibleStyles(StringBuilder target) {
        this.appendLine(target, ".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }");
        this.appendLine(target, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }");
        this.appendLine(target, ".active:after { content: '\\2212'; }");
        this.appendLine(target, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }");
    }


    private VerseList findSection(BookDocument bookDoc, Chapter chapter) {
        Segment segment = bookDoc != null ? bookDoc.getActiveSection(chapter) : null;
        return segment != null ? segment.getVerses() : null;
    }

    /**
     * Sections are collapsed by default. A single-file picture document uses the phrase level only
     * when the section has phrases.
     */
    private void initSectionState(ElementList elements, PageState state) {
        VerseList section = findSection(state.getParent(), state.getContext());
        state.setNumbering(section);
        state.setExpanded(false);
        if (state.hasNumbering()) {
            boolean isPicture = BookDocument.isSingleFilePictureDocument(state.getParent());
            if (isPicture) {
                //Setup picture section.
                state.setCaption(state.getContext().getCaption());
                TextToken imageSpec = section.findByLabel(state.getCaption());
                if (imageSpec != null) {
                    state.setNotes(imageSpec.getValue());
                    state.setState(section.hasPhrase() ? TextLevel.PHRASE_LEVEL : TextLevel.NONE);
                }
            } else if (!elements.hasVersionElement()) {

                state.setState( TextLevel.PHRASE_LEVEL);
            }
        }
    }

    /* Loads parallel verse content from other Bibles. */
    private void loadVerseFragments(BookDocument bookDoc, Chapter chapter) {
        // The entries are reset first so those of the previous chapter never carry over when
        // nothing is built.
        footerEntries = null;
        // Parallel fragments are built only in verse-by-verse layout with more than one selected
        // book. Book 0 is the primary, so book i fills slot i-1.
        if (bookDoc != null && bookInfo.getLayoutMode() == BaseFragment.VERSE_BY_VERSE) {
            List bookSet = book.getSelectedBooks();
            if (bookSet.size() > 1) {
                Binding[] entries = new Binding[bookSet.size() - 1];
                // Without a chapter, chapter 0 is looked up in each other book.
                int chapterNum = chapter != null ? chapter.getOffset() : 0;
                for (int i = 1; i < bookSet.size(); i++) {
                    Document srcDoc = (Document) bookSet.get(i);
                    BookDocument altDoc = srcDoc.findEntry(bookDoc.getBookCode());
                    entries[i - 1] = null;
                    // A slot stays null when the other book lacks this book code, is the document
                    // being rendered, or lacks the chapter.
                    if (altDoc != null && srcDoc != bookContext) {
                        Chapter altChapter = altDoc.getChapter(chapterNum);
                        if (altChapter != null) {
                            entries[i - 1] = new Binding(srcDoc, altDoc, altChapter);
                        }
                    }
                }
                footerEntries = entries;
            }
        }
    }

    private String buildChapterFileName(Document document, LookupOptions ref) {
        // The book's position is 1-based and padded to 2 digits, and the chapter is padded to 3.
        // For example, position 0, "GEN", chapter 5 and verse 3 give "01-GEN-005.xhtml#v3".
        String indexLabel = StringUtils.zeroPad(document.indexOfEntryId(ref.getBookId()) + 1, 2);
        String chapterLabel = StringUtils.zeroPad(ref.getChapter(), 3);
        String fileName = indexLabel + "-" + ref.getBookId() + "-" + chapterLabel + ".xhtml";
        if (ref.hasVerse()) {
            fileName = fileName + "#v" + ref.getVerse();
        }
        return fileName;
    }

    /**
     * Collect the entries with a placement matching the chapter.
     *
     * @param appDoc    Current reference bible.
     * @param bDoc      Book document.
     * @param chapter   Book chapter.
     * @return Matching entries.
     */
    private ProjectList collectMatchingEntries(Document appDoc, BookDocument bDoc, Chapter chapter) {
        ProjectList entries = new ProjectList();
        if (bDoc != null && chapter != null) {
            ArrayList<VideoItem> items = book.getVideoItems();
            for (VideoItem item : items) {
                if (item.isEnabled()) {
                    ArrayList<Placement> placements = item.getPlacements();
                    for (Placement p : placements) {
                        // An item is added once per matching placement, so it can appear more than
                        // once.
                        if (isCachedFor(appDoc, bDoc, chapter, p)) {
                            entries.add(item);
                        }
                    }
                }
            }
        }
        return entries;
    }

    private void appendSectionEnd(StringBuilder output, PageState state, String section) {
        flushBreak(output, state);
        flushPending(output, state);
        output.append(wrapDivContent(section, emptyBlockContent));
        state.setWrapping(false);
    }

    private boolean isBlankFollowing(ElementList list, String section, int index) {
        // The result is true at once when section is non-empty. Otherwise the scan runs forward to
        // the next "v" element and stops at the first element that is not a section heading and
        // has text. The result is true only if such an element is found.
        boolean empty = StringUtils.isNotEmpty(section);
        if (!empty) {
            int position = index + 1;
            while (!empty && position < list.size()) {
                Element check = (Element) list.get(position);
                if (check.getMarker().equals("v")) {
                    break;
                }
                if (!getBookSettings().getCategories(check.getMarker()).contains(MarkerTag.SECTION_HEADING)) {
                    empty = StringUtils.isNotEmpty(check.getText());
                }
                position++;
            }
        }
        return empty;
    }

    /* Lays out content for specified range of verse text. */
    private void layoutRange(Chapter chapter, ElementList source, int startVerse, int endVerse) {
        chapter.collectElementsInRange(source, getBookSettings(), startVerse, endVerse);
    }

    private String buildFooter(Document document, BookDocument bookDoc) {
        String footer = "";
        if (document != null) {
            Preface meta = null;
            if (bookDoc != null && bookDoc.hasMetadata()) {
                meta = bookDoc.getMetadata();
            } else {
                meta = document.getMarkers();
            }
            if (meta != null && !meta.isEmpty()) {
                String image = linkImageFiles(book.expandVariables(meta.getContent()));
                footer = renderLinks(image, "footer");
            }
        }
        return footer;
    }

    /**
     * Count visible characters for sub-string of the segment by skipping tags and entities.
     *
     * @param segment    Content for processing.
     * @param start   Start index in segment.
     * @param end     End position in segment.
     * @return Number of visible characters.
     */
    private int countVisibleChars(String segment, int start, int end) {
        int count = 0;
        boolean inTag = false;
        boolean inEntity = false;
        // Characters inside a tag count nothing, and an entity counts as one character at its '&'.
        // For example, "a&amp;<b>c</b>" counts 3. An unclosed tag or entity hides the rest of the
        // range.
        for (int index = start; index < end; index++) {
            char current = segment.charAt(index);
            if (inTag) {
                if (current == '>') {
                    inTag = false;
                }
            } else if (inEntity) {
                if (current == ';') {
                    inEntity = false;
                }
            } else if (current == '<') {
                inTag = true;
            } else if (current == '&') {
                inEntity = true;
                count++;
            } else {
                count++;
            }
        }
        return count;
    }

    /* Closes the open block and opens the next one unless the key ends the blocks. */
    private void appendBlockEnd(StringBuilder output, PageState state, String key) {
        flushBreak(output, state);
        flushPending(output, state);
        if (state.isVisible()) {
            state.setVisible(false);
            closeDivInto(output);
        }
        // "zblocke" only closes the open block. Any other key is parsed as a level, and level 0
        // maps to block1, so "2" opens "block2".
        if (!key.equals("zblocke")) {
            int level = StringUtils.toInt(key);
            String classType = "block" + (level == 0 ? 1 : level);
            appendDivStart(output, classType);
            state.setVisible(true);
        }
    }

    private void appendAudioPlayer(StringBuilder output, String source) {
        output.append("<div class=\"audio-player\">");
        output.append(HtmlBuilder.lineSeparator);
        output.append("  <audio id=\"audio\" controls>");
        output.append(HtmlBuilder.lineSeparator);
        String ext = StringUtils.getExtension(source);
        // webm and 3gp sources get three source elements with the same base name: the original,
        // .caf and .mp3. The browser plays the first one it supports, so the order matters.
        if (ext.equalsIgnoreCase("webm") ||
                ext.equalsIgnoreCase("3gp")) {
            String mediaSrc = StringUtils.removeExtension(source);
            // Only spaces are escaped in the source URL.
            mediaSrc = mediaSrc.replace(" ", "%20");
            output.append("    <source id=\"audio1\" src=\"");
            output.append(mediaSrc);
            output.append(".");
            output.append(ext);
            output.append("\" type=\"audio/");
            output.append(ext);
            output.append("\" />");
            output.append(HtmlBuilder.lineSeparator);
            ext = "caf";
            output.append("    <source id=\"audio2\" src=\"");
            output.append(mediaSrc);
            output.append(".");
            output.append(ext);
            output.append("\" type=\"audio/x-caf\" />");
            output.append(HtmlBuilder.lineSeparator);
            ext = "mp3";
            output.append("    <source id=\"audio3\" src=\"");
            output.append(mediaSrc);
            output.append(".");
            output.append(ext);
            output.append("\" type=\"audio/");
            output.append(ext);
            output.append("\" />");
            output.append(HtmlBuilder.lineSeparator);
        } else {
            // Other extensions get a single source without a type attribute.
            String mediaSrc = source.replace(" ", "%20");
            output.append("    <source id=\"audio1\" src=\"");
            output.append(mediaSrc);
            output.append("\" />");
            output.append(HtmlBuilder.lineSeparator);
        }
        output.append("  </audio>");
        output.append(HtmlBuilder.lineSeparator);
        output.append("</div>");
        output.append(HtmlBuilder.lineSeparator);
    }

    private void appendFooterLines(StringBuilder output, String text) {
        List<String> rows = StringUtils.splitLines(text);
        for (String row : rows) {
            output.append("<div class=\"" + "footer-line" + "\">");
            output.append("<span class=\"" + "footer" + "\">");
            output.append(row);
            output.append("</span>");
            output.append("</div>");
        }
    }

    private String quoteText(String text) {
        return nextLabel(text, footnoteMode, footnoteCallerSymbol);
    }

    private void setAudioPhraseEnd(Document appDoc, BookDocument bDoc) {
        audioPhraseEndChars = PhraseTextBuilder.normalizeChars(book.resolveSetting(appDoc, bDoc, "audio-phrase-end-chars"));

    }

    private void appendTopLevelBlock(StringBuilder output, Notes notes, PageState state) {
        String label = expandMarkup(
                state.getItem(),
                state.getParent(),
                state.getHeader(),
                notes,
                state);
        appendLabel(output, state.getParent(), label, "cl", state);
        // Setting TOP_OF_PAGE makes the next chapter heading be written as its own "c" label in
        // appendVerseHeading.
        state.setLocator(NumberFormat.TOP_OF_PAGE);
        state.setEnabled(false);
        state.clearHeader();
    }

    private void appendVerseStyles(Document document, BookDocument bookDoc, StringBuilder output, Notes notes, PageState state) {
        //Write the major titles.
        ArrayList<Element> headers = bookDoc.getMajorTitles();
        for (int index = 0; index < headers.size(); index++) {
            Element label = headers.get(index);
            final String style = mapTagName(label.getMarker());
            final String title = expandMarkup(document, bookDoc, label.getText(), notes, state);
            output.append(wrapDivContent(style, buildTitleSpan(style, title)));
        }

        // Two empty "b" divs follow the major titles.
        output.append(wrapDivContent( "b", ""));
        output.append(wrapDivContent( "b", ""));
    }

    private Pattern getFootnotePattern() {
        if (bodyPattern == null) {
            // The pattern is compiled once and cached. It matches a \f… marker or \xt, with an
            // optional '*', then the shortest text up to the next \f, \xt or the end.
            String regex = "\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)";
            bodyPattern = compileRegex(regex);
        }
        return bodyPattern;
    }

    private boolean appendMatchingParts(InsertPosition position, StringBuilder output, Notes notes, PageState state) {
        state.getFooter();
        // The non-short-circuit | is needed so that all four writers run and emit their parts for
        // this position even after an earlier one returns true. The result is true if any of them
        // wrote something.
        boolean result = writeResourceBlocks(position, output, notes, state) |
                appendMatchingNotes2(position, output, notes, state) |
                appendMatchingNotes(position, output, notes, state) |
                writePlanProgress(position, output, notes, state);

        return result;
    }

    private void appendVerseHeading(Document bibleDoc, BookDocument bookDoc, Chapter chapter, StringBuilder output, PageState state,
                                    Element label) {
        String authorLabel = chapter.getLabel();
        // An empty chapter label falls back to the document's style value for this element number.
        authorLabel = StringUtils.isEmpty(authorLabel) ? bibleDoc.getStyleValue(bookDoc, (label.getNumber())) : authorLabel;
        // A subtitle takes precedence: it is written together with the chapter label as "cl", and
        // the locator is not consulted.
        if (bookDoc.hasSubtitle()) {
            appendLabel(output, bookDoc, bookDoc.getSubtitle() + " " + authorLabel, "cl",state);
            authorLabel = "";
        } else switch (state.getLocator()) {
            case TOP_OF_PAGE: {
                appendLabel(output, bookDoc, authorLabel, "c", state);
                authorLabel = "";
                break;
            }
            default: {
                // Outside the top of the page, the label is kept for later use only when chapter
                // numbers are shown.
                if (!showChapterNumber(bookDoc)) {
                    authorLabel = "";
                }
                break;
            }
        }
        state.setSubtitle(authorLabel);
        state.setEnabled(false);
    }

    private void appendAudioToolbar(StringBuilder output, BookDocument bookDoc, Chapter chapter) {
        if (isInSection()) {
            String audioSrc = getAudioUrl(bookDoc, chapter);

            if (StringUtils.isNotEmpty(audioSrc)) {
                output.append(HtmlBuilder.lineSeparator);
                output.append("<div id=\"toolbar-bottom\">");
                output.append(HtmlBuilder.lineSeparator);
                appendAudioPlayer(output, audioSrc);
                output.append("</div>");
                output.append(HtmlBuilder.lineSeparator);
                output.append(HtmlBuilder.lineSeparator);
            }
        }
    }

    private Pattern keywordPattern = null;

    private void extractKeywordBlock(Document document, String id, List list, int index) {

        if (keywordPattern == null) {
            // Group 1 is the keyword between \k and \k*, and it is trimmed before the group
            // lookup.
            keywordPattern = compileRegex("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
        }
        Matcher matcher = keywordPattern.matcher(id);
        if (matcher.find()) {
            final String keyword = matcher.group(1);
            Group rec = document.getReferences().getGroup(keyword.trim());
            // The group starts with an "m" element holding the matched element's text.
            Element title = new Element("m", "",((Element) list.get(index)).getText());
            rec.getElements().add(title);
            // Elements are copied until the next one whose text contains "\k". Copies are added,
            // so the source list is left unchanged.
            for (int position = index + 1; position < list.size(); position++) {
                Element element = (Element) list.get(position);
                final boolean keywordToken = element.getText().contains("\\k");
                if (keywordToken) {
                    break;
                } else {
                    Element em = new Element(element);
                    rec.getElements().add(em);
                }
            }
            // A trailing section heading belongs to the next entry, so it is dropped from the
            // group.
            Element endToken = rec.getElements().getLast();
            final boolean val = endToken != null && UsfmMarker.categoriesOf(getBookSettings().findMarker(endToken.getMarker())).contains(MarkerTag.SECTION_HEADING);
            if (val) {
                rec.getElements().remove(endToken);
            }
        }
    }

    private String inlineStylesheets(String text, BookDocument bookDoc) {
        // The pattern matches link tags with href or HREF in either quote style, including an
        // optional closing tag.
        String cssTagPattern = "<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?";
        Pattern pattern = compileRegex(cssTagPattern);
        Matcher matcher = pattern.matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            String href = matcher.group(1);
            String ext = StringUtils.getExtension(href);
            StringBuilder replacement = new StringBuilder();
            if (ext.equalsIgnoreCase("css")) {
                String fileName = StringUtils.getFileName(href);
                AssetEntry item = bookDoc.getBookmarks().find(fileName);
                if (item != null && isValid(fileName)) {
                    if (isCssInline()) {
                        replacement.append("<style>");
                        replacement.append(HtmlBuilder.lineSeparator);
                        if (item.hasUrl()) {
                            replacement.append(item.getUrl());
                        }
                        replacement.append("</style>");
                        replacement.append(HtmlBuilder.lineSeparator);
                    } else {
                        replacement.append("<link rel=\"stylesheet\" ");
                        replacement.append("href=\"");
                        replacement.append("css/");
                        replacement.append(fileName);
                        replacement.append("\" type=\"text/css\" />");
                    }
                } else {
                    replacement.append(matcher.group(0));
                }
            } else {
                replacement.append(matcher.group(0));
            }
            // quoteReplacement keeps any '$' or '\' in the replacement from being read as group
            // references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement.toString()));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private void appendRenderedVerse(Document document, BookDocument bookDoc, Chapter chapter, StringBuilder output) {
            ElementList list = chapter.getElements();
            Notes notes = chapter.getNotes();
            renderVerseBlocks(list, document, bookDoc, chapter, output, notes);
    }

    private void appendTitle(BookDocument bookDoc, Chapter chapter) {
        String bookPrefix = bookDoc != null ? bookDoc.getBookName() : "";
        // The title is the book name followed by the chapter's display label, or by "i" for a
        // flagged chapter.
        bookPrefix += chapter != null ? " " + (chapter.isFlagged() ? "i" : chapter.getDisplayLabel()) : "";
        writeLine("<title>"+ bookPrefix + "</title>");

    }

    private String renderSegment(Document document, DocumentItem item, Notes notes, String baseUrl1, PageState state) {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);

        baseUrl1 = linkGlossaryTerms(document, baseUrl1, notes);

        // This is remembered so that loadVerseFragments skips the document being rendered.
        bookContext = document;

        String content = formatText(baseUrl1, notes, state);
        sb.append(content);

        return sb.toString();
    }

    private boolean appendMatchingNotes(InsertPosition position, StringBuilder output, Notes notes, PageState state) {
        boolean result = false;
        if (state.hasSections() && shouldShowImages(state.getParent())) {
            VerseRange verseRange = new VerseRange(state.getFooter());
            ArrayList<IconSpec> matches = state.getSections();
            for (IconSpec entry : matches) {
                ArrayList<Placement> placements = entry.getPlacements();
                for (Placement mapping : placements) {
                    // An image is written only for placements at the requested position that are
                    // cached for this chapter and visible in the footer's verse range. Pending
                    // output is flushed before each image.
                    if (mapping.getPosition() == position) {
                        LookupOptions ref = (LookupOptions) mapping.getReference();
                        if (isCachedFor(state.getItem(), state.getParent(), state.getContext(), mapping) &&
                                isPositionVisible(position, verseRange, ref)) {
                            flushPending(output, state);
                            String imageCaption = mapping.hasCaption() ? mapping.getCaption() : "";
                            output.append(buildImageBlock(notes, "", entry.getUrl(), imageCaption, "", state));
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }
}
