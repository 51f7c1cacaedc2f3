/*
 * An AnalyticsEvent named "RegisterUser"; attributes and metrics come through with* calls.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventRegisterUser extends AnalyticsEvent {
    public AnalyticsEventRegisterUser() {
        super("RegisterUser");
    }
}
