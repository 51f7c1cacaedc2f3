package app.html;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers for annotation lists, access records and downloads, in the device's time zone.
 */
public class DateUtils {
    public static Date now() {
        return new Date();
    }

    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Null dates are never on the same day.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar cal1 = toCalendar(date1);
        Calendar cal2 = toCalendar(date2);
        // Compares calendar fields in the default time zone; the era is included so that equal
        // year numbers in different eras differ.
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, now());
    }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        // Calendar rolls over year ends: on January 1 this gives December 31 of the previous year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday.getTime());
    }

    /**
     * The time from date1 to date2 in whole units, negative when date2 is earlier.
     */
    public static long difference(Date date1, Date date2, TimeUnit unit) {
        // Truncates toward zero: 90 minutes in hours gives 1, and -90 minutes gives -1. Null dates
        // throw.
        return unit.convert(date2.getTime() - date1.getTime(), TimeUnit.MILLISECONDS);
    }
}
