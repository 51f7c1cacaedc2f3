/*
 * Holds one raw resource id as a plain, non-final static int.
 */
package app.datamanager;

public abstract class RawIds {
	public static int rawLowerA = 2131689472;
}
