/*
 * Empty abstract layer over AbstractOption that adds no fields or methods.
 */
package R;

 abstract class OptionBase extends AbstractOption
{
}
