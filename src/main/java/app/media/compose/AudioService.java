/*
 * Wraps one ExoPlayer, built at construction, and tracks its lifecycle in boolean flags. Callers
 * queue sources with the add methods, which append media items, and then call prepare(). The event
 * listener turns the preparing flag into prepared once the player reports STATE_READY, then calls
 * PlaybackCallbacks.onPrepared. start, pause and stop drive the player and report to an optional
 * AudioPlayTracker. A separate listener reports STATE_ENDED through CompletionListener, and
 * release notifies the ReleaseListener and the tracker before freeing the player. Player errors
 * reach PlaybackCallbacks.onError with the cause's message appended.
 */
package app.media.compose;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import app.media.AudioPlayTracker;

public class AudioService {
    public interface CompletionListener {
        void onCompletion(final AudioService audioService);
    }

    public interface PlaybackCallbacks {
        void onError(final AudioService audioService, final int errorCode, final String errorMessage);

        void onPrepared(final AudioService audioService);
    }

    public interface ReleaseListener {
        void onReleased(final AudioService audioService);
    }

    /**
     * Built once in the constructor and shared by every method; most methods still check it for
     * null before use.
     */
    private final ExoPlayer player;

    /**
     * Kept so that registerEventListener can detach the previous listener before attaching a new
     * one, which leaves at most one attached.
     */
    private Player.Listener eventListener;
    /**
     * Wrapper around the current CompletionListener, held so that a later setCompletionListener
     * call can remove it.
     */
    private Player.Listener completionListener;

    private PlaybackCallbacks callbacks;
    private ReleaseListener releaseListener;
    private AudioPlayTracker progressListener = null;

    /**
     * addAssetFile, addFile and addUri reset this to NONE before queuing a source; addRawResource
     * leaves it unchanged.
     */
    private PrepareResult loadStatus = PrepareResult.NONE;
    private String statusMessage = "";

    /**
     * Set only by the event listener, when STATE_READY arrives during preparing.
     * getCurrentPosition and setPlaybackSpeed act only once it is true.
     */
    private boolean prepared = false;
    private boolean preparing = false;
    private boolean started = false;
    private boolean paused = false;

    private String title;
    private String artist;

    public AudioService(final Context context) {
        // The renderers factory is supplied at build time. The event listener is attached
        // immediately afterwards, so every later prepare() call has a listener that can set the
        // prepared flag.
        this.player = new ExoPlayer.Builder(context, this.createRenderersFactory(context)).build();
        this.registerEventListener();
    }

    private DefaultRenderersFactory createRenderersFactory(final Context context) {
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);

        // Below API 23 extension renderers are preferred over the built-in decoders; from API 23
        // on, extension renderers are not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        } else {
                renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        }

        return renderersFactory;
    }

    private void registerEventListener() {
        // Check if we can use the player and register the event listener
        if (this.player != null) {
            // remove the event listener, if there is one
            if (this.eventListener != null) {
                this.player.removeListener(this.eventListener);
            }

            // create the event listener
            this.eventListener = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(final int playbackState) {
                    // Only a READY state that follows prepare() counts. A READY after a seek or a
                    // resume is ignored because preparing has already been cleared.
                    if (AudioService.this.preparing && playbackState == Player.STATE_READY) {
                        Log.i("AB-MediaPlayer", "Media player is prepared and ready");
                        AudioService.this.prepared = true;
                        AudioService.this.preparing = false;

                        if (AudioService.this.callbacks != null) {
                            AudioService.this.callbacks.onPrepared(AudioService.this);
                        }
                    }
                }

                @Override
                public void onPlayerError(final PlaybackException error) {
                    Log.e("AB-MediaPlayer", "Player Error: " + error.getMessage());
                    if (AudioService.this.callbacks != null) {
                        final var message = error.getMessage();
                        // The cause's message is appended after a colon and newline: "Source
                        // error" with cause "404" yields "Source error:\n404".
                        String fullMessage = message;
                        if (error.getCause() != null) {
                            fullMessage += ":\n" + error.getCause().getMessage();
                        }
                        AudioService.this.callbacks.onError(AudioService.this, error.errorCode, fullMessage);
                    }
                }
            };

            // add the listener to the player
            this.player.addListener(this.eventListener);
        }
    }

    public void pause() {
        // The flag is set and the tracker is told before the player pauses, so isPaused reads true
        // even when there is no player.
        this.paused = true;
        Log.i("AB-MediaPlayer", "pause");
        if (progressListener!=null){
            progressListener.onPause();
        }
        // Check if we can use the player and pause it
        if (this.player != null) {
            this.player.pause();
        }
    }

    public boolean prepare() {
        // Clears started and paused and sets preparing. The event listener later moves preparing
        // to prepared when the player becomes ready.
        this.preparing = true;
        this.started = false;
        this.paused = false;

        // Check if we can use the player and prepare it
        if (this.player != null) {
            this.player.prepare();
            return true;
        }

        return false;
    }

    public void release() {
        // call the release listener
        if (this.releaseListener != null) {
            this.releaseListener.onReleased(this);
        }

        if (progressListener!=null){
            progressListener.onStop();
        }

        if (this.player != null) {
            this.player.release();
        }
    }

    public void seekBackward(final int milliseconds) {
        // Both seek helpers clamp the target through positionBefore or positionAfter before
        // seeking.
        this.seekTo(this.positionBefore(milliseconds));
    }

    public void seekForward(final int milliseconds) {
        this.seekTo(this.positionAfter(milliseconds));
    }

    public void seekTo(final long milliseconds) {
        // Check if we can use the player and seek to the position
        if (this.player != null) {
            this.player.seekTo(milliseconds);
        }
    }

    public void setArtist(final String artist) {
        this.artist = artist;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setReleaseListener(final ReleaseListener releaseListener) {
        this.releaseListener = releaseListener;
    }

    public void setCompletionListener(final CompletionListener listener) {
        // Check if we can use the player and set the completion listener
        if (this.player != null) {
            // remove the completion listener, if there is one
            if (this.completionListener != null) {
                // Removing the previous wrapper means replacing the listener never leaves two
                // completion listeners attached.
                this.player.removeListener(this.completionListener);
            }

            // create the completion listener
            this.completionListener = new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(final int playbackState) {
                    // The listener is captured when it is set. Passing null still attaches a
                    // wrapper, which then does nothing.
                    if (playbackState == Player.STATE_ENDED && listener != null) {
                        listener.onCompletion(AudioService.this);
                    }
                }
            };

            // add the listener to the player
            this.player.addListener(this.completionListener);
        }
    }

    public void setCallbacks(final PlaybackCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean setPlaybackSpeed(float speed) {
        // Speed is applied only after the event listener has marked the player prepared; calls
        // made before that are ignored.
        if (isPrepared()&&player!=null){
            final PlaybackParameters pp = new PlaybackParameters(speed);//1.f for original speed
            player.setPlaybackParameters(pp);
        }
        return false;
    }

    public void setProgressListener(AudioPlayTracker progressListener) {
        this.progressListener = progressListener;
    }

    public void setVolumePercent(int volume) {
        // Math.max fixes negative numbers
        // Math.min fixes volumes > 100
        double proportionalVolume = 1 - (Math.log(100 - (Math.max(0, Math.min(volume, 100)))) / Math.log(100));
        if (this.player != null) {
            this.player.setVolume((float) proportionalVolume);
        }
    }

    public void start() {
        Log.i("AB-MediaPlayer", "start");
        this.started = true;
        this.paused = false;
        // The tracker hears onResume before play() is issued, matching pause(), which notifies
        // onPause first.
        if (progressListener!=null){
            progressListener.onResume();
        }

        // Check if we can use the player and start it
        if (this.player != null) {
            this.player.play();
        }
    }

    public void stop() {
        Log.i("AB-MediaPlayer", "stop");
        if (this.progressListener!=null){
            // stop reports onDestroy to the tracker, while release reports onStop.
            progressListener.onDestroy();
        }
        // Check if we can use the player and stop it
        if (this.player != null) {
            player.stop();
        }
    }

    public boolean addAssetFile(final AssetManager assets, final String filename) {
        // Clears both the load status and the message. Returns false when assets is null or there
        // is no player.
        this.loadStatus = PrepareResult.NONE;
        this.statusMessage = "";

        if (assets != null) {
            // Check if we can use the player and set the data source
            if (this.player != null) {
                final var mediaItem = MediaItem.fromUri(Uri.parse("asset:///" + filename));
                // Like the other add methods, this appends to the player's playlist rather than
                // replacing what is queued; prepare() must follow before playback.
                player.addMediaItem(mediaItem);
                return true;
            }
        } else {
            Log.e("AB-MediaPlayer", "Could not access app assets to find audio file");
        }

        return false;
    }

    public boolean addFile(final Context context, String filePath) {
        this.loadStatus = PrepareResult.NONE;

        // Check if we can use the player and set the data source
        if (this.player != null) {
            if (!filePath.startsWith("content://")) {
                filePath = "file://" + filePath;
            }

            final var mediaItem = MediaItem.fromUri(Uri.parse(filePath));
            player.addMediaItem(mediaItem);
            return true;
        }

        return false;
    }

    public boolean addRawResource(final Context context, final int resId) {
        // Check if we can use the player and set the data source
        if (this.player != null) {
            final var dataSource = new RawResourceDataSource(context);
            try {
                // Opening the resource resolves a URI for the resource id. The source is closed in
                // finally whatever the outcome, and a failure to open or a null URI makes the
                // method return false.
                dataSource.open(new DataSpec(RawResourceDataSource.buildRawResourceUri(resId)));
                final var uri = dataSource.getUri();
                if (uri != null) {
                        final var mediaItem = MediaItem.fromUri(uri);
                        player.addMediaItem(mediaItem);
                    return true;
                }
            } catch (RawResourceDataSource.RawResourceDataSourceException e) {
                // an error occurred keep processing
            } finally {
                try {
                    dataSource.close();
                } catch (RawResourceDataSource.RawResourceDataSourceException e) {
                    // a close failure does not change the result
                }
            }
        }

        return false;
    }

    public boolean addUri(String filePath) {
        this.loadStatus = PrepareResult.NONE;

        // Check if we can use the player and set the data source
        if (this.player != null) {
            // The string is parsed as it is, with no scheme added, unlike in addFile.
            final var mediaItem = MediaItem.fromUri(Uri.parse(filePath));
            player.addMediaItem(mediaItem);
            return true;
        }

        return false;
    }

    public static boolean isSupported() {
        return true;
    }

    public long positionBefore(final int milliseconds) {
        // Subtracts the argument times 1000 and clamps at zero. At position 5000 an argument of 3
        // gives 2000, and an argument of 10 gives 0. The long cast keeps the multiplication from
        // overflowing int.
        final long milliseconds_ = this.getCurrentPosition() - (long) milliseconds * 1000;
        return milliseconds_ < 0 ? 0 : milliseconds_;
    }

    // getters
    public String getArtist() {
        return this.artist;
    }

    public String getTitle() {
        return this.title;
    }

    public long getCurrentPosition() {
        // Reports 0 until prepared, so before the first READY state both seek helpers measure from
        // 0.
        if (this.isPrepared()) {
            return this.player != null ? this.player.getCurrentPosition() : 0;
        } else {
            return 0;
        }
    }

    public long getDuration() {
        return this.player != null ? this.player.getDuration() : 0;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public ExoPlayer getPlayer() {
        return this.player;
    }

    public long positionAfter(int milliseconds) {
        final long milliseconds_ = this.getCurrentPosition() + (long) milliseconds * 1000;
        // Adds the argument times 1000 and caps the result at getDuration(). At position 5000 with
        // duration 6000, an argument of 3 yields 6000 rather than 8000.
        return milliseconds_ > this.getDuration() ? this.getDuration() : milliseconds_;
    }

    public PrepareResult getLoadStatus() {
        return this.loadStatus;
    }

    public AudioPlayTracker getProgressListener() {
        return this.progressListener;
    }

    // has methods
    public boolean hasProgressListener() {
        return this.progressListener !=null;
    }

    // is methods
    public boolean isPaused() {
        return this.paused;
    }

    public boolean isPlaying() {
        return this.player != null ? this.player.isPlaying() : false;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isPreparing() {
        return this.preparing;
    }

    public boolean isStarted() {
        return this.started;
    }
}
