/*
 * A notification button: its label, plus string extras that addActions copies into the button's
 * intent.
 */
package notification;

import java.util.Map;

public class NotificationAction {
    private final String label;
    private Map extras;

    public NotificationAction(String label, Map extras) {
        this.label = label;
        this.extras = extras;
    }

    public String getLabel() {
        return label;
    }

    public Map getExtras() {
        return extras;
    }
}
