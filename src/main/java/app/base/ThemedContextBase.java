/*
 * A package-private abstract layer between ThemedActivityBase and ContextBase, with no members.
 */
package app.base;

abstract class ThemedContextBase extends ContextBase {
}
