/*
 * An AnalyticsEvent named "AddUser"; attributes and metrics come through with* calls.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAddUser extends AnalyticsEvent {
    public AnalyticsEventAddUser() {
        super("AddUser");
    }
}
