/*
 * Holds a location record: three nested AddressComponent parts, two preformatted strings, a place
 * id and coordinates. Each field is tagged with its external key name and read through a one-line
 * getter.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

public class Address {

    @FieldName("administrative_area_level_1")
    private AddressComponent    mAdministrativeAreaLevel1;
    @FieldName("country")
    private AddressComponent    mCountry;
    @FieldName("formatted_address")
    private String              mFormattedAddress;
    @FieldName("formatted_locality")
    private String              mFormattedLocality;
    /**
     * Latitude and longitude are primitive doubles, so a missing value reads as 0.0 and cannot be
     * told apart from a real zero coordinate.
     */
    @FieldName("latitude")
    private double              mLatitude;
    @FieldName("locality")
    private AddressComponent    mLocality;
    @FieldName("longitude")
    private double              mLongitude;
    @FieldName("place_id")
    private String              mPlaceId;

    /** Constructor. */
    public Address() {
    }

    public AddressComponent getAdministrativeAreaLevel1() { return mAdministrativeAreaLevel1; }
    public AddressComponent getCountry() { return mCountry; }
    public String getFormattedAddress() { return mFormattedAddress; }
    public String getFormattedLocality() { return mFormattedLocality; }
    public double getLatitude() { return mLatitude; }
    public AddressComponent getLocality() { return mLocality; }
    public double getLongitude() { return mLongitude; }
    public String getPlaceId() { return mPlaceId; }
}
