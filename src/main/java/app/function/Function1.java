package app.function;

import app.core.FunctionMarker;

/**
 * One-argument function; the argument and result are untyped Objects.
 */
public interface Function1 extends FunctionMarker {
    Object invoke(Object arg0);
}
