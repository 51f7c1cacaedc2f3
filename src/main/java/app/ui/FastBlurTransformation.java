package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Creates a blurred background image with a built-in downsample+upsample step,
 * so the resulting image is smooth yet takes less memory than a full-size blur.
 *
 * The public constructor accepts radiusPx (in final image pixels), but the implementation
 * blurs a smaller bitmap and then upscales:
 *   radiusPxScaled = radiusPx * downscale
 *
 * This keeps the visual softness while reducing peak memory.
 */
public final class FastBlurTransformation extends BitmapTransformation {
    /**
     * Fixed prefix of the disk cache key; changing it invalidates earlier cached results.
     */
    private static final byte[] FAST_BLUR_KEY =
            ("org.renvaren.app.android.util.glide.FastBlurTransformation.v3")
                    .getBytes(Key.CHARSET);

    private final int radiusPx;
    private final float downscale; // 0 < downscale <= 1.0f. 0.35f means don't blur at more than 35% of final resolution.

    /**
     * @param radiusPx Blur radius in final image pixels.
     * @param downscale Scale fraction for the blurred working bitmap.
     */
    public FastBlurTransformation(int radiusPx, float downscale) {
        // Rejects values the blur could not use: a radius below 1 or a scale outside (0, 1].
        if (radiusPx < 1) throw new IllegalArgumentException("radiusPx must be >= 1");
        if (downscale <= 0f || downscale > 1f) throw new IllegalArgumentException("downscale must be in (0, 1]");
        this.radiusPx = radiusPx;
        this.downscale = downscale;
    }

    /**
     * Integer fast blur (good enough and still cheap). Modifies bitmap in-place.
     * Based on the classic "stackblur" approach.
     */
    private static void applyBlur(Bitmap bitmap, int radius) {
        // Only ARGB_8888 is read and written as packed 32-bit pixels, so other configs are
        // returned unblurred.
        if (radius < 1 || bitmap.getConfig() != Bitmap.Config.ARGB_8888) return;

        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // Preserve alpha
        final int[] alpha = new int[w * h];
        // Alpha is kept apart and written back unchanged; only RGB is blurred.
        for (int i = 0; i < alpha.length; i++) alpha[i] = pixels[i] >>> 24;

        final int wm = w - 1;
        final int hm = h - 1;
        // Window width: radius 3 gives div = 7 samples.
        final int div = radius + radius + 1;

        final int[] r = new int[w * h];
        final int[] g = new int[w * h];
        final int[] b = new int[w * h];

        final int[] vmin = new int[Math.max(w, h)];

        final int rad1 = radius + 1;
        final int div2 = (div + 1) >> 1;
        // With weights 1..rad1..1 the total weight is rad1 squared: radius 3 gives div2 = 4 and
        // divsum = 16.
        final int divsum = div2 * div2;

        final int[] dv = new int[256 * divsum];
        // Lookup table turns a weighted sum into an average; sums never exceed 255 * divsum, so
        // 256 * divsum entries cover every case.
        for (int i = 0; i < dv.length; i++) dv[i] = i / divsum;

        // Ring buffer of the window's samples, reused by both passes.
        int[][] stack = new int[div][3];
        int yi = 0;
        int yw = 0;

        // Horizontal pass
        for (int y = 0; y < h; y++) {
            int rsum = 0, gsum = 0, bsum = 0;
            int routsum = 0, goutsum = 0, boutsum = 0;
            int rinsum = 0, ginsum = 0, binsum = 0;

            for (int i = -radius; i <= radius; i++) {
                // Samples beyond the left edge repeat the first pixel.
                int p = pixels[yi + Math.min(wm, Math.max(i, 0))];
                int[] sir = stack[i + radius];
                sir[0] = (p & 0xff0000) >>> 16;
                sir[1] = (p & 0x00ff00) >>> 8;
                sir[2] = (p & 0x0000ff);
                // Triangular weight: the center counts rad1 times, each step away one less.
                int rbs = rad1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }

            int stackPointer = radius;
            for (int x = 0; x < w; x++) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];

                // Sliding the window: the outgoing half loses one weight level, then the next
                // sample enters the incoming half.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                int[] sir = stack[(stackPointer - radius + div) % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                // vmin is filled on the first row and reused for the rest, since the right-edge
                // clamp depends only on x.
                if (y == 0) vmin[x] = Math.min(x + rad1, wm);
                int p = pixels[yw + vmin[x]];

                sir[0] = (p & 0xff0000) >>> 16;
                sir[1] = (p & 0x00ff00) >>> 8;
                sir[2] = (p & 0x0000ff);

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackPointer = (stackPointer + 1) % div;
                sir = stack[stackPointer];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];

                yi++;
            }
            yw += w;
        }

        // Vertical pass
        for (int x = 0; x < w; x++) {
            int rsum = 0, gsum = 0, bsum = 0;
            int routsum = 0, goutsum = 0, boutsum = 0;
            int rinsum = 0, ginsum = 0, binsum = 0;
            // Starts above the top edge; Math.max(0, yp) repeats row 0 for those samples.
            int yp = -radius * w;

            for (int i = -radius; i <= radius; i++) {
                int idx = Math.max(0, yp) + x;
                int[] sir = stack[i + radius];
                sir[0] = r[idx];
                sir[1] = g[idx];
                sir[2] = b[idx];
                int rbs = rad1 - Math.abs(i);
                rsum += r[idx] * rbs;
                gsum += g[idx] * rbs;
                bsum += b[idx] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
                // Stops advancing at the last row so tall windows on short images stay in bounds.
                if (i < hm) yp += w;
            }

            yi = x;
            int stackPointer = radius;
            for (int y = 0; y < h; y++) {
                pixels[yi] = (alpha[yi] << 24) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                int[] sir = stack[(stackPointer - radius + div) % div];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                // Stores row offsets, not row numbers, so the lookup is x + vmin[y].
                if (x == 0) vmin[y] = Math.min(y + rad1, hm) * w;
                int p = x + vmin[y];

                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackPointer = (stackPointer + 1) % div;
                sir = stack[stackPointer];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];

                yi += w;
            }
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest)
    {
        messageDigest.update(FAST_BLUR_KEY);
        // Include both params in the cache key.
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.putInt(radiusPx);
        // The float's bit pattern goes in, so any change in downscale gives a different key,
        // matching equals.
        buf.putInt(Float.floatToIntBits(downscale));
        messageDigest.update(buf.array());
    }

    @SuppressWarnings({"IntegerDivisionInFloatingPointContext", "IntegerDivisionInFloatingPointContext", "IntegerDivisionInFloatingPointContext", "IntegerDivisionInFloatingPointContext"})
    @Override
    protected Bitmap transform(
            BitmapPool pool,
            Bitmap inBitmap,
            int outWidth,
            int outHeight)
    {
        // Output has the same size as the input bitmap.
        Bitmap outBitmap = pool.get(inBitmap.getWidth(), inBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // --- Cap the scale so we don't blur at an unnecessarily large resolution ---
        // If the input is e.g. 4000px wide and downscale is 0.35, blurring at 1400px
        // is both slower and more memory-hungry than needed for a background effect.
        // Cap the working dimension (max of w/h) to DS_MAX_WORK_PX.
        final int DS_MAX_WORK_PX = 1200;
        final float DS_MIN = 0.1f;       // safety lower bound

        int inW = inBitmap.getWidth();
        int inH = inBitmap.getHeight();

        float effectiveDownscale = downscale; // from constructor
        float maxWorkingDim = Math.max(inW, inH);
        // Caps the working size: a 4000 px side at downscale 0.35 would be 1400 px, so the scale
        // drops to 1200/4000 = 0.3. The floor of 0.1 can still leave sides above 1200 px past
        // 12000 px.
        if (maxWorkingDim * effectiveDownscale > DS_MAX_WORK_PX) {
            effectiveDownscale = Math.max(DS_MAX_WORK_PX / maxWorkingDim, DS_MIN);
        }

        // At least 1 px per side so the pool and Canvas get a valid size.
        int blurW = Math.max(1, Math.round(inW * effectiveDownscale));
        int blurH = Math.max(1, Math.round(inH * effectiveDownscale));

        // Scale blur radius to match downscaled working bitmap.
        // Also clamp to keep CPU cost bounded (this blur is O(w*h*r)).
        int blurRadius = Math.max(1, Math.round(radiusPx * effectiveDownscale));
        final int MAX_RADIUS = 64;
        // Cost grows with radius, so it is capped at 64.
        if (blurRadius > MAX_RADIUS) blurRadius = MAX_RADIUS;

        // Small working bitmap
        Bitmap small = pool.get(blurW, blurH, Bitmap.Config.ARGB_8888);
        Canvas cs = new Canvas(small);
        Paint ps = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Pooled bitmaps can hold old pixels; clearing keeps them out of transparent areas.
        small.eraseColor(Color.TRANSPARENT);
        cs.drawBitmap(inBitmap, null, new Rect(0, 0, blurW, blurH), ps);

        applyBlur(small, blurRadius);

        // Upscale back into the pooled output bitmap
        Canvas co = new Canvas(outBitmap);
        Paint po = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        outBitmap.eraseColor(Color.TRANSPARENT);
        // outWidth and outHeight are ignored; the output matches the input size.
        co.drawBitmap(small, null, new Rect(0, 0, inW, inH), po);

        // Returned to the pool for reuse; the output stays with the caller.
        pool.put(small);
        return outBitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FastBlurTransformation)) return false;
        FastBlurTransformation that = (FastBlurTransformation) o;
        // Must agree with updateDiskCacheKey and hashCode so equal transforms share cache entries.
        return radiusPx == that.radiusPx && Float.compare(that.downscale, downscale) == 0;
    }

    @Override
    public int hashCode() {
        int result = -633380472 + radiusPx;
        result = 31 * result + Float.floatToIntBits(downscale);
        return result;
    }
}
