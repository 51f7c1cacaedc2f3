package app.media2;

import android.graphics.ColorMatrix;

/**
 * Adds one colour adjustment to a colour matrix, after those already in it. Saturation and
 * contrast are percentages (100 leaves the image unchanged); brightness is added to each of red,
 * green and blue (0 leaves it unchanged).
 */
public abstract class ColorMatrixUtils {

    public static void applySaturation(ColorMatrix matrix, int saturation) {
        ColorMatrix adjustment = new ColorMatrix();
        adjustment.setSaturation(saturation / 100f);
        matrix.postConcat(adjustment);
    }

    public static void applyBrightness(ColorMatrix matrix, int brightness) {
        matrix.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0}));
    }

    /**
     * Scales each colour away from or towards the middle grey (128).
     */
    public static void applyContrast(ColorMatrix matrix, int contrast) {
        float scale = contrast / 100f;
        float offset = 128 * (1 - scale);
        matrix.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));
    }
}
