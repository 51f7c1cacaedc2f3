package app.feed2;

import app.feed.Feed;
import app.feed.FeedHtmlRenderer;
import app.feed.FeedItem;
import app.feed.FeedLoader;
import app.feed.FeedWriter;
import app.feed.ImageCache;
import app.html.FileChecks;
import app.html.StringUtils;
import app.media.MediaFileManager;
import app.media2.FileUtils;
import app.settings.ProjectSettingsBase;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import org.renvaren.app.android.common.feed.FeedRefreshWorker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the RSS feeds named in the app definition over HTTP, keeps the last copy of each in the
 * app's files folder and schedules the periodic refresh.
 */
public class FeedManager {
    private final ProjectSettingsBase settings;
    private final MediaFileManager fileStore;
    private FeedHtmlRenderer view;

    public FeedManager(ProjectSettingsBase settings, MediaFileManager fileStore) {
        this.settings = settings;
        this.fileStore = fileStore;
    }

    public void setView(FeedHtmlRenderer view) {
        this.view = view;
    }

    private File getFeedFile(Feed feed) {
        // The saved copy lives at <data directory>/feeds/<feed file name>; its modification time
        // is what the next fetch sends as If-Modified-Since.
        return new File(FileUtils.join(FileUtils.join(fileStore.getDataDirectory(), "feeds"), feed.getFileName()));
    }

    /**
     * Reads the copy saved by the last fetch, when there is one, into the feed's items.
     */
    public void loadFeed(Feed feed) {
        File file = getFeedFile(feed);
        // With no saved copy, the feed's items are left untouched.
        StringBuilder text = file.exists() ? fileStore.readBuilder(file.getAbsolutePath(), false) : null;
        if (text != null) {
            FeedLoader loader = new FeedLoader();
            loader.setFeed(feed);
            loader.parseString(text.toString());
            loader.finishParsing();
        }
    }

    /**
     * The saved images of the feed's items: files in the feeds' "images" folder named by
     * ImageCache after an item's image URL.
     */
    public List<String> getImageUrls(Feed feed) {
        List<String> result = new ArrayList<>();
        String folder = FileUtils.join(FileUtils.join(fileStore.getDataDirectory(), "feeds"), "images");
        List<String> names = FileChecks.listFiles(folder);
        for (Object o : feed.getItems()) {
            FeedItem item = (FeedItem) o;
            for (String name : names) {
                // At most one saved file per item, in item order; the result holds full paths, not
                // remote URLs.
                if (item.hasThumbnail() && ImageCache.matchesUrl(name, item.getImageUrl())) {
                    result.add(FileUtils.join(folder, name));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Runs off the calling thread. The writer hears prepareFeed when the server reports the saved
     * copy unchanged, writeFeed with the feed's page after a new copy is read, and writeItemPage
     * with the error message when the fetch fails.
     */
    public void fetchFeed(final Feed feed, final FeedWriter writer) {
        // The writer's callbacks run on this new thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    if (fetch(feed)) {
                        // Images are saved before the view's resource list is built, so newly
                        // fetched images are in it.
                        saveImages(feed);
                        if (view != null) {
                            view.setResourceList(getImageUrls(feed));
                        }
                        writer.writeFeed(feed, view != null ? view.buildFeedHtml(feed) : null);
                    } else {
                        writer.prepareFeed(feed);
                    }
                } catch (IOException e) {
                    // Some IOExceptions carry no message; toString then gives at least the
                    // exception class. Only IOException is reported to the writer.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                if (error != null) {
                    Log.e("AB-FeedManager", "Feed " + feed.getId() + ": " + error);
                    writer.writeItemPage(feed, error);
                }
            }
        }).start();
    }

    /**
     * True when a new copy was read and saved, false when the saved copy is still current.
     */
    private boolean fetch(Feed feed) throws IOException {
        String url = feed.getSourcePath();
        if (StringUtils.isEmpty(url)) {
            throw new IOException("No feed URL");
        }
        File file = getFeedFile(feed);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (file.exists()) {
                // Only with a saved copy; without one the server must send the full feed.
                connection.setIfModifiedSince(file.lastModified());
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // On 304 nothing is parsed or saved; the feed keeps whatever items it already had.
                return false;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                // Any other status, including other 2xx codes, fails the fetch and leaves the
                // saved copy as it was.
                throw new IOException("HTTP " + code);
            }
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                // Read fully into memory so the same bytes can be both parsed and written to the
                // file.
                bytes = in.readAllBytes();
            }
            FeedLoader loader = new FeedLoader();
            loader.setFeed(feed);
            loader.parseStream(new ByteArrayInputStream(bytes));
            loader.finishParsing();
            // Written only after parsing, and decoded as UTF-8 whatever encoding the feed
            // declares.
            fileStore.writeFile(file.getAbsolutePath(), new String(bytes, StandardCharsets.UTF_8));
            // The next fetch asks whether the feed changed since the server's own date of it.
            if (connection.getLastModified() > 0) {
                file.setLastModified(connection.getLastModified());
            }
            return true;
        } finally {
            // Runs on every path, including the 304 return and thrown errors.
            connection.disconnect();
        }
    }

    /**
     * Saves each item's image that is not saved yet into the feeds' "images" folder, under the
     * name ImageCache gives its URL; an image that cannot be fetched is left out.
     */
    private void saveImages(Feed feed) {
        String folder = FileUtils.join(FileUtils.join(fileStore.getDataDirectory(), "feeds"), "images");
        FileChecks.createFolder(folder);
        // This list grows as images are written, so an image URL shared by several items is
        // fetched once.
        List<String> saved = getImageUrls(feed);
        for (Object o : feed.getItems()) {
            FeedItem item = (FeedItem) o;
            if (!item.hasThumbnail()) {
                continue;
            }
            boolean found = false;
            for (String path : saved) {
                found = found || ImageCache.matchesUrl(path, item.getImageUrl());
            }
            if (found) {
                continue;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.getImageUrl()).openConnection();
                // An HTTP error status makes getInputStream throw, so that image is logged and
                // skipped like any other failure.
                try (InputStream in = connection.getInputStream()) {
                    String name = ImageCache.cacheFileNameFor(item.getImageUrl(), connection.getContentType());
                    Files.write(new File(folder, name).toPath(), in.readAllBytes());
                    saved.add(FileUtils.join(folder, name));
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.w("AB-FeedManager", "Image " + item.getImageUrl() + ": " + e);
            }
        }
    }

    /**
     * Refreshes every three hours while a network is connected; a refresh already scheduled is
     * kept.
     */
    public void scheduleFeedRefresh(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Three hours is above WorkManager's fifteen-minute minimum for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(FeedRefreshWorker.class, 3, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("feed-refresh", ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
