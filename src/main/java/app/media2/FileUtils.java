package app.media2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.html.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Path helpers for the app's own folders, its assets and content URIs.
 */
public abstract class FileUtils {

    /**
     * Joins the parts with single slashes, skipping empty parts: ("a/", "/b", "c") gives "a/b/c".
     */
    public static String joinPath(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() == 0) {
                sb.append(part);
            } else {
                boolean endsWithSlash = sb.charAt(sb.length() - 1) == '/';
                boolean startsWithSlash = part.startsWith("/");
                if (endsWithSlash && startsWithSlash) {
                    sb.append(part.substring(1));
                } else if (endsWithSlash || startsWithSlash) {
                    sb.append(part);
                } else {
                    sb.append('/').append(part);
                }
            }
        }
        return sb.toString();
    }

    public static String joinPaths(String... parts) {
        return joinPath(parts);
    }

    public static String joinAll(String... parts) {
        return joinPath(parts);
    }

    public static String join(String folder, String name) {
        return joinPath(folder, name);
    }

    public static String combine(String folder, String name) {
        return joinPath(folder, name);
    }

    /**
     * True when the path ends in "." plus the extension, ignoring case: ("a/b.MP3", "mp3").
     */
    public static boolean matchesExtension(String path, String extension) {
        return path != null && extension != null
                && path.toLowerCase().endsWith("." + extension.toLowerCase());
    }

    /**
     * The asset path of a file that the app ships in the given asset folder. A name that is
     * already a path, or that the folder does not hold, is taken as relative to the asset root.
     */
    public static String resolveFilePath(Context context, String name, String folder) {
        if (StringUtils.isEmpty(name) || name.contains("/")) {
            return name;
        }
        try {
            String[] names = context.getAssets().list(folder);
            if (names != null && Arrays.asList(names).contains(name)) {
                return joinPath(folder, name);
            }
        } catch (IOException e) {
            // The folder cannot be listed: the name stays relative to the asset root.
        }
        return name;
    }

    public static String resolveFile(Context context, String name, String folder) {
        return resolveFilePath(context, name, folder);
    }

    public static String resolveSubdir(Context context, String name, String folder) {
        return resolveFilePath(context, name, folder);
    }

    /**
     * A folder for the app's own media: external app storage when there is one, otherwise
     * internal storage, e.g. ".../files/audio/<folderName>".
     */
    public static String getAppFolderPath(Context context, String folderName, String type) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return joinPath(base.getAbsolutePath(), type, folderName);
    }

    /**
     * Deletes the files in the folder and keeps the folder and any sub-folders.
     */
    public static void clearFolder(String folder) {
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The name itself when the folder holds no file of that name, otherwise the first free
     * "name (n).ext", e.g. "clip (2).mp4".
     */
    public static String makeUnique(String folder, String fileName) {
        if (!new File(folder, fileName).exists()) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        int n = 1;
        String candidate;
        do {
            candidate = base + " (" + n++ + ")" + extension;
        } while (new File(folder, candidate).exists());
        return candidate;
    }

    /**
     * The file path behind a file or content URI; null when the content provider gives none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            // Providers without a data column give no path.
        }
        return path;
    }
}
