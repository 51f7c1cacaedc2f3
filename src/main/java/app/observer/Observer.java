package app.observer;

/**
 * Marker type for the app's observers.
 */
public interface Observer {
}
