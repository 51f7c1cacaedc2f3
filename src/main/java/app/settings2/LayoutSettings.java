package app.settings2;

import app.xml.export.LayoutMode;

import java.util.ArrayList;

/**
 * The saved state of each pane layout (single pane, two panes, verse by verse) and the layout
 * the app starts with.
 */
public class LayoutSettings extends ArrayList<DocumentState>
{
	/**
	 * Single pane until setDefault is given a layout.
	 */
	private LayoutMode defaultLayout = LayoutMode.SINGLE_PANE;

	public LayoutSettings()
	{
	}

	/**
	 * A copy whose states are copies too, so later changes to the original do not show in it.
	 */
	public LayoutSettings( LayoutSettings other )
	{
		for ( DocumentState state : other )
		{
			add( new DocumentState( state ) );
		}
		defaultLayout = other.getDefault();
	}

	/**
	 * Returns the state of the layout, adding one when there is none. A null layout gives null.
	 */
	public DocumentState getOrCreateForLayout( LayoutMode mode )
	{
		if ( mode == null )
		{
			return null;
		}
		for ( DocumentState state : this )
		{
			// Layouts are enum constants, so comparing by identity is enough.
			if ( state.getDocument() == mode )
			{
				return state;
			}
		}
		// A missing state is appended, so this method adds at most one state per layout.
		DocumentState state = new DocumentState( mode );
		add( state );
		return state;
	}

	public LayoutMode getDefault()
	{
		return defaultLayout;
	}

	/**
	 * A null layout leaves the default unchanged.
	 */
	public void setDefault( LayoutMode mode )
	{
		if ( mode != null )
		{
			defaultLayout = mode;
		}
	}

	/**
	 * True when the layout has a state that is enabled.
	 */
	public boolean contains( LayoutMode mode )
	{
		for ( DocumentState state : this )
		{
			// A disabled state counts as absent, so getFallback passes over a disabled default.
			if ( state.getDocument() == mode && state.isEnabled() )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The default layout when it is enabled, else the first enabled layout, else single pane.
	 */
	public LayoutMode getFallback()
	{
		if ( contains( defaultLayout ) )
		{
			return defaultLayout;
		}
		for ( DocumentState state : this )
		{
			if ( state.isEnabled() )
			{
				return state.getDocument();
			}
		}
		// Single pane is returned even when its own state is disabled.
		return LayoutMode.SINGLE_PANE;
	}
}
