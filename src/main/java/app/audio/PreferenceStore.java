/*
 * A HashMap whose put methods store preferences as strings, converting them on read. Each getter
 * falls back to its default when the key is missing.
 */
package app.audio;

import app.html.StringUtils;
import java.util.HashMap;

public class PreferenceStore extends HashMap {
	
	public boolean getBoolean(String key, boolean defaultValue) {
		boolean rval = defaultValue;
		String stringVal = (String)get(key);
		if (StringUtils.hasText(stringVal)) {
			// Only the exact string "true" reads as true, so "TRUE" or "yes" give false rather
			// than the default.
			rval = stringVal.equals("true");
		}
		return rval;
	}
	
	public int getInt(String key, int defaultValue) {
		int rval = defaultValue;
		String stringVal = (String)get(key);
		if (StringUtils.hasText(stringVal)) {
			// A stored value that is not an integer makes Integer.parseInt throw
			// NumberFormatException.
			rval = Integer.parseInt(stringVal);
		}
		return rval;
	}
	
	public String getString(String key, String defaultValue) {
		String stringVal = (String)get(key);
		if (stringVal == null) {
			stringVal = defaultValue;
		}
		return stringVal;
	}
	
	public void putBoolean(String key, boolean value) {
		put(key, StringUtils.booleanToString(value));
	}
	
	public void putInt(String key, int value) {
		put(key, Integer.toString(value));
	}

	public void putString(String key, String value) {
		put(key, value);
	}

}
