package app.selection;

/**
 * A selected verse block of the page, by the id of its div ("3", "3-4", or "3+2" for the second
 * block of verse 3).
 */
public class VerseEntry {
    private final String id;

    public VerseEntry(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The verse number or range: the id without its "+" block number.
     */
    public String getVerse() {
        int plus = id.indexOf('+');
        // plus > 0 leaves an id that starts with "+" whole; "3+2" gives "3".
        return plus > 0 ? id.substring(0, plus) : id;
    }
}
