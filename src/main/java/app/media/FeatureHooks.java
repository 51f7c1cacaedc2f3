/*
 * Placeholder feature hooks: each query returns false, getMenuItems returns null, handleAction
 * does nothing, and the stored context is never read.
 */
package app.media;

import android.content.Context;

import java.util.List;

public class FeatureHooks {

    private final Context context;

    public FeatureHooks(Context context) {
        this.context = context;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public boolean canHandle(PermissionHelper permissions) {
        return false;
    }

    public void handleAction(PermissionHelper permissions) {
    }

    public List getMenuItems() {
        return null;
    }
}
