/*
 * Derives stable file names for cached images from their URLs, and tests whether a stored file
 * belongs to a URL. A name is a hash of the whole URL, an underscore, then the URL's base file
 * name with unsafe characters replaced. cacheFileNameFor may add an extension taken from a MIME
 * type. matchesUrl accepts the bare name or the name plus any extension, so both forms match the
 * same URL.
 */
package app.feed;

import app.html.StringUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

public abstract class ImageCache {
    /**
     * Known image types map to fixed extensions, and other image subtypes keep their letters,
     * digits and . + - characters, so "image/x-icon" gives "x-icon". Null, empty, non-image or
     * fully stripped types give "img".
     */
    private static String extensionForMime(String mimeType) {
        if (StringUtils.isNotEmpty(mimeType)) {
            String lower = mimeType.toLowerCase(Locale.ROOT);
            if (lower.startsWith("image/")) {
                if (lower.startsWith("image/jpeg") || lower.startsWith("image/jpg")) {
                    return "jpg";
                }
                if (lower.startsWith("image/png")) {
                    return "png";
                }
                if (lower.startsWith("image/gif")) {
                    return "gif";
                }
                if (lower.startsWith("image/webp")) {
                    return "webp";
                }
                if (lower.startsWith("image/svg+xml")) {
                    return "svg";
                }
                String ext = lower.substring("image/".length()).replaceAll("[^a-z0-9.+-]", "");
                return StringUtils.isEmpty(ext) ? "img" : ext;
            }
        }
        return "img";
    }

    private static boolean hasExtension(String value) {
        return StringUtils.isNotEmpty(StringUtils.getExtension(value));
    }

    private static String sha256OrHash(String value) {
        Locale locale = Locale.ROOT;
        // The fallback, the hex of String.hashCode on a lowercased copy, is used only if SHA-256
        // is unavailable. The digest itself hashes the UTF-8 bytes as given and is returned as
        // lowercase hex.
        String fallback = Integer.toHexString(value.toLowerCase(locale).hashCode());
        try {
            return StringUtils.toHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(utf8Charset))).toLowerCase(locale);
        } catch (NoSuchAlgorithmException e) {
            return fallback;
        }
    }

    private static String sanitizeFileName(String value) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my pic.jpg" becomes "my_pic.jpg".
        String sanitized = value.replaceAll("[^a-zA-Z0-9._-]", "_");
        return StringUtils.isEmpty(sanitized) ? "image" : sanitized;
    }

    private static String stripQueryAndFragment(String url) {
        String result = url;
        // Cuts at the first '?', then at the first '#', so "a/pic.png?w=1#x" becomes "a/pic.png".
        int queryIndex = result.indexOf(63);
        if (queryIndex >= 0) {
            result = result.substring(0, queryIndex);
        }
        int fragmentIndex = result.indexOf(35);
        if (fragmentIndex >= 0) {
            return result.substring(0, fragmentIndex);
        }
        return result;
    }

    private static String getUrlBaseName(String url) {
        String baseName = StringUtils.getFileName(stripQueryAndFragment(url));
        return StringUtils.isEmpty(baseName) ? "image" : baseName;
    }

    public static String cacheFileName(String url) {
        // A null or empty URL gives an empty name, which the callers treat as no name.
        if (!StringUtils.isNotEmpty(url)) {
            return "";
        }
        return sha256OrHash(url) + "_" + sanitizeFileName(getUrlBaseName(url));
    }

    public static String cacheFileNameFor(String url, String mimeType) {
        String name = cacheFileName(url);
        // The extension is added only when the URL's base name has none, so a URL ending in
        // "photo" with type image/png yields the cache name plus ".png".
        if (!StringUtils.isNotEmpty(name) || hasExtension(getUrlBaseName(url))) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(".");
        sb.append(extensionForMime(mimeType));
        return sb.toString();
    }

    public static boolean matchesUrl(String fileName, String url) {
        String safeFileName = StringUtils.getFileName(fileName);
        String prefix = cacheFileName(url);
        if (!StringUtils.isNotEmpty(safeFileName) || !StringUtils.isNotEmpty(prefix)) {
            return false;
        }
        if (Objects.equals(safeFileName, prefix)) {
            return true;
        }
        if (safeFileName.startsWith(prefix + ".")) {
            return true;
        }
        return false;
    }

    private static final Charset utf8Charset = Charset.forName("UTF-8");
}
