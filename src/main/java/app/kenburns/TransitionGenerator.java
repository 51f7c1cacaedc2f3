package app.kenburns;

import android.graphics.RectF;

/**
 * An interface that allows the user to own and control the {@link KenBurnsView}
 * animation. The instance can be injected by
 * {@link KenBurnsView#setTransitionGenerator(TransitionGenerator)}.
 */
public interface TransitionGenerator {
  /**
   * Generates a new {@link Transition} that's then set as current transition.
   * This method gets called in the following cases:
   * <ul>
   * <li>{@link KenBurnsView#setTransitionGenerator(TransitionGenerator)}</li>
   * <li>{@link KenBurnsView#updateSizeAndStart()}</li>
   * <li>{@link KenBurnsView#setImageBitmap(Bitmap)}</li>
   * <li>{@link KenBurnsView#setImageDrawable(Drawable)}</li>
   * <li>{@link KenBurnsView#setImageResource(int)}</li>
   * <li>{@link KenBurnsView#setImageURI(Uri)}</li>
   * </ul>
   *
   * @param drawableBounds {@link RectF} to the drawable bounds. These are the
   *                       bound of the current {@link Drawable} of an {@link KenBurnsView}.
   * @param viewport {@link RectF} of the {@link KenBurnsView} viewport.
   * @return A new {@link Transition}
   */
  Transition createTransition(final RectF drawableBounds, final RectF viewport);

  /**
   * Returns the {@link RectF} shown while the {@link KenBurnsView} is paused
   * and no {@link Transition} exists yet.
   *
   * @param drawableBounds {@link RectF} to the drawable bounds. These are the
   *                       bound of the current {@link Drawable} of an {@link KenBurnsView}.
   * @param viewport {@link RectF} of the {@link KenBurnsView} viewport.
   * @return The initial {@link RectF}
   */
  RectF getInitialRect(final RectF drawableBounds, final RectF viewport);

}
