/*
 * Reminder policies, each tied to a string value, with a static map that turns a value back into
 * its constant.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReminderPolicy {

    EVERY_TIME("every-time"),
    NEVER_AGAIN("never-again"),
    AFTER_DAYS("after-days");

    private final static Map LOOKUP = new HashMap();

    static {
        for (ReminderPolicy policy: EnumSet.allOf(ReminderPolicy.class)) {
            LOOKUP.put(policy.getValue(), policy);
        }
    }

    private final String value;

    ReminderPolicy(String value) {
        this.value = value;
    }

    /**
     * The lookup is exact and case-sensitive: null or an unknown value such as "Every-Time" gives
     * null.
     */
    public static ReminderPolicy fromValue(String value) {

        ReminderPolicy policy = null;

        if (value != null) {
            policy = (ReminderPolicy) LOOKUP.get(value);
        }

        return policy;

    }

    public String getValue() {
        return value;
    }

}
