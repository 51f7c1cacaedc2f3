/*
 * Ordered list of key/value details for one user, with lookup by key done as a linear scan that
 * returns the first match. putDetail updates that first match or appends a new entry, while
 * addDetail always appends, so duplicate keys can exist. getDetail returns "" for a missing key,
 * and hasDetail is true only when the value is non-empty.
 */
package app.access;

import app.audio.Setting;
import app.html.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class DetailList
    extends ArrayList<Setting>
{
    private Setting findDetail(String code)
    {
        for (Iterator it = iterator(); it.hasNext();)
        {
            Setting detail = (Setting) it.next();
            if (detail.getKey().equals(code))
                return detail;
        }
        return null;
    }

    public Setting addDetail(String code, String value)
    {
        Setting detail = new Setting(code, value);
        add(detail);
        return detail;
    }

    public void putDetail(String code, String value)
    {
        Setting detail = findDetail(code);
        if (detail != null)
        {
            detail.setValue(value);
        }
        else
        {
            addDetail(code, value);
        }
    }

    public String getDetail(String code)
    {
        Setting detail = findDetail(code);
        return detail != null ? detail.getValue() : "";
    }

    public boolean hasDetail(String code)
    {
        Setting detail = findDetail(code);
        return detail != null && StringUtils.isNotEmpty(detail.getValue());
    }
}
