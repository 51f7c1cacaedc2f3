/*
 * List of user records. addUser creates an empty record, appends it and returns it.
 */
package app.access;

import java.util.ArrayList;

public class UserList
    extends ArrayList<UserRecord>
{
    public UserRecord addUser()
    {
        UserRecord user = new UserRecord();
        add(user);
        return user;
    }
}
