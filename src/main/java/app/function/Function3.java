/*
 * Kotlin function type that takes three Object arguments and returns an Object.
 */
package app.function;

import kotlin.Function;

public interface Function3 extends Function {
    Object invoke(Object arg0, Object arg1, Object arg2);
}
