/*
 * Flagged chapter with number and offset 0, which isIntroduction counts as the introduction.
 */
package app.scripture;

/**
 * Default flagged chapter.
 */
public class DefaultChapter extends Chapter {
    public DefaultChapter() {
        super(0,0);
        this.setFlagged(true);
    }
}
