/*
 * Declares a class with no fields or methods.
 */
package app.audio;

public class EmptyPlaceholder {
}
