package app.scripture;

/**
 * The book table under the name the assistant filters use.
 */
public class BookCodeUtils extends BookNames {

    /**
     * The group a book belongs to, "OT" or "NT", as the assistant tasks' include-groups list them;
     * the book is given by its code or name. Null for a book not in the table.
     */
    public static String toCode(String bookName) {
        String code = BookNames.toCode(bookName);
        if (code == null) {
            return null;
        }
        // Books from MAT onward count as "NT", all earlier ones as "OT".
        return isGreek(code) ? "NT" : "OT";
    }
}
