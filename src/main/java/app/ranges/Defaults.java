/*
 * Holds one shared PlatformImplementations instance, created as a CompatBase.
 */
package app.ranges;

import app.compat.CompatBase;

import kotlin.internal.PlatformImplementations;

public abstract class Defaults {
	public static final PlatformImplementations DEFAULT = new CompatBase();
}
