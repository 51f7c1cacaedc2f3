package app.media.compose;

import app.audio.FilesetVariant;
import app.audio.MediaItem;
import app.audio.MediaKind;

/**
 * A request for the file of one media item from one fileset. The request id tells a newer search
 * from an older one.
 */
public class AudioFileRequest {
    private final int requestId;
    private final FilesetVariant variant;
    private final MediaKind kind;
    private final MediaItem item;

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
}
