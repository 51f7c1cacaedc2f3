/*
 * Callback that receives the RepeatMode a control has switched to.
 */
package app.ui;

import playback.RepeatMode;

public interface RepeatModeListener
{
	void onRepeatModeChanged(RepeatMode mode);
}
