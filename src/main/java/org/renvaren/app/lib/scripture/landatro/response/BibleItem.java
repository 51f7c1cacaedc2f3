/*
 * Describes one Bible entry: string metadata, a numeric id, a list of book strings and a deep
 * link, all read through plain getters. Four has-methods turn selected optional strings into
 * booleans by delegating to StringUtils.isNotEmpty, so callers can test for presence without
 * handling the raw value. No setter or constructor fills the fields, so they keep Java defaults
 * until they are assigned from outside.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

import app.html.StringUtils;

import java.util.List;

public class BibleItem {

    @FieldName("abbreviation")
    private String          mAbbreviation;
    /**
     * Books are held as plain strings, not as BookItem objects, and getBooks returns the stored
     * list itself rather than a copy.
     */
    @FieldName("books")
    private List<String>    mBooks;
    @FieldName("copyright")
    private String          mCopyright;
    /**
     * The id is a primitive int, so an absent value reads as 0.
     */
    @FieldName("id")
    private int             mId;
    @FieldName("info")
    private String          mInfo;
    @FieldName("language_tag")
    private String          mLanguageTag;
    @FieldName("localized_abbreviation")
    private String          mLocalizedAbbreviation;
    @FieldName("localized_title")
    private String          mLocalizedTitle;
    @FieldName("organization_id")
    private String          mOrganizationId;
    @FieldName("promotional_content")
    private String          mPromotionalContent;
    @FieldName("publisher_url")
    private String          mPublisherUrl;
    @FieldName("title")
    private String          mTitle;
    @FieldName("landatro_deep_link")
    private String          mLandaTroDeepLink;

    /** Constructor. */
    public BibleItem() {
    }

    public String getAbbreviation() { return mAbbreviation; }
    public List<String> getBooks() { return mBooks; }
    public String getCopyright() { return mCopyright; }
    public int getId() { return mId; }
    public String getInfo() { return mInfo; }
    public String getLanguageTag() { return mLanguageTag; }
    public String getLocalizedAbbreviation() { return mLocalizedAbbreviation; }
    public String getLocalizedTitle() { return mLocalizedTitle; }
    public String getOrganizationId() { return mOrganizationId; }
    public String getPromotionalContent() { return mPromotionalContent; }
    public String getPublisherUrl() { return mPublisherUrl; }
    public String getTitle() { return mTitle; }
    public String getLandaTroDeepLink() { return mLandaTroDeepLink; }

    /** Has an abbreviation. */
    public boolean hasAbbreviation() {
        // Only the abbreviation decides the result; the localized abbreviation is not checked.
        return StringUtils.isNotEmpty(mAbbreviation);
    }

    /** Has a copyright. */
    public boolean hasCopyright() {
        return StringUtils.isNotEmpty(mCopyright);
    }

    /** Has an organization id. */
    public boolean hasOrganizationId() {
        return StringUtils.isNotEmpty(mOrganizationId);
    }

    /** Has a promotional content. */
    public boolean hasPromotionalContent() {
        return StringUtils.isNotEmpty(mPromotionalContent);
    }
}
