package app.callback;

import android.content.Context;

import com.bumptech.glide.h_2;

/**
 * Base callback whose load-start method does nothing unless a subclass overrides it.
 */
public abstract class ImageLoadCallback {
    public void onLoadStarted(Context context, com.bumptech.glide.b_2 requestBuilder, h_2 target) {
    }
}
