package app.datamanager;

/**
 * String resource ids kept as plain ints.
 */
public abstract class StringIds {
	public static int stringLowerA = 2131886080;
	public static int stringLowerB = 2131886081;
}
