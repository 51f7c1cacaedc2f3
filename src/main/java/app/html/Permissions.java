/*
 * Pairs each constant with the Manifest.permission string it carries, and getPermissionName
 * returns that string unchanged.
 */
package app.html;

import android.Manifest;

/**
 * The runtime permissions the app asks for, each with its Android permission name.
 */
public enum Permissions {
    POST_NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS),
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    READ_MEDIA_AUDIO(Manifest.permission.READ_MEDIA_AUDIO),
    READ_MEDIA_VIDEO(Manifest.permission.READ_MEDIA_VIDEO),
    READ_MEDIA_IMAGES(Manifest.permission.READ_MEDIA_IMAGES);

    /**
     * Set once in the constructor from the constant's argument; the enum keeps no other state.
     */
    private final String permissionName;

    Permissions(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }
}
