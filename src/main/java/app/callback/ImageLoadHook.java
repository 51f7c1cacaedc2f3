/*
 * Callback variant that reports itself enabled and adds an image-ready hook, empty unless
 * overridden.
 */
package app.callback;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

public abstract class ImageLoadHook extends ImageLoadCallback {
    public boolean isEnabled() {
        return true;
    }
    public void onImageReady(Context context, GlideBuilder target) {
    }
}
