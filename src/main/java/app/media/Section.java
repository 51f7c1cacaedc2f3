package app.media;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids that identify this device to the access check. The id is the Android id, which needs no
 * runtime permission, so no permission request comes before reading it.
 */
public class Section {
    private final Context context;

    public Section(Context context) {
        this.context = context;
    }

    /**
     * Empty when the device gives no id.
     */
    public List<String> getDeviceIds() {
        List<String> ids = new ArrayList<>();
        // ANDROID_ID may be null. An empty id is also treated as no id.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            ids.add(androidId);
        }
        return ids;
    }

    public boolean hasDeviceIds() {
        // The id is read again on every call; nothing is cached.
        return !getDeviceIds().isEmpty();
    }

    public boolean requiresAccessCheck() {
        return false;
    }

    public boolean isAllowed(PermissionHelper helper) {
        // The helper is not consulted. This is true as long as requiresAccessCheck is false.
        return !requiresAccessCheck();
    }

    /**
     * Nothing to request while the ids need no permission.
     */
    public void requestAccess(PermissionHelper helper) {
    }
}
