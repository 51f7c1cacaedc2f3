/*
 * Empty public abstract layer over ConfigBase that declares no members.
 */
package R;

public abstract class ListenerBase extends ConfigBase
{
}
