package app.settings2;

import app.audio.LayoutConfig;

/**
 * What the configuration says about one page of a book, kept by chapter number so it survives
 * when the chapters are rebuilt: title, subtitle, image file, description label, the character
 * shown and the picture's motion.
 */
public class PageInfo {
    /**
     * Only the chapter number is fixed; every other field is null until set.
     */
    private final int chapterNumber;
    private String title;
    private String subtitle;
    private String image;
    private String label;
    private String character;
    /**
     * Held by reference, so changes made to the object elsewhere show here.
     */
    private LayoutConfig motion;

    public PageInfo(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public LayoutConfig getMotion() {
        return motion;
    }

    public void setMotion(LayoutConfig motion) {
        this.motion = motion;
    }
}
