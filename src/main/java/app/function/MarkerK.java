package app.function;

import app.core.FunctionMarker;

/**
 * Marker type with no methods; implementing it only adds FunctionMarker.
 */
public interface MarkerK extends FunctionMarker {}
