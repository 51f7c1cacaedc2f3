package app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The still picture at the top of a page, sized by its layout. Taps on it go to the screen tap
 * listener.
 */
public class ScaledImageView extends ImageView {
    private final GestureDetector gestureDetector;
    private OnScreenTapListener tapListener;

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
