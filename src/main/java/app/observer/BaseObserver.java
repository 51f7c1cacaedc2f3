package app.observer;

/**
 * Hands on the observer it wraps, if any.
 */
public abstract class BaseObserver {
    /**
     * Implemented by each subclass; this class keeps no observer of its own.
     */
    public abstract Observer getObserver();
}
