package app.download;

import app.audio.MediaItem;
import app.media.compose.AudioService;
import app.scripture.Segment;

/**
 * One entry of the reader's playlist: a media item of a segment and the player that plays it.
 * Generated items play a stretch of silence of a given length instead of a file.
 */
public class AudioItem {
    private AudioService player;
    private MediaItem media;
    private Segment segment;
    private long length = 0;
    private boolean timed = false;
    private boolean seekable = false;
    private boolean generated = false;
    private boolean logged = false;

    public AudioService getPlayer() {
        return player;
    }

    public void setPlayer(AudioService player) {
        this.player = player;
    }

    public AudioService getService() {
        return player;
    }

    /**
     * setPlayer, setService and attachService all set the same field, so the last call wins.
     */
    public void setService(AudioService player) {
        this.player = player;
    }

    public void attachService(AudioService player) {
        this.player = player;
    }

    /** Releases the player; the item keeps its media and length. */
    public void release() {
        // A second call does nothing, since the player is cleared after release.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Makes the item count as not yet played, so its analytics are logged again. */
    public void reset() {
        logged = false;
    }

    public boolean isPrepared() {
        return (player != null) && player.isPrepared();
    }

    public boolean isValid() {
        // Valid means the item has a player, prepared or not. release() makes the item invalid.
        return player != null;
    }

    public boolean isSilent() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    /** The next item continues this one's file, so it needs no preparing wait. */
    public boolean isChained() {
        return (segment != null) && segment.isContinuous();
    }

    /** Items with a file start by themselves once prepared; silent items are started by the reader. */
    public boolean isAutoPlay() {
        return hasMedia();
    }

    /** Set when the item ended while the repeat of a selection was asked for. */
    public boolean isRepeatPending() {
        return false;
    }

    /** A timed item plays only the last getLength() milliseconds of its player. */
    public boolean isTimed() {
        return timed;
    }

    /** True once its play analytics were sent; reset() clears it. */
    public boolean isLogged() {
        // Reading marks the item logged. The first call returns false and every later one returns
        // true until reset(), so call it once per play.
        boolean wasLogged = logged;
        logged = true;
        return wasLogged;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Unlike setLength, this also marks the item timed.
     */
    public void setDurationMillis(long length) {
        this.length = length;
        this.timed = true;
    }

    public long getClipDuration() {
        return length;
    }

    /** The position in the player where the timed part ends, counted back from the player's end. */
    public long getStartOffset() {
        // This is the same value as getLength() and getClipDuration().
        return length;
    }

    public long getCurrentPosition() {
        // Gives 0 without a player.
        return (player != null) ? player.getCurrentPosition() : 0;
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    public MediaItem getMedia() {
        return media;
    }

    public boolean hasMedia() {
        return media != null;
    }

    public void setMediaItem(MediaItem media) {
        this.media = media;
    }

    public void setFileInfo(MediaItem media) {
        this.media = media;
    }

    public Segment getSegment() {
        return segment;
    }

    public void setSegment(Segment segment) {
        this.segment = segment;
    }
}
