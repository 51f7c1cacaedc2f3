/*
 * Extends ToggleBase with an active flag that starts true and changes only through setActive.
 */
package app.audio;

import app.settings.ToggleBase;

public class ToggleSetting extends ToggleBase {
	private boolean active;
	
	public ToggleSetting() {
		active = true;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean val) {
		active = val;
	}
}
