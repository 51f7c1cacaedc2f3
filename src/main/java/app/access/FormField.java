/*
 * Describes one registration form input: the key that names the rendered input, the input type, a
 * translatable title and description, length bounds, a required flag and dropdown options.
 * initFields sets the defaults: type TEXT, empty title and description bundles, and lengths from 0
 * to 100.
 */
package app.access;

import app.audio.BundleItem;

import app.html.StringUtils;

public class FormField
{
    private String key;
    private InputType inputType;
    private BundleItem title;
    private BundleItem description;
    private int minLength;
    private int maxLength;
    private boolean required;
    private FieldOptionList options;

    public FormField()
    {
        initFields();
    }

    private void initFields()
    {
        this.inputType = InputType.TEXT;
        this.title = new BundleItem();
        this.description = new BundleItem();
        this.minLength = 0;
        this.maxLength = 100;
    }

    public FieldOption addOption(String value)
    {
        return getOptions().addOption(value, "");
    }

    public BundleItem getDescription()
    {
        return description;
    }

    public String getKey()
    {
        return key;
    }

    public InputType getInputType()
    {
        return inputType;
    }

    public FieldOptionList getOptions()
    {
        // The option list is created on first access, so getOptions never returns null and
        // addOption can always append.
        if (this.options == null)
            this.options = new FieldOptionList();
        return options;
    }

    public BundleItem getTitle()
    {
        return title;
    }

    public boolean hasDescription()
    {
        return description != null && description.hasValue();
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    /**
     * An empty or unknown value falls back to TEXT. For example "email" gives EMAIL_ADDRESS, while
     * "date" gives TEXT.
     */
    public void setInputType(String value)
    {
        InputType inputType = StringUtils.isNotEmpty(value)
            ? InputType.fromValue(value)
            : null;
        this.inputType = inputType;
        if (this.inputType == null)
            this.inputType = InputType.TEXT;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public void setTitle(String value)
    {
        // Sets only the default-name entry of the title bundle; other language entries stay as
        // they are.
        this.title.putEntry(BundleItem.defaultName, value);
    }
}
