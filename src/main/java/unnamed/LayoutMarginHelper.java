/*
 * Applies margins to a TextView through its existing frame or relative layout params, creating
 * params of the requested kind when the view has none.
 */
package unnamed;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LayoutMarginHelper {

    private FrameLayout.LayoutParams frameParams;
    private RelativeLayout.LayoutParams relativeParams;
    private TextView targetView;

    public static final int RELATIVE_LAYOUT_TYPE = 4;
    public static final int FRAME_LAYOUT_TYPE = 15;

    /**
     * type picks which params class is used; any other value leaves both null, so setMargins then
     * only requests a layout. The view's current params must be of the chosen class, or the cast
     * throws ClassCastException. New params are applied only when setMargins runs.
     */
    public LayoutMarginHelper(TextView view, int type, int lparam_width, int lparam_height) {
        targetView = view;
        if (type == FRAME_LAYOUT_TYPE) {
            frameParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (frameParams == null) {
                frameParams = new FrameLayout.LayoutParams(lparam_width, lparam_height);
            }
        } else if (type == RELATIVE_LAYOUT_TYPE) {
            relativeParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (relativeParams == null) {
                relativeParams = new RelativeLayout.LayoutParams(lparam_width, lparam_height);
            }
        }
    }

    public void setMargins(int left, int top, int right, int buttom) {
        if (frameParams != null) {
            frameParams.setMargins(left, top, right, buttom);
            targetView.setLayoutParams(frameParams);
        } else if (relativeParams != null) {
            relativeParams.setMargins(left, top, right, buttom);
            targetView.setLayoutParams(relativeParams);
        }
        targetView.requestLayout();
    }
}
