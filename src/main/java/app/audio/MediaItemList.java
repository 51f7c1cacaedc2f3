/*
 * Holds media items and finds one by a URL-encoded file name, matching either its file name or its
 * alternate name. Hits are remembered in a map keyed by the decoded name until clearCache empties
 * it.
 */
package app.audio;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import app.html.StringUtils;

public class MediaItemList extends ArrayList {
    private final Map cache = new HashMap();

    /**
     * Null or empty input gives "", and "My%20File.mp3" gives "My File.mp3"; if decoding throws
     * UnsupportedEncodingException, the input is returned undecoded.
     */
    private String urlDecode(String value) {
        String result = "";
        String charset = "UTF-8";

        if (StringUtils.hasText(value)) {
            result = value;

            try {
                result = URLDecoder.decode(value, charset);
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        return result;
    }

    public MediaItem addItem(String fileName) {
        MediaItem result = new MediaItem();
        result.setFileName(fileName);

        add(result);

        return result;
    }

    public void clearCache() {
        // Cached items are not checked against the list, so call this after removing or renaming
        // items.
        cache.clear();
    }

    public MediaItem findItem(String target) {
        String fileName = urlDecode(target);
        // The cache key is the decoded name, not the normalized one, and misses are not stored, so
        // a name that finds nothing rescans the list each time.
        MediaItem result = (MediaItem) cache.get(fileName);

        if (result == null) {
            String normalized = StringUtils.normalize(fileName);

            // Match when either fileName or alternate is found
            for (Object item : this) {
                MediaItem mediaItem = (MediaItem) item;
                String candidate = StringUtils.normalize(mediaItem.getFileName());

                // For each item the file name is tried before the alternate name, both normalized
                // and compared ignoring case; the first item in list order wins.
                if ((StringUtils.hasText(candidate) && candidate.equalsIgnoreCase(normalized))) {
                    result = mediaItem;
                    break;
                } else {
                    candidate = StringUtils.normalize(mediaItem.getAlternateName());

                    if (StringUtils.hasText(candidate) && candidate.equalsIgnoreCase(normalized)) {
                        result = mediaItem;
                        break;
                    }
                }
            }

            if (result != null) {
                cache.put(fileName, result);
            }
        }

        return result;
    }
}
