/*
 * Lists the dialog buttons, each with a lowercase text label. A static map from label to button is
 * filled from every constant at class load, and fromLabel reads it.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DialogButton
{
	OK       ("ok"),
	CANCEL   ("cancel"),
	YES      ("yes"),
	NO       ("no"),
	NO_THANKS("no-thanks"),
	CLOSE    ("close"),
	DELETE   ("delete"),
	SIGN_OUT ("sign-out");

	private final String label;
	private static final Map lookup = new HashMap();

	static
	{
		EnumSet<DialogButton> all = EnumSet.allOf(DialogButton.class);
		for (DialogButton button : all)
			lookup.put(button.getLabel(), button);
	}

	DialogButton (String label)
		{ this.label = label; }

	/**
	 * Example: "no-thanks" gives NO_THANKS. Null, or any label that is not in the map, gives null.
	 */
	public static DialogButton fromLabel (String label)
	{
		return((label != null) ? (DialogButton)lookup.get(label) : null);
	}

	public String getLabel ()
		{ return(this.label); }
}
