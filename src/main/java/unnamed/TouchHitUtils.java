/*
 * Tests whether a touch event falls inside a view by comparing its coordinates with the view's
 * on-screen bounds.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public class TouchHitUtils {
    public static boolean isTouchInView(View view, MotionEvent event) {
        int[] location = new int[2];
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        view.getLocationOnScreen(location);
        return isPointInRect(location, viewWidth, viewHeight, event);
    }

    public static boolean isPointInRect(int[] viewLoc, int width, int height, MotionEvent event) {
        int tlX = viewLoc[0];
        int tlY = viewLoc[1];
        int brX = tlX + width;
        int brY = tlY + height;
        // Every side is strict, so a touch exactly on an edge counts as outside. For a 100x50 view
        // at (10,20), x must lie strictly between 10 and 110. getX and getY are compared as given,
        // so they must be in the same screen coordinates as getLocationOnScreen.
        return tlX < event.getX() && tlY < event.getY()
                && brX > event.getX() && brY > event.getY();
    }
}
