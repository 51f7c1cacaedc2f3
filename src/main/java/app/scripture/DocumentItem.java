package app.scripture;

/**
 * A note attached to the text of a book, such as a footnote or a cross reference: the label it is
 * called by, its SFM text and the book it belongs to.
 */
public class DocumentItem {
    private String label;
    private String text;
    /**
     * Notes.register sets this together with label and text; all three stay null until then.
     */
    private BookDocument book;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public BookDocument getBook() {
        return book;
    }

    public void setBook(BookDocument book) {
        this.book = book;
    }
}
