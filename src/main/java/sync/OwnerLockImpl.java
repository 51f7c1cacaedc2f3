package sync;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

/**
 * The OwnerLock of Mutexes.create: the coroutine library's mutex, which records the owner that
 * locked it and checks it again on unlock.
 */
final class OwnerLockImpl implements OwnerLock {
    private final Mutex mutex;

    OwnerLockImpl(boolean locked) {
        // With locked true, the mutex starts held with no owner.
        this.mutex = MutexKt.Mutex(locked);
    }

    @Override
    public void unlock(Object owner) {
        // Unlocking with a different owner than the one that locked it throws
        // IllegalStateException.
        mutex.unlock(owner);
    }

    @Override
    public Object lock(Object owner, Continuation continuation) {
        // This is a suspend function called from Java. It returns COROUTINE_SUSPENDED when it must
        // wait, and resumes the continuation later.
        return mutex.lock(owner, continuation);
    }
}
