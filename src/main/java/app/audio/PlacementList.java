package app.audio;

import java.util.ArrayList;

/**
 * A raw list of Placement objects, with row and column spacing values that start at 0.
 * addPlacement appends without checking for an equal entry, so the same position and anchor can
 * appear twice. findPlacement then returns the first one added. Items are cast to Placement, so
 * only add Placement objects.
 */
public class PlacementList extends ArrayList
{
	private int columnSpacing;
	private int rowSpacing;


	public PlacementList ()
	{
		super();
	}

	public Placement addPlacement (Position position, Anchor anchor)
	{
		Placement placement = new Placement(position, anchor);
		this.add(placement);
		return(placement);
	}

	/**
	 * Compares enum constants by identity and returns the first match in list order. It returns
	 * null when nothing matches or the list is empty.
	 */
	public Placement findPlacement (Position position, Anchor anchor)
	{
		for (Object item : this)
		{
			Placement placement = (Placement)item;
			if (placement.getPosition() == position && placement.getAnchor() == anchor)
				return(placement);
		}
		return(null);
	}

	public int getRowSpacing ()
		{ return(this.rowSpacing); }

	public int getColumnSpacing ()
		{ return(this.columnSpacing); }

	public void setRowSpacing (int rowSpacing)
		{ this.rowSpacing = rowSpacing; }

	public void setColumnSpacing (int columnSpacing)
		{ this.columnSpacing = columnSpacing; }
}
