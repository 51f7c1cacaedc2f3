/*
 * Describes one license: its name, id, version, organization id, uri, HTML text, agreed time and
 * the Bible ids it covers.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import app.annotations.FieldName;

import java.util.List;

public class LicenseItem {

    /**
     * The agreed time stays a raw string; nothing here parses it.
     */
    @FieldName("agreed_dt")
    private String      mAgreedDateTime;
    @FieldName("bible_ids")
    private List<Integer>   mBibleIds;
    @FieldName("html")
    private String      mHtml;
    @FieldName("id")
    private int         mId;
    @FieldName("name")
    private String      mName;
    @FieldName("organization_id")
    private String      mOrganizationId;
    @FieldName("uri")
    private String      mUri;
    @FieldName("version")
    private int         mVersion;
    /**
     * This is a boxed Integer, unlike the int id and version, so it can be null when unset.
     */
    @FieldName("yvp_user_id")
    private Integer      mYvpUserId;

    /** Constructor. */
    public LicenseItem() {
    }

    public String getAgreedDateTime() { return mAgreedDateTime; }
    public List<Integer> getBibleIds() { return mBibleIds; }
    public String getHtml() { return mHtml; }
    public int getId() { return mId; }
    public String getName() { return mName; }
    public String getOrganizationId() { return mOrganizationId; }
    public String getUri() { return mUri; }
    public int getVersion() { return mVersion; }

    public Integer getYvpUserId() { return mYvpUserId; }
}
