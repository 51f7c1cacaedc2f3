/*
 * Holds a list of callbacks and reports readiness straight away: notifyReady calls the listener at
 * once, ignores the activity and skips a null listener.
 */
package app.media;

import android.app.Activity;
import android.content.Context;

import app.audio.SettingList;
import app.player.ReadyListener;

public class ServiceRegistry {
    private final SettingList callbacks = new SettingList();

    public SettingList getCallbacks() {
        return callbacks;
    }

    public boolean hasCallbacks() {
        return !callbacks.isEmpty();
    }

    public void onAttach(Context context) {
    }

    public void notifyReady(Activity activity, ReadyListener listener) {
        if (listener != null)
            listener.onReady();
    }
}
