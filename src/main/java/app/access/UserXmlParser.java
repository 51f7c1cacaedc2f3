/*
 * Supplies a UserXmlHandler bound to the list given by setUsers. The list must be set before the
 * handler is created, because createHandler passes on whatever reference is current at that time.
 */
package app.access;

import app.xml.XmlElementHandler;
import app.xml.XmlHandlerProvider;

public class UserXmlParser
    extends XmlHandlerProvider
{
    private UserList users;

    @Override
    protected XmlElementHandler createHandler()
    {
        UserXmlHandler handler = new UserXmlHandler();
        handler.setUsers(users);
        return handler;
    }

    public void setUsers(UserList value)
    {
        this.users = value;
    }
}
