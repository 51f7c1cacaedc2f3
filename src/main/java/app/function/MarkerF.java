package app.function;

import kotlin.Function;

/**
 * Marker type with no methods; implementing it only adds kotlin.Function.
 */
public interface MarkerF extends Function {}
