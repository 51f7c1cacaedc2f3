/*
 * Describes one playable unit of scripture audio: a main media item, optional child clips that
 * take its place, an extra linked item, a declared duration in milliseconds and a list of verse
 * timings. Main, extra, children and verses are created lazily by their getters, so the has*
 * checks read the fields directly to avoid creating them. getEffectiveDuration combines the
 * declared duration with track durations. setTimings parses label-track text into timed tokens,
 * then has labelSubVerses name the unlabelled continuation lines.
 */
package app.scripture;

import app.audio.FilesetKind;
import app.audio.MediaItem;
import app.html.StringUtils;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scripture segment.
 */
public class Segment {

    /**
     * A verse key ("16", or a range "3-5") with an optional phrase letter ("16a").
     */
    private static final Pattern TIMING_LABEL = Pattern.compile("(\\d+(?:-\\d+)?)([a-z]*)");

    private int index;
    private String label;
    private String altLabel;
    private FilesetKind type;
    private MediaItem main = null;
    /**
     * Raw list of MediaItem tracks; when it is non-empty it takes precedence over main for total
     * duration, primary track and playability.
     */
    private List children = null;
    /**
     * Declared length; zero or below means none was set, and getEffectiveDuration then falls back
     * to track durations or the 5000 ms default.
     */
    private long durationMillis = 0;
    private MediaItem extra = null;
    /**
     * Starts as NONE; only PLAY_FILE makes isContinuous true.
     */
    private PlayMode mode = PlayMode.NONE;

    private VerseList verses = null;


    public boolean hasVerses() {
        return this.verses != null && !this.verses.isEmpty();
    }


    public boolean hasNoDuration() {
        return durationMillis <= 0;
    }


    public Segment() {
        setType(FilesetKind.ASSETS);
    }

    public void setMode(PlayMode mode) {
        this.mode = mode;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDurationSeconds(double seconds) {
        // Truncates toward zero, so 2.9995 seconds becomes 2999 ms; values beyond the int range
        // clamp to Integer.MAX_VALUE before widening to long.
        this.durationMillis = (int) (seconds * 1000);
    }

    public void setDurationText(String durationText) {
        // Text that cannot be parsed yields 0 seconds, which leaves the segment with no duration.
        double seconds = parseNumber(durationText);
        setDurationSeconds(seconds);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(FilesetKind type) {
        this.type = type;
    }


    /**
     * Appends a child track whose file name is null.
     */
    public MediaItem addUnnamedTrack() {
        return addTrack(null);
    }


    public MediaItem addTrack(String fileName) {
        MediaItem track = new MediaItem();
        track.setFileName(fileName);
        getChildren().add(track);
        return track;
    }


    public TextToken addVerse(String book, String columnName) {
        TextToken verse = new TextToken(book, columnName);
        getVerses().add(verse);
        return verse;
    }


    /**
     * Replaces the verse timings with the lines of a label track, "start end label" with times in
     * seconds, such as "0.000\t3.120\t1a". A verse key is a verse or a phrase, a blank label
     * continues the verse before it, and any other label is a heading. Lines with fewer than two
     * fields are skipped.
     */
    public void setTimings(String text) {
        VerseList tokens = getVerses();
        // Clearing first means each call replaces the previous timings instead of extending them.
        tokens.clear();
        for (String line : StringUtils.splitLines(text)) {
            // Splits into at most three fields so that a label containing spaces stays whole in
            // the third field.
            String[] fields = line.trim().split("\\s+", 3);
            if (fields.length < 2) {
                continue;
            }

            // A line with only a start and an end gets an empty label, which labelSubVerses later
            // treats as a continuation of the verse before it.
            String label = fields.length > 2 ? fields[2].trim() : "";
            Matcher matcher = TIMING_LABEL.matcher(label);
            TextToken token;
            if (matcher.matches()) {
                // For "16a", group 1 gives "16" as the book key and group 2 gives "a" as the
                // column name, making a phrase; "3-5" has no letter and becomes a verse.
                token = addVerse(matcher.group(1), matcher.group(2));
                token.setLevel(matcher.group(2).isEmpty() ? TextLevel.VERSE_LEVEL : TextLevel.PHRASE_LEVEL);
            } else {
                // Headings and blank labels keep the whole label as the key and have no column
                // name.
                token = addVerse(label, "");
                token.setLevel(label.isEmpty() ? TextLevel.NONE : TextLevel.HEADING_LEVEL);
            }
            token.setLabel(label);
            // Seconds become whole milliseconds by truncation, e.g. "1.5" gives 1500.
            token.setStartOffset((int) (parseNumber(fields[0]) * 1000));
            token.setEndOffset((int) (parseNumber(fields[1]) * 1000));
        }
        // Must run after every line is added, because it names each continuation token from the
        // labelled token before it.
        tokens.labelSubVerses();
    }


    public MediaItem getMain() {
        if (main == null) {
            main = new MediaItem();
        }
        return main;
    }

    public List getChildren() {
        if (children == null) {
            children = new ArrayList();
        }
        return children;
    }


    public MediaItem getExtra() {
        if (extra == null) {
            extra = new MediaItem();
        }
        return extra;
    }


    public PlayMode getMode() {
        return this.mode;
    }


    public int getIndex() {
        return index;
    }


    /**
     * Returns null unless the main track names a file, and never creates the main item.
     */
    public String getMainLabel() {
        String text = null;
        if (hasMainTrack()) {
            text = main.getFilesetId();
        }
        return text;
    }


    /**
     * Picks the format by separator: text with a comma is read with French conventions, where the
     * comma is the decimal mark, and other text with UK conventions, so "2,5" and "2.5" both give
     * 2.5. NumberFormat.parse stops at the first character it cannot use, so "3.5s" gives 3.5; a
     * parse failure yields 0.
     */
    public double parseNumber(String text) {
        NumberFormat format = (text.contains(","))
                ? NumberFormat.getInstance(Locale.FRANCE)
                : NumberFormat.getInstance(Locale.UK);

        double dValue = 0;
        try {
            dValue = format.parse(text).doubleValue();
        } catch (ParseException e) {
        }

        return dValue;
    }


    public long getDurationMillis() {
        return durationMillis;
    }


    /**
     * Sums the child durations whenever children exist and then ignores main. With no children it
     * uses main only when main names a file; otherwise the total is 0.
     */
    public long getTotalDuration() {
        long time = 0;
        if (hasChildren()) {
            Iterator tracks = getChildren().iterator();
            while (tracks.hasNext()) {
                MediaItem track = (MediaItem) tracks.next();
                time += track.getDuration();
            }
        } else if (hasMainTrack()) {
            time = getMain().getDuration();
        }
        return time;
    }


    public double getDurationSeconds() {
        return durationMillis / 1000.0;
    }


    /**
     * Returns the first child when there are children; otherwise returns the main item, creating
     * an empty one if none exists yet.
     */
    public MediaItem getPrimaryTrack() {
        MediaItem track;
        if (hasChildren()) {
            track = (MediaItem) getChildren().get(0);
        } else {
            track = getMain();
        }
        return track;
    }


    public String getLabel() {
        return label;
    }


    /**
     * true selects altLabel, false the plain label.
     */
    public String labelFor(boolean combined) {
        return (combined) ? altLabel : label;
    }


    public FilesetKind getType() {
        return type;
    }


    public VerseList getVerses() {
        if (this.verses == null) {
            this.verses = new VerseList();
        }
        return this.verses;
    }


    /**
     * Declared 0 with clips of 4000 and 6000 ms gives 10000. Declared 8000 with the same clips
     * also gives 10000, because the longer of declared and track time wins. With no duration and
     * no file-backed track the result is 5000.
     */
    public long getEffectiveDuration() {
        long duration;
        if (hasNoDuration()) {
            duration = (hasChildren() || hasMainTrack()) ? getTotalDuration() : 5000;
        } else {
            duration = getDurationMillis();
            long subTime = getTotalDuration();
            if (subTime > duration)
                duration = subTime;
        }
        return duration;
    }


    public boolean hasMainTrack() {
        return main != null && main.hasFileName();
    }


    /**
     * When children exist, only the first child decides, even if later children name files.
     */
    public boolean isFirstPlayable() {
        if (hasChildren()) {
            return ((MediaItem) getChildren().get(0)).hasFileName();
        } else if (hasMainTrack()) {
            // hasMainTrack already requires a file name, so this branch returns true.
            return getMain().hasFileName();
        }
        return false;
    }


    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }


    /**
     * Checks main first, then the extra item. Main counts only when it names a file, while extra
     * counts whenever it exists.
     */
    public boolean hasType(FilesetKind medium) {
        boolean hit = hasMainTrack() && getMain().getMediaType() == medium;
        if (!hit && hasExtra()) {
            hit = getExtra().getMediaType() == medium;
        }
        return hit;
    }


    public boolean hasExtra() {
        return extra != null;
    }


    public boolean isExtraTagged() {
        return hasExtra() && getExtra().hasFileName();
    }


    public boolean hasLabel() {
        return StringUtils.hasText(label);
    }

    /**
     * A segment with neither a set duration nor any track plays for the default 5000 ms.
     */
    public boolean isDefaultLength() {
        return hasNoDuration() && !hasChildren() && !hasMainTrack();
    }

    /**
     * The segment's sound comes from files: the main track or its child clips.
     */
    public boolean usesAudioFile() {
        return hasAudioFile() || hasAudioClips();
    }

    /**
     * A duration read from the player is kept on the main track when that track has none yet.
     */
    public boolean shouldStoreDuration() {
        return hasMainTrack() && getMain().getDuration() <= 0;
    }

    public boolean hasAudio() {
        return usesAudioFile();
    }

    public boolean hasAudioFile() {
        return hasMainTrack();
    }

    public boolean hasAudioClips() {
        return hasChildren();
    }

    public boolean hasSingleFile() {
        return !hasChildren() && hasMainTrack();
    }

    public boolean hasMultipleFiles() {
        return hasChildren();
    }

    /**
     * Goes through the primary track, so it may create an empty main item as a side effect.
     */
    public String getFilename() {
        return getPrimaryTrack().getFileName();
    }

    /**
     * The extra track, when it names a file, is audio of its own that is fetched with the segment.
     */
    public boolean hasLinkedAudio() {
        return isExtraTagged();
    }

    public String getLinkedId() {
        return getExtra().getFileName();
    }

    public int getLinkedIndex() {
        return index;
    }

    /**
     * Audio that runs on into the next chapter: the segment plays a file that the following
     * chapters continue.
     */
    public boolean isContinuous() {
        return mode == PlayMode.PLAY_FILE;
    }

}
