/*
 * Callback contract that exposes a Kotlin CoroutineContext and accepts an untyped resumption
 * value.
 */
package app.async;

import kotlin.coroutines.CoroutineContext;

public interface ResumableCallback<T> {

    CoroutineContext getContext();

    void resumeWith(Object value);

}
