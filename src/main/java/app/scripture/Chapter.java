package app.scripture;

import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.annotation.AnnotationType;
import app.audio.LayoutConfig;
import app.html.StringUtils;
import app.resource.Resource;
import app.selection.ItemRange;
import app.selection.VerseEntry;
import app.zalnolio.MarkerMap;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chapter (or page) of a digital book. Contains all elements of the chapter.
 */
public class Chapter {
    private final int number;
    private final int offset;
    private ElementList buffer;
    private final Notes notes;

    private String anchor;
    private boolean locked = false;
    private boolean parseEnabled;
    private boolean dirty;
    private Segment book;
    private boolean flagged;
    private String sectionTitle;
    private String title;
    private String subtitle;
    private String sourcePath;
    private String credit;
    private LayoutConfig cover;
    private List<String> values;
    private List<Resource> lists;

    ///////////////////////////
    // page data
    ///////////////////////////
    private AnnotationList pageData;

    private ElementList elements;

    /**
     * Label for chapter.
     */
    private String label;

    /************************** Constructors *************************/
    /**
     * Create a chapter with index and offset
     * @param index chapter index
     * @param offset chapter offset
     */
    public Chapter(int index, int offset) {
        number = index;
        this.offset = offset;

        label = null;
        anchor = null;
        book = null;
        credit = null;
        cover = null;
        elements = new ElementList();
        parseEnabled = true;
        dirty = false;
        notes = new Notes();

        // constructed page is unflagged
        flagged = false;

        sectionTitle = null;
        values = null;
        lists = null;
    }

    private void updateParseEnabled(String text) {
        // Parsing stays enabled only while the value is empty once all dots are removed, so a
        // value such as "..." keeps it on while any other character turns it off.
        parseEnabled = StringUtils.isEmpty(text.replaceAll("\\.", ""));
    }

    /**
     * Return text of preceding verse number.
     * @param currentVerse Verse value to stop at.
     * @return Text of preceding verse number.
     */
    public String findPreviousValue(String currentVerse) {
        String foundVerse = "";
        // Returns the last non-empty verse value seen before currentVerse; if currentVerse is
        // absent, this is the chapter's last verse value.
        for (Element element : elements) {
            if (element.getType().equals("v")) {
                if (StringUtils.isNotEmpty(element.getText())) {
                    if (element.getText().equals(currentVerse)) {
                        break;
                    } else {
                        foundVerse = element.getText();
                    }
                }
            }
        }

        return foundVerse;
    }

    /**
     * Return label for chapter.
     * @return Label for chapter.
     */
    public String getLabel()
    {
        return label;
    }


    /************************** Public Methods **************************/
    /**
     * Return all paragraph lists contained in this chapter.
     * @return All paragraph lists contained in this chapter.
     */
    public List<Resource> getLists() {
        if (lists == null) {
            lists = new ArrayList<>();
        }
        return lists;
    }
    public void setLabelText(String text)
    {
        label = text;
    }
    /**
     * Get last verse value of the section that contains the given value.
     * @param value Value to match.
     * @param markers Marker map used to detect section headings.
     * @return Last verse value of the section, or empty string if value is not found.
     */
    public String findHeadingFor(String value, MarkerMap markers) {
        String foundHeading = "";

        // ignore empty string
        if (StringUtils.isNotEmpty(value)) {
            boolean match = false;

            // Once the value matches, every later verse overwrites foundHeading, so the result is
            // the last verse before the next section heading, or the chapter's last verse if no
            // heading follows.
            for (Element element : elements) {
                if (StringUtils.isNotEmpty(element.getType())) {
                    if (element.getType().equals("v") && StringUtils.isNotEmpty(element.getText())) {
                        if (element.getText().equals(value)) {
                            match = true;
                        }

                        if (match) {
                            foundHeading = element.getText();
                        }
                    }

                    // use the currently matched heading once heading is hit
                    if (StringUtils.isNotEmpty(foundHeading) &&
                            markers.hasCategory(element.getType(), MarkerTag.SECTION_HEADING)) {
                        break;
                    }
                }
            }
        }

        return foundHeading;
    }

    /**
     * Get first verse value of the section that contains the last verse of the chapter.
     * @param markers Marker map used to detect section headings.
     * @return First verse value of the section, or empty string if there are no verses.
     */
    public String findLastSectionStart(MarkerMap markers) {
        // The last non-empty verse value anchors the search, so a chapter without verses yields an
        // empty string.
        String lastValue = findLastVersion();
        if (StringUtils.isNotEmpty(lastValue)) {
            return findSectionStart(lastValue, markers);
        }

        return "";
    }

    /**
     * Get first verse value of the section that contains the given value.
     * @param value Value to match.
     * @param markers Marker map used to detect section headings.
     * @return First verse value of the matching section, or of the last section if value is not found.
     */
    public String findSectionStart(String value, MarkerMap markers) {
        if (StringUtils.isNotEmpty(value)) {
            String firstValue = "";

            // firstValue holds the first verse after the most recent section heading; a value not
            // found returns the first verse of the final section.
            for (Element element : elements) {
                if (element.getType().equals("v") && StringUtils.isNotEmpty(element.getText())) {
                    if (StringUtils.isEmpty(firstValue)) {
                        firstValue = element.getText();
                    }

                    if (element.getText().equals(value)) {
                        return firstValue;
                    }
                }

                // start over at each section heading
                if (markers.hasCategory(element.getType(), MarkerTag.SECTION_HEADING)) {
                    firstValue = "";
                }
            }

            return firstValue;
        }

        return "";
    }

    public void setSectionTitle(String text)
    {
        sectionTitle = text;

        // A non-empty section title disables parsing and marks the chapter changed; clearing the
        // title re-enables parsing without clearing the dirty flag.
        parseEnabled = StringUtils.isEmpty(text);
        // if section title is set, flag as changed
        if (!parseEnabled) {
            dirty = true;
        }
    }

    /**
     * Append an element to chapter elements.
     * @param element Element to append.
     * @return Element that was added.
     */
    public Element appendElement(Element element) {
        // Elements are appended in document order; the verse and section searches below rely on
        // that order.
        elements.add(element);

        // element has been changed
        dirty = true;

        // Once parsing is disabled it stays off here; only reset or setParseEnabled turns it back
        // on.
        if (parseEnabled) {
            updateParseEnabled(element.getValue());
        }

        return element;
    }

    /**
     * Add an element to chapter elements.
     * @param name Tag to add.
     * @param text Text to filter and add.
     * @param value Value to add.
     * @return Element that was added.
     */
    public Element addElement(String name, String text, String value) {
        String filteredText = StringUtils.filter(text);

        Element element = new Element(name, filteredText, value);
        appendElement(element);

        return element;
    }

    /**
     * Returns first verse value that matches the input string.
     * @param verseValue Verse value to match.
     * @return String for first matching verse value or input string unchanged.
     */
    public String findMatchingRange(String verseValue) {
        List<String> verseValues = getValues();
        // An exact match returns the input unchanged; otherwise a range such as "3-5" is returned
        // for input "4".
        if (!verseValues.contains(verseValue)) {
            // Only values containing a dash are treated as ranges; the first containing range
            // wins.
            int num = StringUtils.parseNumber(verseValue);

            for (String range : verseValues) {
                if (range.contains("-")) {
                    VerseRange verseRange = new VerseRange(range);
                    if (verseRange.contains(num)){
                        return range;
                    }
                }
            }
        }

        return verseValue;
    }

    /**
     * Get list of verses in chapter.
     * @return ArrayList of verses.
     */
    public List<String> getValues() {
        // The verse list is cached on first call and is not refreshed by appendElement; only reset
        // clears it, so elements added afterwards are missing until then.
        if (values == null) {
            values = new ArrayList<>();

            for (Element element : elements) {
                if (element.getType().equals("v")) {
                    if (StringUtils.isNotEmpty(element.getText())) {
                        values.add(element.getText());
                    }
                }
            }
        }

        return values;
    }

    /**
     * Check if chapter has page data.
     * @return True if chapter has page data, otherwise false.
     */
    public boolean hasPageData() {
        return pageData != null && !pageData.isEmpty();
    }

    /**
     * Check if chapter has a parent book context. A book context is true if the book has been assigned
     * to the chapter and the book is flagged as first playable or extra tagged.
     * @return True chapter has a book assigned and flagged, otherwise false.
     */
    public boolean hasBookContext() {
        return book != null && (book.isFirstPlayable() || book.isExtraTagged());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasTitle() {
        return StringUtils.isNotEmpty(title);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean hasSubtitle() {
        return StringUtils.isNotEmpty(subtitle);
    }

    /**
     * Set for a chapter whose text comes from its own file, as in an HTML book.
     */
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public boolean isLinked() {
        return StringUtils.isNotEmpty(sourcePath);
    }

    public boolean hasSectionTitle() {
        return sectionTitle != null && !sectionTitle.isEmpty();
    }
    public boolean hasEarlyChapterMark() {
        // Only the first five elements are scanned, and only the first "c" element among them
        // decides the result.
        for (int i = 0; i < Math.min(5, elements.size()); i++) {
            if (elements.get(i).getType().equals("c")) {
                return StringUtils.isNotEmpty(elements.get(i).getText());
            }
        }

        return false;
    }

    /**
     * Check if chapter is within a book context.
     */
    public boolean isInBook() {
        return hasBookContext();
    }

    /**
     * Check if chapter is in the context of a book and the book has numbered verses.
     * @return True if chapter is in the context of a book and the book has numbered verses.
     */
    public boolean hasBookNumbering() {
        // isInBook guarantees book is non-null before getBook().hasVerses() is called.
        return isInBook() && getBook().hasVerses();
    }

    /**
     * Check if there is a chapter label.
     * @return True if there is a chapter label, otherwise false;
     */
    public boolean hasLabel() {
        return StringUtils.isNotEmpty(label);
    }

    /**
     * Check if any paragraph list of the chapter has content.
     * @return True if a non-empty paragraph list exists, otherwise false.
     */
    public boolean hasParagraphLists() {
        if (lists != null) {
            for (Resource list : lists) {
                if (!list.isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasMatchingValue(String other) {
        if (StringUtils.isNotEmpty(other)) {
            List<String> verseValues = getValues();
            VerseRange range = new VerseRange(other);
            for (String verseValue : verseValues) {
                if (range.intersects(new VerseRange(verseValue))) {
                    return true;
                }
            }
        }

        return false;
    }

    /////////////////////////
    // accessors
    /////////////////////////
    public boolean hasCredit() {
        return StringUtils.isNotEmpty(credit);
    }


    public boolean hasVersion() {
        return StringUtils.isNotEmpty(findVersion());
    }

    /**
     * Check if chapter is locked.
     * @return True if chapter is locked, otherwise false.
     */
    public boolean isLocked() {
        return locked;
    }

    public boolean isParseEnabled() {
        return parseEnabled;
    }

    /**
     * Check if page has been flagged.
     * @return True if chapter been flagged, otherwise false.
     */
    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Check for alterations to chapter text.
     * @return True if chapter has been altered.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Return page data matching version key.
     * @param tag Version key to match.
     * @return Matching page data.
     */
    public AnnotationList lookupPage(AnnotationType tag) {
        // Every lookup clears the saved anchor, so getAnchor returns null after any page lookup.
        AnnotationList pageInfo = getPageData().find(tag);
        clearAnchor();

        return pageInfo;
    }

    public void setPageData(AnnotationList pageData) {
        this.pageData = pageData;
    }

    /**
     * Return page entry matching key and code.
     * @param lang Language key.
     * @param code Key for entry.
     * @param date Date for entry.
     * @return Matching page entry.
     */
    public Annotation lookupEntry(AnnotationType lang, String code, Date date) {
        Annotation entry = getPageData().findEntry(lang, code, date);
        clearAnchor();

        return entry;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Set pointer to the chapter's book.
     * @param book Book that contains chapter.
     */
    public void setBook(Segment book) {
        this.book = book;
    }

    /**
     * Save verse anchor.
     * @param anchor Anchor id.
     */
    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    /**
     * Add all element tags between versions to clipboard.
     * @param clipboard Clipboard to use for copying.
     * @param markers Marker map used to look up marker categories.
     * @param verse Start verse.
     * @param toVerse End verse.
     */
    public void collectElementsInRange(ElementList clipboard, MarkerMap markers, int verse, int toVerse) {
        // if no end range, just select to end of verse
        toVerse = (toVerse > 0) ? toVerse : verse;

        // add all content and remove chapter elements
        boolean allText = (verse <= 0 && toVerse <= 0);
        // Elements before the first "v" element count as verse 0, so they are only selected when
        // the range starts at 0 or below.
        int currentVerse = 0;

        ElementList paragraphRange = new ElementList();
        for (Element element : getElements()) {
            // select all elements when no verse range is specified
            if (allText) {
                if (!element.getType().equals("c")) {
                    clipboard.add(element);
                }
                continue;
            }

            if (element.getType().equals("v")) {
                // Only the first part of the verse text is parsed, so a range like "3-5" counts as
                // verse 3; unparsable text counts as 0.
                currentVerse = StringUtils.parseInt(StringUtils.getPart(element.getText(), 0), 0);
            }

            AbstractCollection<MarkerTag> tags = UsfmMarker.categoriesOf(markers.get(element.getType()));

            // hold on section headings and paragraphs
            if (tags.contains(MarkerTag.SECTION_HEADING) ||
                    (!element.hasValue() && (tags.contains(MarkerTag.PARAGRAPH) ||
                            tags.contains(MarkerTag.POETRY) ||
                            tags.contains(MarkerTag.LIST)))) {
                paragraphRange.add(element);
                continue;
            }

            // add paragraph tags if within verse range after range tag is hit
            if (currentVerse >= verse && currentVerse <= toVerse) {
                if (!paragraphRange.isEmpty()) {
                    clipboard.addAll(paragraphRange);
                    paragraphRange.clear();
                }

                // add verse elements to selection
                if (!element.getType().equals("c")) {
                    clipboard.add(element);
                }
            } else {
                // clear saved paragraph tags
                paragraphRange.clear();
            }
        }
    }

    /**
     * Return page data matching version key on side.
     * @param tag Version key to match.
     * @param side Page side.
     * @param date Date to match.
     * @return Matching page data.
     */
    public AnnotationList lookupPageAt(AnnotationType tag, int side, Date date) {
        AnnotationList pageInfo = getPageData().findAt(tag, side, date);
        clearAnchor();

        return pageInfo;
    }

    public void setParseEnabled(boolean enabled) {
        this.parseEnabled = enabled;
    }

    /**
     * Return page entry matching a reference, key and side.
     * @param verse Reference of page.
     * @param tag Language key to match.
     * @param side Page side.
     * @param date Date to match.
     * @return Matching page entry.
     */
    public Annotation lookupPageWith(LookupOptions verse, AnnotationType tag, String side, Date date) {
        Annotation pageInfo = getPageData().findEntryFor(verse, tag,
                side, date);
        clearAnchor();

        return pageInfo;
    }

    public void setCredit(String value) {
        credit = value;

        // A non-empty credit disables parsing; an empty one leaves the flag unchanged.
        if (StringUtils.isNotEmpty(value)) {
            parseEnabled = false;
        }
    }

    /**
     * Clear all chapter indexes and pointers.
     */
    public void reset() {
        // Reset keeps number, offset, label, book, credit, cover, page data, locked and flagged
        // values.
        elements.clear();
        clearBuffer();
        clearAnchor();

        parseEnabled = true;
        dirty = false;
        notes.clear();
        sectionTitle = null;
        values = null;

        if (lists != null) {
            lists.clear();
        }
    }

    /**
     * Set cover image.
     * @param image Image to use as cover.
     */
    public void setCover(LayoutConfig image) {
        cover = image;
    }

    /**
     * Clear text buffer.
     */
    public void clearBuffer() {
        if (buffer != null) {
            buffer.clear();
        }
    }

    /**
     * Set flagged attribute for chapter.
     * @param flag Flag to apply to chapter.
     */
    public void setFlagged(boolean flag) {
        flagged = flag;
    }

    /**
     * Clear anchor id for chapter.
     */
    public void clearAnchor() {
        anchor = null;
    }

    /**
     * Mark chapter as changed.
     * @param value True if chapter has changed, otherwise false.
     */
    public void setDirty(boolean value) {
        dirty = value;
    }

    /**
     * Return page data object for chapter.
     * @return Page data of chapter.
     */
    public AnnotationList getPageData() {
        if (pageData == null) {
            pageData = new AnnotationList();
        }

        return pageData;
    }

    /**
     * Get book data is associated with chapter.
     * @return Book that is associated with chapter.
     */
    public Segment getBook() {
        return book;
    }

    /**
     * Get verse anchor.
     * @return verse anchor.
     */
    public String getAnchor() {
        return anchor;
    }

    /**
     * Get chapter offset.
     * @return Chapter offset.
     */
    public int getOffset() {
        return offset;
    }

    public String getOffsetText()
    {
        return Integer.toString(offset);
    }

    public String formatOffset(int numDigits) {
        return StringUtils.padLeft(getOffsetText(), numDigits);
    }

    public String getDisplayLabel()
    {
        return StringUtils.isNotEmpty(label) ? label : getOffsetText();
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    /**
     * Return contents of chapter elements.
     * @return contents of chapter.
     */
    public ElementList getElements() {
        // Naming the list on every access lets ElementList.hasName identify it as chapter content.
        if (elements != null) {
            elements.setName("Chapter");
        }
        return elements;
    }

    /**
     * Finds the verse value that is used in references.
     * @return Verse value used in references.
     */
    public String findVersion() {
        for (Element element: elements) {
            if (element.getType().equals("v")) {
                if (StringUtils.isNotEmpty(element.getText())) {
                    return element.getText();
                }
            }
        }

        return "";
    }

    /**
     * Find first verse number for version used in text.
     * @return First verse number for version used in text.
     */
    public int getVersionNumber() {
        String version = findVersion();
        if (StringUtils.isNotEmpty(version)) {
            // The first verse value wins; the book's verse range is only a fallback when the text
            // has no verses.
            return StringUtils.toNumber(version);
        }

        if (hasBookNumbering()) {
            return getBook().getVerses().firstNumber();
        }

        return 0;
    }

    public String getCredit() {
        return credit;
    }

    public LayoutConfig getCoverImage() {
        return cover;
    }

    public int getNumber(){
        return number;
    }

    /**
     * Get last displayed verse for version used in text.
     * @return Last displayed verse for version used in text.
     */
    public String findLastVersion() {
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element element = elements.get(i);
            if (element.getType().equals("v")) {
                if (StringUtils.isNotEmpty(element.getText())) {
                    return element.getText();
                }
            }
        }

        return "";
    }

    /**
     * Return last displayed verse number for version used in text.
     * @return Last displayed verse number for version used in text.
     */
    public int getDisplayNumber() {
        String version = findLastVersion();
        if (StringUtils.isNotEmpty(version)) {
            return StringUtils.toNumber(version);
        }

        if (hasBookNumbering()) {
            // Falls back to the end of the book's verse range when the text has no verses.
            return getBook().getVerses().lastNumber();
        }

        return 0;
    }

    /**
     * Return notes for chapter.
     * @return Notes for chapter.
     */
    public Notes getNotes() {
        return notes;
    }

    /**
     * The chapter's audio segment; the field is named book for historical reasons.
     */
    public Segment getSegment() {
        return book;
    }

    public boolean hasAudio() {
        return book != null && book.hasAudio();
    }

    /**
     * The introduction is the page numbered 0 (see BookDocument.getIntroductionSection).
     */
    public boolean isIntroduction() {
        return this instanceof DefaultChapter || offset == 0;
    }

    /**
     * Content is loaded once the chapter holds parsed elements (read from the assets or fetched
     * from the platform).
     */
    public boolean isContentLoaded() {
        return !elements.isEmpty();
    }

    /**
     * Adds a bookmark on the verse block to the page data and returns it. Like the lookups, this
     * clears the saved anchor, so the next render shows the change.
     */
    public Annotation addBookmark(VerseEntry verse, String title, Date date) {
        Annotation bookmark = new Annotation(AnnotationType.BOOKMARK);
        bookmark.setSection(verse.getId());
        bookmark.setTitle(title);
        bookmark.setDate(date);
        getPageData().add(bookmark);
        clearAnchor();
        return bookmark;
    }

    /**
     * Adds a highlight of the colour number on each selected verse block and returns the new ones.
     */
    public AnnotationList addHighlights(ItemRange verses, int color, Date date) {
        AnnotationList added = new AnnotationList();
        for (VerseEntry verse : verses) {
            Annotation highlight = new Annotation(AnnotationType.HIGHLIGHT);
            highlight.setSection(verse.getId());
            highlight.setColor(Integer.toString(color));
            highlight.setDate(date);
            added.add(highlight);
        }
        getPageData().addAll(added);
        clearAnchor();
        return added;
    }

    /**
     * Removes the highlights on the selected verse blocks from the page data and returns them.
     */
    public AnnotationList removeHighlights(ItemRange verses) {
        AnnotationList removed = new AnnotationList();
        for (VerseEntry verse : verses) {
            removed.addAll(getPageData().removeAnnotations(AnnotationType.HIGHLIGHT, verse.getId()));
        }
        clearAnchor();
        return removed;
    }
}
