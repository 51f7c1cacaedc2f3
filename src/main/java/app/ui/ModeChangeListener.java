package app.ui;

import playback.ModeItem;

/**
 * Notified when a mode item is added or removed.
 */
public interface ModeChangeListener
{
	void onItemAdded(ModeItem modeItem);

	void onItemRemoved(ModeItem modeItem);
}
