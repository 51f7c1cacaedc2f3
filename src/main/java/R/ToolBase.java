/*
 * Empty public abstract layer over AbstractTool that declares no members.
 */
package R;

public abstract class ToolBase extends AbstractTool
{
}
