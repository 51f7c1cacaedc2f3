package app.async;

/**
 * Nothing in these methods uses T, and resumeWith accepts any Object.
 */
public interface ResumableCallback<T> {

    ExecutionContext getContext();

    void resumeWith(Object value);

}
