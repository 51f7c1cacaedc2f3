/*
 * Kotlin function type that takes four Object arguments and returns an Object.
 */
package app.function;

import kotlin.Function;

public interface Function4 extends Function {
    Object invoke(Object arg0, Object arg1, Object arg2, Object arg3);
}
