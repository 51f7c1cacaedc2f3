package app.media;

import app.observer.Observer;

/**
 * Marker type that adds nothing to Observer.
 */
public interface AppObserver extends Observer {
}
