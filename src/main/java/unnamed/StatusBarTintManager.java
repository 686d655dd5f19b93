/*
 * Adds a plain view, as tall as the system status bar, to the activity's decor view, then shows,
 * hides or colors it.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Draws a tint view behind the translucent status bar of an activity.
 */
public class StatusBarTintManager {

    private final Activity activity;
    private View tintView;

    public StatusBarTintManager(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        // The view is made only on the first enable; later calls just toggle visibility, and
        // disabling before any enable does nothing.
        if (enabled && tintView == null) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            int height = 0;
            // The height comes from the platform's status_bar_height dimension; when that resource
            // is not found the id is 0 and the view stays 0 pixels tall.
            int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                height = activity.getResources().getDimensionPixelSize(resId);
            }
            tintView = new View(activity);
            decor.addView(tintView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        }
        if (tintView != null) {
            tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing until the tint has been enabled once, so the color must be set after
     * setStatusBarTintEnabled(true).
     */
    public void setStatusBarTintResource(int res) {
        if (tintView != null) {
            tintView.setBackgroundResource(res);
        }
    }
}
