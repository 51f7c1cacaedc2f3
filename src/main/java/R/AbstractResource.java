package R;

/**
 * Memberless root of the Resource chain; callers use nothing from it.
 */
abstract class AbstractResource
{
}
