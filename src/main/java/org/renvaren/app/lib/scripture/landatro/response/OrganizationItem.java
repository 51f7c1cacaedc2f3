/*
 * Describes one organization with contact strings, a name, a description, a primary language, a
 * parent organization id and a nested Address, each read through a plain getter.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

public class OrganizationItem {

    /**
     * The address is a nested Address object rather than a string, so its coordinates and
     * components are reached through getAddress.
     */
    @FieldName("address")
    private Address mAddress;
    @FieldName("description")
    private String  mDescription;
    @FieldName("email")
    private String  mEmail;
    @FieldName("id")
    private String  mId;
    @FieldName("name")
    private String  mName;
    /**
     * The parent is referred to only by its id string, not by an OrganizationItem.
     */
    @FieldName("parent_organization_id")
    private String  mParentOrganizationId;
    @FieldName("phone")
    private String  mPhone;
    @FieldName("primary_language")
    private String  mPrimaryLanguage;
    @FieldName("website_url")
    private String  mWebsiteUrl;

    /** Constructor. */
    public OrganizationItem() {
    }

    public Address getAddress() { return mAddress; }
    public String getDescription() { return mDescription; }
    public String getEmail() { return mEmail; }
    public String getId() { return mId; }
    public String getName() { return mName; }
    public String getParentOrganizationId() { return mParentOrganizationId; }
    public String getPhone() { return mPhone; }
    public String getPrimaryLanguage() { return mPrimaryLanguage; }
    public String getWebsiteUrl() { return mWebsiteUrl; }
}
