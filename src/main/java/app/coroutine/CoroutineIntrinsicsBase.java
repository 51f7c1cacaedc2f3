package app.coroutine;

/**
 * Memberless parent of CoroutineIntrinsicsKt; callers use nothing from it.
 */
abstract class CoroutineIntrinsicsBase {
}
