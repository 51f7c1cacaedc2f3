package app.ranges;

import app.compat.CompatBase;

public abstract class Defaults {
	/**
	 * One shared CompatBase instance, created when Defaults is first loaded.
	 */
	public static final PlatformCompat DEFAULT = new CompatBase();
}
