package app.scripture;

import app.html.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The USFM book table: for each Bible book code its canonical order (GEN is 1, MAL 39, MAT 40,
 * REV 66), English name, short name and chapter count. Codes are matched ignoring case; codes not
 * in the table (front matter, glossary, picture stories) are unordered.
 */
public class BookNames {
    /**
     * The order of MAT, the 40th row of BOOKS. isGreek compares against it, so MAT must stay the
     * 40th row.
     */
    private static final int FIRST_NEW_TESTAMENT_BOOK = 40;

    /**
     * Code, English name, short name, chapter count; in canonical order.
     */
    private static final String[][] BOOKS = {
            {"GEN", "Genesis", "Gen", "50"},
            {"EXO", "Exodus", "Exod", "40"},
            {"LEV", "Leviticus", "Lev", "27"},
            {"NUM", "Numbers", "Num", "36"},
            {"DEU", "Deuteronomy", "Deut", "34"},
            {"JOS", "Joshua", "Josh", "24"},
            {"JDG", "Judges", "Judg", "21"},
            {"RUT", "Ruth", "Ruth", "4"},
            {"1SA", "1 Samuel", "1Sam", "31"},
            {"2SA", "2 Samuel", "2Sam", "24"},
            {"1KI", "1 Kings", "1Kgs", "22"},
            {"2KI", "2 Kings", "2Kgs", "25"},
            {"1CH", "1 Chronicles", "1Chr", "29"},
            {"2CH", "2 Chronicles", "2Chr", "36"},
            {"EZR", "Ezra", "Ezra", "10"},
            {"NEH", "Nehemiah", "Neh", "13"},
            {"EST", "Esther", "Esth", "10"},
            {"JOB", "Job", "Job", "42"},
            {"PSA", "Psalms", "Ps", "150"},
            {"PRO", "Proverbs", "Prov", "31"},
            {"ECC", "Ecclesiastes", "Eccl", "12"},
            {"SNG", "Song of Songs", "Song", "8"},
            {"ISA", "Isaiah", "Isa", "66"},
            {"JER", "Jeremiah", "Jer", "52"},
            {"LAM", "Lamentations", "Lam", "5"},
            {"EZK", "Ezekiel", "Ezek", "48"},
            {"DAN", "Daniel", "Dan", "12"},
            {"HOS", "Hosea", "Hos", "14"},
            {"JOL", "Joel", "Joel", "3"},
            {"AMO", "Amos", "Amos", "9"},
            {"OBA", "Obadiah", "Obad", "1"},
            {"JON", "Jonah", "Jonah", "4"},
            {"MIC", "Micah", "Mic", "7"},
            {"NAM", "Nahum", "Nah", "3"},
            {"HAB", "Habakkuk", "Hab", "3"},
            {"ZEP", "Zephaniah", "Zeph", "3"},
            {"HAG", "Haggai", "Hag", "2"},
            {"ZEC", "Zechariah", "Zech", "14"},
            {"MAL", "Malachi", "Mal", "4"},
            {"MAT", "Matthew", "Matt", "28"},
            {"MRK", "Mark", "Mark", "16"},
            {"LUK", "Luke", "Luke", "24"},
            {"JHN", "John", "John", "21"},
            {"ACT", "Acts", "Acts", "28"},
            {"ROM", "Romans", "Rom", "16"},
            {"1CO", "1 Corinthians", "1Cor", "16"},
            {"2CO", "2 Corinthians", "2Cor", "13"},
            {"GAL", "Galatians", "Gal", "6"},
            {"EPH", "Ephesians", "Eph", "6"},
            {"PHP", "Philippians", "Phil", "4"},
            {"COL", "Colossians", "Col", "4"},
            {"1TH", "1 Thessalonians", "1Thess", "5"},
            {"2TH", "2 Thessalonians", "2Thess", "3"},
            {"1TI", "1 Timothy", "1Tim", "6"},
            {"2TI", "2 Timothy", "2Tim", "4"},
            {"TIT", "Titus", "Titus", "3"},
            {"PHM", "Philemon", "Phlm", "1"},
            {"HEB", "Hebrews", "Heb", "13"},
            {"JAS", "James", "Jas", "5"},
            {"1PE", "1 Peter", "1Pet", "5"},
            {"2PE", "2 Peter", "2Pet", "3"},
            {"1JN", "1 John", "1John", "5"},
            {"2JN", "2 John", "2John", "1"},
            {"3JN", "3 John", "3John", "1"},
            {"JUD", "Jude", "Jude", "1"},
            {"REV", "Revelation", "Rev", "22"},
    };

    /**
     * Upper-case code to zero-based row index. Order and every lookup come from the row, so moving
     * rows changes getOrder.
     */
    private static final Map byCode = new HashMap();

    static {
        for (int i = 0; i < BOOKS.length; i++) {
            // The keys are the codes as written, all upper case. Lookups therefore upper-case with
            // Locale.ROOT, which keeps the result the same in every device locale.
            byCode.put(BOOKS[i][0], i);
        }
    }

    private static String[] find(String bookCode) {
        // A null code gives null instead of throwing.
        Integer index = bookCode != null ? (Integer) byCode.get(bookCode.toUpperCase(Locale.ROOT)) : null;
        return index != null ? BOOKS[index] : null;
    }

    /**
     * 1 for GEN up to 66 for REV; 0 for a code not in the table.
     */
    public static int getOrder(String bookCode) {
        Integer index = bookCode != null ? (Integer) byCode.get(bookCode.toUpperCase(Locale.ROOT)) : null;
        // Rows count from 0: GEN at row 0 gives 1, REV at row 65 gives 66.
        return index != null ? index + 1 : 0;
    }

    public static boolean isOrdered(String bookCode) {
        return find(bookCode) != null;
    }

    /**
     * Every book in the table is a Bible book, so this is true for the same codes as isOrdered.
     */
    public static boolean isPrimary(String bookCode) {
        return isOrdered(bookCode);
    }

    /**
     * The English name, such as "John"; a code not in the table is returned as it is.
     */
    public static String getBookName(String bookCode) {
        String[] book = find(bookCode);
        // A null code gives null.
        return book != null ? book[1] : bookCode;
    }

    /**
     * The short name, such as "John" or "1Cor"; empty for a code not in the table.
     */
    public static String getShortName(String bookCode) {
        String[] book = find(bookCode);
        return book != null ? book[2] : "";
    }

    /**
     * 0 for a code not in the table.
     */
    public static int getChapterCount(String bookCode) {
        String[] book = find(bookCode);
        // The count is kept as text in the table: PSA gives 150.
        return book != null ? StringUtils.parseInt(book[3]) : 0;
    }

    /**
     * A book whose chapters are known from the table.
     */
    public static boolean isFixed(String bookCode) {
        return isOrdered(bookCode);
    }

    /**
     * 0 for a code not in the table, 1 for a one-chapter book such as JUD, 2 for any other Bible
     * book.
     */
    public static int getType(String bookCode) {
        int count = getChapterCount(bookCode);
        // OBA with 1 chapter gives 1, GEN with 50 gives 2.
        return count == 0 ? 0 : (count == 1 ? 1 : 2);
    }

    public static boolean isPsalms(String bookCode) {
        // A null code gives false.
        return "PSA".equalsIgnoreCase(bookCode);
    }

    /**
     * New Testament books, whose original language is Greek.
     */
    public static boolean isGreek(String bookCode) {
        // Unknown codes have order 0 and so are never Greek.
        return getOrder(bookCode) >= FIRST_NEW_TESTAMENT_BOOK;
    }

    /**
     * The code for a book code, English name or short name, ignoring case; null when none matches.
     */
    public static String toCode(String bookName) {
        if (StringUtils.isNotBlank(bookName)) {
            String name = bookName.trim();
            for (String[] book : BOOKS) {
                // The first matching row wins, and names are matched whole: "1 John" and "1John"
                // give 1JN, while "John" gives JHN.
                if (book[0].equalsIgnoreCase(name) || book[1].equalsIgnoreCase(name) || book[2].equalsIgnoreCase(name)) {
                    return book[0];
                }
            }
        }

        return null;
    }
}
