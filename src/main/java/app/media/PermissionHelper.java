/*
 * Checks and requests Android runtime permissions for a FragmentActivity, choosing which
 * permission to ask for by API level. Static helpers decide whether a permission needs a runtime
 * check and whether it is granted. Instance methods use them through isGranted and send requests
 * through ActivityCompat with the caller's request code. Each request method returns true when
 * nothing is missing and false once it has started a request, so the caller learns the outcome
 * later from the activity's permission-result callback for that code. ensurePermissions is the
 * media entry point: it picks audio, video or storage permissions from a media key and the
 * variant's download flags.
 */
package app.media;

import app.audio.FilesetVariant;
import app.html.Permissions;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;
import app.storage.StorageLocation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

public class PermissionHelper {
    private final FragmentActivity activity;

    public PermissionHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; every other permission is
     * treated as runtime from API 23. Below those levels it counts as granted without asking.
     */
    static public boolean isRuntimeRequired(Permissions value) {
        if (value == Permissions.POST_NOTIFICATIONS) {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        }
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    static public boolean isPermissionGranted(Context context, Permissions permission) {
        boolean granted = true;

        // Only runtime permissions go through PermissionChecker; otherwise granted stays true.
        if (isRuntimeRequired(permission)) {
            granted = PermissionChecker.checkSelfPermission(context,
                    permission.getPermissionName()) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    // Media keys: 500 needs audio, 501 needs video, 502 needs both.
    private boolean checkMediaPermissions(ProjectSettingsBase project, FilesetVariant variant,
                                          int mediaKey, int requestCode) {
        // Only downloadable variants need permissions.
        if (variant != null && (variant.isDownloadable() || variant.isDownloadOnly())) {
            // audio is true when the key needs audio and a downloadable variant lacks audio
            // access, and video_permission works the same way for video. storage is true for a
            // download-only variant on Android 10 or older without write access. Example: key 502,
            // a downloadable variant, API 33, scoped video storage and nothing granted gives audio
            // and video_permission true and storage false, so case 502 requests READ_MEDIA_AUDIO
            // and READ_MEDIA_VIDEO and returns false.
            ConfigStore app = project.getApp();
            StorageLocation video = app.getVideoStorageLocation();
            boolean needMedia = (mediaKey == 500 || mediaKey == 502);
            boolean needVideo = (mediaKey == 501 || mediaKey == 502);
            boolean audio = (needMedia && variant.isDownloadable() && !hasAudioPermission());
            boolean video_permission = (needVideo && variant.isDownloadable() && !hasVideoPermission(project));
            boolean storage = (variant != null) && (variant.isDownloadOnly() && (isPreAndroid11() && !isGranted(Permissions.WRITE_EXTERNAL_STORAGE)));

            // When both media and storage access are missing, read and write external storage are
            // requested together in one request.
            if ((audio || video_permission) && storage) {
                requestPermissions(
                        new String[]{
                                Permissions.READ_EXTERNAL_STORAGE.getPermissionName(),
                                Permissions.WRITE_EXTERNAL_STORAGE.getPermissionName()},
                        requestCode);
                return false;
            } else if (audio || video_permission) {
                // From API 33 the granular media permissions are requested; below that,
                // READ_EXTERNAL_STORAGE covers both audio and video.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    switch (mediaKey) {
                        case 500:
                            requestPermission(Permissions.READ_MEDIA_AUDIO, requestCode);
                            return false;
                        case 501:
                            // Video is requested only when the video storage location is scoped;
                            // otherwise the switch breaks and the method returns true.
                            if (video.isScoped()) {
                                requestPermission(Permissions.READ_MEDIA_VIDEO, requestCode);
                                return false;
                            }
                            break;
                        case 502:
                            if (video.isScoped()) {
                                requestPermissions(
                                        new String[]{
                                                "android.permission.READ_MEDIA_AUDIO",
                                                "android.permission.READ_MEDIA_VIDEO"},
                                        requestCode);
                                return false;
                            } else {
                                // Without scoped video storage only audio is requested, even for
                                // key 502.
                                requestPermission(Permissions.READ_MEDIA_AUDIO, requestCode);
                                return false;
                            }
                        default:
                            return false;
                    }
                } else {
                    requestPermission(Permissions.READ_EXTERNAL_STORAGE, requestCode);
                    return false;
                }
            } else if (storage) {
                // Here only write access is missing, which happens only for a download-only
                // variant on Android 10 or older.
                requestPermission(Permissions.WRITE_EXTERNAL_STORAGE, requestCode);
                return false;
            }
        }
        return true;  // All required permissions granted.
    }

    private boolean hasAudioPermission() {
        boolean granted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted = isGranted(Permissions.READ_MEDIA_AUDIO);
        } else {
            granted = isGranted(Permissions.READ_EXTERNAL_STORAGE);
        }
        return granted;
    }

    /**
     * From API 33, video needs READ_MEDIA_VIDEO only when the video storage location is scoped,
     * and otherwise counts as granted. Older releases check READ_EXTERNAL_STORAGE, as
     * hasAudioPermission does.
     */
    private boolean hasVideoPermission(ProjectSettingsBase project) {
        boolean granted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ConfigStore app = project.getApp();
            StorageLocation video = app.getVideoStorageLocation();

            if (video.isScoped()) {
                granted = isGranted(Permissions.READ_MEDIA_VIDEO);
            } else {
                granted = true;
            }
        } else {
            granted = isGranted(Permissions.READ_EXTERNAL_STORAGE);
        }
        return granted;
    }

    /**
     * True through API 29, the release before R.
     */
    private boolean isPreAndroid11() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R);
    }

    /**
     * Returns true if the permission is already granted. Otherwise it starts a request and returns
     * false, so false means the request is pending, not that it was denied.
     */
    public boolean requestIfNeeded(Permissions value, int requestCode) {
        if (!isGranted(value)) {
            requestPermission(value, requestCode);
            return false;
        }
        return true;
    }

    public boolean requestNotificationPermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return requestIfNeeded(Permissions.POST_NOTIFICATIONS, requestCode);
        }
        return true;
    }

    /**
     * API 29 and below asks for write storage and API 33 and above asks for READ_MEDIA_IMAGES;
     * APIs 30 to 32 return true without asking.
     */
    public boolean requestStorageAccess(int requestCode) {
        if (isPreAndroid11()) {
            return requestIfNeeded(Permissions.WRITE_EXTERNAL_STORAGE, requestCode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return requestIfNeeded(Permissions.READ_MEDIA_IMAGES, requestCode);
        }
        return true;
    }

    public boolean requestLegacyStorage(int requestCode) {
        if (isPreAndroid11()) {
            return requestIfNeeded(Permissions.WRITE_EXTERNAL_STORAGE, requestCode);
        }
        return true;
    }

    public boolean isGranted(Permissions desiredPermission) {
        return isPermissionGranted(activity, desiredPermission);
    }

    /**
     * A null variant needs nothing and returns true. A null activity returns false without any
     * request, since requests go through the activity.
     */
    public boolean ensurePermissions(ProjectSettingsBase project, FilesetVariant variant,
                                     int mediaKey, int requestCode) {
        if (variant != null) {
            if (activity != null) {
                return checkMediaPermissions(project, variant, mediaKey, requestCode);
            }
            return false;
        }
        // No variant, so there is nothing to check.
        return true;
    }

    /**
     * Both request methods forward to ActivityCompat, so results arrive in the activity's
     * permission callback under the same requestCode.
     */
    public void requestPermission(Permissions permission, int requestCode) {
        String[] permissions = new String[]{permission.getPermissionName()};
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
