/*
 * Startup hook whose initialize method ignores the given context.
 */
package app.media;

import android.content.Context;

public class StartupHook {
    public void initialize(Context context) {
    }
}
