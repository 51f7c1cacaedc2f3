/*
 * Holds one passage as three strings, its content, id and reference, which the getters return as
 * they are.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

public class PassageResponse {

    @FieldName("content")
    private String  mContent;
    @FieldName("id")
    private String  mId;
    @FieldName("reference")
    private String  mReference;

    /** Constructor. */
    public PassageResponse() {
    }

    public String getContent() { return mContent; }
    public String getId() { return mId; }
    public String getReference() { return mReference; }
}
