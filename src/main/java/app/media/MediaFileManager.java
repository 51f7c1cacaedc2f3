package app.media;

import app.html.StringUtils;
import app.scripture.Song;
import app.settings.ProjectSettingsBase;
import app.settings.TextFileIo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's file store: reads text from the packaged assets (or from a file when the path is
 * absolute), plain or gzip-compressed, and writes the app's own files under its files folder.
 */
public class MediaFileManager extends TextFileIo {
    private final Context context;
    private ProjectSettingsBase settings;
    /**
     * Set on each failure and never cleared in this class, so it holds the most recent failure,
     * which may come from an earlier call than the last one.
     */
    private String lastError = null;

    public MediaFileManager(Context context, ProjectSettingsBase settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Replaces the settings that are read later for the app's folder name and for the title.
     */
    public void bind(ProjectSettingsBase settings) {
        this.settings = settings;
    }

    /**
     * A null context counts as not granted rather than throwing.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The context must not be null. No connectivity service and no active network both count as
     * offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Android 10 (API 29) is the first level with the MediaStore RELATIVE_PATH column, which
     * insertIntoMediaStore writes.
     */
    public static boolean supportsScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * An absolute path is a file on the device; any other path is relative to the asset root.
     */
    private InputStream open(String fileName) throws IOException {
        if (fileName.startsWith("/")) {
            return new FileInputStream(fileName);
        }
        return context.getAssets().open(fileName.replace("file:///android_asset/", ""));
    }

    @Override
    public StringBuilder readBuilder(String fileName, boolean compressed) {
        StringBuilder result = null;
        try {
            InputStream stream = open(fileName);
            if (compressed) {
                String text = readGzipText(stream);
                if (text != null) {
                    result = new StringBuilder(text);
                }
            } else {
                try {
                    result = new StringBuilder(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                } finally {
                    // Only the plain branch closes the stream here; the gzip branch hands it to
                    // readGzipText.
                    stream.close();
                }
            }
        } catch (IOException e) {
            lastError = "Could not read file: " + fileName;
        }
        // A gzip read that gives null without throwing still records an error, unless an earlier
        // one is already held.
        if (result == null && lastError == null) {
            lastError = "Could not read file: " + fileName;
        }
        return result;
    }

    @Override
    public String readText(String fileName) {
        StringBuilder builder = readBuilder(fileName, false);
        return builder != null ? builder.toString() : null;
    }

    @Override
    public List readListOf(String fileName, boolean compressed) {
        StringBuilder builder = readBuilder(fileName, compressed);
        return builder != null ? StringUtils.splitLines(builder.toString()) : null;
    }

    /**
     * Names without a dot are read as compressed; an empty name or an unreadable file gives null.
     */
    public String readFileText(String path) {
        return readContent(path);
    }

    public List<String> readAssetLines(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        // An empty path gives null before any read is tried.
        return readListOf(path, isExtensionless(path));
    }

    /**
     * Each line of a song list is "chapter number, tab, song text"; a line without a tab is the
     * text of the song that starts the next chapter.
     */
    public List<Song> loadSongList(String path, boolean secondaryExists) {
        // Never null: an unreadable list gives an empty list.
        List<Song> songs = new ArrayList<>();
        List<String> lines = readAssetLines(path);
        if (lines != null) {
            int chapter = 0;
            for (String line : lines) {
                if (StringUtils.isEmpty(line)) {
                    // Blank lines are skipped without advancing the chapter.
                    continue;
                }
                Song song = new Song();
                int tab = line.indexOf('\t');
                // Only a tab after position 0 counts, so a line that starts with a tab takes the
                // else branch and keeps the tab in its text. Example: "3\tA", "B", "C" give
                // chapters 3, 4 and 5.
                if (tab > 0) {
                    chapter = StringUtils.parseInt(line.substring(0, tab));
                    song.setChapterNumber(chapter);
                    song.setText(line.substring(tab + 1));
                } else {
                    song.setChapterNumber(++chapter);
                    song.setText(line);
                }
                songs.add(song);
            }
        }
        return songs;
    }

    public String getDataDirectory() {
        return context.getFilesDir().getAbsolutePath();
    }

    public String getFilesDirPath() {
        return getDataDirectory();
    }

    public boolean writeFile(String path, String text) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent folders are made first. If that fails, opening the stream throws and
        // false is returned.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing file is overwritten, not appended to.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            lastError = "Could not write file: " + path;
            return false;
        }
    }

    /**
     * History is kept as plain XML, since it is read back with readFileToBuilder.
     */
    public boolean writeHistory(String path, String text) {
        return writeFile(path, text);
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Copies a file into the shared Music collection under the folder name (Android 10 and up)
     * and deletes the original. Null when the copy fails; the original is then kept.
     */
    public Uri moveToMediaStore(String filePath, String folderName) {
        File file = new File(filePath);
        Uri uri = insertIntoMediaStore(file, file.getName(), getMimeType(file.getName()), Environment.DIRECTORY_MUSIC + File.separator + folderName);
        // The original is deleted only after the whole copy has succeeded.
        if (uri != null) {
            file.delete();
        }
        return uri;
    }

    /**
     * The shared folder a file of this name is kept in: Movies for video, Pictures for images, Music otherwise, each
     * with the app's own subfolder.
     */
    public String getMediaDirectory(String mediaFileName) {
        File folder = Environment.getExternalStoragePublicDirectory(getMediaFolder(getMimeType(mediaFileName)));
        return new File(folder, getAppFolderName()).getAbsolutePath();
    }

    /**
     * Copies a file into the shared collection as fileName, keeping the original. The media file
     * name tells the kind of file (video, image or audio). Null when the copy fails.
     */
    public Uri copyToMediaStore(String filePath, String fileName, String mediaFileName) {
        String mimeType = getMimeType(mediaFileName);
        // The kind comes from mediaFileName, not fileName, so the stored name may carry any
        // extension.
        return insertIntoMediaStore(new File(filePath), fileName, mimeType, getMediaFolder(mimeType) + File.separator + getAppFolderName());
    }

    private String getMimeType(String fileName) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown or missing extension counts as audio, so such files go to Music.
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    private static String getMediaFolder(String mimeType) {
        // Video is checked before image. Any other type, audio or not, goes to Music.
        return mimeType.startsWith("video/") ? Environment.DIRECTORY_MOVIES : mimeType.startsWith("image/") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MUSIC;
    }

    private String getAppFolderName() {
        // Without settings the subfolder name is empty, so the relative path ends in a separator.
        return settings != null ? settings.getDefaultName() : "";
    }

    private Uri insertIntoMediaStore(File file, String fileName, String mimeType, String relativePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        ContentResolver resolver = context.getContentResolver();
        // The collection follows the path's top folder, so it matches the folder chosen by
        // getMediaFolder.
        Uri collection = relativePath.startsWith(Environment.DIRECTORY_MOVIES) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : relativePath.startsWith(Environment.DIRECTORY_PICTURES) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The insert creates an empty entry first. Null means the provider refused it.
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            lastError = "Could not add to the MediaStore: " + file.getPath();
            return null;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = resolver.openOutputStream(uri)) {
            // A missing output stream is handled like a failed copy, so the entry is removed.
            if (out == null) {
                throw new IOException("No output stream for " + uri);
            }
            // The file is copied in 8 KiB chunks, so memory use does not grow with the file.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Removes the entry so that no empty or partly written item stays in the collection.
            resolver.delete(uri, null, null);
            lastError = "Could not copy to the MediaStore: " + file.getPath();
            return null;
        }
        return uri;
    }

    /**
     * With no title in the app definition, the app's own label stands as the title.
     */
    public void updateAudioPreference() {
        // An existing title is never overwritten.
        if (settings != null && StringUtils.isEmpty(settings.getStrings().getTitle())) {
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            settings.getStrings().setTitle(label != null ? label.toString() : "");
        }
    }
}
