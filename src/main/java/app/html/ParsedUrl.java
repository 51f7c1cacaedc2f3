package app.html;

/**
 * A time of day stored as "HH:MM" in 24-hour form, such as "07:30". A missing or unreadable part
 * gives 0.
 */
public class ParsedUrl {
    private final int hour;
    private final int minute;

    public ParsedUrl(String value) {
        // split always yields at least one part, so parts[0] exists even for null or empty text.
        String[] parts = (value == null ? "" : value.trim()).split(":");
        hour = StringUtils.toInt(parts[0]);
        minute = parts.length > 1 ? StringUtils.toInt(parts[1]) : 0;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
