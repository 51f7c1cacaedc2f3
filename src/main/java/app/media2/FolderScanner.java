/*
 * Finds storage volumes and searches them for files by extension. getStorageVolumes lists the
 * primary external storage first, when it is mounted read-write or read-only, then adds mount
 * points parsed from /proc/mounts, skipping paths already listed. findFilesByExtension walks each
 * volume depth-first through collectMatchingFiles, which appends matches into one list handed down
 * the recursion. No state is kept, so the volume list is rebuilt on every search.
 */
package app.media2;

import android.os.Environment;
import android.util.Log;

import app.html.FileChecks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class FolderScanner {

    public static List<FolderInfo> getStorageVolumes() {
        final List<FolderInfo> list = new ArrayList<>();

        String external_storage_directory = Environment.getExternalStorageDirectory().getPath();
        boolean is_external_storage_removable = Environment.isExternalStorageRemovable();
        String external_storage_state = Environment.getExternalStorageState();
        boolean is_external_storage_available = external_storage_state.equals(Environment.MEDIA_MOUNTED);
        // True when the state is MEDIA_MOUNTED or MEDIA_MOUNTED_READ_ONLY, so a read-only primary
        // volume is still listed, marked by the read-only value below.
        boolean is_external_storage_writeable = is_external_storage_available || external_storage_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean is_external_storage_read_only = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        // Ids start at 1 and advance only when used; a non-removable primary storage gets -1, so
        // mount entries start at 1, while a removable primary takes 1 and mounts start at 2.
        int storage_id = 1;
        Set<String> paths = new HashSet<>();

        if (is_external_storage_writeable) {
            paths.add(external_storage_directory);

            list.add(0, new FolderInfo(external_storage_directory, is_external_storage_read_only, is_external_storage_removable, (is_external_storage_removable ? storage_id++ : -1)));
        }

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
            Log.d("StorageUtils", "/proc/mounts");

            String line;
            while((line = bufferedReader.readLine()) != null) {
                Log.d("StorageUtils", line);

                // Cheap first filter: a line must mention vfat, /mnt or /storage to be examined
                // further.
                if (!line.contains("vfat") && !line.contains("/mnt") && !line.contains("/storage")) {
                    continue;
                }

                // Each /proc/mounts line is device, mount point, file system type, options and two
                // numbers, so fields[1] is the mount point and fields[3] the comma-separated
                // options.
                String [] fields = line.split(" ");

                if (fields.length > 3) {
                    String path = fields[1];

                    if (!paths.contains(path)) {
                        // Read-only only when ro is one whole option, e.g. ro,nosuid gives true
                        // while rw,nosuid gives false.
                        boolean read_only_storage = Arrays.asList(fields[3].split(",")).contains("ro");

                        // Only volume-daemon block devices, FUSE mounts or lines naming /storage
                        // qualify; the inner check then drops secure, asec, obb, device-mapper and
                        // tmpfs mounts.
                        if (line.contains("/dev/block/vold") ||
                                line.contains("/dev/fuse") ||
                                line.contains("/storage")) {

                            if (!line.contains("/mnt/secure") &&
                                    !line.contains("/mnt/asec") &&
                                    !line.contains("/mnt/obb") &&
                                    !line.contains("/dev/mapper") &&
                                    !line.contains("tmpfs")) {

                                // Every mount taken from /proc/mounts is recorded as removable,
                                // whatever its device.
                                boolean is_removable = true;

                                paths.add(path);
                                list.add(new FolderInfo(path, read_only_storage, is_removable, storage_id++));

                                Log.d("StorageUtils", "Added to storage list: " + path);
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A read failure is only printed; the volumes gathered so far, including the primary
            // one, are still returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }

        if (!list.isEmpty()) {
            Log.i("StorageUtils", "Storage found:");

            for (FolderInfo item : list) {
                Log.i("StorageUtils", "  " + item.getPath());
            }
        }
        else {
            Log.i("StorageUtils", "No storage found");
        }

        return list;
    }

    /**
     * Recursively search the directory and all its sub-directories for the specified extension.
     *
     * @param fileExt The extension to search for, without dot.
     * @param files The list to store the found results in
     * @param dir The directory to search in
     */
    private static void collectMatchingFiles(List<String> files, String dir, String fileExt) {
        // Add the current directory if it matches the extension.
        if (FileUtils.matchesExtension(dir, fileExt)) {
            files.add(dir);
        }

        // Add the regular files in this directory that match the extension.
        File[] entries = new File(dir).listFiles();
        // listFiles gives null for a missing or unreadable directory, which then contributes no
        // files.
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isFile() && FileUtils.matchesExtension(entry.getPath(), fileExt)) {
                    files.add(entry.getPath());
                }
            }
        }

        // Iterate all sub directories and search those too.
        List<String> subdirs = FileChecks.listSubFolders(dir);

        if (subdirs != null) {
            for (String subdir : subdirs) {
                // Subfolder names are joined onto the parent before recursing into the same list,
                // so a directory's own files come before those of its subfolders.
                collectMatchingFiles(files, FileUtils.joinPath(dir, subdir), fileExt);
            }
        }
    }

    public static List<String> findFilesByExtension(String fileExt) {
        List<String> files = new ArrayList<>();

        // Volumes are searched in list order and results are appended without removing repeats.
        for (FolderInfo dir : getStorageVolumes()) {
            collectMatchingFiles(files, dir.getPath(), fileExt);
        }

        return files;
    }

    public static List<String> findMp3Files() {
        return findFilesByExtension("mp3");
    }
}
