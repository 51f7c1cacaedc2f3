package app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.kenburns.KenBurnsView;

/**
 * The pan and zoom picture at the top of a page. Taps on it go to the screen tap listener.
 */
public class KenBurnsImageView extends KenBurnsView {
    private final GestureDetector gestureDetector;
    private OnScreenTapListener tapListener;

    public KenBurnsImageView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (tapListener != null) {
                    tapListener.onScreenTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (tapListener != null) {
                    tapListener.onScreenDoubleTap();
                }
                return true;
            }
        });
    }

    public void setOnScreenTapListener(OnScreenTapListener listener) {
        this.tapListener = listener;
    }

    /**
     * Unpauses and starts the transition again from its start rectangle.
     */
    public void restart() {
        updateSizeAndStart();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
