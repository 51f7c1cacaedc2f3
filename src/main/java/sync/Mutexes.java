/*
 * Makes owner-aware locks and holds two shared marker symbols. The NO_OWNER marker is reachable
 * through getNoOwner.
 */
package sync;

import kotlinx.coroutines.internal.Symbol;

public abstract class Mutexes {
    private static final Symbol alreadyLockedByOwner;
    private static final Symbol noOwner;

    static {
        Symbol symbol = new Symbol("NO_OWNER");
        noOwner = symbol;
        alreadyLockedByOwner = new Symbol("ALREADY_LOCKED_BY_OWNER");
    }

    public static final OwnerLock create(boolean locked) {
        return new OwnerLockImpl(locked);
    }

    // Default-argument bridge: bit 0 of the mask makes the lock start unlocked.
    public static OwnerLock create$default(boolean locked, int mask, Object unused) {
        // For example, mask 1 with locked true gives an unlocked lock. Mask 0 passes locked
        // through unchanged.
        return create((mask & 1) != 0 ? false : locked);
    }

    public static final Symbol getNoOwner() {
        return noOwner;
    }
}
