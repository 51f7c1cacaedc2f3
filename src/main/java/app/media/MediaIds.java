package app.media;

import app.reader.R;

/**
 * Drawable resource ids of the media action icons, taken from the generated R.
 */
public abstract class MediaIds {
	/**
	 * Each value is the R drawable id of the same name.
	 */
	public static final int ic_copy_text = R.drawable.ic_copy_text;
	public static final int ic_layout_default = R.drawable.ic_layout_default;
	public static final int ic_loop = R.drawable.ic_loop;
	public static final int ic_paste = R.drawable.ic_paste;
	public static final int ic_share_text = R.drawable.ic_share_text;
}
