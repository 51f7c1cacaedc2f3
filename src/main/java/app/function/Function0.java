/*
 * Kotlin function type with no arguments that returns an Object.
 */
package app.function;

import kotlin.Function;

public interface Function0 extends Function {
    Object invoke();
}
