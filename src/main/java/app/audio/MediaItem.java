/*
 * Describes one media file: its names, category, type code, URL, date, size, duration and
 * progress, plus a fileset id taken from the file name when none has been set. process hands the
 * item to a MediaProcessor and turns its failures into a result. parseDate and dateFormat share
 * one fixed date pattern, which setDateString uses.
 */
package app.audio;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.html.StringUtils;

public class MediaItem {
    /**
     * Matches six letters or digits, then one of C, O, N, P or S, then a 1 or 2, then "DA", and
     * optionally "16" or "-opus16", ignoring case. For example, "ABC123N1DA16.mp3" yields
     * "ABC123N1DA16".
     */
    private static final Pattern filesetPattern = Pattern.compile("[A-Z0-9]{6}[CONPS][12]DA(16|-opus16)?", Pattern.CASE_INSENSITIVE);

    private String id;
    private String category;
    private String fileName;
    private String alternateName;
    private String typeCode;
    private String url;
    private Date date;
    private String sourceName = null;
    private String filesetId;
    private boolean flagged;
    private long size;
    private long duration;
    private int progress;

    public MediaItem() {
        typeCode = "";
        // Progress starts at 100, and setProgress never stores a value above that.
        progress = 100;

        duration = 0;
        flagged = false;

        filesetId = null;
    }

    public static Date parseDate(String value) {

        //2001-01-27 11:25:27
        Date result = null;

        // Null, empty or unparsable text gives null instead of throwing; each call makes a fresh
        // format.
        if (StringUtils.hasText(value)) {
            try {
                SimpleDateFormat format = MediaItem.dateFormat();

                result = format.parse(value);
            } catch (ParseException ignored) {
            }
        }

        return result;
    }

    /**
     * Returns a new instance each time because SimpleDateFormat keeps mutable state and cannot be
     * shared between threads; Locale.US makes parsing independent of the device locale.
     */
    public static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    public void setDate(Date value) {
        date = value;
    }

    public void setCategory(String value) {
        category = value;
    }

    public void setDuration(long value) {
        duration = value;
    }

    public void setUrl(String value) {
        url = value;
    }

    public void setFileName(String value) {
        fileName = value;
    }

    public void setFilesetId(String value) {
        filesetId = value;
    }

    /**
     * Forgets the downloaded file's size and date.
     */
    public void reset() {
        size = 0;
        date = null;
    }

    /**
     * Writes exactly one of the two names and leaves the other unchanged.
     */
    public void setAlternateOrFileName(String value, boolean useAlternate) {
        if (useAlternate)
            alternateName = value;
        else
            fileName = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        id = value;
    }

    public void setFlagged(boolean value) {
        flagged = value;
    }

    public void setSourceName(String name) {
        sourceName = name;
    }

    public void setProgress(int value) {
        // Caps the value at 100 and nothing more; 150 becomes 100, while a negative value is
        // stored as is.
        progress = Math.min(value, 100);
    }

    /**
     * An IOException is passed to processor.handleError. Any other exception, including one from
     * handleError, is printed and the item's result stays CONTINUE.
     */
    public ProcessResult process(MediaProcessor processor, ProcessContext context) {
        ProcessResult result = ProcessResult.CONTINUE;

        try {
            try {
                result = processor.handleResult(this, context);
            } catch (IOException e) {
                result = processor.handleError(this, context, e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void clearDate() {
        date = null;
    }

    public long getSize() {
        return size;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Uses only the first character of typeCode as a FilesetKind code, so "d..." gives DOWNLOAD;
     * an empty code gives NONE, but an unknown letter gives null. typeCode must not be null.
     */
    public FilesetKind getMediaType() {
        FilesetKind result = FilesetKind.NONE;

        if (!typeCode.isEmpty()) {
            result = FilesetKind.fromKey(typeCode.substring(0, 1));
        }

        return result;
    }

    public String getFilesetId() {
        // A found id is kept, so later calls skip the regex; a null result is not kept, and the
        // next call searches again. A value set through setFilesetId takes precedence over the
        // file name.
        if (filesetId != null) {
            // Already cached
            return filesetId;
        }

        String result = null;
        String fileName = StringUtils.normalize(this.fileName);
        Matcher matcher = filesetPattern.matcher(fileName);

        // find() accepts a match anywhere in the normalized name and takes the first one.
        if (matcher.find()) {
            result = matcher.group(0);
        }

        this.filesetId = result;

        return result;
    }

    public Date getDate() {
        return date;
    }

    public String getCategory() {
        return category;
    }

    public long getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    public MediaType getSectionType() {
        return MediaType.fromExtension(fileName);
    }

    public String getFileName() {
        return fileName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getAlternateName() {
        return alternateName;
    }

    public int getProgress() {
        return progress;
    }

    public boolean hasSize() {
        return size > 0;
    }

    public boolean hasTypeCode() {
        return StringUtils.hasText(typeCode);
    }

    public boolean hasCategory() {
        return StringUtils.hasText(category);
    }

    public boolean hasFileName() {
        return StringUtils.hasText(fileName);
    }

    public boolean hasSourceName() {
        return StringUtils.hasText(sourceName);
    }

    public boolean hasAlternateName() {
        return StringUtils.hasText(alternateName);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setSize(long value) {
        size = value;
    }

    public void setTypeCode(String value) {
        typeCode = value;
    }

    public void setDateString(String value) {
        Date date = parseDate(value);

        // An unparsable string leaves the previous date in place rather than clearing it;
        // clearDate does the clearing.
        if (date != null) {
            setDate(date);
        }
    }
}
