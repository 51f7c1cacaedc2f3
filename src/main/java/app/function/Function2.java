package app.function;

import app.core.FunctionMarker;

/**
 * Two-argument function; the arguments and result are untyped Objects.
 */
public interface Function2 extends FunctionMarker {
    Object invoke(Object arg0, Object arg1);
}
