/*
 * Holds a list of LicenseItem entries and finds the one that covers a given Bible id.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

import java.util.Collections;
import java.util.List;

public class LicenseListResponse {

    @FieldName("data")
    private List<LicenseItem> mData;

    /** Constructor. */
    public LicenseListResponse() {
    }

    public List<LicenseItem> getData() { return mData; }

    /** Gets the license from the bible id. */
    public LicenseItem getLicenseFromBibleId(int bibleId) {
        // Scans in list order and returns the first license whose id list contains the value. With
        // A{1,2} and B{2}, asking for 2 gives A. A null list acts as empty, and null is returned
        // when nothing matches.
        for (LicenseItem license : mData != null ? mData : Collections.<LicenseItem>emptyList()) {
            List<Integer> bibleIds = license.getBibleIds();
            if (bibleIds != null && bibleIds.contains(bibleId) == true) {
                return license;
            }
        }
        return null;
    }
}
