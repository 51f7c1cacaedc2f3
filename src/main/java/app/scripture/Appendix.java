package app.scripture;

/**
 * An appendix in a book.
 */
public class Appendix extends DocumentItem {
    private String category = "";

    /**
     * The category an endnote's \cat marker gives, such as a study-note category.
     */
    public void setCategory(String category) {
        this.category = category;
    }
}
