package app.media;

import app.reader.R;

/**
 * Drawable resource ids taken from the generated R: the plan screen's third (about) tab.
 */
public abstract class MediaDrawables {
	/**
	 * The same drawable as MediaIds.ic_layout_default.
	 */
	public static final int drawableThird = R.drawable.ic_layout_default;
}
