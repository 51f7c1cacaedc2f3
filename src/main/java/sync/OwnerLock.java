/*
 * A lock where each lock and unlock call names an owner.
 */
package sync;

import kotlin.coroutines.Continuation;

public interface OwnerLock {
    void unlock(Object owner);

    Object lock(Object owner, Continuation continuation);
}
