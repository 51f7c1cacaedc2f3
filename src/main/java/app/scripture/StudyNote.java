package app.scripture;

import app.html.StringUtils;

/**
 * A study-Bible sidebar in a chapter: an optional title and the elements of its content, which
 * are rendered like the chapter's own elements.
 */
public class StudyNote extends Element {
    private final String title;
    /**
     * Created empty and handed out by reference, so callers fill it in place.
     */
    private final ElementList content = new ElementList();

    public StudyNote(String title) {
        // Tagged "esb" with an empty second value; the title is kept in its own field.
        super("esb", "");
        this.title = title;
    }

    public boolean hasTitle() {
        return StringUtils.hasText(title);
    }

    public String getTitle() {
        return title;
    }

    public ElementList getContent() {
        return content;
    }
}
