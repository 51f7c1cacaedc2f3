/*
 * Shows an image file under a movable, zoomable square crop frame and writes the framed region out
 * as a JPEG. Each layout change and each gesture calls updateImage. That runs renderCrop, which
 * decodes the file on first use, shrinks it to at most 1080 pixels wide, and redraws a dimmed
 * overlay outside the frame. The crop fields are in pixels of the displayed bitmap, and the pan
 * and pinch listeners move or resize them within its bounds. saveCroppedImage maps the frame back
 * onto the full-size bitmap by the width ratio and saves a 1080 by 1080 JPEG.
 */
package app.reader.ui;

import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.html.FileChecks;
import app.media2.FileUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;

import java.io.File;
import java.io.FileOutputStream;

public class CropFragment extends BaseReaderFragment {

    private ImageView imageView;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Bitmap originalBitmap;
    private Bitmap scaledBitmap;
    private Bitmap overlayBitmap;
    private String imagePath;
    /**
     * Crop origin and size, in pixels of the displayed (possibly downscaled) bitmap; the 600
     * defaults are replaced by initCropRect once the file decodes.
     */
    private int cropX = 0;
    private int cropY = 0;
    private int cropWidth = 600;
    private int cropHeight = 600;
    /**
     * True between onScaleBegin and onScaleEnd, so that scroll events arriving during a pinch do
     * not also move the frame.
     */
    private boolean scaling = false;

    /**
     * Creates a new crop fragment for the given image file.
     *
     * @return the crop fragment
     */
    public static CropFragment newInstance(String file) {
        CropFragment ret = new CropFragment();
        Bundle args = new Bundle();
        args.putString("filename", file);
        ret.setArguments(args);

        return ret;
    }

    @Override
    public int getDefaultFragmentId() {
        return 76;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(LayoutIds.cropFragment, container, false);

        Bundle args = this.getArguments();
        if (args != null) {
            String name = args.getString("filename");
            this.imagePath = name;
        }

        imageView = ret.findViewById(ViewIds.imageView);
        imageView.setAdjustViewBounds(true);
        // Every touch goes to both detectors, and returning true keeps the view receiving the rest
        // of the gesture; the detectors are assigned below, before any touch can arrive.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                scaleDetector.onTouchEvent(motionEvent);

                return true;
            }
        });

        gestureDetector = new GestureDetectorCompat(imageView.getContext(), new PanListener());
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ZoomListener());

        // Rendering waits for layout so the image view has a width when computeStrokeWidth divides
        // by it.
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateImage();
            }
        });

        return ret;
    }

    /**
     * Uses the downscaled bitmap if one exists, else the original, and decodes the file only when
     * neither exists yet.
     */
    private Bitmap renderCrop() {
        Bitmap bitmap = scaledBitmap;
        if (bitmap == null) {
            bitmap = originalBitmap;
        }

        // If decoding fails, bitmap stays null, initCropRect does nothing and the method returns
        // the overlay, which is still null.
        if (bitmap == null) {
            this.originalBitmap = BitmapFactory.decodeFile(imagePath);
            if (originalBitmap != null) {
                // Downscale images wider than 1080 pixels
                if (originalBitmap.getWidth() > 1080) {
                    // Keeps the aspect ratio by multiplying before dividing, e.g. 4000x3000 gives
                    // 1080*3000/4000 = 810.
                    int newHeight = 1080 * originalBitmap.getHeight() / originalBitmap.getWidth();
                    scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 1080, newHeight, false);
                    bitmap = scaledBitmap;

                    if (bitmap == null) {
                        bitmap = originalBitmap;
                    }
                }
                else {
                    bitmap = originalBitmap;
                }
            }

            // Runs only on the decoding pass, so later redraws keep the frame the user has moved.
            initCropRect(bitmap);
        }

        if (bitmap != null) {
            // The overlay is allocated once at the displayed bitmap's size and reused, so crop
            // coordinates map one to one onto it.
            if (overlayBitmap == null) {
                overlayBitmap = Bitmap.createBitmap(
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        getConfig(bitmap));
            }

            Canvas g = new Canvas(overlayBitmap);
            // Redrawing the image first wipes the shading and frame left by the previous render.
            g.drawBitmap(bitmap, 0, 0, null);

            // Create overlay paint
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLACK);
            // Alpha 110 of 255 darkens the area outside the frame while leaving it visible.
            p.setAlpha(110);

            // Left rect.
            Rect leftRect = new Rect(0, 0, cropX, overlayBitmap.getHeight());
            // Left and right strips span the full height, while top and bottom span only the crop
            // width, so no area is shaded twice.
            g.drawRect(leftRect, p);

            // Top rect.
            Rect topRect = new Rect(cropX, 0, cropX+cropWidth, cropY);
            g.drawRect(topRect, p);

            // Bottom rect.
            Rect bottomRect = new Rect(cropX, cropY+cropHeight, cropX+cropWidth, overlayBitmap.getHeight());
            g.drawRect(bottomRect, p);

            // Right rect.
            Rect rightRect = new Rect(cropX+cropWidth, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
            g.drawRect(rightRect, p);

            // Draw frame
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.WHITE);
            p.setStrokeWidth(computeStrokeWidth());

            Rect r = new Rect(
                    cropX,
                    cropY,
                    cropX + cropWidth,
                    cropY + cropHeight
            );

            g.drawRect(r, p);
        }

        return overlayBitmap;
    }

    private int computeStrokeWidth() {
        // Converts a 4dp screen width into bitmap pixels: with a 540-wide view, a 1080-wide
        // overlay and dpToPx(4) giving 8, scale is 0.5 and the stroke is 16 bitmap pixels, drawn
        // back at 8 screen pixels.
        float scale = (float)imageView.getWidth() / overlayBitmap.getWidth();
        return (int)(dpToPx(4) / scale);
    }

    private void initCropRect(Bitmap bitmap) {
        if (bitmap != null) {
            // The frame is a square of 90% of the shorter side, centred; for 1080x810 the side is
            // 729, cropX is (1080-729)/2 = 175 and cropY is (810-729)/2 = 40.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                cropWidth = cropHeight = (int)(bitmap.getHeight() * 0.90);
            }
            else {
                cropWidth = cropHeight = (int)(bitmap.getWidth() * 0.90);
            }

            cropX = (bitmap.getWidth() - cropWidth) / 2;
            cropY = (bitmap.getHeight() - cropHeight) / 2;
        }
    }

    private void updateImage() {
        Bitmap bitmap = renderCrop();

        imageView.setImageBitmap(bitmap);
    }

    private Bitmap.Config getConfig(Bitmap bitmap) {
        // Bitmap.getConfig returns null for formats outside the public configs, so ARGB_8888 is
        // used for the overlay then.
        Bitmap.Config ret = bitmap.getConfig();

        if (ret == null) {
            ret = Bitmap.Config.ARGB_8888;
        }

        return ret;
    }

    /**
     * Save cropped image string.
     *
     * @return the string
     */
    public String saveCroppedImage() {
        // Returns the output path, or null when no image has been decoded; the path is returned
        // even if writing fails, since the exception is only printed.
        String ret = null;

        Bitmap bitmap = null;

        if (originalBitmap != null) {
            float scale = 1.0f;

            if (scaledBitmap != null) {
                // Ratio between original and displayed pixels, e.g. 4000/1080 is about 3.70, so a
                // cropX of 175 becomes 648 in the original.
                scale = (float)originalBitmap.getWidth() / scaledBitmap.getWidth();
            }

            // createBitmap can return the source bitmap itself when the region covers it whole,
            // which is why the recycling below compares against originalBitmap.
            bitmap = Bitmap.createBitmap(
                    originalBitmap,
                    (int)(cropX * scale),
                    (int)(cropY * scale),
                    (int)(cropWidth * scale),
                    (int)(cropHeight * scale)
            );

            // The output is always 1080x1080; the frame is kept square, so this does not distort
            // the crop.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    1080,
                    1080,
                    false
            );

            String directory = getMediaTempDirectory();
            FileChecks.ensureDirectory(directory);

            // A fixed name, so each save overwrites the previous file.
            File file = new File(FileUtils.joinPath(directory, "cropped.jpg"));

            ret = file.getAbsolutePath();

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(file);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Frees the intermediate bitmaps unless they are the original, which still backs the
            // on-screen image.
            if (bitmap != originalBitmap) {
                bitmap.recycle();
            }
            if (scaledBitmap != originalBitmap) {
                scaledBitmap.recycle();
            }
        }

        return ret;
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            if (overlayBitmap != null) {
                float scaleFactor = scaleGestureDetector.getScaleFactor();

                // Rounds up when growing so even a tiny pinch adds a pixel, and truncates when
                // shrinking; 729*1.001 gives 730 and 729*0.999 gives 728.
                int newCropWidth = (int)(scaleFactor > 1 ? Math.ceil(cropWidth * scaleFactor) : cropWidth * scaleFactor);

                newCropWidth = Math.max(1, newCropWidth);
                // The side is kept between 1 and the shorter side of the displayed bitmap, so the
                // square always fits.
                final int maxSize = Math.min(overlayBitmap.getWidth(), overlayBitmap.getHeight());
                newCropWidth = Math.min(newCropWidth, maxSize);

                // Half the size change moves the origin to keep the frame centred; growing 729 to
                // 749 gives dx 10, so cropX 175 becomes 165, and the same dx serves y because the
                // frame is square.
                int dx = (newCropWidth - cropWidth) / 2;

                // Both origins are clamped so the resized frame stays inside the bitmap.
                cropX = Math.min(Math.max(0, cropX - dx), overlayBitmap.getWidth() - newCropWidth);
                cropY = Math.min(Math.max(0, cropY - dx), overlayBitmap.getHeight() - newCropWidth);

                cropWidth = newCropWidth;
                cropHeight = cropWidth;

                updateImage();
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }
    }

    private class PanListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true on down is needed for the detector to go on to report scrolls.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float dsX, float dsY) {
            if (!scaling) {
                Log.i("onScroll", String.format("dsX: %s, dsY: %s", dsX, dsY));

                if (overlayBitmap != null && imageView != null) {
                    // Scroll distances are in view pixels and are converted to bitmap pixels; with
                    // a 1080 bitmap in a 540 view the scale is 2, so a finger moving right 10
                    // pixels (dsX of -10) moves cropX by +20.
                    float scale = (float)overlayBitmap.getWidth() / imageView.getWidth();

                    cropX = (int)Math.min(Math.max(0, cropX - dsX * scale), overlayBitmap.getWidth() - cropWidth);
                    cropY = (int)Math.min(Math.max(0, cropY - dsY * scale), overlayBitmap.getHeight() - cropHeight);

                    updateImage();
                }
            }

            return true;
        }
    }
}
