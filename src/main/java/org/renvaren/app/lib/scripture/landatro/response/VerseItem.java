/*
 * Describes one verse by id, passage id and title strings; unlike ChapterItem, it holds no nested
 * list.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

public class VerseItem {
    @FieldName("id")
    private String  mId;
    @FieldName("passage_id")
    private String  mPassageId;
    @FieldName("title")
    private String  mTitle;

    /** Constructor. */
    public VerseItem() {
    }

    public String getId() { return mId; }
    public String getPassageId() { return mPassageId; }
    public String getTitle() { return mTitle; }

}
