package app.function;

import app.core.FunctionMarker;

/**
 * Three-argument function; the arguments and result are untyped Objects.
 */
public interface Function3 extends FunctionMarker {
    Object invoke(Object arg0, Object arg1, Object arg2);
}
