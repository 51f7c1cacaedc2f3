package app.audio;

/**
 * Holds the text attributes of one displayed element: title, caption, hint, tooltip, label,
 * suffix, prefix, placeholder and format. The string fields start as null and keep exactly what
 * their setters are given, null included. This differs from Labels, which replaces null with "".
 * enabled starts true and direction starts left-to-right.
 */
public class TextStyle
{
	private String        title;
	private String        caption;
	private String        hint;
	private String        tooltip;
	private String        label;
	private String        suffix;
	private String        prefix;
	private String        placeholder;
	private String        format;
	private boolean       enabled = true;
	private TextDirection direction = TextDirection.LEFT_TO_RIGHT;

	public TextStyle ()
	{
	}

	public void setFormat (String format)
		{ this.format = format; }

	public void setLabel (String label)
		{ this.label = label; }

	public void setSuffix (String suffix)
		{ this.suffix = suffix; }

	public void setHint (String hint)
		{ this.hint = hint; }

	public void setPlaceholder (String placeholder)
		{ this.placeholder = placeholder; }

	public void setCaption (String caption)
		{ this.caption = caption; }

	public void setTitle (String title)
		{ this.title = title; }

	public void setTooltip (String tooltip)
		{ this.tooltip = tooltip; }

	public void setPrefix (String prefix)
		{ this.prefix = prefix; }

	public void setDirection (TextDirection direction)
		{ this.direction = direction; }

	public void setEnabled (boolean enabled)
		{ this.enabled = enabled; }
}
