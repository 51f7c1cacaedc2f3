package app.scripture;

import app.html.StringUtils;

/**
 * One timed span of chapter audio. The book value is the verse key ("16", or a range "3-5"), the
 * column name is the phrase letter ("a"), and the label is the text the timing data gave, which is
 * blank for a phrase that continues the verse before it. Offsets are in milliseconds.
 */
public class TextToken {
    private String label = "";
    private String book;
    private String columnName;
    private String sectionLabel;
    private String text;
    private String annotation;
    private TextLevel level = TextLevel.NONE;
    private int startOffset;
    private int endOffset;

    public TextToken(String book, String columnName) {
        // The constructor passes book and column through nullToEmpty, but setBook and
        // setColumnName store the value as given.
        this.book = StringUtils.nullToEmpty(book);
        this.columnName = StringUtils.nullToEmpty(columnName);
    }

    /**
     * "16" with suffix "a" gives "16a".
     */
    public static String withSuffix(String label, String suffix) {
        // No separator is added, so a range key "3-5" with suffix "a" gives "3-5a".
        return label + suffix;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = StringUtils.nullToEmpty(label);
    }

    public String getBook() {
        return book;
    }

    public void setBook(String book) {
        this.book = book;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * The verse key with its phrase letter, such as "16a".
     */
    public String getKey() {
        return withSuffix(book, columnName);
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public void setSectionLabel(String sectionLabel) {
        this.sectionLabel = sectionLabel;
    }

    public TextLevel getLevel() {
        return level;
    }

    public void setLevel(TextLevel level) {
        this.level = level;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getDuration() {
        // Start 1000 and end 2500 give 1500; an end set before the start gives a negative
        // duration.
        return endOffset - startOffset;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    /**
     * The annotation of the token: on a picture-story page, the extra characters its phrases end
     * at; on a phrase that is split by words, the number of the word the next part starts at.
     */
    public String getValue() {
        return annotation;
    }

    /**
     * A phrase may be broken where a phrase-end character stands.
     */
    public boolean isBreakable() {
        return level == TextLevel.PHRASE_LEVEL;
    }

    /**
     * A phrase whose annotation gives a word number is split by counting words.
     */
    public boolean isSplitAllowed() {
        // Only a positive word number from the annotation allows a split.
        return getBreakLimit() > 0;
    }

    public int getBreakLimit() {
        return StringUtils.parseInt(annotation);
    }

    /**
     * The key of the phrase after this one: "16a" gives "16b".
     */
    public String getNextLabel() {
        // The letter is turned into its position, one is added and it is turned back into a
        // letter; the verse key is kept.
        return withSuffix(book, VerseList.toColumnName(VerseList.parseColumnName(columnName) + 1));
    }

    public boolean hasMark() {
        // Any annotation, even an empty one, counts as a mark; only null does not.
        return annotation != null;
    }

    /**
     * A token is anchored to the audio once it has a span of its own.
     */
    public boolean isAnchored() {
        // Equal offsets, including both still 0, leave the token unanchored.
        return endOffset > startOffset;
    }

    /**
     * The number of the verse, or of the page in a picture story; 0 for headings.
     */
    public int getChapterNumber() {
        return StringUtils.parseInt(book);
    }

    /**
     * True for the token a verse starts with: a whole verse or its first phrase.
     */
    public boolean isChapterStart() {
        // Heading tokens are excluded even when they carry a book value, and the phrase letter
        // must parse to position 0.
        return level != TextLevel.HEADING_LEVEL && StringUtils.hasText(book)
                && VerseList.parseColumnName(columnName) == 0;
    }

    public boolean isRange() {
        return VerseRange.isRange(book);
    }

    /**
     * For a range token such as "3-5", true when the key names a verse the range covers.
     */
    public boolean matchesRange(String key) {
        // Both sides are parsed as ranges, so a single verse key works as a one-verse range.
        return new VerseRange(book).intersects(new VerseRange(key));
    }

    /**
     * The playback position the token starts at, in milliseconds.
     */
    public int getTime() {
        return startOffset;
    }

    /**
     * The key of the verse (or picture-story page) the token belongs to, without a phrase letter.
     */
    public String getChapterId() {
        return book;
    }
}
