/*
 * Describes one storage location found by FolderScanner: its path, read-only flag, removable flag
 * and numeric id are fixed at construction, and free space is read from the file system on every
 * call.
 */
package app.media2;

import android.os.StatFs;

public class FolderInfo {
    private final String path;
    private final boolean readOnly;
    private final boolean isRemovable;
    private final int storageID;

    public FolderInfo(String path, boolean readOnly, boolean isRemovable, int storageID) {
        this.path = path;
        this.readOnly = readOnly;
        this.isRemovable = isRemovable;
        this.storageID = storageID;
    }

    /**
     * Calculate the free space in kilobytes.
     *
     * @return Number of free kilobytes.
     */
    public long getFreeSpaceKb() {
        try {
            StatFs stat = new StatFs(path);

            long freeBlocks = stat.getFreeBlocksLong();
            long blockSize = stat.getBlockSizeLong();

            // For example, 1000 free blocks of 4096 bytes give 4096000 / 1024 = 4000 KB, and a
            // path StatFs rejects gives 0.
            return freeBlocks * blockSize / 1024;
        }
        catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public String getPath() {
        return path;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
