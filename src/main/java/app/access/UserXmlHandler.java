/*
 * SAX element handler that fills a shared UserList from XML. Each user start element appends a new
 * record and reads its optional date attribute. Each detail element that has both code and value
 * sets a detail on the current record, and the user end element clears it. At the end of the
 * document, records with neither a date nor details are removed. setUsers must be called before
 * parsing, because handleStartElement appends to that list.
 */
package app.access;

import app.html.StringUtils;
import app.xml.XmlElementHandler;

import org.xml.sax.Attributes;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserXmlHandler
    extends XmlElementHandler
{
    private UserList users;
    private UserRecord currentUser;

    @Override
    protected void handleEndElement(String localName, String text)
    {
        if (localName.equals("user"))
            this.currentUser = null;
    }

    @Override
    protected void handleStartElement(String localName, Attributes atts)
    {
        if (localName.equals("user"))
        {
            this.currentUser = users.addUser();

            // The date pattern matches the one UserXmlWriter writes, so dates round-trip. A date
            // that fails to parse leaves the record without a date.
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String dateStr = atts.getValue("date");
            if (StringUtils.isNotEmpty(dateStr))
            {
                try
                {
                    Date date = f.parse(dateStr);
                    if (date != null)
                        this.currentUser.setDate(date);
                }
                catch (ParseException ex)
                {
                    // The "date" of the user is left empty
                }
            }
        }
        else if (localName.equals("detail"))
        {
            String code = atts.getValue("code");
            String value = atts.getValue("value");
            if (code != null && value != null)
            {
                // A detail element outside any user element is ignored.
                if (this.currentUser != null)
                    this.currentUser.putDetail(code, value);
            }
        }
    }

    @Override
    public void endDocument()
    {
        super.endDocument();
        // Records are gathered first and removed afterwards, because removing during the for-each
        // loop would throw ConcurrentModificationException.
        UserList removables = new UserList();
        for (UserRecord user: this.users)
        {
            if (!user.hasDate() && !user.hasDetails())
                removables.add(user);            
        }
        users.removeAll(removables);
    }

    public void setUsers(UserList value)
    {
        users = value;
    }

}
