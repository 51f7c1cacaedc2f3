/*
 * Describes one book: its identifying strings, a canon string, its chapters and an optional
 * introduction, both held as ChapterItem objects. The has-methods report presence, and the three
 * string checks use StringUtils.isNotEmpty.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

import app.html.StringUtils;

import java.util.List;

public class BookItem {

    @FieldName("abbreviation")
    private String              mAbbreviation;
    @FieldName("canon")
    private String              mCanon;
    @FieldName("chapters")
    private List<ChapterItem>   mChapters;
    @FieldName("full_title")
    private String              mFullTitle;
    @FieldName("id")
    private String              mId;
    /**
     * The introduction has the same ChapterItem shape as the chapters but is held in its own
     * field; getIntroduction returns it and may return null.
     */
    @FieldName("intro")
    private ChapterItem         mIntro;
    @FieldName("title")
    private String              mTitle;

    /** Constructor. */
    public BookItem() {
    }

    public String getAbbreviation() { return mAbbreviation; }
    public String getCanon() { return mCanon; }
    public List<ChapterItem> getChapters() { return mChapters; }
    public String getFullTitle() { return mFullTitle; }
    public String getId() { return mId; }
    public ChapterItem getIntroduction() { return mIntro; }
    public String getTitle() { return mTitle; }

    /** Has an abbreviation. */
    public boolean hasAbbreviation() {
        return StringUtils.isNotEmpty(mAbbreviation);
    }

    /** Has a title. */
    public boolean hasTitle() {
        return StringUtils.isNotEmpty(mTitle);
    }

    /** Has a full title. */
    public boolean hasFullTitle() {
        return StringUtils.isNotEmpty(mFullTitle);
    }

    /** Has introduction. */
    public boolean hasIntroduction() {
        // Only null counts as absent here, so an introduction object whose fields are all empty
        // still gives true.
        return mIntro != null;
    }

}
