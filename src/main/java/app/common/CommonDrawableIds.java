package app.common;

/**
 * Drawable resource ids of the common icons, taken from the generated R.
 */
public abstract class CommonDrawableIds {
	/**
	 * Static finals copied from R when this class loads; renaming a drawable changes the R field
	 * read here.
	 */
	public static final int bookmarkIcon = R.drawable.bookmark_icon;
	public static final int ic_play = R.drawable.ic_play;
}
