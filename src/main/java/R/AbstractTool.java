package R;

/**
 * Memberless root of the Tool chain; callers use nothing from it.
 */
abstract class AbstractTool
{
}
