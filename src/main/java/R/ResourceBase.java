/*
 * Empty public abstract layer over AbstractResource that declares no members.
 */
package R;

public abstract class ResourceBase extends AbstractResource
{
}
