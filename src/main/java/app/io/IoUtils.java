package app.io;

import kotlin.ExceptionsKt;

import java.io.Closeable;

public abstract class IoUtils {

    /**
     * Closes the target. When a primary error is already being handled, a failure while closing is attached to it
     * as a suppressed exception instead of being thrown.
     */
    public static final void closeWithSuppressed(Closeable target, Throwable primaryError) {
        if (target == null) {
            return;
        }

        // With no primary error, a close failure propagates unchanged, checked exceptions
        // included.
        if (primaryError == null) {
            try {
                target.close();
            } catch (Throwable throwable) {
                throw rethrowUnchecked(throwable);
            }
            return;
        }

        try {
            target.close();
        } catch (Throwable throwable) {
            // The primary error stays the one thrown; the close failure only rides along as
            // suppressed.
            ExceptionsKt.addSuppressed(primaryError, throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown as-is; the declared
        // return value is never produced.
        throw (T) thrown;
    }
}
