package R;

/**
 * Memberless root of the Option chain; callers use nothing from it.
 */
abstract class AbstractOption
{
}
