/*
 * Lists the five device access modes, each with a short text label. At class load a map from label
 * to mode is built, and fromLabel reads it. AccessSettings uses the mode to choose page styles and
 * to decide whether a code is required.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DeviceAccessMode
{
	ANY_DEVICE         ("any"),
	RESTRICTED_DEVICES ("restricted"),
	CODE_REQUIRED      ("code"),
	CALCULATOR         ("calc"),
	REGISTER           ("register");

	private final String label;
	private static final Map lookup = new HashMap();

	static
	{
		EnumSet<DeviceAccessMode> all = EnumSet.allOf(DeviceAccessMode.class);
		for (DeviceAccessMode mode : all)
			lookup.put(mode.getLabel(), mode);
	}

	DeviceAccessMode (String label)
		{ this.label = label; }

	/**
	 * Example: "code" gives CODE_REQUIRED. Both an unknown label and a null label give null.
	 */
	public static DeviceAccessMode fromLabel (String label)
	{
		return((label != null) ? (DeviceAccessMode)lookup.get(label): null);
	}

	public String getLabel ()
		{ return(this.label); }
}
