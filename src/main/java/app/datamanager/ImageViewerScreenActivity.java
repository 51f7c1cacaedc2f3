package app.datamanager;

import app.media.ImageViewerActivity;

/**
 * The image viewer screen that BaseActivity.openImageViewer finds by the "ImageViewer" part of its
 * name.
 */
public class ImageViewerScreenActivity extends ImageViewerActivity {

    /**
     * The calculator screen is shown only by the main activity, so no result comes here.
     */
    @Override
    public void onResult(String code) {
    }
}
