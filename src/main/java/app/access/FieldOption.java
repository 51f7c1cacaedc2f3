/*
 * One dropdown option: the value submitted with the form and a translatable label. The label's
 * default entry is set only when the label text is non-empty, and hasValue tells the renderer when
 * to submit the label instead.
 */
package app.access;

import app.audio.BundleItem;

import app.html.StringUtils;

public class FieldOption
{
    private String value;
    private BundleItem label;

    public FieldOption(String value, String label)
    {
        this.value = value;
        this.label = new BundleItem();
        if (StringUtils.isNotEmpty(label))
            this.label.putEntry(BundleItem.defaultName, label);
    }

    public BundleItem getLabel()
    {
        return label;
    }

    public String getValue()
    {
        return value;
    }

    public boolean hasValue()
    {
        return StringUtils.isNotEmpty(value);
    }
}
