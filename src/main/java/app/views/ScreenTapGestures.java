package app.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns taps on a page picture into the screen tap listener's calls: a single tap and a double
 * tap. Every touch is taken, so the taps are seen.
 */
class ScreenTapGestures extends GestureDetector.SimpleOnGestureListener {
    private OnScreenTapListener tapListener;

    void setListener(OnScreenTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true from onDown is what lets GestureDetector go on to report single and
        // double taps for this touch.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // With no listener set the tap is still consumed.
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
}
