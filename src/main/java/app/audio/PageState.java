package app.audio;

/**
 * Holds a page's name, title, limit, two display flags and a counter. count starts at 0 and grows
 * by one with each increment call. increment never checks it against limit. visible starts true
 * and hidden starts false; they are separate fields, and neither setter changes the other.
 */
public class PageState
{
	private String name;
	private String title;
	private int limit;
	private boolean visible = true;
	private boolean hidden = false;
	private int count = 0;

	public int getCount ()
		{ return(count); }

	public int getLimit ()
		{ return(limit); }

	public String getTitle ()
		{ return(title); }

	public String getName ()
		{ return(name); }

	public void increment ()
		{ count++; }

	public boolean isHidden ()
		{ return(hidden); }

	public boolean isVisible ()
		{ return(visible); }

	public void setHidden (boolean hidden)
		{ this.hidden = hidden; }

	public void setVisible (boolean visible)
		{ this.visible = visible; }

	public void setLimit (int limit)
		{ this.limit = limit; }

	public void setTitle (String title)
		{ this.title = title; }

	public void setName (String name)
		{ this.name = name; }
}
