package app.font.resource;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.List;

/**
 * A raw List also typed as KMappedMarker (read-only); it declares no methods of its own.
 */
public interface FontResourceList extends List, KMappedMarker { }
