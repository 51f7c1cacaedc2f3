/*
 * Holds a licence's key, message, enabled flag and expiry rule. It decides expiry either against a
 * fixed date or by counting days since a start time.
 */
package app.audio;

import java.util.Calendar;

public class LicenseInfo {

    private ExpiryType expiryType = ExpiryType.NONE;
    private String licenseKey;
    private Calendar expiryDate;
    private boolean enabled = true;
    private int limitDays = 30;
    private String message = "";

    /**
     * Steps a clone one calendar day at a time, so the caller's Calendar is unchanged. Any part of
     * a day counts as a whole day: a point 36 hours ahead gives 2, and an equal or earlier time
     * gives 0.
     */
    public static long daysBetween(Calendar now, Calendar otherDate) {
        Calendar future = (Calendar)now.clone();
        long result = 0;

        while (future.before(otherDate)) {
            result++;
            future.add(Calendar.DAY_OF_MONTH, 1);
        }

        return result;
    }

    public boolean hasExpiry() {
        boolean result = false;

        result = expiryType != ExpiryType.NONE;
        return result;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getMessage() {
        return message;
    }

    /**
     * NONE is never expired. With the default 30-day limit, 30 counted days still pass and 31
     * count as expired.
     */
    public boolean isExpired(Calendar start, Calendar now) {
        boolean result = false;

        switch (expiryType) {
            case EXPIRY_DATE:
                result = now.after(expiryDate);
                break;

            case TIME_LIMIT_DAYS:
                result = daysBetween(start, now) > limitDays;
                break;

        }

        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setExpiryDate(Calendar value) {
        expiryDate = value;
    }

    public void setExpiryType(ExpiryType value) {
        expiryType = value;
    }

    public void setLicenseKey(String value) {
        licenseKey = value;
    }

    /**
     * Null is stored as empty text, so getMessage never returns null.
     */
    public void setMessage(String value) {
        message = value != null ? value : "";
    }

    public void setLimitDays(int value) {
        limitDays = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
