/*
 * List of dropdown options. addOption builds an option from a value and label text, appends it and
 * returns it.
 */
package app.access;

import java.util.ArrayList;

public class FieldOptionList
    extends ArrayList<FieldOption>
{
    public FieldOption addOption(String value, String label)
    {
        FieldOption fieldOption = new FieldOption(value, label);
        add(fieldOption);
        return fieldOption;
    }
}
