/*
 * Holds a location in scripture: an optional testament document, book and chapter, plus an integer
 * position that every constructor leaves at 0. The testament can only be given through a
 * constructor, while book, chapter and position have setters. The has* checks test the fields for
 * null, not their content.
 */
package app.scripture;

public class Binding {

    private int position;
    private BookDocument book;
    private Chapter chapter;
    private Document testament;


    public Binding(BookDocument book, Chapter chapter) {
        this.book = book;
        this.chapter = chapter;
    }

    public Binding(Document testament, BookDocument book, Chapter chapter) {
        this.testament = testament;
        this.book = book;
        this.chapter = chapter;
        this.position = 0;
    }

    public Binding(Document testament, BookDocument book) {
        this.testament = testament;
        this.book = book;
        this.chapter = null;
        this.position = 0;
    }


    public Binding() {
        position = 0;
    }


    /**
     * Accepts a null binding and reports false for it, so callers need no separate null check
     * before asking for the chapter.
     */
    public static boolean isChapterPresent(Binding binding) {
        return binding != null && binding.hasChapter();
    }


    public BookDocument getBook() {
        return book;
    }


    public Document getTestament() {
        return testament;
    }


    public Chapter getChapter() {
        return chapter;
    }


    public int getPosition() {
        return position;
    }


    public boolean hasBook() {
        return book != null;
    }


    public boolean hasChapter() {
        return chapter != null;
    }


    public void setBook(BookDocument book) {
        this.book = book;
    }


    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }


    public void setPosition(int position) {
        this.position = position;
    }


}
