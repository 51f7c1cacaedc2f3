/*
 * Names the two places the users database can be kept, each with a text label. The static block
 * fills a label-to-constant map from every constant, and fromLabel looks labels up in it.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DatabaseLocation
{
	APP_SPECIFIC ("app-specific"),
	TOP_LEVEL    ("top-level");

	private final String label;
	private static final Map lookup = new HashMap();

	static
	{
		EnumSet<DatabaseLocation> all = EnumSet.allOf(DatabaseLocation.class);
		for (DatabaseLocation location : all)
			lookup.put(location.getLabel(), location);
	}

	DatabaseLocation (String label)
		{ this.label = label; }

	/**
	 * Returns null for a null label or for any text other than "app-specific" or "top-level".
	 */
	public static DatabaseLocation fromLabel (String label)
		{ return((label != null) ? (DatabaseLocation)lookup.get(label) : null); }

	public String getLabel ()
		{ return(this.label); }
}
