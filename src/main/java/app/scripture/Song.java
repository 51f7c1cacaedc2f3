package app.scripture;

/**
 * One entry of a song book's list: the song's text (its heading) and the chapter it starts.
 */
public class Song {
    /**
     * All fields are unset until the setters run: chapterNumber is 0 and both strings are null.
     */
    private int chapterNumber;
    private String chapterTitle;
    private String text;

    public int getChapterNumber() {
        return chapterNumber;
    }

    public void setChapterNumber(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
