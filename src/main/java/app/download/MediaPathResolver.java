package app.download;

import app.audio.FilesetVariant;
import app.html.FileChecks;
import app.html.StringUtils;
import app.media.MediaFileManager;
import app.media.compose.AudioFileRequest;
import app.media.compose.AudioPathResolver;
import app.player.ProgressListener;
import app.media2.FileUtils;
import app.settings.ProjectSettingsBase;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;

/**
 * Says where downloaded chapter audio lives: each fileset has its own folder under the app's
 * "audio" folder, named after the audio source's folder, else its fileset id.
 */
public class MediaPathResolver implements AudioPathResolver
{
  private final Context context;

  public MediaPathResolver(Context context, ProjectSettingsBase settings, MediaFileManager fileManager)
  {
    this.context = context;
  }

  public String getFolder(FilesetVariant filesetVariant)
  {
    // An empty title falls back to the fileset id. Example: title "" and id "ABC" give the folder
    // ABC under "audio".
    String folderName = filesetVariant.getTitle();
    if (StringUtils.isEmpty(folderName)) {
      folderName = filesetVariant.getFilesetId();
    }
    return FileUtils.getAppFolderPath(context, folderName, "audio");
  }

  /**
   * The path of the chapter's file when it is in its fileset folder, else "".
   */
  public String getFilePath(SectionList pathInfo)
  {
    String fileName = pathInfo.getMediaItem().getFileName();
    // An item with no file name matches nothing, so the folder itself is never taken as the file.
    if (StringUtils.isEmpty(fileName)) {
      return "";
    }
    String filePath = FileUtils.join(getFolder(pathInfo.getFilesetVariant()), fileName);
    // Returns "" rather than null, unlike findAudio, so callers test for an empty string.
    return FileChecks.fileExists(filePath) ? filePath : "";
  }

  /**
   * The path of the requested file in its fileset folder, or null.
   */
  @Override
  public String findAudio(AudioFileRequest request, ProgressListener listener)
  {
    String fileName = request.getItem().getFileName();
    if (StringUtils.isEmpty(fileName)) {
      // With no file name there is nothing to look up.
      return null;
    }
    String filePath = FileUtils.join(getFolder(request.getVariant()), fileName);
    return FileChecks.fileExists(filePath) ? filePath : null;
  }

  @Override
  public String findVideo(AudioFileRequest request, ProgressListener listener)
  {
    // Videos are looked up exactly like audio, in the same fileset folder.
    return findAudio(request, listener);
  }

  /**
   * The path is a file path, or a content URI for a file moved to the MediaStore.
   */
  public boolean fileExists(String fileName, String path)
  {
    // An empty path never counts as an existing file.
    if (StringUtils.isEmpty(path)) {
      return false;
    }
    // A content URI cannot be checked as a file path, so it is opened for reading to test that it
    // exists.
    if (path.startsWith("content://")) {
      try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(path), "r")) {
        // try-with-resources closes the descriptor. A null descriptor counts as missing.
        return descriptor != null;
      } catch (IOException | SecurityException | IllegalArgumentException e) {
        // Any failure to open, including a missing permission or a malformed URI, counts as the
        // file not existing.
        return false;
      }
    }
    return FileChecks.fileExists(path);
  }
}
