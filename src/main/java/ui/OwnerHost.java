package ui;

import app.field.StyleRule;

/**
 * The owner of a settings screen, told when the user changes one of its settings.
 */
public interface OwnerHost {
    /**
     * Passed the setting that changed, so the owner can act on that one alone.
     */
    void onSettingChanged(StyleRule setting);
}
