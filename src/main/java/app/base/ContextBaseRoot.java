package app.base;

/**
 * Memberless root of the context base chain; callers use nothing from it.
 */
abstract class ContextBaseRoot {
}
