/*
 * Builds OkHttp request parts for multipart uploads: text, JSON, number and boolean bodies are
 * stored in a field map by name. File parts get their media type from the file system probe, else
 * from the file extension, else application/octet-stream. The put overloads use Map.put, so a
 * repeated key replaces the earlier body.
 */
package org.renvaren.app.lib.common.ai;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public final class AIParts {

    /**
     * Text and JSON bodies declare UTF-8; the octet type is the fallback for unknown or invalid
     * file types.
     */
    private static final MediaType MEDIA_TEXT  = MediaType.get("text/plain; charset=utf-8");
    private static final MediaType MEDIA_JSON  = MediaType.get("application/json; charset=utf-8");
    private static final MediaType MEDIA_OCTET = MediaType.get("application/octet-stream");

    private AIParts() { }

    public static RequestBody bool(boolean value) {
        return RequestBody.create(MEDIA_TEXT, value ? "true" : "false");
    }

    /**
     * Any probe exception or null result falls through to a lower-cased extension check.
     * "Song.MP3" with no probe result becomes "song.mp3" and maps to audio/mpeg, and an unknown
     * extension returns null.
     */
    private static String detectMime(Path file) {
        try {
            String probed = Files.probeContentType(file);
            if (probed != null) return probed;
        } catch (Exception ignored) {}

        String name = file.getFileName().toString().toLowerCase();
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return null;
    }

    public static MultipartBody.Part file(String partName, File file) {
        return file(partName, file, detectMime(file.toPath()));
    }

    public static RequestBody json(Object body, Gson gson) {
        return RequestBody.create(MEDIA_JSON, gson.toJson(body));
    }

    public static RequestBody number(Number n) {
        // String.valueOf sends the text "null" for a null Number.
        return RequestBody.create(MEDIA_TEXT, String.valueOf(n));
    }

    public static void put(Map<String, RequestBody> fields, String key, String value) {
        fields.put(key, text(value));
    }

    public static void putJson(Map<String, RequestBody> fields, String key, Object obj, Gson gson) {
        fields.put(key, json(obj, gson));
    }

    /**
     * A null, empty or unparsable MIME string, which makes MediaType.get throw
     * IllegalArgumentException, becomes application/octet-stream instead of failing the request.
     */
    private static MediaType safeMediaType(String mime) {
        if (mime == null || mime.isEmpty()) return MEDIA_OCTET;
        try {
            return MediaType.get(mime);
        } catch (IllegalArgumentException e) {
            return MEDIA_OCTET;
        }
    }

    public static RequestBody text(String value) {
        // A null value is sent as an empty text body.
        return RequestBody.create(MEDIA_TEXT, value == null ? "" : value);
    }

    public static void put(Map<String, RequestBody> fields, String key, boolean value) {
        fields.put(key, bool(value));
    }

    public static MultipartBody.Part file(String partName, File file, String mimeType) {
        // The part's filename is the bare file name, and the body takes its content from the File
        // object.
        RequestBody rb = RequestBody.create(file, safeMediaType(mimeType));
        return MultipartBody.Part.createFormData(partName, file.getName(), rb);
    }

    public static void put(Map<String, RequestBody> fields, String key, Number value) {
        fields.put(key, number(value));
    }
}
