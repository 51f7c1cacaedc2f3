/*
 * Describes one chapter by id, passage id and title strings plus its VerseItem list; getVerses
 * returns the stored list itself, so changes made through it reach this object.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

import java.util.List;

public class ChapterItem {
    @FieldName("id")
    private String          mId;
    @FieldName("passage_id")
    private String          mPassageId;
    @FieldName("title")
    private String          mTitle;
    @FieldName("verses")
    private List<VerseItem> mVerses;

    /** Constructor. */
    public ChapterItem() {
    }

    public String getId() { return mId; }
    public String getPassageId() { return mPassageId; }
    public String getTitle() { return mTitle; }
    public List<VerseItem> getVerses() { return mVerses; }

}
