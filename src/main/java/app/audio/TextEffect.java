/*
 * Lists three text effects: none, shadow and glow, each with a lowercase text label. A static map
 * from label to effect is filled from every constant when the class loads.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TextEffect
{
	NONE   ("none"),
	SHADOW ("shadow"),
	GLOW   ("glow");

	private String label;
	private static final Map lookup = new HashMap();

	static
	{
		EnumSet<TextEffect> all = EnumSet.allOf(TextEffect.class);
		for (TextEffect effect : all)
			lookup.put(effect.getLabel(), effect);
	}

	TextEffect (String label)
		{ this.label = label; }

	public String getLabel ()
		{ return(this.label); }
}
