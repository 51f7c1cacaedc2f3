/*
 * Exposes the shared COROUTINE_SUSPENDED marker through a static accessor.
 */
package app.coroutine;

abstract class CoroutineIntrinsicsKt extends CoroutineIntrinsicsBase {

    public static Object getCoroutineSuspended() {
        return CoroutineState.COROUTINE_SUSPENDED;
    }

}
