/*
 * Raw list of form fields. addField creates a field with the given default title text and key,
 * appends it and returns it.
 */
package app.access;

import java.util.ArrayList;

public class FormFieldList
    extends ArrayList
{
    public FormField addField(String title, String key)
    {
        FormField field = new FormField();
        field.setTitle(title);
        field.setKey(key);
        add(field);
        return field;
    }
}
