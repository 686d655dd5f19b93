/*
 * Scroller subclass that forces one configured duration onto every scroll it starts, whatever
 * duration the caller asks for.
 */
package unnamed;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {
    private int fixedDuration = 0;

    public FixedDurationScroller(Context context) {
        super(context);
    }

    public FixedDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public FixedDurationScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    /**
     * Takes milliseconds, as Scroller does, and applies to scrolls started after this call, not to
     * one already running.
     */
    public void setScrollDuration(int duration) {
        this.fixedDuration = duration;
    }

    /**
     * Both overloads ignore the requested duration, so every scroll started here runs for
     * fixedDuration, which starts at 0 until setScrollDuration sets it.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, fixedDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, fixedDuration);
    }
}
