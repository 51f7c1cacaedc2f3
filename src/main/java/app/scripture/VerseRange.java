/*
 * Parses a verse label such as "3-5", "16a" or "7b-9" into start and end texts, numbers and letter
 * suffixes, and compares the resulting ranges. A single verse has no end text, so the end getters
 * fall back to the start values and treat it as a range of one. overlaps tests whether this range
 * lies within another, using suffixes to order phrases of the same verse. intersects and contains
 * build throwaway single-verse ranges so they can reuse that test.
 */
package app.scripture;

import app.html.StringUtils;
import app.html.TextNormalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text span like 3-4.
 */
public class VerseRange {

    private String startText;
    private int startNumber;
    private String startSuffix;
    private String endText;
    private int endNumber;
    private String endSuffix;
    private String separator;


    /**
     * Null or blank input parses nothing, leaving the start and end texts null and both numbers 0.
     */
    public VerseRange(String paraNumber) {
        String sourceText = paraNumber;
        sourceText = StringUtils.hasText(sourceText) ? sourceText.trim() : "";
        parse(sourceText);
    }


    /**
     * True when this range starts at or after the other's start: a higher number, the same text,
     * or the same number with a suffix that sorts equal or later. "5b" against "5a" is true, "5"
     * against "5a" is false.
     */
    private boolean startsNotBefore(VerseRange other) {
        if (getStartNumber() > other.getStartNumber())
            return true;
        if (getStartNumber() == other.getStartNumber()) {
            if (getStartText().equals(other.getStartText()))
                return true;
            if (hasStartSuffix() && other.hasStartSuffix()) {
                return this.startSuffix.compareTo(other.getStartSuffix()) >= 0;
            }
            if (hasStartSuffix())
                return true;
        }
        return false;
    }


    /**
     * Mirror test for the end: "9a" ends not after "9b" and not after "9", while "9" against "9a"
     * is false.
     */
    private boolean endsNotAfter(VerseRange other) {
        if (getEndNumber() < other.getEndNumber())
            return true;
        if (getEndNumber() == other.getEndNumber()) {
            if (getEndText().equals(other.getEndText()))
                return true;
            if (hasEndSuffix() && other.hasEndSuffix()) {
                return getEndSuffix().compareTo(other.getEndSuffix()) <= 0;
            }
            if (hasEndSuffix())
                return true;
        }
        return false;
    }


    /**
     * Looks only for a hyphen, so an en dash or a comma-separated pair does not count as a range
     * here.
     */
    public static boolean isRange(String label) {
        return label != null &&
                label.contains("-");
    }


    private void parse(final String sourceText) {
        String scanText = sourceText;
        if (StringUtils.hasText(scanText)) {
            // Turning the en dash into a hyphen first lets the pattern accept only hyphen and
            // comma as separators.
            scanText = scanText.replace("\u2013", "-");
            scanText = TextNormalizer.normalize(scanText);

            // Group 1 is the start and group 2 its optional single word character, group 3 the
            // separator, group 4 the end and group 5 its letter. An optional right-to-left mark
            // may come before the separator.
            Pattern p = Pattern.compile("(\\d+(\\w?))(?:\\u200F?([\\-,])(\\d+(\\w?)))?");
            Matcher m = p.matcher(scanText);

            // Uses find, so leading text is skipped and only the first match counts; with no match
            // every field stays unset.
            if (m.find()) {
                // Extract start position
                setStartText(m.group(1));
                this.startSuffix = m.group(2);

                // Look for the separator
                this.separator = m.group(3);

                // Extract the end position
                setEndText(m.group(4));
                // With no end in the text, groups 4 and 5 are null, so endText stays null and
                // hasEnd is false.
                this.endSuffix = m.group(5);
            }
        }
    }


    /**
     * Tests the end points directly, then whether the single verse lies within this range: for
     * "3-5", 4 is contained and 6 is not.
     */
    public boolean contains(int verseNumber) {
        if (verseNumber == getStartNumber() ||
                verseNumber == getEndNumber()) return true;

        VerseRange pseudoRange = new VerseRange(Integer.toString(verseNumber));
        return pseudoRange.overlaps(this);
    }


    /**
     * Also tries each end of this range alone inside the other. This catches partial overlap such
     * as "3-5" with "5-7", where neither range lies within the other.
     */
    public boolean intersects(VerseRange other) {
        boolean found = overlaps(other) || other.overlaps(this);
        if (!found) {
            VerseRange currentBegins = new VerseRange(getStartText());
            found = currentBegins.overlaps(other);
        }
        if (!found) {
            VerseRange currentEnds = new VerseRange(getEndText());
            found = currentEnds.overlaps(other);
        }
        return found;
    }


    public boolean overlaps(VerseRange other) {
        // When neither side has an end, the texts must match exactly, so "5" and "5a" do not
        // overlap.
        if (hasEnd() || other.hasEnd()) {
            return startsNotBefore(other) && endsNotAfter(other);
        }
        return getStartText() != null && getStartText().equals(other.getStartText());
    }


    public boolean hasEnd() {
        return StringUtils.hasText(endText);
    }


    public int getStartNumber() {
        return startNumber;
    }


    public String getStartText() {
        return startText;
    }


    public String getStartSuffix() {
        return startSuffix;
    }


    public int getEndNumber() {
        if (StringUtils.hasText(endText)) {
            return endNumber;
        }
        return startNumber;
    }


    public String getEndText() {
        if (StringUtils.hasText(endText)) {
            return endText;
        }
        return startText;
    }


    public String getEndSuffix() {
        if (StringUtils.hasText(endText)) {
            return endSuffix;
        }
        return startSuffix;
    }


    public boolean hasStartSuffix() {
        return StringUtils.hasText(startSuffix);
    }


    public boolean hasEndSuffix() {
        return StringUtils.hasText(getEndSuffix());
    }


    /**
     * Rebuilds the label with a hyphen, so a comma or en dash in the source comes back as a
     * hyphen: "3,4" gives "3-4".
     */
    public String format() {
        String text = getStartText();
        if (hasEnd()) {
            text += "-" + getEndText();
        }
        return text;
    }


    public void setStartText(String text) {
        startText = text;
        startNumber = StringUtils.parseInt(text);
    }

    public void setEndText(String text) {
        endText = text;
        endNumber = StringUtils.parseInt(text);
    }
}
