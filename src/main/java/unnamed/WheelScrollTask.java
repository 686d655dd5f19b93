/*
 * Runs as a repeating TimerTask that scrolls a wheel view smoothly. Each run moves it a tenth of
 * the remaining distance, and at least one pixel toward zero. Every step posts message 1000. Once
 * one pixel or less remains, or a non-looping wheel hits an end, it calls cancelFuture and posts
 * message 3000.
 */
package unnamed;

import com.contrarywind.view.WheelView;

import java.util.TimerTask;

/**
 * 平滑滚动的实现
 */

public final class WheelScrollTask extends TimerTask {
    private int initialDistance;
    private final WheelView wheelView;
    /**
     * Integer.MAX_VALUE means not started. The first run replaces it with initialDistance.
     */
    private int remainingDistance = Integer.MAX_VALUE;
    private int step = 0;

    public WheelScrollTask(WheelView wheelView, int initialDistance) {
        this.wheelView = wheelView;
        this.initialDistance = initialDistance;
    }

    @Override
    public final void run() {
        if (remainingDistance == Integer.MAX_VALUE) {
            remainingDistance = initialDistance;
        }
        // The cast truncates toward zero. A remaining distance of 55 gives a step of 5. A distance
        // of 7 gives 0.7, which becomes 0 and is raised to 1, while -7 gives -1.
        step = (int) (remainingDistance * 0.1F);
        if (step == 0) {
            if (remainingDistance < 0) {
                step = -1;
            } else {
                step = 1;
            }
        }

        // Scrolling stops with up to one pixel still left unapplied.
        if (Math.abs(remainingDistance) <= 1) {
            wheelView.cancelFuture();
            wheelView.getHandler().sendEmptyMessage(3000);
        } else {

            wheelView.setTotalScrollY(wheelView.getTotalScrollY() + step);
            // When isLoop() is false, the scroll must stay between the first and last item. For
            // example, initPosition 2, itemHeight 40 and 10 items give limits -80 and 280.
            // Reaching either limit undoes this step and ends the scroll.
            if (!wheelView.isLoop()) {
                float itemHeight = wheelView.getItemHeight();
                float bottomLimit = -wheelView.getInitPosition() * itemHeight;
                float topLimit = (wheelView.getItemsCount() - 1 - wheelView.getInitPosition()) * itemHeight;
                if (wheelView.getTotalScrollY() <= bottomLimit || wheelView.getTotalScrollY() >= topLimit) {
                    wheelView.setTotalScrollY(wheelView.getTotalScrollY() - step);
                    wheelView.cancelFuture();
                    wheelView.getHandler().sendEmptyMessage(3000);
                    return;
                }
            }

            wheelView.getHandler().sendEmptyMessage(1000);
            // remainingDistance shrinks by the applied step, so the steps get smaller as the
            // scroll approaches its end.
            remainingDistance -= step;
        }
    }
}
