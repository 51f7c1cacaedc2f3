package app.settings2;

import java.util.ArrayList;

/**
 * Tabs in display order. The settings hold the tab types of the app definition in one; a page
 * sequence built for a chapter holds the tabs shown with it.
 */
public class PageSequence extends ArrayList<TabSetup>
{
	/**
	 * Returns the tab with this id, or null.
	 */
	public TabSetup findEntry( String id )
	{
		for ( TabSetup tab : this )
		{
			// Ids are compared exactly; with duplicate ids the first tab wins.
			if ( tab.getId().equals( id ) )
			{
				return tab;
			}
		}
		return null;
	}

	/**
	 * Returns the tab with this id, adding it at the end when there is none.
	 */
	public TabSetup getTab( String id )
	{
		TabSetup tab = findEntry( id );
		if ( tab == null )
		{
			tab = new TabSetup( id );
			add( tab );
		}
		return tab;
	}

	public void addPage( TabSetup tab )
	{
		// Appends without checking the id, so unlike getTab it can add a duplicate.
		add( tab );
	}
}
