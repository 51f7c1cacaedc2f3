/*
 * Empty public abstract layer over AbstractTree that declares no members.
 */
package R;

public abstract class TreeBase extends AbstractTree
{
}
