/*
 * Holds one dimension resource id as a plain, non-final static int.
 */
package app.datamanager;

public abstract class DimenIds {
	public static int dimenLowerA = 2131951644;
}
