/*
 * One segment of a semaphore's waiting queue. It holds an atomic slot array with
 * Semaphores.segmentSize entries, and getMaxSlots reports the same size. When a waiter is
 * cancelled, its slot is set to the shared cancelled marker and the segment's cleanup runs.
 */
package sync;

import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.atomic.AtomicReferenceArray;

import internal.Segment;
import internal.Symbol;

final class SemaphoreSegment extends Segment {
    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // The array length and getMaxSlots both use Semaphores.segmentSize, so a slot index below
        // that size is always in range.
        this.slots = new AtomicReferenceArray(Semaphores.segmentSize());
    }

    @Override // internal.Segment
    public int getMaxSlots() {
        return Semaphores.segmentSize();
    }

    @Override // internal.Segment
    public void onCancellation(int index, Throwable cause, CoroutineContext coroutineContext) {
        Symbol symbol = Semaphores.getCancelled();
        // The slot is marked cancelled before cleanup runs, so cleanup sees this slot as
        // cancelled.
        getSlots().set(index, symbol);
        cleanup();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    public String toString() {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + ']';
    }
}
