package R;

/**
 * Memberless root of the Tree chain; callers use nothing from it.
 */
abstract class AbstractTree
{
}
