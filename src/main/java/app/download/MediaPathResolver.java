package app.download;

import app.audio.FilesetVariant;
import app.html.FileChecks;
import app.html.StringUtils;
import app.media.MediaFileManager;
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
public class MediaPathResolver
{
  private final Context context;

  public MediaPathResolver(Context context, ProjectSettingsBase settings, MediaFileManager fileManager)
  {
    this.context = context;
  }

  public String getFolder(FilesetVariant filesetVariant)
  {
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
    if (StringUtils.isEmpty(fileName)) {
      return "";
    }
    String filePath = FileUtils.join(getFolder(pathInfo.getFilesetVariant()), fileName);
    return FileChecks.fileExists(filePath) ? filePath : "";
  }

  /**
   * The path is a file path, or a content URI for a file moved to the MediaStore.
   */
  public boolean fileExists(String fileName, String path)
  {
    if (StringUtils.isEmpty(path)) {
      return false;
    }
    if (path.startsWith("content://")) {
      try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(path), "r")) {
        return descriptor != null;
      } catch (IOException | SecurityException | IllegalArgumentException e) {
        return false;
      }
    }
    return FileChecks.fileExists(path);
  }
}
