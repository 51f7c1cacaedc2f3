package app.function;

import app.core.FunctionMarker;

/**
 * Zero-argument member of the function family; the result is untyped.
 */
public interface Function0 extends FunctionMarker {
    Object invoke();
}
