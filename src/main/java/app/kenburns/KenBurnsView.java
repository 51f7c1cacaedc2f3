/*
 * Pans and zooms the drawable by rebuilding the image matrix every frame from a rect supplied by
 * the current Transition, which the injected TransitionGenerator creates from the drawable bounds
 * and the view size. onDraw drives the loop: it adds the wall-clock time since the last frame to
 * the elapsed time, applies the rect for that time, starts a new transition once the duration is
 * reached, and schedules the next frame about 16 ms later. pause, resume, setVisibility and
 * onSizeChanged flip the shared paused flag, which decides whether frames keep coming. Changing
 * the image recomputes the bounds and restarts the animation.
 */
package app.kenburns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An image view that pans and zooms its drawable, driven by the
 * {@link Transition}s of a {@link TransitionGenerator}.
 */
public abstract class KenBurnsView extends ImageView {
    /**
     * An interface to be notified of transition events.
     */
    public interface TransitionListener {
        /**
         * Called whenever a transition starts.
         *
         * @param transition The {@link Transition} that's just starting
         */
        public void onTransitionStart(Transition transition);

        /**
         * Called whenever a transition ends.
         *
         * @param transition The {@link Transition} that's just ending
         */
        public void onTransitionEnd(Transition transition);
    }

    // Reusable matrix for the image transformation:
    private final Matrix matrix = new Matrix();

    // Controls and drives the current transition:
    private TransitionGenerator generator = null;
    /**
     * Null until startTransition succeeds; onDraw treats null as meaning no transition has started
     * yet.
     */
    private Transition transition;

    // Transition start helpers:
    private final RectF viewRect = new RectF();
    /**
     * Holds the drawable's intrinsic bounds as (0, 0, width, height). It is created lazily by
     * updateImageRect and keeps its last value when the drawable reports no usable size.
     */
    private RectF imageRect;
    /**
     * Set only while paused with no transition, to the generator's initial rect.
     */
    private RectF currentRect = null;

    // LifeCycle:
    private boolean paused;
    /**
     * Image setters restart the animation only while this is true and the view is not paused.
     */
    private boolean autoStart = true;

    // animation timing:
    private long lastTime;
    /**
     * Milliseconds of unpaused animation in the current transition. Because lastTime is reset
     * after every frame and on resume, time spent paused is not counted.
     */
    private long elapsedTime;

    // listener
    private TransitionListener listener;

    public KenBurnsView(final Context context) {
        this(context, null);
    }

    public KenBurnsView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KenBurnsView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Goes straight to the superclass because this class's own setScaleType ignores every
        // call; MATRIX mode is what makes setImageMatrix take effect.
        super.setScaleType(ScaleType.MATRIX);
    }

    private void applyRect(final RectF rect) {
        // Takes the smaller ratio so that the whole rect fits inside the view.
        final float scaleFactor = Math.min(viewRect.width() / rect.width(),
                viewRect.height() / rect.height());

        // offset of the image center relative to the rect's origin:
        final float width = imageRect.centerX() - rect.left;
        final float height = imageRect.centerY() - rect.top;

        // scale by factor and move center back to source rect:
        matrix.reset();
        // The image is centred on the origin, scaled, and then shifted so the rect's origin lands
        // at the view origin. Example: a 400x400 image, a rect of (0,0,200,200) and a 100x100 view
        // give a scale of 0.5 and an offset of 200. Point (0,0) then maps to -200*0.5+100 = 0, and
        // (200,200) maps to 0*0.5+100 = 100, so the rect fills the view.
        matrix.postTranslate(-imageRect.width() / 2f, -imageRect.height() / 2f);
        matrix.postScale(scaleFactor, scaleFactor);
        matrix.postTranslate(width * scaleFactor, height * scaleFactor);

        setImageMatrix(matrix);
    }

    private void notifyTransitionStart(final Transition transition) {
        if (listener != null && transition != null)
            listener.onTransitionStart(transition);
    }

    private void notifyTransitionEnd(final Transition transition) {
        if (listener != null && transition != null)
            listener.onTransitionEnd(transition);
    }

    private void resetTransition() {
        updateImageRect();
        if (autoStart && !paused) {
            startTransition();
        }
    }

    private boolean hasViewRect () { return !viewRect.isEmpty(); }

    /**
     * Does nothing until the view has a non-empty size. This is why calls made before layout are
     * harmless: onDraw retries once a size exists.
     */
    private void startTransition() {
        if (!hasViewRect()) {
            return;
        }

        transition = generator.createTransition(imageRect, viewRect);
        elapsedTime = 0;
        // Starts the clock from now, so the first frame's delta is measured from the moment the
        // transition began.
        lastTime = System.currentTimeMillis();

        notifyTransitionStart(transition);
    }

    private void updateImageRect() {
        if (imageRect == null)
            imageRect = new RectF();
        final Drawable drawable = getDrawable();
        // Skips drawables that report a non-positive intrinsic size, so imageRect keeps its
        // previous bounds for them.
        if (drawable != null && drawable.getIntrinsicHeight() > 0 && drawable.getIntrinsicWidth() > 0) {
            imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    private void setViewSize (final float width, final float height) {
        viewRect.set(0, 0, width, height);
    }

    public void pause() {
        paused = true;
    }

    public void updateSizeAndStart() {
        paused = false;
        final int vWidth = getWidth();
        final int vHeight = getHeight();

        // Before layout the size is 0; onSizeChanged calls this again once a real size arrives.
        if (vWidth == 0 || vHeight == 0) {
            return;
        }

        setViewSize(vWidth, vHeight);
        updateImageRect();
        startTransition();
    }

    public void resume() {
        paused = false;
        // Resets the frame clock so the time spent paused is not added to elapsedTime on the next
        // frame.
        lastTime = System.currentTimeMillis();
        // Restarts the frame loop, which stops while paused because onDraw schedules no further
        // frames then.
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (imageRect.isEmpty()) {
                updateImageRect();
            }

            if (paused) {
                // While paused with no transition, shows a still initial rect instead of
                // animating.
                if (transition == null && hasViewRect()) {
                    currentRect = generator.getInitialRect(imageRect, viewRect);
                    applyRect(currentRect);
                }
            } else {

                if (hasViewRect()) {
                    if (transition == null) {
                        startTransition();
                    }

                    if (transition.getEndRect() != null) {
                        // Adds the real time since the previous frame, so a late frame jumps ahead
                        // rather than slowing the animation.
                        elapsedTime += System.currentTimeMillis() - lastTime;
                        final RectF rect = transition.getRectAt(elapsedTime);
                        applyRect(rect);
                        // On reaching the duration, the listener is told about the end and the
                        // next transition starts at once, making the animation continuous.
                        if (elapsedTime >= transition.getDuration()) {
                            notifyTransitionEnd(transition);
                            startTransition();
                        }
                    } else {
                        notifyTransitionEnd(transition);
                    }

                }
                // Marks this frame's time for the next frame's delta.
                lastTime = System.currentTimeMillis();

                // calculate the next frame:
                postInvalidateDelayed(16); // for 60fps
            }
        }
        // Runs after the matrix is applied, so the drawable is painted with this frame's rect.
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // While paused only the size is stored; the transition starts later from onDraw, once
        // resumed.
        if (!paused) {
            updateSizeAndStart();
        } else {
            setViewSize(w, h);
        }
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        super.setImageBitmap(bm);
        // Each of the image setters restarts with the new drawable's bounds.
        resetTransition();
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        resetTransition();
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);
        resetTransition();
    }

    @Override
    public void setImageURI(final Uri uri) {
        super.setImageURI(uri);
        resetTransition();
    }

    @Override
    public void setScaleType(final ScaleType scaleType) {
        // ignore
    }

    /**
     * Set the {@link TransitionGenerator} for the {@link KenBurnsView}.
     *
     * @param generator The new {@link TransitionGenerator}, to change the
     *            animation that gets played
     */
    public void setTransitionGenerator(final TransitionGenerator generator) {
        this.generator = generator;
        if (!paused) {
            // Starts a transition with the new generator right away; if the view has no size yet,
            // startTransition returns and onDraw starts one later.
            startTransition();
        }
    }

    /**
     * Sets the {@link TransitionListener} to the {@link KenBurnsView}.
     * It is notified whenever a {@link Transition} starts or ends.
     *
     * @param listener The new {@link TransitionListener}
     */
    public void setTransitionListener(final TransitionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        // A view that isn't visible stops scheduling frames; becoming visible again resumes them.
        if (visibility != View.VISIBLE) {
            pause();
        } else {
            resume();
        }
    }

}
