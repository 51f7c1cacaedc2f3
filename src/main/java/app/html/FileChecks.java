package app.html;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File-system checks and helpers on plain paths.
 */
public class FileChecks {
    public static boolean exists(String path) {
        // A null path counts as missing.
        return path != null && new File(path).exists();
    }

    public static boolean fileExists(String path) {
        return exists(path);
    }

    /**
     * True when the file is gone afterwards, including when it was never there.
     */
    public static boolean delete(String path) {
        // Unlike exists, a null path here throws NullPointerException.
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * A missing file gives 0.
     */
    public static long getFileSize(String path) {
        return exists(path) ? new File(path).length() : 0;
    }

    /**
     * A file that is there and not empty, as after a copy.
     */
    public static boolean verify(String path) {
        // An empty file fails just as a missing one does.
        return getFileSize(path) > 0;
    }

    /**
     * Null for a path without a folder part.
     */
    public static String getParent(String path) {
        // E.g. "a/b.txt" gives "a" and "b.txt" gives null.
        return new File(path).getParent();
    }

    public static String getParentDirectory(String path) {
        return getParent(path);
    }

    public static String getParentPath(String path) {
        return getParent(path);
    }

    /**
     * Creates the folder and any missing parents; true when it is there afterwards.
     */
    public static boolean ensureDirectory(String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        // mkdirs returns false for a folder that is already there, so that case is checked first;
        // a file of that name gives false.
        return folder.isDirectory() || folder.mkdirs();
    }

    public static boolean createFolder(String path) {
        return ensureDirectory(path);
    }

    public static boolean createDirectory(String path) {
        return ensureDirectory(path);
    }

    /**
     * The names of the files (not folders) in the folder; empty when the folder is missing.
     */
    public static List<String> listFiles(String path) {
        return list(path, false);
    }

    /**
     * The names of the folders in the folder; empty when the folder is missing.
     */
    public static List<String> listSubFolders(String path) {
        return list(path, true);
    }

    private static List<String> list(String path, boolean folders) {
        List<String> names = new ArrayList<>();
        // listFiles gives null for a missing path, a file or a read error; all of these give an
        // empty list. The order of names is not defined.
        File[] files = path != null ? new File(path).listFiles() : null;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() == folders) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    /**
     * A file name as given in the app definition: trimmed and in Unicode normal form C.
     */
    public static String normalize(String name) {
        return StringUtils.normalizeName(name);
    }

    /**
     * Text from the app definition without control characters and outer spaces.
     */
    public static String sanitize(String text) {
        // Null stays null.
        return text == null ? null : StringUtils.cleanText(text).trim();
    }
}
