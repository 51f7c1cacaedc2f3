/*
 * Connects a text editor to the app's event sources. init stores the Android context and settings
 * controller. fireEvents sends every text event from the controller's app through onTextEvent,
 * then every setting through onSettingChanged. The on... hooks are empty so subclasses can
 * override them. isDefaultInputMethod checks whether this app's package owns the system's current
 * default input method.
 */
package app.input;

import app.html.StringUtils;

import app.settings.ProjectSettingsBase;

import app.keyboard.EventList;
import app.keyboard.EventType;
import app.keyboard.SettingEvent;
import app.keyboard.TextEvent;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

public class EditorHelper {
    private Context context;
    private ProjectSettingsBase controller;

    public boolean isEnabled() {
        return false;
    }

    /**
     * Must run before fireEvents or fireSettings, because both reach the app through the stored
     * controller.
     */
    public void init(Context context, ProjectSettingsBase controller) {
        this.controller = controller;
        this.context = context;
    }

    public boolean isDefaultInputMethod(Context context) {
        boolean enabled = false;
        // The setting holds a flattened component name; if it is null or empty, or will not
        // unflatten, the result stays false.
        String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (StringUtils.isNotEmpty(defaultInputMethod)) {
            ComponentName cn = ComponentName.unflattenFromString(defaultInputMethod);
            if (cn != null) {
                enabled = cn.getPackageName().equals(context.getPackageName());
            }
        }
        return enabled;
    }

    public void fireEvents() {
        EventList elist = getEventList();
        for (TextEvent ev : elist) {
            onTextEvent(ev);
        }
        // Settings fire only after all text events have been delivered.
        fireSettings();
    }

    public void onTextEvent(TextEvent ev) {}

    public void onEventCancelled(TextEvent ev) {}

    public void fireSettings() {
        EventType elist = getSettingsList();
        for (SettingEvent s : elist) {
            onSettingChanged(s);
        }
    }

    public void onSettingChanged(SettingEvent ev) {}

    public void onTextChanged(int start, int before, int count) {}

    public EditText createEditText(Context context) {
        // create a generic edit text
        return new AppCompatEditText(context);
    }
    protected EventList getEventList() {
        return this.controller.getApp().getAudioTracks();
    }
    protected EventType getSettingsList() {
        return this.controller.getApp().getDisplayOptions();
    }
}
