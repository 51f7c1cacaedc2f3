package app.scripture;

import app.html.StringUtils;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Book verses.
 */
public class VerseList extends ArrayList<TextToken> {


    private ElementList index;


    /**
     * Scan cursor.
     */
    private int cursor = -1;


    /**
     * Converts a spreadsheet-style column name to zero-offset column index.
     *
     * @param columnName column name such as "a"
     * @return column index starting at 0
     */
    public static int parseColumnName(String columnName) {
        // Letters are reversed so the last letter gets weight 26^0; "a" gives 1, "z" 26, "aa" 27
        // (26*1 + 1), then one is taken off so "a" maps to 0 and "aa" to 26.
        columnName = columnName.trim();
        columnName = new StringBuilder(columnName).reverse().toString();
        columnName = columnName.toLowerCase();
        char[] letters = columnName.toCharArray();

        int colNumber = 0;
        for (int i = 0; i < letters.length; i++) {
            // Only letters a to z give meaningful weights; other characters add a weight below 1
            // or above 26 with no error.
            colNumber = (int) (colNumber + (letters[i] - 'a' + 1) * Math.pow(26, i));
        }

        // An empty or blank name sums to 0 and is returned as 0, the same result as "a".
        if (colNumber > 0) return colNumber - 1;
        return colNumber;
    }


    /**
     * Converts a zero-offset column index to a spreadsheet-style column name.
     *
     * @param colNumber position of the column starting at 0
     * @return column name such as "a"
     */
    public static String toColumnName(int colNumber) {
        String prefix = "";
        // Bijective base-26: 0 gives "a", 25 gives "z", 26 gives "aa" because floor(26/26) - 1 = 0
        // selects "a" again. A negative input returns an empty string.
        while (colNumber >= 0) {
            prefix = Character.toString((char) (colNumber % 26 + 97)) + prefix;
            colNumber = (int) (Math.floor(colNumber / 26.0f) - 1);
        }
        return prefix;
    }


    /**
     * Places column names for consecutive unlabelled tokens.
     */
    public void labelSubVerses() {
        // Book, chapter and colIndex hold the state of the most recent labelled token; unlabelled
        // tokens seen before any labelled token are left unchanged because book is still empty.
        String book = "";
        String chapter = "";
        TextToken primePos = null;
        int pos = 0;
        int colIndex = 0;

        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();

            // Tokens without a label continue the current verse
            if (StringUtils.isBlank(token.getLabel())) {
                if (StringUtils.hasText(book)) {
                    // Give the preceding tokens of the same book the suffix 'a'
                    if (colIndex == 0) {
                        primePos = (pos - 1 >= 0) ? (TextToken) get(pos - 1) : null;
                        int offset = 1;
                        // Walks backwards over consecutive earlier tokens whose book matches, so a
                        // run of tokens of the same book all receive suffix "a", not only the
                        // nearest one.
                        while (primePos != null && primePos.getBook().equals(book)) {
                            primePos.setBook(book);
                            primePos.setColumnName(toColumnName(0));
                            primePos.setSectionLabel(chapter);
                            primePos.setLevel(TextLevel.PHRASE_LEVEL);
                            primePos = (pos - ++offset >= 0) ? (TextToken) get(pos - offset) : null;
                        }
                    }

                    // Annotate the current sentence
                    ++colIndex;
                    token.setBook(book);
                    token.setColumnName(toColumnName(colIndex));
                    token.setLevel(TextLevel.PHRASE_LEVEL);
                }
            }
            // A labelled token starts a new verse
            else {
                book = token.getBook();
                chapter = token.getSectionLabel();
                // A labelled token whose column is "c" makes the following unlabelled tokens
                // continue at "d"; since colIndex is then not 0, no backward relabelling happens.
                colIndex = parseColumnName(token.getColumnName());
            }
            pos++;
        }
    }


    /**
     * Clears the underlying list.
     */
    public void clear() {
        super.clear();
        // The index is created lazily, so it may still be null here.
        if (null != this.index)
            this.index.clear();
    }


    /**
     * Searches for the token that contains the given offset.
     *
     * @param curPos requested offset
     * @return corresponding token
     */
    public TextToken findByOffset(int curPos) {
        TextToken hit = null;
        int max = size();
        // The cursor remembers the last hit so sequential lookups check the same token and then
        // the next one before falling back to a full scan.
        int startPos = cursor;

        if (startPos >= 0 && startPos < max) {
            TextToken token = (TextToken) get(startPos);
            // Offsets are half-open: the start offset is inside the token, the end offset is not.
            if (curPos >= token.getStartOffset() && curPos < token.getEndOffset()) {
                hit = token;
            } else {
                token = (startPos + 1 < max) ? (TextToken) get(++startPos) : null;
                if (token != null && curPos >= token.getStartOffset() && curPos < token.getEndOffset()) {
                    // The cursor only advances after the neighbouring token matched, keeping it on
                    // the returned token.
                    cursor++;
                    hit = token;
                }
            }
        }

        if (hit == null) {
            // A full scan from the start; the first token containing the offset wins and becomes
            // the new cursor. A miss leaves the cursor unchanged and returns null.
            for (int pos = 0; pos < max; pos++) {
                TextToken token = (TextToken) get(pos);
                if (curPos >= token.getStartOffset() && curPos < token.getEndOffset()) {
                    hit = token;
                    cursor = pos;
                    break;
                }
            }
        }
        return hit;
    }


    /**
     * Computes chapter size in characters.
     *
     * @param number chapter number
     * @return span from the first start offset to the last end offset of that chapter
     */
    public int spanOfChapter(int number) {
        int span = -1;
        int token1Start = -1;

        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            // Tokens are assumed to be in offset order: the first match fixes the start and each
            // later match moves the end.
            if (token.getChapterNumber() == number) {
                if (token1Start < 0) {
                    token1Start = token.getStartOffset();
                }
                span = token.getEndOffset();
            }
        }
        // With no tokens for the chapter both values stay -1 and the result is 0.
        return span - token1Start;
    }


    /**
     * Retrieves the first element from the list.
     *
     * @return first element or null if the list is empty
     */
    public TextToken first() {
        TextToken token = null;
        if (size() > 0) {
            token = (TextToken) get(0);
        }
        return token;
    }


    /**
     * Searches a verse by chapter number.
     *
     * @param chapter number
     * @return corresponding verse
     */
    public TextToken findByChapter(int chapter) {
        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (token.getChapterNumber() == chapter) {
                return token;
            }
        }
        return null;
    }


    /**
     * Searches a verse or range by book key.
     *
     * @param book book key
     * @return corresponding verse or range
     */
    public TextToken findByKey(String book) {
        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (!token.isRange()) {
                // Plain tokens need an exact book match, while range tokens decide for themselves
                // whether they cover the key.
                if (token.getBook().equals(book))
                    return token;
            } else {
                if (token.matchesRange(book))
                    return token;
            }
        }
        return null;
    }


    public int firstNumber() {
        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (token.isChapterStart()) {
                // Returns the book value of the first chapter-start token parsed as a number; 0
                // when no such token exists.
                return StringUtils.parseInt(token.getBook());
            }
        }
        return 0;
    }


    public ElementList getIndex() {
        if (this.index == null) {
            this.index = new ElementList();
        }
        return this.index;
    }


    /**
     * Retrieves the last element from the list.
     *
     * @return last element or null if the list is empty
     */
    public TextToken last() {
        TextToken token = null;
        if (size() > 0) {
            token = (TextToken) get(size() - 1);
        }
        return token;
    }


    /**
     * Finds last verse having the given book key.
     *
     * @param book book key
     * @return verse with the given key
     */
    public TextToken lastByKey(String book) {
        TextToken token = null;

        VerseList filtered = filterByKey(book);
        if (filtered != null && !filtered.isEmpty()) {
            token = (TextToken) filtered.get(filtered.size() - 1);
        }
        return token;
    }


    public int lastNumber() {
        // Scans from the end so the last chapter-start token is the one parsed.
        for (int pos = size() - 1; pos >= 0; pos--) {
            TextToken token = (TextToken) get(pos);
            if (token.isChapterStart()) {
                return StringUtils.parseInt(token.getBook());
            }
        }
        return 0;
    }


    /**
     * Instantiates a new list containing all tokens from the given book and column name.
     *
     * @param book      book code
     * @param chapter   column name
     * @return new list with the found verses
     */
    public VerseList selectByBookAndChapter(String book, String chapter) {
        VerseList result = new VerseList();

        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (token.getBook().equals(book) && token.getColumnName().equals(chapter)) {
                result.add(token);
            }
        }

        return result;
    }


    public TextToken next(int pos) {
        // Returns null for the last position and for any position out of range.
        return pos >= 0 && pos < this.size() - 1 ? (TextToken) this.get(pos + 1) : null;
    }


    /**
     * Finds a verse after a given label.
     *
     * @param label label filter
     * @return verse
     */
    public TextToken findAfter(String label) {
        boolean startFound = false;

        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            String labelText = (StringUtils.isNumbered(token.getLabel()))
                    ? StringUtils.stripNumbering(token.getLabel())
                    : token.getLabel();

            // A numbered label is compared after its numbering is removed.
            if (labelText.equals(label)) {
                startFound = true;
            } else {
                // Returns the first token after the matching one whose label differs; consecutive
                // tokens with the same label are skipped.
                if (startFound) {
                    return token;
                }
            }
        }
        return null;
    }


    /**
     * Finds the verse with the given label or the label with suffix 'a'.
     *
     * @param label label filter such as '16'
     * @return verse
     */
    public TextToken findByLabel(String label) {
        // Matches both a plain label such as "16" and the first part of a split verse carrying
        // suffix "a".
        String labelWithRange = TextToken.withSuffix(label, "a");

        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (token.getLabel().equals(label) || token.getLabel().equals(labelWithRange)) {
                return token;
            }
        }
        return null;
    }


    public int indexOfFrom(String book, String key, int offset) {
        // A negative start is treated as 0; the result is -1 when nothing matches.
        if (offset < 0) offset = 0;

        int max = size();
        for (int i = offset; i < max; i++) {
            TextToken token = (TextToken) get(i);
            if (token.getBook().equals(book) && token.getColumnName().equals(key)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Instantiates and returns new narrowed view of the given list.
     *
     * @param key key for selection
     * @return new list with the found verses
     */
    public VerseList filterByKey(String key) {
        VerseList result = new VerseList();

        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (!token.isRange()) {
                if (token.getBook().equals(key)) {
                    result.add(token);
                }
            } else {
                if (token.matchesRange(key)) {
                    result.add(token);
                }
            }
        }

        return result;
    }


    public boolean hasHeading() {
        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (token.getLevel() == TextLevel.HEADING_LEVEL) {
                return true;
            }
        }
        return false;
    }


    public boolean hasPhrase() {
        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (token.getLevel() == TextLevel.PHRASE_LEVEL) {
                return true;
            }
        }
        return false;
    }


    public boolean hasMarked() {
        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (token.hasMark()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only tokens matching both book and column are considered, and one of them must be anchored.
     */
    public boolean hasQualified(String book, String key) {
        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            if (token.getBook().equals(book) && token.getColumnName().equals(key)) {
                if (token.isAnchored()) {
                    return true;
                }
            }
        }

        return false;
    }


    public void resetAll() {
        for (Iterator ui = iterator(); ui.hasNext(); ) {
            TextToken token = (TextToken) ui.next();
            token.setAnnotation(null);
        }
    }


}
