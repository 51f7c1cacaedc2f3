package widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The scroller put into a ViewPager in place of its own, so page turns take a set duration. A
 * duration of 0 or less keeps the duration the pager asks for.
 */
public class PagerScroller extends Scroller {
    /**
     * Starts at 0, so until setScrollDuration is called, the pager's own durations are used.
     */
    private int scrollDuration;

    public PagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDuration(int duration) {
        this.scrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Only the duration is replaced. Start and distance stay the pager's, so the page still
        // lands where asked.
        super.startScroll(startX, startY, dx, dy, scrollDuration > 0 ? scrollDuration : duration);
    }
}
