package app.media.compose;

import app.audio.FilesetVariant;
import app.audio.MediaItem;
import app.audio.MediaKind;
import app.player.Action;

/**
 * A request for the file of one media item from one fileset. The request id tells a newer search
 * from an older one.
 */
public class AudioFileRequest {
    private final int requestId;
    private final FilesetVariant variant;
    private final MediaKind kind;
    private final MediaItem item;
    private Action callback;

    public AudioFileRequest(int requestId, FilesetVariant variant, MediaKind kind, MediaItem item) {
        this.requestId = requestId;
        this.variant = variant;
        this.kind = kind;
        this.item = item;
    }

    public int getRequestId() {
        return requestId;
    }

    public FilesetVariant getVariant() {
        return variant;
    }

    public MediaKind getKind() {
        return kind;
    }

    public MediaItem getItem() {
        return item;
    }

    /**
     * The action run once the file is loaded and prepared. The retry action and the player info
     * are the same action under the names its callers use.
     */
    public Action getCallback() {
        return callback;
    }

    public void setCallback(Action callback) {
        this.callback = callback;
    }

    public boolean hasCallback() {
        return callback != null;
    }

    public Action getPlayerInfo() {
        return callback;
    }

    public boolean hasPlayerInfo() {
        return callback != null;
    }

    public void setRetryAction(Action retryAction) {
        this.callback = retryAction;
    }
}
