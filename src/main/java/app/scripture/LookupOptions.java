package app.scripture;

import app.html.StringUtils;

/**
 * A reference into the scripture: an optional collection id, a book code, a chapter and the
 * verses, and for a reference that runs into a later chapter, the end chapter and end verse. Its
 * text form is "[collection.]book[.chapter[.verses]]", such as "C01.JHN.3.16-18", and a
 * reference into a later chapter ends "-chapter.verse", such as "JHN.3.16-4.2".
 */
public class LookupOptions {
    private String collectionId = "";
    private String bookCode = "";
    /**
     * -1 means no chapter; 0 is a real chapter.
     */
    private int chapter = -1;
    private String verses = "";
    /**
     * 0 keeps the reference within one chapter.
     */
    private int endChapter;
    private String endVerse = "";

    /**
     * A second part that is not a number is the book, so the first part is the collection. A
     * missing chapter stays -1.
     */
    public LookupOptions(String text) {
        // Null or empty text splits to [""], leaving bookCode empty and isValid false.
        String[] parts = StringUtils.nullToEmpty(text).trim().split("\\.");
        int index = 0;
        // "C01.JHN.3" has "JHN" second, so C01 is the collection. "JHN.3.16" has the number 3
        // second, so there is no collection. A single part is always the book.
        if (parts.length > 1 && !StringUtils.isNumeric(parts[1])) {
            collectionId = parts[index++];
        }

        bookCode = parts[index++];
        if (index < parts.length) {
            chapter = StringUtils.parseInt(parts[index++]);
        }

        if (index < parts.length) {
            verses = parts[index++];
            int dash = verses.indexOf('-');
            // "JHN.3.16-4.2" splits into JHN, 3, "16-4" and 2: the number after the dash is the
            // end chapter and the next part the end verse. A dash with no later part, as in
            // "16-18", stays in verses as a range.
            if (index < parts.length && dash >= 0) {
                endChapter = StringUtils.parseInt(verses.substring(dash + 1));
                endVerse = parts[index];
                // Cut only after the end chapter is read, leaving verses "16".
                verses = verses.substring(0, dash);
            }
        }
    }

    public LookupOptions(String collectionId, String bookCode, int chapter) {
        this.collectionId = StringUtils.nullToEmpty(collectionId);
        this.bookCode = StringUtils.nullToEmpty(bookCode);
        this.chapter = chapter;
    }

    public LookupOptions(String bookCode, int chapter, String verses) {
        this.bookCode = StringUtils.nullToEmpty(bookCode);
        this.chapter = chapter;
        this.verses = StringUtils.nullToEmpty(verses);
    }

    public String getCollectionId() {
        return collectionId;
    }

    public boolean hasCollection() {
        return StringUtils.hasText(collectionId);
    }

    public String getBookCode() {
        return bookCode;
    }

    public void setBookCode(String bookCode) {
        this.bookCode = bookCode;
    }

    public boolean hasBook() {
        return StringUtils.hasText(bookCode);
    }

    /**
     * The English name of the book from the book table.
     */
    public String getBookName() {
        return BookNames.getBookName(bookCode);
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    /**
     * Chapter 0 is the introduction.
     */
    public boolean hasChapter() {
        return chapter >= 0;
    }

    public String getVerses() {
        return verses;
    }

    public void setVerses(String verses) {
        this.verses = verses;
    }

    public boolean hasVerses() {
        return StringUtils.hasText(verses);
    }

    /**
     * 0 without verses; "16-18" gives 16.
     */
    public int getStartVerse() {
        return hasVerses() ? new VerseRange(verses).getStartNumber() : 0;
    }

    /**
     * The verse the reference ends at: the end verse in the end chapter, or the end of a range
     * such as "16-18"; 0 when there is none.
     */
    public int getEndVerse() {
        if (hasEndChapter()) {
            return StringUtils.parseInt(endVerse);
        }

        return hasEndVerse() ? new VerseRange(verses).getEndNumber() : 0;
    }

    /**
     * A start verse with no end: the reading runs on from that verse.
     */
    public boolean isOpenEnded() {
        return hasVerses() && !hasEndVerse();
    }

    public boolean hasEndVerse() {
        // With an end chapter the end verse text decides; otherwise the range in verses does.
        return hasEndChapter() ? StringUtils.hasText(endVerse) : hasVerses() && new VerseRange(verses).hasEnd();
    }

    public void setEndVerse(String endVerse) {
        this.endVerse = StringUtils.nullToEmpty(endVerse);
    }

    /**
     * True when the reference runs into a later chapter.
     */
    public boolean hasEndChapter() {
        return endChapter > 0;
    }

    public int getEndChapter() {
        return endChapter;
    }

    public void setEndChapter(int endChapter) {
        this.endChapter = endChapter;
    }

    /**
     * True when the chapter lies from this reference's chapter to its end chapter.
     */
    public boolean covers(int chapterNumber) {
        return chapterNumber >= chapter && chapterNumber <= (hasEndChapter() ? endChapter : chapter);
    }

    public boolean isValid() {
        return hasBook();
    }

    /**
     * "JHN|3|16"; without verses "JHN|3", and without a chapter "JHN".
     */
    public String getReferenceKey() {
        String key = bookCode;
        if (hasChapter()) {
            // Uses "|" and leaves out the collection and end chapter: "C01.JHN.3.16-4.2" gives
            // "JHN|3|16".
            key += "|" + chapter;
            if (hasVerses()) {
                key += "|" + verses;
            }
        }

        return key;
    }

    /**
     * The text form that the text constructor reads back.
     */
    public String getRefString() {
        String text = hasCollection() ? collectionId + "." + bookCode : bookCode;
        if (hasChapter()) {
            text += "." + chapter;
            if (hasVerses()) {
                text += "." + verses;
                // Written only after verses, where the text constructor looks for it, so
                // "JHN.3.16-4.2" reads back the same.
                if (hasEndChapter()) {
                    text += "-" + endChapter + "." + endVerse;
                }
            }
        }

        return text;
    }
}
