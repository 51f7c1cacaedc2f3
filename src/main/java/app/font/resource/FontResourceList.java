package app.font.resource;

import app.markers.CollectionMarker;

import java.util.List;

/**
 * A raw List also typed as CollectionMarker; it declares no methods of its own.
 */
public interface FontResourceList extends List, CollectionMarker { }
