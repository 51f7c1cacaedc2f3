/*
 * ViewPager with a switch that turns off swiping, plus a listener that is told of each size change
 * after the pager has handled it.
 */
package org.renvaren.app.android.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off, and which reports its size changes.
 */
public class CustomViewPager extends ViewPager {
    private boolean swipeable = true;
    private OnSizeChangeListener sizeChangedListener;

    public CustomViewPager(Context context) {
        super(context);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    public void setSizeChangedListener(OnSizeChangeListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is off, the pager neither intercepts touches from its pages nor handles
        // them itself, so pages stay put and children keep their own gestures.
        return swipeable && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The pager resizes first, so the listener sees it already laid out at the new size.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(width, height, oldWidth, oldHeight);
        }
    }

    public interface OnSizeChangeListener {
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
