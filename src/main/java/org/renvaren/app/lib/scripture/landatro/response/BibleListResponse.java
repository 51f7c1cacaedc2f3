/*
 * Wraps a list of BibleItem entries with a next-page token string and an int total, which reads 0
 * when not assigned; the getters return the stored values directly.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

import java.util.List;

public class BibleListResponse {

    @FieldName("data")
    private List<BibleItem> mData;
    @FieldName("next_page_token")
    private String          mNextPageToken;
    @FieldName("total_size")
    private int             mTotalSize;

    /** Constructor. */
    public BibleListResponse() {
    }

    public List<BibleItem> getData() { return mData; }
    public String getNextPageToken() { return mNextPageToken; }
    public int getTotalSize() { return mTotalSize; }
}
