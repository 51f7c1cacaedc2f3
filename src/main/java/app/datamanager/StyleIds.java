/*
 * Holds one style resource id as a plain, non-final static int.
 */
package app.datamanager;

public abstract class StyleIds {
	public static int styleLowerA = 2132018462;
}
