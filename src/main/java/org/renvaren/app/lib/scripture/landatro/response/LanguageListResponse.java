/*
 * Wraps a list of LanguageItem entries with a next-page token string and an int total size; the
 * total reads 0 and the others null when never assigned.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

import java.util.List;

public class LanguageListResponse {

    @FieldName("data")
    private List<LanguageItem>  mData;
    @FieldName("next_page_token")
    private String              mNextPageToken;
    @FieldName("total_size")
    private int                 mTotalSize;

    /** Constructor. */
    public LanguageListResponse() {
    }

    public List<LanguageItem> getData() { return mData; }
    public String getNextPageToken() { return mNextPageToken; }
    public int getTotalSize() { return mTotalSize; }

}
