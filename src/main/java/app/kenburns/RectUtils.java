package app.kenburns;

import android.graphics.RectF;

/**
 * Just a helper class for rect and aspect ratio calculations.
 */
public abstract class RectUtils {

  /**
   * Calculates the aspect ratio of the given {@link RectF}.
   *
   * @param r The {@link RectF} to calculate the aspect ratio from
   * @return The aspect ratio of r
   */
  public static float aspectRatio(final RectF r) {
    // A zero height gives Infinity or NaN under float division.
    return r.width() / r.height();
  }

  /**
   * Checks if two rects have a similar aspect ratio.
   *
   * @param r1 The first {@link RectF}
   * @param r2 The second {@link RectF}
   * @return true if both have a similar aspect ratio, else false.
   */
  public static boolean hasSimilarAspectRatio(final RectF r1, final RectF r2) {
    // Both ratios are rounded to two decimals before comparing, e.g. 1.777 and 1.7834 both round
    // to 1.78 and match, while 1.77 and 1.79 differ by 0.02 and do not.
    final float aspectRatioR1 = roundTo(aspectRatio(r1), 2);
    final float aspectRatioR2 = roundTo(aspectRatio(r2), 2);
    return Math.abs(aspectRatioR1 - aspectRatioR2) <= 0.01f;
  }

  /**
   * Rounds a value to a specified number of digits.
   *
   * @param value The value to round
   * @param n The amount of decimal digits to round to
   * @return The rounded value
   */
  public static float roundTo(final float value, final int n) {
    final float f = (float) Math.pow(10, n);
    // E.g. roundTo(1.776f, 2) rounds 177.6 to 178, giving 1.78.
    return Math.round(value * f) / f;
  }

}
