package app.scripture;

/**
 * One match of a text search: the reference found and the text around the match.
 */
public class SearchResult {

    private final String reference;
    private final String text;

    public SearchResult(String reference, String text) {
        this.reference = reference;
        this.text = text;
    }

    public String getReference() {
        return reference;
    }

    public String getText() {
        return text;
    }
}
