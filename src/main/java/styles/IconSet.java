package styles;

import app.reader.R;

/**
 * Drawable resource ids of the audio bar's icons, taken from the generated R.
 */
public abstract class IconSet {
	/**
	 * Read when the class loads, so R.drawable.ic_menu must exist in the app's resources.
	 */
	public static final int ENTRY = R.drawable.ic_menu;
}
