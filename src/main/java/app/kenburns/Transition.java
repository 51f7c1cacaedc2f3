package app.kenburns;

import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * A transition from one {@link RectF} to another. This class calculates the
 * {@link RectF}s between the specified duration with the given {@link Interpolator}.
 */
public class Transition {

  // Start / Stop rects:
  private RectF startRect;
  private RectF endRect;

  // Current rectangle, reused for every calculated frame.
  private final RectF currentRect = new RectF();

  // Animation timing:
  private Interpolator interpolator;
  private long duration;

  // Delta between start and end rect
  private float sourceDelta;
  private float destinationDelta;
  private float xDelta;
  private float yDelta;

  /**
   * Generates a new {@link Transition}.
   *
   * @param startRect The start rectangle of the animation.
   * @param endRect The end rectangle of the animation
   * @param duration The duration of the animation in milliseconds
   * @param interpolator The {@link Interpolator} of the animation
   */
  public Transition(final RectF startRect, final RectF endRect, final long duration, final Interpolator interpolator) {
    // Rects whose aspect ratios still differ after rounding are rejected.
    if (!RectUtils.hasSimilarAspectRatio(startRect, endRect))
      throw new AspectRatioException();

    this.startRect = startRect;
    this.endRect = endRect;
    this.duration = duration;
    this.interpolator = interpolator;

    // precalculate delta between start and end rect:
    sourceDelta = endRect.width() - startRect.width();
    destinationDelta = endRect.height() - startRect.height();

    // The centre is interpolated, not the corner, so width and height changes grow evenly around
    // it.
    xDelta = endRect.centerX() - startRect.centerX();
    yDelta = endRect.centerY() - startRect.centerY();
  }

  /**
   * Returns the destination {@link RectF} of this transition.
   */
  public RectF getEndRect() {
    return endRect;
  }

  /** @return The duration of the current transition */
  public long getDuration() {
    return duration;
  }

  /**
   * Returns the {@link RectF} that's currently visible in an {@link KenBurnsView}.
   *
   * @param currentTimeMillis The progress of the animation (between 0 and {@link Transition#getDuration()}).
   * @return The {@link RectF} to be set on the {@link KenBurnsView}
   */
  public RectF getRectAt(final long currentTimeMillis) {

    // Calculate progress:
    final float progress = Math.min((float) currentTimeMillis / duration, 1);
    // The interpolator is used on every call and must not be null.
    final float currentIntervalProgress = interpolator.getInterpolation(progress);

    // Calculate new rect attributes:
    float currentWidth = (sourceDelta * currentIntervalProgress) + startRect.width();
    // E.g. 100x50 centred at (50,25) to 200x100 centred at (150,75) at progress 0.5 gives 150x75
    // centred at (100,50), that is (25, 12.5, 175, 87.5).
    float currentHeight = (destinationDelta * currentIntervalProgress) + startRect.height();
    float currentCenterX = (xDelta * currentIntervalProgress) + startRect.centerX();
    float currentCenterY = (yDelta * currentIntervalProgress) + startRect.centerY();

    // Reuse currentRect and just update its dimensions:
    currentRect.set(
        currentCenterX - currentWidth / 2,
        currentCenterY - currentHeight / 2,
        currentCenterX - currentWidth / 2 + currentWidth,
        currentCenterY - currentHeight / 2 + currentHeight);

    // Every call returns the same object, so a kept result changes on the next call; copy it to
    // keep it.
    return currentRect;
  }

}
