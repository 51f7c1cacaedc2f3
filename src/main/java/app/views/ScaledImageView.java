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
    private final ScreenTapGestures taps = new ScreenTapGestures();
    private final GestureDetector gestureDetector;

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The detector reports to taps, which holds the listener, so the listener can be set or
        // changed at any time.
        gestureDetector = new GestureDetector(context, taps);
    }

    public void setOnScreenTapListener(OnScreenTapListener listener) {
        taps.setListener(listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector consumes never reach ImageView; all others still do.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
