/*
 * Downloads media files one at a time from a queue, records finished chapter audio in an SQLite
 * table, and builds video and audio clips from chapter text and audio. Enqueuing into an empty
 * queue starts the head item. Depending on its fileset kind, the URL is built directly, reused, or
 * first fetched from a URL service, and the file is then streamed through Retrofit. The body is
 * written on a dedicated handler thread. Completion, failure and every listener event are handed
 * to the main thread, which removes the item and starts the next one. Lookups reconcile table rows
 * with the files still present and delete rows whose files are gone.
 */
package app.download;

import app.calculator.DialogHandle;
import app.calculator.DialogListener;
import app.calculator.DialogListenerDefaults;
import app.calculator.ProgressDialog;

import app.audio.Alignment;
import app.audio.CaptionStyle;
import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.DialogButton;
import app.audio.MediaItem;
import app.audio.ProgressType;
import app.audio.ProgressUnit;
import app.audio.TextEffect;

import app.datamanager.AssistantActivity;

import app.download.base.ChapterDownloadItem;
import app.download.base.DownloaderBase;

import app.export.phrase.PhraseTextBuilder;

import app.html.DownloadItem;
import app.html.DownloadQueue;
import app.html.DownloadStatus;
import app.html.DateUtils;
import app.html.FileChecks;
import app.html.StringUtils;
import app.html.Translator;

import app.json.JsonArray;
import app.json.JsonObject;
import app.json.JsonParser;

import app.fetch.UrlFetcher;

import app.media.DataManager;
import app.media.MediaFileManager;
import app.media.TableUtils;
import app.media.TextDrawer;
import app.media.TextStyler;

import app.media.compose.RetrofitClient;
import app.media.compose.ComposeCallback;
import app.media.compose.LevelType;
import app.media.compose.MediaComposer;

import app.media.encoder.EncoderOptions;
import app.media.encoder.EncodingSpeed;
import app.media.model.ComposeRequest;

import app.media2.FileUtils;
import app.media2.TypefaceSet;
import app.media2.ViewUtils;

import app.notification.DownloadNotifier;

import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.scripture.Segment;
import app.scripture.TextToken;
import app.scripture.VerseList;

import app.storage.StorageLocation;

import app.ui.ModeChangeListener;

import app.video.VideoDownloadItem;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MediaDownloader extends DownloaderBase
{
  private final Context context;
  private final MediaPathResolver storage;
  private final DownloadQueue downloadQueue;
  /**
   * Queue length after the most recent enqueue, and the denominator of the overall notification
   * percentage. clearQueue resets it to zero, and updateProgressNotification then shows nothing
   * until the next enqueue.
   */
  private int totalCount = 0;
  /**
   * Size threshold in bytes. A finished download smaller than this is deleted and handled as a
   * failure in handleDownloadSuccessful.
   */
  private long minFileSize = 512;
  /**
   * Guards restoreDownloads so its table scan and flagging run once per instance, even if that
   * scan threw.
   */
  private boolean audioDownloadsLoaded = false;
  /**
   * Opened lazily by getDatabase on first use and kept open for the life of this object.
   */
  private SQLiteDatabase database;
  private DownloadManager downloadManager;
  /**
   * Replaced by every enqueue call, so events for items queued earlier go to whichever listener
   * was set last.
   */
  private AudioRequestCallback listener;
  /**
   * Bound to the main looper. runOnMainThread posts here when called from the file saver thread or
   * from a network callback thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Background looper on which response bodies are written to disk, keeping file I/O off the main
   * thread.
   */
  private HandlerThread fileSaverThread;
  private Handler fileSaverHandler;

  public MediaDownloader(Context context, BibleSession appController, MediaFileManager fileManager, MediaPathResolver storage)
  {
    super(appController, fileManager);
    this.context = context;
    this.storage = storage;
    downloadQueue = new DownloadQueue();
    // The saver thread starts at construction. cleanup can stop it, and getFileSaverHandler starts
    // a new one when needed.
    initFileSaverThread();
  }

  private String getCreateTableSql()
  {
    // New tables already carry the filesize column, so addFilesizeColumnIfMissing only alters
    // tables created without it.
    return
      "CREATE TABLE audio_downloads (" +
      "id INTEGER PRIMARY KEY, " +
      "bc TEXT, " +
      "book TEXT, " +
      "chapter INTEGER, " +
      "voice TEXT, " +
      "filename TEXT, " +
      "location TEXT, " +
      "date DATETIME," +
      "filesize INTEGER DEFAULT 0);";
  }

  private String translate(String key)
  {
    // Looks up a localized string by key. Callers pass keys such as "Audio_Check_Connection" and
    // "Download_Downloading_Files".
    return Translator.INSTANCE.translate(key);
  }

  private static String translateFormat(String key, Object ...args)
  {
    // The arguments fill the placeholders of the translated pattern, for example the file count in
    // "Download_N_Files_Downloaded".
    return Translator.INSTANCE.format(key, args);
  }

  private Handler getFileSaverHandler()
  {
    // Null after cleanup, so the first save after cleanup starts a fresh thread and handler.
    if (fileSaverHandler == null) {
      initFileSaverThread();
    }
    return fileSaverHandler;
  }

  private void initFileSaverThread()
  {
    // Any earlier thread and handler held in these fields are simply replaced.
    fileSaverThread = new HandlerThread("FileSaverThread");
    fileSaverThread.start();
    fileSaverHandler = new Handler(fileSaverThread.getLooper());
  }

  // ============================================================================
  // Database table methods
  // ============================================================================

  private void addFilesizeColumnIfMissing(SQLiteDatabase db)
  {
    if (TableUtils.tableExists(db, "audio_downloads")) {
      boolean hasFilesizeColumn = false;
      Cursor cursor = db.rawQuery("PRAGMA table_info(audio_downloads);", null);
      if (cursor != null) {
        while (cursor.moveToNext()) {
          String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
          if ("filesize".equals(columnName)) {
            hasFilesizeColumn = true;
            break;
          }
        }
        cursor.close();
      }
      if (!hasFilesizeColumn) {
        Log.i("AB-Media", "Adding filesize column to audio files database");
        // Existing rows get 0 in the new column, which restoreDownloads then loads as their size.
        db.execSQL("ALTER TABLE audio_downloads ADD COLUMN filesize INTEGER DEFAULT 0;");
      }
    }
  }

  private void createTableIfMissing(SQLiteDatabase db)
  {
    // Called before each insert in saveToDatabase. Reads and deletes check tableExists themselves
    // and skip when the table is absent.
    if (!TableUtils.tableExists(db, "audio_downloads")) {
      db.execSQL(getCreateTableSql());
    }
  }

  private void initDatabase(SQLiteDatabase db)
  {
    // Runs once, right after the database is first opened in getDatabase. It only migrates; it
    // creates no table.
    addFilesizeColumnIfMissing(db);
  }

  public boolean isBusy()
  {
    // The active download stays at the head of the queue until it succeeds, is cancelled or fails,
    // so a non-empty queue means work is running or pending.
    return !downloadQueue.isEmpty();
  }

  // ============================================================================
  // Notification
  // ============================================================================

  private void notifyDownloadCancelled(DownloadItem downloadItem)
  {
    // Each notify method captures the current listener in a local, so a setListener call made
    // before the posted runnable runs does not redirect this event.
    if (listener != null) {
      AudioRequestCallback dl = listener;
      runOnMainThread(() -> dl.onCancelled(downloadItem));
    }
  }

  private void notifyDownloadFailed(DownloadItem downloadItem)
  {
    if (listener != null) {
      AudioRequestCallback dl = listener;
      runOnMainThread(() -> dl.onFailed(downloadItem));
    }
  }

  private void notifyDownloadProgress(DownloadItem downloadItem)
  {
    if (listener != null) {
      AudioRequestCallback dl = listener;
      // Sent from notifyProgress each time the integer percentage changes, not just once at the
      // start.
      runOnMainThread(() -> dl.onStarted(downloadItem));
    }
  }

  private void notifyDownloadSucceeded(DownloadItem downloadItem)
  {
    if (listener != null) {
      AudioRequestCallback dl = listener;
      runOnMainThread(() -> dl.onComplete(downloadItem));
    }
  }

  private void notifyUrlFetchFailed(ChapterDownloadItem downloadItem)
  {
    if (listener != null) {
      AudioRequestCallback dl = listener;
      // Sent when fetching a chapter's download URL fails, after fetchAndDownload has cleared the
      // queue and set the error code.
      runOnMainThread(() -> dl.onEventFailed(downloadItem));
    }
  }

  private void notifyDownloadAdded(ChapterDownloadItem downloadItem)
  {
    if (listener != null) {
      AudioRequestCallback dl = listener;
      // Sent from fetchAndDownload when a non-empty local path is resolved for the chapter and it
      // is marked successful without a stream request.
      runOnMainThread(() -> dl.onEventError(downloadItem));
    }
  }

  // ============================================================================
  // Queue management
  // ============================================================================

  public void enqueueDownload(DownloadItem downloadItem, AudioRequestCallback listener)
  {
    // The listener is set before the queue check, so the download started below already reports to
    // it.
    downloadQueue.add(downloadItem);
    setListener(listener);
    onQueueChanged();
    totalCount = downloadQueue.size();
    // A size of 1 means the queue was empty before this add. Otherwise a download is in progress,
    // and its completion handler calls startNextDownload.
    if (downloadQueue.size() == 1) {
      startNextDownload();
    }
  }

  public void enqueueGroup(DownloadQueue queue, AudioRequestCallback listener)
  {
    // The size is taken before addAll so the start check sees whether anything was already
    // running. An empty group added to an empty queue starts nothing.
    int prev = downloadQueue.size();
    downloadQueue.addAll(queue);
    setListener(listener);
    onQueueChanged();
    totalCount = downloadQueue.size();
    if (prev == 0) {
      startNextDownload();
    }
  }

  public DownloadManager getDownloadManager()
  {
    // Created on first request and cached. It stays null when context is null, and cancel paths
    // call remove on the returned value.
    if (downloadManager == null) {
      if (context != null) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
      }
    }
    return downloadManager;
  }

  private void clearQueue()
  {
    // The cached URL of each queued item is dropped before the list is emptied, so a later attempt
    // for those items fetches or builds its URL again.
    for (int i = 0; i < downloadQueue.size(); i++) {
      DownloadItem qi = downloadQueue.get(i);
      if (qi.hasUrl() == true) getAppContainer().clearDownloadUrl(qi.getUrl());
    }
    downloadQueue.clear();
    totalCount = 0;
    onQueueEmpty();
  }

  private void removeFromQueue(DownloadItem downloadItem)
  {
    // The item's cached URL is cleared even when it had none or was not queued, because getUrl is
    // passed through unchecked.
    downloadQueue.remove(downloadItem);
    getAppContainer().clearDownloadUrl(downloadItem.getUrl());
    if (downloadQueue.isEmpty()) {
      onQueueEmpty();
    }
  }

  public DownloadQueue getQueue()
  {
    return downloadQueue;
  }

  private void onQueueChanged()
  {

  }

  private void onQueueEmpty()
  {

  }

  // ============================================================================
  // Download workflow
  // ============================================================================

  private void startNextDownload()
  {
    // The head item is read, not removed. It leaves the queue only in handleDownloadSuccessful,
    // cancelDownload, clearQueue or the fetch-success branch of fetchAndDownload.
    DownloadItem downloadItem = getCurrentDownload();
    if (downloadItem != null) {
      String downloadItemDescription = describeDownload(downloadItem);
      Log.i("AB-Media", "*** DOWNLOAD MEDIA FILE: " + downloadItemDescription + " ***");
      FilesetVariant filesetVariant = resolveMediaSource(downloadItem);
      // Refreshes the notification before any request, so the text names the item now starting.
      updateProgressNotification(downloadItem);
      // DOWNLOAD builds the URL from the fileset and file name and streams it. FCBH may first ask
      // the URL service. Any other kind makes no request here.
      switch (filesetVariant.getKind()) {
        case DOWNLOAD:
          downloadItem.setUrl(getDownloadUrl(filesetVariant, downloadItem.getFileName()));
          requestFile(downloadItem);
          break;
        case FCBH:
          // Here an item that already has a URL without "Expires=" is streamed directly. Otherwise
          // its URL is fetched from the service first.
          if (needsFreshUrl(downloadItem)) {
            requestFile(downloadItem);
            return;
          }
          fetchAndDownload((ChapterDownloadItem) downloadItem);
          break;
        default:
          break;
      }
    }
  }

  private DownloadItem getCurrentDownload()
  {
    // The active download is always index 0 of the queue.
    if (!downloadQueue.isEmpty()) return downloadQueue.get(0);
    return null;
  }

  public void fetchDownloadUrl(ChapterDownloadItem downloadItem, final ModeChangeListener listener)
  {
    // Marks the item as fetching, then asks the URL service for the chapter's file path. The
    // result goes to listener.onItemRemoved on success and listener.onItemAdded on any failure.
    FilesetVariant filesetVariant = resolveMediaSource(downloadItem);
    downloadItem.setStatus(DownloadStatus.FETCHING_DOWNLOAD_LOCATION);
    // The audio source's "address" is the URL service, its "key" the fileset key and its
    // "dam-id" the voice.
    String schemeName = filesetVariant.getDescription();
    String scriptName = filesetVariant.getVersion();
    UrlFetcher urlFetcher = new UrlFetcher(scriptName, schemeName, true);
    final String voice = filesetVariant.getNote();
    final BookDocument bookDocument = downloadItem.getBook();
    final String book = bookDocument.getBookCode();
    final int chapter = downloadItem.getChapter();
    String message = "Fetching download URL from server: " + describeDownload(downloadItem);
    Log.i("AB-Media", message);
    Callback callback = new Callback()
    {
      @Override
      public void onResponse(Call call, Response response)
      {
        // Only 200 leads to parsing. 403 and every other code are just logged and fall through to
        // the failure callback below.
        int responseStatus = response.code();
        boolean success = false;
        String message;
        switch (responseStatus) {
          case 200:
            success = parseResponse(response);
            break;
          case 403:
            message = "Permission denied for '" + voice + ":" + book + " " + chapter + "' from server.";
            Log.e("AB-Media", message);
            break;
          default:
            message = "Error retrieving URL for '" + voice + ":" + book + " " + chapter + "' from server.";
            Log.e("AB-Media", message);
            break;
        }
        // success stays false unless parseResponse found a non-empty path, which already called
        // handleUrl and the success callback.
        if (!success) {
          if (listener != null) listener.onItemAdded(downloadItem);
        }
      }

      @Override
      public void onFailure(Call call, Throwable error)
      {
        String message = "Error retrieving URL for '" + voice + ":" + book + " " + chapter + "' from server. Error: " + error.getMessage();
        Log.e("AB-Media", message);
        if (listener != null) listener.onItemAdded(downloadItem);
      }

      private boolean parseResponse(Response response)
      {
        // Retrieve the path to the download file.
        try (ResponseBody body = (ResponseBody) response.body()) {
          if (body == null) {
            String message = "Response body is null";
            Log.e("AB-Media", message);
            return false;
          }
          // Expected shape: an object with a "data" array whose first element has a non-empty
          // "path" string, which is taken as the download URL.
          String json = body.string();
          JsonParser jsonParser = new JsonParser();
          JsonObject jsonObject = jsonParser.parse(json);
          if (jsonObject == null) {
            // The root object isn't available.
            String message = "Failed to parse JSON";
            Log.e("AB-Media", message);
            return false; // finally will close body
          }
          // Get the array of data elements.
          JsonArray dataList = jsonObject.getArray("data");
          if (dataList == null || dataList.isEmpty()) {
            // The array of data elements isn't available.
            String message = "Failed to get 'data' array of elements in JSON";
            Log.e("AB-Media", message);
            return false; // finally will close body
          }
          // Only the path of the first element is used.
          JsonObject data1 = dataList.getObject(0);
          String path = data1.getString("path");
          path = StringUtils.nullToEmpty(path);
          if (StringUtils.isEmpty(path)) {
            // The path isn't available.
            String message = "Failed to get 'path' property of element in JSON";
            Log.e("AB-Media", message);
            return false; // finally will close body
          }
          handleUrl(path);
          return true; // finally will close body
        } catch (IOException e) {
          String message = "Exception while getting body as string: " + e.getMessage();
          Log.e("AB-Media", message);
          message = Log.getStackTraceString(e);
          Log.e("AB-Media", message);
          return false;
        }
      }

      private void handleUrl(String url)
      {
        // We got the download URL and know the file name.
        String fileName = StringUtils.getFileNameFromUrl(url);
        FetchTracker fetchTracker = getFetchTracker();
        // The fetched file name and URL are written onto the chapter's main media item, so later
        // path lookups and the fetch tracker use the server's name.
        Segment articleStore = bookDocument.getSectionByNumber(chapter);
        if (articleStore != null) {
          MediaItem mediaItem = articleStore.getMain();
          mediaItem.setFileName(fileName);
          mediaItem.setCategory(url);
          fetchTracker.addFileName(downloadItem.getDocument(), bookDocument, chapter, mediaItem.getFileName());
        }
        // Saved even when the chapter has no segment and nothing was added to the tracker.
        fetchTracker.save();
        String message = "Retrieved download URL from server: " + describeDownload(downloadItem);
        Log.i("AB-Media", message);
        if (listener != null) listener.onItemRemoved(downloadItem);
      }
    };
    // The choice of endpoint depends only on isProtected for this fileset. Both endpoints report
    // through the same callback.
    if (isProtected(filesetVariant)) {
      urlFetcher.fetchProtectedUrl(voice, book, chapter, callback);
    } else {
      urlFetcher.fetchUrl(voice, book, chapter, callback);
    }
  }

  private void fetchAndDownload(ChapterDownloadItem downloadItem)
  {
    // Adapts the URL fetch result to the queue. A failed fetch ends the whole batch, and a
    // successful fetch either completes the chapter from a resolved local path or streams it.
    ModeChangeListener listener = new ModeChangeListener()
    {
      @Override
      public void onItemAdded(ChapterDownloadItem downloadItem)
      {
        // Clearing the queue means no further items start after this failure. The error code is
        // set on the item before listeners hear of it.
        downloadItem.setStatus(DownloadStatus.DOWNLOAD_FAILED);
        clearQueue();
        downloadItem.setErrorCode(2200);
        notifyUrlFetchFailed(downloadItem);
      }

      @Override
      public void onItemRemoved(ChapterDownloadItem downloadItem)
      {
        // If storage yields a non-empty path, the item is marked successful and the next queued
        // item starts. An empty path means the file must still be streamed.
        SectionList pathInfo = createPathInfo(downloadItem);
        // Return the path of the local file.
        String localFilePath = resolveAndStoreFile(downloadItem, pathInfo);
        MediaItem mediaItem = downloadItem.getMediaItem();
        mediaItem.setUrl(localFilePath);
        mediaItem.setFlagged(StringUtils.isNotEmpty(localFilePath));
        if (mediaItem.isFlagged()) {
          downloadItem.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
          removeFromQueue(downloadItem);
          notifyDownloadAdded(downloadItem);
          startNextDownload();
        } else {
          requestFile(downloadItem);
        }
      }
    };
    fetchDownloadUrl(downloadItem, listener);
  }

  private boolean needsFreshUrl(DownloadItem downloadItem)
  {
    // True when the item already has a URL that does not contain "Expires=". startNextDownload
    // then streams it without asking the service again.
    return downloadItem.hasUrl() && !isUrlExpired(downloadItem.getUrl());
  }

  private void requestFile(DownloadItem downloadItem)
  {
    enqueueFileRequest(downloadItem);
  }

  private void enqueueFileRequest(DownloadItem downloadItem)
  {
    String url = downloadItem.getUrl();
    // The call runs asynchronously. FileDownloadCallback receives the response and carries the
    // item, so each request finishes the item it was made for.
    Call<ResponseBody> call = RetrofitClient.createAudioService().downloadStream(url);
    call.enqueue(new FileDownloadCallback(this, downloadItem));
  }

  private void handleDownloadSuccessful(DownloadItem downloadItem)
  {
    Log.i("AB-Media", "Download successful: " + downloadItem.getFileName());
    // Status and progress are set before the notification so the last-item check there sees 100.
    downloadItem.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
    downloadItem.setProgress(100);
    // This runs while the item is still queued, so for the final item the queue size is still 1
    // and the "downloaded" text is shown. After removal the size would be 0.
    updateProgressNotification(downloadItem);
    removeFromQueue(downloadItem);
    String filePath = getDownloadFilePath(downloadItem);
    long fileSize = FileChecks.getFileSize(filePath);
    // For example, a 300-byte body with minFileSize 512 is deleted and reported as a connection
    // error. The failure path then clears the rest of the queue.
    if (fileSize < getMinFileSize()) {
      Log.e("AB-Media", "Downloaded file too small: " + downloadItem.getFileName());
      Log.e("AB-Media", "Deleted file: " + downloadItem.getFileName());
      downloadItem.setError(translate("Audio_Check_Connection"));
      FileChecks.delete(filePath);
      handleDownloadFailed(downloadItem);
    } else {
      // With scoped storage, the media storage decides whether the file moves into the MediaStore.
      // When it moves, filePath becomes the path resolved from the new Uri, and that is what gets
      // recorded.
      if (MediaFileManager.supportsScopedStorage()) {
        StorageLocation location = getSession().getApp().getStorageForMedia(filePath);
        if (location == StorageLocation.MEDIA_STORE) {
          Log.i("AB-Media", "Moving downloaded file to MediaStore: " + downloadItem.getFileName());
          // Move the downloaded file to the MediaStore.
          String folderName = getStoreFolder(downloadItem);
          Uri uri = getFileStorage().moveToMediaStore(filePath, folderName);
          filePath = FileUtils.getPathFromUri(getContext(), uri);
        } else {
          Log.i("AB-Media", "Downloaded file will not be moved to the MediaStore: " + downloadItem.getFileName());
          Log.i("AB-Media", "Keep downloaded file in app-specific data folder: " + FileChecks.getParent(filePath));
        }
      } else {
        Log.i("AB-Media", "Downloaded file in folder: " + FileChecks.getParent(filePath));
      }
      // Only chapter items update a media item and write a database row. Other items only notify
      // success.
      if (downloadItem instanceof ChapterDownloadItem) {
        ChapterDownloadItem chapterItem = (ChapterDownloadItem) downloadItem;
        MediaItem mediaItem = chapterItem.getMediaItem();
        mediaItem.setUrl(filePath);
        mediaItem.setSize(fileSize);
        mediaItem.setFlagged(true);
        LookupOptions reference = buildDownloadRecord(chapterItem);
        saveToDatabase(reference, mediaItem);
      }
      notifyDownloadSucceeded(downloadItem);
    }
    // Also reached after a too-small file. The failure path has emptied the queue by then, so
    // nothing starts.
    startNextDownload();
  }

  private void handleDownloadFailed(DownloadItem downloadItem)
  {
    downloadItem.setStatus(DownloadStatus.DOWNLOAD_FAILED);
    Log.i("AB-Media", "Download failed: " + downloadItem.getFileName());
    Log.i("AB-Media", "Download failure: " + downloadItem.getError());
    // One failure cancels every queued download and clears their cached URLs, and its progress
    // notification goes.
    clearQueue();
    // The notification is hidden on the main thread, because failures also arrive from network
    // callback threads.
    runOnMainThread(getNotifier()::hideDownloadProgress);
    notifyDownloadFailed(downloadItem);
  }

  private void updateProgressNotification(DownloadItem downloadItem)
  {
    // Zero after clearQueue, so progress reports arriving after the queue was cleared do not bring
    // the notification back.
    if (totalCount > 0) {
      DownloadNotifier notifier = getNotifier();
      // The final item reaches 100 while it is still the only queued entry. That case shows a
      // completion message with 100 instead of a running percentage.
      boolean lastDownloadDone = downloadQueue.size() == 1 && downloadItem.getProgress() == 100;
      String totalTitle = translate("Download_Downloading_Files");
      if (lastDownloadDone) {
        String description;
        // A single-item batch names the book and chapter for chapter items, or a generic text
        // otherwise. Larger batches show the count.
        if (totalCount == 1) {
          if (downloadItem instanceof ChapterDownloadItem) {
            description = replaceBookAndChapter(translate("Download_Book_Chapter_File_Downloaded"), (ChapterDownloadItem) downloadItem);
          } else {
            description = translate("Download_File_Downloaded");
          }
        } else {
          description = translateFormat("Download_N_Files_Downloaded", totalCount);
        }
        String done = description;
        runOnMainThread(() -> notifier.showDownloadProgress(totalTitle, done, 100));
        return;
      }
      // Finished items count whole and the active item a fraction. With 4 queued and the second at
      // 50%, the queue size is 3, so 1*100/4 = 25 plus (int)(50/4.0) = 12 gives 37.
      int progress = (totalCount - downloadQueue.size()) * 100 / totalCount + (int) (downloadItem.getProgress() / (double) totalCount);
      String text = getNotificationText(downloadItem);
      // The notification is built on the main thread, as the file saver thread reports progress.
      runOnMainThread(() -> notifier.showDownloadProgress(totalTitle, text, progress));
    }
  }

  private static String replaceBookAndChapter(String text, ChapterDownloadItem downloadItem)
  {
    // "%book" becomes the book's name. For a book with one chapter, " %chapter" with its leading
    // space is removed, so the text reads "Jude" rather than "Jude 1".
    text = text.replaceAll("%book", downloadItem.getBook().getBookName());
    if (downloadItem.getBook().getChapterCount() == 1) {
      text = text.replaceAll(" %chapter", "");
    } else {
      text = text.replaceAll("%chapter", Integer.toString(downloadItem.getChapter()));
    }
    return text;
  }

  // ============================================================================
  // File management
  // ============================================================================

  private String getDownloadDirectory(DownloadItem downloadItem)
  {
    // The folder depends on the item's fileset and is created if missing, so both the writer and
    // the size check use an existing directory.
    FilesetVariant filesetVariant = resolveMediaSource(downloadItem);
    String folder = getStorage().getFolder(filesetVariant);
    FileChecks.createFolder(folder);
    return folder;
  }

  private String getDownloadFilePath(DownloadItem downloadItem)
  {
    String directory = getDownloadDirectory(downloadItem);
    String fileName = downloadItem.getFileName();
    // Must match the file written by saveResponseBodyToFile, which builds the same folder and file
    // name.
    String filePath = FileUtils.join(directory, fileName);
    return filePath;
  }

  private SectionList createPathInfo(ChapterDownloadItem downloadItem)
  {
    FilesetVariant filesetVariant = resolveMediaSource(downloadItem);
    // Bundles the book, fileset and media item so storage can derive the chapter's file path. Its
    // saved flag keeps resolveAndStoreFile from inserting twice.
    SectionList pathInfo = new SectionList(downloadItem.getBook(), filesetVariant, downloadItem.getMediaItem());
    return pathInfo;
  }

  private LookupOptions buildDownloadRecord(ChapterDownloadItem downloadItem)
  {
    // The key used for every database row: collection code, book code and chapter number.
    return new LookupOptions(downloadItem.getDocument().getBookCode(), downloadItem.getBook().getBookCode(), downloadItem.getChapter());
  }

  private FilesetVariant resolveMediaSource(DownloadItem downloadItem)
  {
    // Every download looks up its fileset through the page layout by fileset id. The kind, folder
    // and URL all derive from that result.
    FilesetVariant filesetVariant = getSession().getApp().getPageLayout().findByFilesetId(downloadItem.getFilesetId());
    return filesetVariant;
  }

  private String getStoreFolder(DownloadItem downloadItem)
  {
    // The folder in which the file will be stored.
    String name = getSession().getDefaultName();
    return name;
  }

  private void saveResponseBodyToFile(ResponseBody body, DownloadItem downloadItem, final LevelType listener)
  {
    // Runs on the file saver thread, reading in 4096-byte chunks. Progress goes to notifyProgress,
    // and completion or an IOException goes to the listener, which hands off to the main thread.
    String folder = getDownloadDirectory(downloadItem);
    String fileName = downloadItem.getFileName();
    File destinationFile = new File(folder, fileName);
    try (InputStream inputStream = body.byteStream();
         FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
      byte[] buffer = new byte[4096];
      int bytesRead;
      long totalBytesRead = 0;
      long fileSize = body.contentLength();
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
        totalBytesRead += bytesRead;
        // Cancellation is checked after each 4096-byte chunk, so a cancelled item stops writing
        // (its partial file is deleted below), and onComplete is not called for it.
        if (downloadItem.isCancelled() == false) {
          // For example, 4096 of 10000 bytes read gives 100*4096/10000 = 40. A notification is
          // sent only when this integer changes from the stored value.
          int percent = (int) (100L * totalBytesRead / fileSize);
          if (downloadItem.getProgress() != percent) {
            downloadItem.setProgress(percent);
            notifyProgress(downloadItem);
          }
        } else {
          break;
        }
      }
      // A cancelled item gets neither onComplete nor onError, so it is not finished twice.
      // cancelDownload has already removed it and started the next item.
      if (downloadItem.isCancelled() == false && listener != null) {
        listener.onComplete(downloadItem);
      }
    } catch (IOException e) {
      // Any partial file is left in place here. The failure handler on the main thread clears the
      // queue.
      Log.e("AB-Media", "Error saving file: " + e.getMessage());
      if (listener != null) {
        listener.onError(downloadItem);
      }
    }
    // Posted after the progress updates this thread posted, so the notification goes for good.
    if (downloadItem.isCancelled()) {
      destinationFile.delete();
      runOnMainThread(getNotifier()::hideDownloadProgress);
    }
  }

  public String getTempMediaPath(String fileName)
  {
    // Falls back to internal files storage when external app storage is unavailable. The result is
    // <base>/temp/media/<fileName>.
    File externalAppDataFolder = getContext().getExternalFilesDir(null);
    File folder = externalAppDataFolder != null ? externalAppDataFolder : getContext().getFilesDir();
    String folderPath = folder.getAbsolutePath();
    String tempMediaPath = FileUtils.join(FileUtils.joinAll(folderPath, "temp", "media"), fileName);
    return tempMediaPath;
  }

  @Override
  public String getMediaFolder(String folderName)
  {
    // Places the named folder under the app's "audio" area, as FileUtils builds it.
    return FileUtils.getAppFolderPath(getContext(), folderName, "audio");
  }

  // ============================================================================
  // Database operations (file tracking)
  // ============================================================================

  public void saveToDatabase(LookupOptions reference, MediaItem mediaItem)
  {
    // The location is the media item's URL, which is a file path or content Uri set by the caller.
    // The size is read from it only when the item has none yet.
    String fileName = mediaItem.getFileName();
    String location = mediaItem.getUrl();
    if (mediaItem.hasSize() == false) {
      // Set the file size before storing the path info into the database.
      long fileSize = FileChecks.getFileSize(location);
      mediaItem.setSize(fileSize);
    }
    Log.i("AB-Media", "Saving to audio downloads database: " + fileName + ", " + location + " (" + StringUtils.formatFileSize(mediaItem.getSize()) + ")");
    try {
      SQLiteDatabase db = getDatabase();
      if (db != null) {
        // The table is created lazily here, since initDatabase only adds a missing column.
        createTableIfMissing(db);
        ContentValues values = new ContentValues();
        values.put("bc", reference.getCollectionId());
        values.put("book", reference.getBookCode());
        values.put("chapter", reference.getChapter());
        values.put("filename", fileName);
        values.put("location", location);
        Date now = DateUtils.now();
        String dateStr = formatDate(now);
        values.put("date", dateStr);
        values.put("filesize", mediaItem.getSize());
        // Each call inserts a new row with no uniqueness check. Several rows can share a chapter,
        // and findDownloadedAudio reads the first one returned.
        db.insert("audio_downloads", null, values);
      }
    } catch (Exception e) {
      // Database errors are logged and swallowed, so a download still counts as successful without
      // its row.
      Log.e("AB-Media", "Failed to save to audio downloads database: " + (e.getMessage() != null ? e.getMessage() : ""));
    }
  }

  public void deleteFromDatabase(LookupOptions reference)
  {
    try {
      SQLiteDatabase db = getDatabase();
      if (db != null) {
        if (TableUtils.tableExists(db, "audio_downloads") == true) {
          String sql =
            "DELETE FROM audio_downloads" +
            " WHERE bc = ?" +
            " AND book = ?" +
            " AND chapter = ?";
          // Removes every row for the chapter, including duplicates left by repeated inserts.
          db.execSQL(sql, new Object[] { reference.getCollectionId(), reference.getBookCode(), reference.getChapter() });
          Log.i("AB-Media", "Deleted from audio downloads database: " + reference.getRefString());
        }
      }
    } catch (Exception e) {
      String error = "Failed to delete from audio downloads database: " + (e.getMessage() != null ? e.getMessage() : "");
      Log.e("AB-Media", error);
    }
  }

  public void restoreDownloads()
  {
    // Applies every stored row to its chapter's media item and collects rows whose file is
    // missing. After closing the cursor, it deletes those rows in batches and finally flags
    // asset-backed chapters.
    if (audioDownloadsLoaded == false) {
      BibleSession appController = getSession();
      try {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
          if (TableUtils.tableExists(db, "audio_downloads")) {
            Cursor cursor = db.rawQuery("SELECT * FROM audio_downloads", null);
            List<Integer> downloadsToDelete = new ArrayList<>();
            // moveToFirst is only called when there are rows, because the do/while reads the
            // current row before it advances.
            if (cursor.getCount() > 0) {
              cursor.moveToFirst();
              do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                String bc = cursor.getString(cursor.getColumnIndexOrThrow("bc"));
                String book = cursor.getString(cursor.getColumnIndexOrThrow("book"));
                String chapterLabel = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                long filesize = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));
                // Rows whose collection, book or chapter no longer resolves are still checked
                // here, and are deleted if their file is missing.
                boolean fileFound = fileExists(fileName, location);
                Document document = appController.findBookByCode(bc);
                BookDocument bookDocument = document != null ? document.findEntry(book) : null;
                if (bookDocument != null) {
                  // The chapter is read as text and parsed, and the number selects the segment
                  // whose main media item takes the row's data.
                  int chapter = StringUtils.parseInt(chapterLabel);
                  Segment segment = bookDocument.getSectionByNumber(chapter);
                  if (segment != null) {
                    MediaItem mediaItem = segment.getMain();
                    if (fileFound == true) {
                      mediaItem.setFlagged(true);
                      mediaItem.setFileName(fileName);
                      mediaItem.setUrl(location);
                      mediaItem.setSize(filesize);
                      mediaItem.setDateString(date);
                    } else {
                      // A row pointing at a missing file leaves its chapter unflagged, with no URL
                      // and its state reset.
                      mediaItem.setFlagged(false);
                      mediaItem.setUrl(null);
                      mediaItem.reset();
                    }
                  }
                }
                if (fileFound == false) {
                  downloadsToDelete.add(id);
                }
              } while (cursor.moveToNext());
            }
            cursor.close();
            // Deletion runs after cursor.close(), so rows are not removed while the cursor is
            // still open over the table.
            deleteRowsById(db, downloadsToDelete);
          } else {
            Log.i("AB-Media", "Audio downloads database table not found");
          }
        }
      } catch (Exception e) {
        String error = "Failed to read audio downloads database: " + (e.getMessage() != null ? e.getMessage() : "");
        Log.e("AB-Media", error);
      }
      // Mark the audio of every chapter whose fileset comes from the app's assets as downloaded.
      List<Document> documents = appController.getBooks();
      for (Document document : documents) {
        ArrayList<BookDocument> bookDocuments = document.getEntries();
        for (BookDocument bookDocument : bookDocuments) {
          List<Segment> articleStores = bookDocument.getSections();
          for (Segment segment : articleStores) {
            MediaItem mediaItem = segment.getMain();
            FilesetVariant filesetVariant = appController.findMedia(mediaItem);
            if (filesetVariant != null) {
              if (filesetVariant.getKind() == FilesetKind.ASSETS) {
                mediaItem.setFlagged(true);
              }
            }
          }
        }
      }
      // Set unconditionally, so a failed read is not retried on a later call.
      audioDownloadsLoaded = true;
    }
  }

  public LocalAudio findDownloadedAudio(LookupOptions reference)
  {
    // Returns the first matching row's file only if it still exists. Otherwise every row for the
    // chapter is deleted and null is returned.
    LocalAudio downloadedAudio = null;
    try {
      SQLiteDatabase db = getDatabase();
      if (db != null) {
        if (TableUtils.tableExists(db, "audio_downloads") == true) {
          String sql =
            "SELECT * FROM audio_downloads" +
            " WHERE bc = ?" +
            " AND book = ?" +
            " AND chapter = ?";
          // The chapter is bound as text. The column's INTEGER affinity converts a numeric string,
          // so "3" matches a stored 3.
          Cursor cursor = db.rawQuery(sql, new String[] { reference.getCollectionId(), reference.getBookCode(), String.valueOf(reference.getChapter()) });
          String entry = reference.getRefString();
          if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String fileName = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
            String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
            // The cursor is closed before deleteFromDatabase may run on the same table.
            cursor.close();
            Log.i("AB-Media", "Audio download found in database: " + entry + " - " + fileName + ", " + location);
            if (fileExists(fileName, location)) {
              downloadedAudio = new LocalAudio(fileName, location);
              Log.i("AB-Media", "Audio file found on device: " + fileName);
            } else {
              Log.i("AB-Media", "Audio file not found on device. It might have been deleted: " + fileName);
              deleteFromDatabase(reference);
            }
          } else {
            Log.i("AB-Media", "Audio download not found in database: " + entry);
            cursor.close();
          }
        } else {
          Log.i("AB-Media", "Audio downloads database table not found");
        }
      }
    } catch (Exception e) {
      String error = "Failed to read audio downloads database: " + (e.getMessage() != null ? e.getMessage() : "");
      Log.e("AB-Media", error);
    }
    return downloadedAudio;
  }

  private SQLiteDatabase getDatabase()
  {
    if (database == null) {
      // The local shadows the field. It is assigned to the field before initDatabase, so the
      // migration runs once per opened database.
      SQLiteDatabase database = getDatabaseOpener().openWritableDatabase();
      this.database = database;
      initDatabase(database);
    }
    return database;
  }

  private DataManager getDatabaseOpener()
  {
    // Requires the context passed to the constructor to be an AssistantActivity, or this cast
    // throws ClassCastException.
    return ((AssistantActivity) getContext()).getDataManager();
  }

  // ============================================================================
  // Cancellation and deletion workflow
  // ============================================================================

  public void cancelDownload(DownloadItem downloadItem)
  {
    Log.i("AB-Media", "Cancel download: " + describeDownload(downloadItem));
    // Items handed to the system DownloadManager are removed there too. Streamed items stop
    // through the isCancelled check in the save loop.
    if (downloadItem.usesDownloadManager() == true) {
      getDownloadManager().remove(downloadItem.getDownloadId());
    }
    downloadItem.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
    // Checked before removal. Only cancelling the head of the queue starts the next item;
    // cancelling a pending one leaves the active download running.
    boolean wasActive = downloadItem == getCurrentDownload();
    removeFromQueue(downloadItem);
    notifyDownloadCancelled(downloadItem);
    if (wasActive) {
      startNextDownload();
    }
  }

  public void cancelAll()
  {
    // Only the head item gets the cancelled status, so the save loop stops writing it. Pending
    // items are just dropped with their cached URLs.
    if (!downloadQueue.isEmpty()) {
      Log.i("AB-Media", "Cancel all downloads");
      DownloadItem downloadItem = getCurrentDownload();
      if (downloadItem != null) {
        downloadItem.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
        if (downloadItem.usesDownloadManager() == true) {
          getDownloadManager().remove(downloadItem.getDownloadId());
        }
      }
      clearQueue();
      // One cancellation event is sent, for the head item only.
      notifyDownloadCancelled(downloadItem);
    }
  }

  public boolean deleteDownloadedFile(MediaItem mediaItem, LookupOptions reference)
  {
    boolean success = false;
    // ensureFileAvailable also finds files recorded only in the database, so its URL is set before
    // deletion.
    if (ensureFileAvailable(mediaItem, reference)) {
      // The file was found. Delete it.
      String filePath = mediaItem.getUrl();
      // MediaStore entries are deleted through the ContentResolver, and plain paths through
      // FileChecks.
      if (filePath.startsWith("content://")) {
        Uri uri = Uri.parse(filePath);
        ContentResolver contentResolver = getContext().getContentResolver();
        try {
          int rowsDeleted = contentResolver.delete(uri, null, null);
          if (rowsDeleted > 0) {
            success = true;
            Log.i("AB-Media", "Deleted file from MediaStore: " + filePath);
          } else {
            // Zero deleted rows still counts as success, so the database row and flag are cleared
            // even when the entry was already gone.
            success = true;
            Log.d("AB-Media", "No rows were deleted from MediaStore");
          }
        } catch (SecurityException e) {
          success = false;
          Log.e("AB-Media", "Failed to delete file from MediaStore: " + e.getMessage());
        }
      } else {
        success = FileChecks.delete(filePath);
        if (success) {
          Log.i("AB-Media", "Deleted file from device: " + filePath);
        } else {
          Log.e("AB-Media", "Failed to delete file from device: " + filePath);
        }
      }
      if (success) {
        // Runs only after a successful delete. A failed delete keeps the row and the flag, so the
        // file stays recorded.
        deleteFromDatabase(reference);
        mediaItem.setFlagged(false);
        mediaItem.setUrl("");
        success = true;
      }
    }
    return success;
  }

  public static void deleteRowsById(SQLiteDatabase db, List<Integer> rowIds)
  {
    // Deletes in groups of at most 20 IDs. 45 IDs give batches of 20, 20 and 5, each with its own
    // statement and transaction. An empty list runs nothing.
    final int BATCH_SIZE = 20;
    for (int i = 0; i < rowIds.size(); i += BATCH_SIZE) {
      // Get a sublist of IDs for the current batch
      List<Integer> batchIds = rowIds.subList(i, Math.min(i + BATCH_SIZE, rowIds.size()));

      // Construct the SQL DELETE statement for the current batch
      StringBuilder sqlBuilder = new StringBuilder("DELETE FROM audio_downloads WHERE id IN (");
      // Produces one "?" per ID, such as "(?,?,?)" for three IDs, so the values are bound rather
      // than concatenated into the SQL.
      for (int j = 0; j < batchIds.size(); j++) {
        if (j > 0) {
          sqlBuilder.append(",");
        }
        sqlBuilder.append("?");
      }
      sqlBuilder.append(")");

      String sql = sqlBuilder.toString();

      // Bind the IDs to the SQL statement
      db.beginTransaction();
      try {
        try (SQLiteStatement statement = db.compileStatement(sql)) {
          for (int j = 0; j < batchIds.size(); j++) {
            // SQLite parameters are 1-based, so the j-th ID binds to index j + 1.
            statement.bindLong(j + 1, batchIds.get(j));
          }
          statement.executeUpdateDelete();
        }
        db.setTransactionSuccessful();
        Log.d("AB-Media", batchIds.size() + " rows deleted.");
      } finally {
        // Without setTransactionSuccessful, for example when the statement throws, endTransaction
        // rolls the batch back and the exception propagates.
        db.endTransaction();
      }
    }
  }

  @Override
  public String getAudioFilePath(BookDocument document, FilesetVariant filesetVariant, String textVersion)
  {
    // Builds a throwaway media item whose file name is textVersion, so storage computes the path
    // this fileset would use without touching the chapter's own item.
    MediaItem mediaItem = new MediaItem();
    mediaItem.setFilesetId(filesetVariant.getFilesetId());
    mediaItem.setFileName(textVersion);
    SectionList sectionList = new SectionList(document, filesetVariant, mediaItem);
    return storage.getFilePath(sectionList);
  }

  public String resolveAndStoreFile(ChapterDownloadItem downloadItem, SectionList pathInfo)
  {
    // When the path is non-empty and not yet saved, the chapter's media item takes the path and a
    // database row is inserted. The saved flag stops a second insert for the same path info.
    String filePath = storage.getFilePath(pathInfo);
    if (StringUtils.isNotEmpty(filePath) && !pathInfo.isSaved()) {
      LookupOptions reference = buildDownloadRecord(downloadItem);
      downloadItem.getMediaItem().setUrl(filePath);
      saveToDatabase(reference, downloadItem.getMediaItem());
      pathInfo.setSaved(true);
    }
    return filePath;
  }

  // The name of the chapter's downloaded audio file as recorded in the downloads database; null
  // when the chapter was not downloaded (or its file is gone).
  public String resolveName(Document collection, Binding location)
  {
    LocalAudio localAudio = findDownloadedAudio(new LookupOptions(collection.getBookCode(), location.getBook().getBookCode(), location.getChapter().getOffset()));
    return (localAudio != null) ? localAudio.getFileName() : null;
  }

  // Before a chapter is shown, checks whether its audio was downloaded, so playback uses the
  // local file when there is one. Audio in the app's assets is not a download (restoreDownloads
  // marks it downloaded), as for locateAudioFile.
  public void preload(BookDocument book, Chapter chapter)
  {
    Segment segment = book.getActiveSection(chapter);
    Document collection = getSession().findBookContainingChapter(book);
    FilesetVariant variant = segment != null && segment.getMain() != null ? getSession().findMedia(segment.getMain()) : null;
    if (variant != null && variant.getKind() != FilesetKind.ASSETS && collection != null) {
      ensureFileAvailable(segment.getMain(), new LookupOptions(collection.getBookCode(), book.getBookCode(), chapter.getOffset()));
    }
  }

  public boolean ensureFileAvailable(MediaItem mediaItem, LookupOptions reference)
  {
    boolean success = false;
    // A flagged item is trusted only if its file still exists. If it does not, the item is
    // unflagged and its chapter's rows are deleted.
    if (mediaItem.isFlagged() == true) {
      success = fileExists(mediaItem.getFileName(), mediaItem.getUrl());
      mediaItem.setFlagged(success);
      if (success == false) {
        Log.i("AB-Media", "Audio file no longer available. It may have been deleted.");
        deleteFromDatabase(reference);
      }
    }
    // After a deletion above, this lookup finds no rows for the reference, so a flagged item whose
    // file vanished returns false. Unflagged items can be recovered from a row.
    if (success == false) {
      // See if we can find the file in the database.
      LocalAudio localAudio = findDownloadedAudio(reference);
      if (localAudio != null) {
        success = true;
        mediaItem.setFlagged(true);
        mediaItem.setUrl(localAudio.getLocation());
      }
    }
    return success;
  }

  // ============================================================================
  // Utilities
  // ============================================================================

  // Formats a date to be stored in the database.
  private String formatDate(Date date)
  {
    // Uses the same format as MediaItem, so setDateString in restoreDownloads can read the stored
    // text back.
    return MediaItem.dateFormat().format(date);
  }

  public boolean fileExists(String fileName, String path)
  {
    return getStorage().fileExists(fileName, path);
  }

  public boolean isUrlExpired(String url)
  {
    // Any URL containing "Expires=" counts as expired, whatever its expiry time.
    boolean expired = url.contains("Expires=");
    return expired;
  }

  public String getNotificationText(DownloadItem downloadItem)
  {
    String message;
    // Chapter items get book and chapter substituted into the text. Any other item uses the video
    // text.
    if (downloadItem instanceof ChapterDownloadItem) {
      message = translate("Audio_Downloading");
      message = replaceBookAndChapter(message, (ChapterDownloadItem) downloadItem);
    } else {
      message = translate("Video_Downloading");
    }
    return message;
  }

  public String getNotificationTitle(DownloadItem downloadItem)
  {
    // Only VideoDownloadItem gets the video title. Every other item, chapter or not, gets the
    // audio title.
    String text = translate(downloadItem instanceof VideoDownloadItem ? "Video_Download_Title" : "Audio_Download_Title");
    return text;
  }

  private void notifyProgress(final DownloadItem downloadItem)
  {
    // Runs on the file saver thread. Both calls below post their UI work to the main thread.
    Log.d("AB-Media", "Download progress: " + downloadItem.getFileName() + " - " + downloadItem.getProgress() + "%");
    updateProgressNotification(downloadItem);
    notifyDownloadProgress(downloadItem);
  }

  private void runOnMainThread(Runnable runnable)
  {
    // Runs inline when already on the main thread, so events from main-thread callers happen
    // synchronously and in order.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      mainHandler.post(runnable);
    }
  }

  // ============================================================================
  // Interactive media processing
  // ============================================================================

  public void encodeImagesToVideo(LookupOptions reference, Chapter chapter, String imageDir, String outputFile, ComposeCallback callback)
  {
    // The temp images folder is emptied first so frames from an earlier run are not reused. Frames
    // are numbered from the request's image count.
    String dir = getTempMediaPath("images");
    FileChecks.createFolder(dir);
    FileUtils.clearFolder(dir);
    ComposeRequest request = new ComposeRequest();
    request.setInputFolder(imageDir);
    request.setOutputFile(outputFile);
    int sc = reference.getStartVerse();
    // Without an end verse, the range is the single start verse. For verses 3-5, the tokens from
    // the first keyed "3" through the last keyed "5" are used.
    int ec = reference.hasEndVerse() ? reference.getEndVerse() : reference.getStartVerse();
    Document document = getSession().getActiveBook();
    BookDocument articleStore = document.findEntry(reference.getBookCode());
    // Runs before the frame loop, which reads each token's text and duration for its image.
    encodeImages(document, articleStore, chapter);
    VerseList rootSection = chapter.getBook().getVerses();
    // We must find the index of the verse with the correct number.
    String sv1 = Integer.toString(sc);
    TextToken firstVerseMarker = rootSection.findByKey(sv1);
    String ev1 = Integer.toString(ec);
    TextToken lastVerseMarker = rootSection.lastByKey(ev1);
    // The loop is inclusive of both indexes, so every token between the first and last markers
    // becomes one frame.
    int si = rootSection.indexOf(firstVerseMarker);
    int ei = rootSection.indexOf(lastVerseMarker);
    for (int i = si; i <= ei; i++) {
      TextToken verseMarker = (TextToken) rootSection.get(i);
      String tempFile = verseMarker.getText();
      int duration = verseMarker.getDuration();
      addImageFrame(request, dir, tempFile, duration);
    }
    EncoderOptions options = request.getOptions();
    options.setAudioCodec("aac");
    options.setVideoCodec("mpeg4");
    FileChecks.createFolder(FileChecks.getParent(outputFile));
    // Encoding runs off the calling thread, and the callback is invoked from the executor's
    // thread.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> MediaComposer.createSlideshowVideo(request, callback));
  }

  /**
   * Stops the file-saver thread once the saves already posted are done; a later download starts
   * it again.
   */
  public void cleanup()
  {
    if (fileSaverThread != null) {
      fileSaverThread.quitSafely();
      fileSaverThread = null;
      fileSaverHandler = null;
    }
  }

  private void addImageFrame(ComposeRequest request, String dir, String tempFile, int duration)
  {
    String url = tempFile;
    Bitmap bitmap = renderImageBitmap(url);
    // Frames are named from the current count, so the first becomes image1.jpg and the next
    // image2.jpg, joined to the temp folder.
    tempFile = "image" + (request.getImages().size() + 1) + ".jpg";
    tempFile = FileUtils.join(dir, tempFile);
    int quality = 90;
    // Saved as JPEG at quality 90 before the path is added as a frame with the token's duration.
    ViewUtils.saveBitmapToFile(bitmap, tempFile, quality);
    request.getImages().addImageFrame(tempFile, duration);
  }

  private Bitmap renderImageBitmap(String url)
  {
    // The text passed as url is drawn as a centered, italic, white caption in the active book's
    // default font on a 640x480 frame.
    String fontName = getSession().getActiveBook().getDefaultTextStyle().getFontFamily();
    TextStyler bitmapRenderer = getBitmapRenderer();
    TypefaceSet fontSet = bitmapRenderer.buildTypefaceSet(getContext(), getSession(), fontName);
    CaptionStyle captionStyle = new CaptionStyle();
    captionStyle.setColor(Color.WHITE);
    // The caption's name holds its background colour, which TextDrawer fills the frame with.
    captionStyle.setName("#23397A");
    // Fixed frame size. The font size and padding are percentages of it, so 13% of this frame sets
    // the starting text size.
    int width = 640;
    int height = 480;
    captionStyle.setScreenWidth(width);
    captionStyle.setScreenHeight(height);
    captionStyle.setAlignment(Alignment.CENTER);
    captionStyle.setEffect(TextEffect.NONE);
    captionStyle.setFontSize(ProgressUnit.PERCENT, 13f);
    // Auto-fit: TextDrawer shrinks the text until it fits the frame.
    captionStyle.setItalic(true);
    captionStyle.setPaddingSize(ProgressUnit.PERCENT, 10);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    String reference = "";
    getImageRenderer().drawTextBlock(canvas, captionStyle, fontSet, url, reference);
    return bitmap;
  }

  public void encodeFrameToVideo(String imageFile, String folder, String outputFile, ComposeCallback callback)
  {
    // A single still image is encoded at VERY_FAST speed with the yuv420p pixel format.
    ComposeRequest request = new ComposeRequest();
    request.setInputFolder(folder);
    request.setOutputFile(outputFile);
    request.getImages().addImage(imageFile);
    EncoderOptions options = request.getOptions();
    options.setSpeed(EncodingSpeed.VERY_FAST);
    options.setAudioCodec("aac");
    options.setVideoCodec("mpeg4");
    options.setPixelFormat("yuv420p");
    FileChecks.createFolder(FileChecks.getParent(outputFile));
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> MediaComposer.createSlideshowVideo(request, callback));
  }

  private void encodeImages(Document document, BookDocument articleStore, Chapter chapter)
  {
    // Fills the text of the chapter's tokens before encodeImagesToVideo reads them.
    PhraseTextBuilder exportBuilder = new PhraseTextBuilder(getSession(), document, articleStore, chapter);
    exportBuilder.fillTokenText(articleStore, chapter);
  }

  public ProgressDialog createDownloadTask(DownloadItem downloadItem)
  {
    ProgressDialog downloadTask;
    // The dialog reuses the notification title and text, so it names the same book and chapter.
    String title = getNotificationTitle(downloadItem);
    String description = getNotificationText(downloadItem);
    downloadTask = new ProgressDialog(title, description);
    downloadTask.setProgressType(ProgressType.DETERMINATE);
    EnumSet<DialogButton> buttons = EnumSet.of(DialogButton.CANCEL);
    downloadTask.setButtons(buttons);
    DialogListener dialogListener = new DialogListener()
    {
      @Override
      public void onCheckChanged(DialogHandle dialogHandle, int buttonId, boolean checked)
      {
        DialogListenerDefaults.onCheckChanged(this, dialogHandle, buttonId, checked);
      }

      @Override
      public void onButtonClicked(DialogHandle dialogHandle, DialogButton buttonId)
      {
        // Only the Cancel button is offered. It cancels this item, which starts the next one if
        // this item was active.
        if (buttonId == DialogButton.CANCEL) {
          cancelDownload(downloadItem);
        }
      }
    };
    downloadTask.setListener(dialogListener);
    return downloadTask;
  }

  private String describeDownload(DownloadItem downloadItem)
  {
    String description;
    if (downloadItem instanceof ChapterDownloadItem) {
      ChapterDownloadItem chapterItem = (ChapterDownloadItem) downloadItem;
      // For example, "C01|JHN.3" gives collection code, book code and chapter. Non-chapter items
      // are described by their file name.
      description = chapterItem.getDocument().getBookCode() + "|" + chapterItem.getBook().getBookCode() + "." + chapterItem.getChapter();
    } else {
      description = downloadItem.getFileName();
    }
    return description;
  }

  private ComposeRequest buildEncodeJob(Segment segment, String range, boolean verseAudioOnly)
  {
    ComposeRequest request = new ComposeRequest();
    VerseList rootSection = segment.getVerses();
    // Only a non-empty verse list sets a name, verses and times. Otherwise the request carries
    // just the options set below.
    if (rootSection != null && rootSection.isEmpty() == false) {
      // If the last verse marker has no end time, use the duration of the chapter.
      TextToken lastVerseMarker = rootSection.last();
      // An end offset of zero or less counts as missing, and the chapter duration in milliseconds
      // is written back onto the segment's last token.
      if (lastVerseMarker.getEndOffset() <= 0) {
        long chapterDuration = segment.getDurationMillis();
        if (chapterDuration > 0) {
          lastVerseMarker.setEndOffset((int) chapterDuration);
        }
      }
      VerseList startSection = null;
      VerseList endSection = null;
      // "5" selects one verse for both ends, and "5-7" takes the start from "5" and the end from
      // "7". Any other token count leaves start and end unset.
      List<String> tokens = StringUtils.split(range, '-');
      if (tokens.size() == 1) {
        String token1 = tokens.get(0).trim();
        startSection = rootSection.filterByKey(token1);
        endSection = startSection;
      } else if (tokens.size() == 2) {
        String token1 = tokens.get(0).trim();
        String token2 = tokens.get(1).trim();
        startSection = rootSection.filterByKey(token1);
        endSection = rootSection.filterByKey(token2);
      }
      // Both ends must match at least one token, or the request gets no times and no name.
      if (startSection != null && endSection != null && startSection.isEmpty() == false && endSection.isEmpty() == false) {
        String tempFile = segment.getIndex() + ":" + range;
        request.setName(tempFile);
        // Each token's getBook value is used as the verse label for the start and end of the
        // request.
        String startVerse = startSection.first().getBook();
        String endVerse = endSection.last().getBook();
        request.setStartVerse(startVerse);
        request.setEndVerse(endVerse);
        // The clip runs from the start of the first token to the end of the last, in ms.
        request.setStartTime(startSection.first().getStartOffset());
        request.setEndTime(endSection.last().getEndOffset());
      }
    }
    request.getOptions().setVerseAudioOnly(verseAudioOnly);
    MediaItem mediaItem = segment.getMain();
    String format = mediaItem.getFileName();
    format = StringUtils.getExtension(format);
    // The source's extension decides the codec. Anything other than mp3, compared ignoring case,
    // is encoded with libmp3lame.
    if (format.compareToIgnoreCase("mp3") != 0) {
      request.getOptions().setAudioCodec("libmp3lame");
    }
    return request;
  }

  // Extracts the audio of the reference's verse range from the segment's audio file.
  public void exportAudio(LookupOptions reference, Segment segment, String inDir, String outFile, ComposeCallback callback, boolean verseAudioOnly)
  {
    // The verse range text, such as "5-7", goes straight to buildEncodeJob for parsing.
    String verserange = reference.getVerses();
    ComposeRequest request = buildEncodeJob(segment, verserange, verseAudioOnly);
    request.setInputFolder(inDir);
    request.setOutputFile(outFile);
    // Called after the input folder and output file are set, before the job runs.
    request.initialize();
    FileChecks.createFolder(FileChecks.getParent(outFile));
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> MediaComposer.extractAudioClip(request, callback));
  }

  private TextStyler getBitmapRenderer()
  {
    return TextStyler.INSTANCE;
  }

  private TextDrawer getImageRenderer()
  {
    // The app's cache manager serves as the TextDrawer that paints caption text onto frames.
    return getAppContainer().getDataManager().getCacheManager();
  }

  public void setListener(AudioRequestCallback listener)
  {
    this.listener = listener;
  }

  private long getMinFileSize()
  {
    return minFileSize;
  }

  private AssistantActivity getAppContainer()
  {
    // Requires the application context to be an AssistantActivity, or this cast throws
    // ClassCastException.
    return (AssistantActivity) context.getApplicationContext();
  }

  private DownloadNotifier getNotifier()
  {
    // The backend object must implement DownloadNotifier for the notification calls here.
    return (DownloadNotifier) getAppContainer().getBackend();
  }

  private Context getContext()
  {
    return context;
  }

  private MediaFileManager getFileStorage()
  {
    MediaFileManager mediaAssetManager = (MediaFileManager) getMediaManager();
    return mediaAssetManager;
  }

  protected FetchTracker getFetchTracker()
  {
    AssistantActivity app = getAppContainer();
    // Returns null without an app container. handleUrl calls methods on the result without
    // checking it.
    return app != null ? app.getFetchTracker() : null;
  }

  public MediaPathResolver getStorage()
  {
    return storage;
  }

  /**
   * Receives the streamed file: the body is saved on the file-saver thread, then the download is
   * finished or failed there.
   */
  private static class FileDownloadCallback implements Callback<ResponseBody>
  {
    /**
     * Each callback is tied to one item, so late responses act on the item they requested even
     * after the queue has moved on.
     */
    private final MediaDownloader downloader;
    private final DownloadItem downloadItem;

    FileDownloadCallback(MediaDownloader downloader, DownloadItem downloadItem)
    {
      this.downloader = downloader;
      this.downloadItem = downloadItem;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
    {
      ResponseBody body = response.body();
      // An error status or missing body fails the item directly, which clears the whole queue.
      if (!response.isSuccessful() || body == null) {
        Log.e("AB-Media", "Download request failed (" + response.code() + "): " + downloadItem.getFileName());
        downloadItem.setError(downloader.translate("Audio_Check_Connection"));
        downloader.handleDownloadFailed(downloadItem);
        return;
      }
      // Both results are posted to the main thread, so queue changes and the next start happen
      // there rather than on the saver thread.
      LevelType saveListener = new LevelType()
      {
        @Override
        public void onComplete(DownloadItem item)
        {
          downloader.runOnMainThread(() -> downloader.handleDownloadSuccessful(item));
        }

        @Override
        public void onError(DownloadItem item)
        {
          downloader.runOnMainThread(() -> downloader.handleDownloadFailed(item));
        }
      };
      // Writing happens on the saver thread in posting order, one body at a time.
      downloader.getFileSaverHandler().post(() -> {
        // The body is closed after saving whether it succeeded, failed or was cancelled.
        try (ResponseBody responseBody = body) {
          downloader.saveResponseBodyToFile(responseBody, downloadItem, saveListener);
        }
      });
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable error)
    {
      Log.e("AB-Media", "Download request failed: " + downloadItem.getFileName() + " - " + error.getMessage());
      downloadItem.setError(error.getMessage());
      // Network failures use the exception message as the item's error text, unlike HTTP errors,
      // which use the translated connection message.
      downloader.handleDownloadFailed(downloadItem);
    }
  }
}
