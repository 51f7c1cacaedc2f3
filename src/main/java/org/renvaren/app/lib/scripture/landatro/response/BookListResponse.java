/*
 * Wraps a list of BookItem entries, with no paging token or total count.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

import java.util.List;

public class BookListResponse {

    @FieldName("data")
    private List<BookItem> mData;

    /** Constructor. */
    public BookListResponse() {
    }

    public List<BookItem> getData() { return mData; }
}
