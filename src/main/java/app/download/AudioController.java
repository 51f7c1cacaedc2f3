package app.download;

import app.media.compose.PlaybackState;

/**
 * The application's audio tracker: the playback state of the reader's audio and the time played
 * so far, kept across the reader screens.
 */
public class AudioController {
    private PlaybackState state = PlaybackState.OFF;
    private long playedTime = 0;
    private long startTime = 0;

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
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
}
