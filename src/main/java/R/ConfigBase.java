/*
 * Empty abstract layer that adds no members to OptionBase.
 */
package R;

 abstract class ConfigBase extends OptionBase
{
}
