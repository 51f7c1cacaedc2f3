package app.position;

/**
 * The top of one element of the page (a verse or a section heading), in page units.
 */
public class VersePosition {
    /**
     * Final fields, so an entry never changes once it is in a PositionIndex.
     */
    private final String id;
    private final int top;

    public VersePosition(String id, int top) {
        this.id = id;
        this.top = top;
    }

    public String getId() {
        return id;
    }

    public int getTop() {
        return top;
    }
}
