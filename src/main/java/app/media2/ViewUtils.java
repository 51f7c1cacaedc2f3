/*
 * Static helpers for Android views, drawables, bitmaps and screen measurements. Unit conversions
 * go through getDensity, which yields 0 for a null context so the dp and px helpers then return 0;
 * the window-size methods share getWindowManager and use WindowMetrics from API 30 or the older
 * Display calls below it. Colour strings go through parseColorOrDefault, except in
 * createGradientDrawable, which parses directly. Bitmap helpers either return a new bitmap or,
 * like replaceColor, change the given one in place. Nothing is kept between calls.
 */
package app.media2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;

import app.html.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public abstract class ViewUtils {

    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        // The tint is set on the wrapper, so callers must use the returned drawable rather than
        // the one passed in.
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    public static void ellipsizeText(TextView view, int max_width, boolean use_strikethrough) {
        // A width of zero or less turns the check off and leaves the text as set.
        if (max_width > 0) {
            String text = view.getText().toString();
            boolean changed = false;

            float text_width = view.getPaint().measureText(text);

            // Drops one trailing character per pass until the measured width fits, e.g. with
            // max_width 100 a text measuring 130 px loses characters until its measure is at most
            // 100.
            while (text_width > max_width) {
                changed = true;
                text = StringUtils.truncate(text, text.length()-1);

                // Measure with the ellipsis, but keep truncating the bare text
                String measured_text = text;
                if (use_strikethrough) {
                    measured_text = text + "…";
                }

                text_width = view.getPaint().measureText(measured_text);
            }

            // Text is set only when shortening happened, so text that already fits keeps whatever
            // styling it had.
            if (changed) {
                if (use_strikethrough) {
                    // Trailing spaces are trimmed before the ellipsis is added, so a cut at a word
                    // gap gives word… rather than word ….
                    text = text.trim() + "…";
                }

                view.setText(text);
            }
        }
    }

    // This method changes saturation, brightness and contrast of an image
    public static Bitmap adjustBitmapColor(Bitmap bitmap, int saturation, int brightness, int contrast) {
        // Drawing into a fresh bitmap of the same size and config leaves the source bitmap
        // untouched.
        Bitmap updatedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(updatedBitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();

        // The three adjustments are combined into one matrix in this order, so the image is
        // filtered in a single draw.
        ColorMatrixUtils.applySaturation(cm, saturation);
        ColorMatrixUtils.applyBrightness(cm, brightness);
        ColorMatrixUtils.applyContrast(cm, contrast);

        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return updatedBitmap;
    }

    // This method replaces a color in an image with selected color
    // The color_tolerance parameter is value of the color difference tolerance
    public static void replaceColor(Bitmap bitmap, int replaced_color, int replacement_color, int color_tolerance) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Every pixel is read and written one at a time, and setPixel needs a mutable bitmap.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x, y);
                if (colorsMatch(pixel, replaced_color, color_tolerance)) {
                    bitmap.setPixel(x, y, replacement_color);
                }
            }
        }
    }

    public static float getHue(int color) {
        float[] hsv = new float[3];
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Alpha is ignored; hsv[0] is the hue in degrees from 0 up to but not including 360, e.g.
        // pure red gives 0 and pure green 120.
        Color.RGBToHSV(r, g, b, hsv);
        return hsv[0];
    }

    public static int dpToPx(Context context, int dp) {
        float density = getDensity(context);

        if (density > 0) {
            // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.625 gives
            // (int)(26.25 + 0.5) = 26.
            return (int)(dp*density + 0.5f);
        }

        return 0;
    }

    public static float dpToPxFloat(Context context, float dp) {
        float density = getDensity(context);

        if (density > 0) {
            // Left unrounded for sizes that keep fractions: 10 dp at density 2.625 is 26.25.
            return dp*density;
        }

        return 0;
    }

    public static Bitmap loadAssetBitmap(AssetManager asset_manager, String asset_path) {
        Bitmap temp_bitmap = null;

        if (StringUtils.isNotEmpty(asset_path)) {
            InputStream stream = null;
            try {
                stream = asset_manager.open(asset_path);
                try {
                    temp_bitmap = BitmapFactory.decodeStream(stream);
                }
                catch (OutOfMemoryError ex) {
                    // When memory runs out, the decode is retried with 16-bit RGB_565 pixels and
                    // every second pixel in each dimension, about an eighth of the memory of a
                    // full 32-bit decode.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inSampleSize = 2;
                    temp_bitmap = BitmapFactory.decodeStream(stream, null, opts);
                }
            }
            catch (IOException e) {
                // An asset that cannot be opened is only printed and yields null, as does an empty
                // path.
                e.printStackTrace();
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return temp_bitmap;
    }

    public static ColorDrawable createColorDrawable(String color_text, int default_color){
        // Empty or malformed text falls back to default_color.
        int color_value = parseColorOrDefault(color_text, default_color);
        return new ColorDrawable(color_value);
    }

    public static float getDensity(Context context) {
        if (context != null) {
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            return dm.density;
        }
        // This 0 is what makes dpToPx, dpToPxFloat and pxToDp return 0 for a null context.
        return 0;
    }

    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawable_id, @ColorInt int tint_color) {
        Drawable drawable;

        try {
            drawable = AppCompatResources.getDrawable(context, drawable_id);
        }
        catch (Resources.NotFoundException e) {
            Log.e("GraphicsUtils", "Drawable not found: " + drawable_id, e);
            // A missing resource id is logged and yields null rather than throwing.
            return null;
        }

        if (drawable != null) {
            // Drawables loaded from one resource share their state; building a new instance from
            // the constant state and calling mutate keeps this tint from reaching other users of
            // the same resource.
            Drawable wrapped_drawable = (drawable.getConstantState() != null ? drawable.getConstantState().newDrawable() : drawable);
            wrapped_drawable = DrawableCompat.wrap(wrapped_drawable).mutate();
            DrawableCompat.setTint(wrapped_drawable, tint_color);

            return wrapped_drawable;
        }

        return null;
    }

    public static GradientDrawable createGradientDrawable(String color_top, String color_bottom) {
        // Color.parseColor throws IllegalArgumentException on malformed text here, unlike
        // createBackgroundDrawable, which falls back to transparent.
        int[] colors = {Color.parseColor(color_top), Color.parseColor(color_bottom) };
        GradientDrawable gradient_drawable;

        // TOP_BOTTOM, BL_TR, BOTTOM_TOP, TL_BR, LEFT_RIGHT, RIGHT_LEFT, TR_BL
        gradient_drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradient_drawable.setDither(true);

        return gradient_drawable;
    }

    public static int getVisibleHeight(Activity activity) {
        WindowManager wm = getWindowManager(activity);

        if (wm == null) {
            return 0;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the result is the window bounds minus the top and bottom
            // system-bar insets, e.g. bounds 2400 with a 100 status bar and a 150 navigation bar
            // give 2150.
            WindowMetrics metrics = wm.getCurrentWindowMetrics();

            Rect bounds = metrics.getBounds();
            WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());

            int insetsHeight = insets.top + insets.bottom;
            int boundsHeight = bounds.height();

            return boundsHeight - insetsHeight;
        }
        else {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();

            display.getSize(point);

            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            // In immersive mode the bars can be hidden, so the full physical height replaces the
            // app-area height from getSize.
            if ((flags & View.SYSTEM_UI_FLAG_IMMERSIVE) == View.SYSTEM_UI_FLAG_IMMERSIVE) {
                display.getRealSize(point);
            }

            return point.y;
        }
    }

    public static int getVisibleWidth(Activity activity) {
        WindowManager wm = getWindowManager(activity);

        if (wm == null) {
            return 0;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();

            Rect bounds = metrics.getBounds();
            WindowInsets windowInsets = metrics.getWindowInsets();

            // Width subtracts the left and right insets of both the system bars and the display
            // cutout, while getVisibleHeight subtracts system bars only.
            Insets insets = windowInsets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());

            int insetsWidth = insets.right + insets.left;
            int boundsWidth = bounds.width();

            return boundsWidth - insetsWidth;
        }
        else {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();

            display.getSize(point);
            return point.x;
        }
    }

    public static int getScreenHeight(Activity activity) {
        WindowManager wm = getWindowManager(activity);

        if (wm == null) {
            return 0;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            // Unlike getVisibleHeight, no insets are subtracted, and below API 30 the real display
            // size is always used.
            return metrics.getBounds().height();
        }
        else {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();

            display.getRealSize(point);
            return point.y;
        }
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = getWindowManager(context);

        if (wm == null) {
            return 0;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics;

            // Only an Activity has a current window; other contexts report the largest window the
            // system allows.
            if (context instanceof Activity) {
                metrics = wm.getCurrentWindowMetrics();
            }
            else {
                metrics = wm.getMaximumWindowMetrics();
            }

            return metrics.getBounds().width();
        }
        else {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();

            display.getRealSize(point);
            return point.x;
        }
    }

    private static WindowManager getWindowManager(Context context) {
        if (context != null) {
            return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }

        return null;
    }

    private static boolean colorsMatch(int color1, int color2, int tolerance) {
        // With a positive tolerance, red, green and blue must each differ by at most that amount
        // and neither colour may be fully transparent; e.g. tolerance 10 matches red 200 with 205
        // but not green 100 with 112. Alpha is otherwise not compared.
        if (tolerance > 0) {
            return !isTransparent(color1)
                    && !isTransparent(color2)
                    && Math.abs(Color.red(color1)-Color.red(color2)) <= tolerance
                    && Math.abs(Color.green(color1)-Color.green(color2)) <= tolerance
                    && Math.abs(Color.blue(color1)-Color.blue(color2)) <= tolerance;
        }
        else {
            // A zero or negative tolerance demands identical ARGB values, alpha included.
            return color1 == color2;
        }
    }

    private static boolean isTransparent(int color) {
        // The arithmetic shift keeps only the sign-extended alpha byte, so the result is 0 exactly
        // when alpha is 0.
        return (color >> 24) == 0;
    }

    /**
     * The screen size class of the configuration, one of Configuration.SCREENLAYOUT_SIZE_*.
     */
    public static int screenSizeClass(Context context) {
        // The mask keeps the size bits and drops the other screenLayout flags such as long-screen
        // and layout direction.
        return context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int screenDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        // The size constants rise with size and undefined is 0, so an unknown size is not a
        // tablet.
        return screenSizeClass(context) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Activity activity) {
        // A square screen, or a missing window manager giving 0 for both sizes, makes both
        // isLandscape and isPortrait false.
        return (ViewUtils.getScreenHeight(activity) < ViewUtils.getScreenWidth(activity));
    }

    public static boolean isPortrait(Activity activity) {
        return (ViewUtils.getScreenHeight(activity) > ViewUtils.getScreenWidth(activity));
    }

    @SneakyThrows
    public static Bitmap decodeSampledBitmap(String file_path, int dst_width, int dst_height) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file_path, options);

        // Calculate inSampleSize
        options.inSampleSize = 1;
        // The factor doubles until both scaled sides fit: a 4000 × 3000 image for 1000 × 1000
        // tries 1 and 2, then stops at 4, giving 1000 × 750.
        while (options.outWidth / options.inSampleSize > dst_width || options.outHeight / options.inSampleSize > dst_height) {
            options.inSampleSize *= 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap src_bitmap = BitmapFactory.decodeFile(file_path, options);

        if (src_bitmap != null) {
            // Get the orientation of the image
            ExifInterface exif_interface = new ExifInterface(file_path);
            // A missing orientation tag counts as normal, so the decoded bitmap is returned
            // unrotated.
            int orientation = exif_interface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Create a matrix for the rotation
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    return src_bitmap; // No need for rotation, return the original bitmap
            }

            // Rotate the image
            return Bitmap.createBitmap(src_bitmap, 0, 0, src_bitmap.getWidth(), src_bitmap.getHeight(), matrix, true);
        }

        // An undecodable file ends here; @SneakyThrows lets this checked IOException, and any from
        // ExifInterface, leave without a throws clause.
        throw new IOException("Could not decode image: " + file_path);
    }

    /**
     * Create a new CharSequence containing an icon at the beginning
     * @param drawable The drawable to use as the icon
     * @param text The original text
     * @return A new CharSequence with the icon at the beginning
     */
    public static CharSequence createIconText(Drawable drawable, String text) {
        // Set bounds of the drawable
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        // Create a placeholder for the icon
        SpannableString spannable = new SpannableString("* " + text);

        // ALIGN_BOTTOM lines the icon up with the bottom of the text line; the span takes its size
        // from the bounds set above, so they must be set first.
        ImageSpan image_span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        int icon_length = 1; // One actual character for the image

        // Apply the ImageSpan only on the actual icon placeholder (first character)
        spannable.setSpan(image_span, 0, icon_length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    public static int parseColorOrDefault(String color_text, int default_color) {
        // Empty text and text that Color.parseColor rejects both give default_color; e.g. #FF0000
        // parses to opaque red, while nope gives the default.
        if (StringUtils.isNotEmpty(color_text)) {
            try {
                return Color.parseColor(color_text);
            }
            catch (IllegalArgumentException e) {
                return default_color;
            }
        }

        return default_color;
    }

    public static int pxToDp(Context context, int px) {
        float density = getDensity(context);

        if (density > 0) {
            // Rounded: 26 px at density 2.625 gives (int)(26 / 2.625 + 0.5) = 10.
            return (int)(px/density + 0.5f);
        }

        return 0;
    }

    @Nullable
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, String filename,  int page_index, String relative_path) {
        Uri uri = null;
        OutputStream output_stream = null;

        // Below Android Q nothing is written and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues content_values = new ContentValues();

            String display_name = StringUtils.getFileName(filename);

            content_values.put(MediaStore.MediaColumns.DISPLAY_NAME, display_name);
            content_values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            content_values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative_path);

            try {
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content_values);

                if (uri != null) {
                    output_stream = resolver.openOutputStream(uri);
                    // page_index is passed as the JPEG quality argument, which compress reads on a
                    // 0 to 100 scale.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, page_index, output_stream);
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } finally {
                if (output_stream != null) {
                    try {
                        output_stream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // The uri is returned once the row is inserted, even when opening the stream failed and no
        // image data was written.
        return uri;
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String file_path,  int page_index) {
        try {
            File file = new File(file_path);
            FileOutputStream output_stream = new FileOutputStream(file);

            // As in saveBitmapToGallery, page_index serves as the JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, page_index, output_stream);
            output_stream.close();
            // True whenever writing and closing raised no IOException.
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void setViewBackground(View view,  Drawable background) {
        view.setBackground(background);
    }

    /**
     * A background that fades from the shadow colour at the top into the background colour.
     * Empty or malformed colours are transparent.
     */
    public static GradientDrawable createBackgroundDrawable(String background_color, String shadow_color) {
        int[] colors = { parseColorOrDefault(shadow_color, Color.TRANSPARENT),
                parseColorOrDefault(background_color, Color.TRANSPARENT) };
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }
}
