package app.settings2;

import app.audio.BundleItem;
import app.audio.DisplayMode;
import app.audio.ItemTag;

/**
 * One tab type of the app definition: its id, its title in each language, its icons, what it
 * shows, how title and icon are laid out, and the role it has in the current page sequence.
 */
public class TabSetup
{
	private final String id;
	/**
	 * Title and icons are filled in place through their getters; both fields are final, so they
	 * are never replaced.
	 */
	private final BundleItem title = new BundleItem();
	private final ItemTag icons = new ItemTag( "tab" );
	/**
	 * A new tab shows text, stacked, in the main role until a reader of the definition sets
	 * otherwise.
	 */
	private TabStyle style = TabStyle.TEXT;
	private DisplayMode mode = DisplayMode.STACKED;
	private SectionRole role = SectionRole.MAIN;

	public TabSetup( String id )
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public BundleItem getTitle()
	{
		return title;
	}

	public ItemTag getIcons()
	{
		return icons;
	}

	public TabStyle getStyle()
	{
		return style;
	}

	public void setStyle( TabStyle value )
	{
		style = value;
	}

	public DisplayMode getMode()
	{
		return mode;
	}

	public void setMode( DisplayMode value )
	{
		mode = value;
	}

	public SectionRole getRole()
	{
		return role;
	}

	public void setRole( SectionRole value )
	{
		role = value;
	}
}
