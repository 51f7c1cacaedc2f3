package app.datamanager;

import app.reader.R;

/**
 * String resource ids kept as plain ints.
 */
public abstract class StringIds {
	public static int stringLowerA = 2131886080;
	public static int stringLowerB = 2131886081;
	/**
	 * The seek step sounds are raw audio resources: the reader plays them through
	 * AudioService.addRawResource.
	 */
	public static final int seekStepLong = R.raw.seek_step_long;
	public static final int seekStepShort = R.raw.seek_step_short;
}
