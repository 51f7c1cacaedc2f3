/*
 * A package-private abstract step between ThemedContextBase and ContextBaseRoot that adds no
 * members.
 */
package app.base;

abstract class ContextBase extends ContextBaseRoot {
}
