/*
 * Kotlin function type that takes two Object arguments and returns an Object.
 */
package app.function;

import kotlin.Function;

public interface Function2 extends Function {
    Object invoke(Object arg0, Object arg1);
}
