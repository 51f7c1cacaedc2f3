package app.download;

import app.media.compose.AudioService;
import app.media.compose.PlaybackState;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's audio tracker: the playlist of the reader's audio items, the current one, its
 * playback state and the time played so far, kept across the reader screens.
 */
public class AudioController {
    private PlaybackState state = PlaybackState.OFF;
    private long playedTime = 0;
    private long startTime = 0;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * moveToNext stops at items.size(), which means there is no current item. An empty playlist
     * means the same.
     */
    private int currentIndex = 0;
    private AudioService service;
    private int pendingCount = 0;

    /** True for a player that exists and is playing now. */
    public static boolean isPlaying(AudioService player) {
        return (player != null) && player.isPlaying();
    }

    /** True for a player that has started, playing or paused. */
    public static boolean isActive(AudioService player) {
        return (player != null) && player.isStarted();
    }

    public static boolean isPlayableService(AudioService player) {
        return (player != null) && player.isPrepared();
    }

    public static boolean isPlayerValid(AudioService player) {
        return player != null;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    public boolean isPlaybackActive() {
        return (state == PlaybackState.PLAYING) || (state == PlaybackState.PAUSED);
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public void setPlayedTime(long playedTime) {
        this.playedTime = playedTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** The service of the audio now loaded, or null. */
    public AudioService getService() {
        return service;
    }

    public void setService(AudioService service) {
        this.service = service;
    }

    /** True when the service, or the current item's player, is prepared and can play on. */
    public boolean isAudioReady() {
        AudioItem item = getCurrentItem();
        return isPlayableService(service) || ((item != null) && item.isPrepared());
    }

    /** The playing position in the whole playlist: the current player's position plus the offset. */
    public long getPosition() {
        // Example: startTime 60000 and the player at 2500 give 62500. Without a service, only the
        // offset is returned.
        return getPositionOffset() + ((service != null) ? service.getCurrentPosition() : 0);
    }

    /** Where the current item starts in the whole playlist. */
    public long getPositionOffset() {
        return startTime;
    }

    /**
     * The position goes to the player as it is, without subtracting the offset. The call does
     * nothing without a service.
     */
    public void seekTo(long position) {
        if (service != null) {
            service.seekTo(position);
        }
    }

    public void resume() {
        // Only a prepared player is started. Otherwise the state stays as it was.
        if (isPlayableService(service)) {
            service.start();
            state = PlaybackState.PLAYING;
        }
    }

    public void stop() {
        if (isActive(service)) {
            service.stop();
        }
        // The state becomes PAUSED even when no player was active, so isPlaybackActive is true
        // after stop.
        state = PlaybackState.PAUSED;
    }

    // ==== Playlist ====

    /** Adds an empty item at the end of the playlist. */
    public AudioItem addItem() {
        AudioItem item = new AudioItem();
        items.add(item);
        return item;
    }

    /** Adds an empty item at the end of the playlist (same as addItem). */
    public AudioItem createItem() {
        return addItem();
    }

    /** The item played by this player, or null. */
    public AudioItem getItem(AudioService player) {
        for (AudioItem item : items) {
            if (item.getPlayer() == player) {
                return item;
            }
        }
        return null;
    }

    public List<AudioItem> getItems() {
        // This is the live list, not a copy. Changes made through it change the playlist that
        // currentIndex points into.
        return items;
    }

    public int getCount() {
        return items.size();
    }

    public boolean hasCurrentItem() {
        return currentIndex < items.size();
    }

    public AudioItem getCurrentItem() {
        return hasCurrentItem() ? items.get(currentIndex) : null;
    }

    public AudioItem getNextItem() {
        return (currentIndex + 1 < items.size()) ? items.get(currentIndex + 1) : null;
    }

    public void moveToNext() {
        if (hasCurrentItem()) {
            currentIndex++;
        }
    }

    /** Releases every item and empties the playlist. */
    public void reset() {
        // Players are released before the list is cleared, since clearing would drop the only
        // references to them.
        for (AudioItem item : items) {
            item.release();
        }
        items.clear();
        currentIndex = 0;
        playedTime = 0;
        // The state and service are left as they were.
        startTime = 0;
    }

    // ==== Polling ====

    /** The items whose player is not prepared yet. */
    public int getPendingCount() {
        return pendingCount;
    }

    /** Counts the items still preparing; PollTask stops polling when none is left. */
    public void updateProgress() {
        int count = 0;
        for (AudioItem item : items) {
            // Items without a player are not counted, so they never keep polling going.
            if (item.isValid() && !item.isPrepared()) {
                count++;
            }
        }
        pendingCount = count;
    }
}
