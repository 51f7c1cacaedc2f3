/*
 * A public abstract class at the outer end of the themed chain, adding nothing to
 * ThemedContextBase.
 */
package app.base;

public abstract class ThemedActivityBase extends ThemedContextBase {
}
