/*
 * Lists the eight placement positions, each with a text label. A static map from label to position
 * is built from every constant at class load, and fromLabel reads it.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Position
{
	TOP         ("top"),
	LEFT        ("left"),
	RIGHT       ("right"),
	BOTTOM      ("bottom"),
	TOP_LEFT    ("top-left"),
	BOTTOM_LEFT ("bottom-left"),
	TOP_RIGHT   ("top_right"),
	BOTTOM_RIGHT("bottom-right");

	private String label;
	private static final Map lookup = new HashMap();

	static
	{
		EnumSet<Position> all = EnumSet.allOf(Position.class);
		for (Position type : all)
			lookup.put(type.getLabel(), type);
	}

	Position (String label)
		{ this.label = label; }

	/**
	 * Example: "bottom-left" gives BOTTOM_LEFT. Null, or text that is not exactly one of the
	 * stored labels, gives null.
	 */
	public static Position fromLabel (String label)
	{
		return ((label != null) ? (Position)lookup.get(label) : null);
	}

	public String getLabel ()
		{ return(this.label); }
}
