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
    private final ScreenTapGestures taps = new ScreenTapGestures();
    private final GestureDetector gestureDetector;

    public KenBurnsImageView(Context context) {
        super(context);
        // The detector reports to taps, which holds the listener, so setOnScreenTapListener can be
        // called at any time.
        gestureDetector = new GestureDetector(context, taps);
    }

    public void setOnScreenTapListener(OnScreenTapListener listener) {
        taps.setListener(listener);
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
        // Events the detector consumes never reach KenBurnsView; all other events still go to it.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
