/*
 * One registered user: device id, optional date, comment and an ordered detail list. The
 * constructor sets up an empty detail list and an empty comment, though setDetails can replace the
 * list. hasDate and hasDetails let UserXmlHandler drop records that carry neither.
 */
package app.access;

import java.util.Date;

public class UserRecord
{
    private String deviceId;
    private Date date;
    private String comment;
    private DetailList details;

    public UserRecord()
    {
        initFields();
    }

    private void initFields()
    {
        this.details = new DetailList();
        this.comment = "";
    }

    /**
     * Goes through DetailList.putDetail, so setting the same key twice updates the value instead
     * of adding a duplicate.
     */
    public void putDetail(String code, String value)
    {
        this.details.putDetail(code, value);
    }

    public Date getDate()
    {
        return date;
    }

    public DetailList getDetails()
    {
        return details;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public boolean hasDate()
    {
        return date != null;
    }

    public boolean hasDetails()
    {
        return details != null && ! details.isEmpty();
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public void setDetails(DetailList details)
    {
        this.details = details;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }
}
