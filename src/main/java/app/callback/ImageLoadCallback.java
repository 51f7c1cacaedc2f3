/*
 * Base callback whose load-started hook does nothing until a subclass overrides it.
 */
package app.callback;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class ImageLoadCallback {
    public void onLoadStarted(Context context, Glide requestBuilder, Registry target) {
    }
}
