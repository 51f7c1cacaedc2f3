/*
 * Pairs a long and a short name string for one address part; both stay null until assigned from
 * outside.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

public class AddressComponent {

    @FieldName("long_name")
    private String  mLongName;
    @FieldName("short_name")
    private String  mShortName;

    /** Constructor. */
    public AddressComponent() {
    }

    public String getLongName() { return mLongName; }
    public String getShortName() { return mShortName; }
}
