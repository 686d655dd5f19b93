/*
 * Gives a view press feedback: on touch-down it shrinks to 80% around its center, and on touch-up
 * or cancel it grows back to full size with an overshoot. Each phase is a 32 ms ScaleAnimation
 * that keeps its end state. The listener returns false, so the touch is not consumed and the
 * view's own click handling still runs.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

public class TouchScaleEffect {
    /**
     * These values are static and shared by every view given the effect, so a change alters them
     * all.
     */
    private static float scaleFactor = 0.8f;
    private static long animDuration = 32;

    public static void addTouchScaleEffect(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Pivots of 0.5 relative to the view itself scale it around its center.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(animDuration);
                    // fillAfter keeps the view at 80% while the finger stays down. Without it, the
                    // view would snap back after 32 ms.
                    scaleAnimation.setFillAfter(true);
                    scaleAnimation.setInterpolator(new LinearInterpolator());
                    v.startAnimation(scaleAnimation);
                }
                // The new animation replaces the shrink and always starts from scaleFactor, even
                // if the shrink had not finished.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ScaleAnimation scaleAnimation = new ScaleAnimation(scaleFactor, 1.0f, scaleFactor, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(animDuration);
                    scaleAnimation.setInterpolator(new OvershootInterpolator());
                    scaleAnimation.setFillAfter(true);
                    v.startAnimation(scaleAnimation);
                }
                // Cancel restores the view exactly as a release does, so an interrupted gesture
                // does not leave it shrunk.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ScaleAnimation scaleAnimation = new ScaleAnimation(scaleFactor, 1.0f, scaleFactor, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(animDuration);
                    scaleAnimation.setInterpolator(new OvershootInterpolator());
                    scaleAnimation.setFillAfter(true);
                    v.startAnimation(scaleAnimation);
                }
                return false;
            }
        });
    }
}
