/*
 * An IconSpec that also carries a Position and an Anchor. It passes an empty string and two zeros
 * to the IconSpec constructor.
 */
package app.audio;

public class Placement extends IconSpec
{
	private Position position;
	private Anchor   anchor;

	public Placement (Position position, Anchor anchor)
	{
		super("", 0, 0);
		this.position = position;
		this.anchor = anchor;
	}

	public Anchor getAnchor ()
		{ return (this.anchor); }

	public Position getPosition ()
		{ return (this.position); }
}
