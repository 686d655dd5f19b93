/*
 * Resizes an activity's content view whenever the soft keyboard appears or disappears. A global
 * layout listener compares the bottom of the visible window frame with the root view height. When
 * the gap is large enough to be a keyboard, it sets the content height to the visible part.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardResizer {
    private FrameLayout.LayoutParams contentParams;
    private int previousVisibleBottom;
    private View contentView;

    public static void attach(Activity activity) {
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(final Activity activity) {
        // Needs setContentView to have run, so that the content frame has a first child. The
        // listener keeps a reference to this instance, which keeps it alive.
        ViewGroup rootLayout = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = rootLayout.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustForKeyboard();
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustForKeyboard() {
        int visibleBottom = computeVisibleBottom();
        if (visibleBottom != previousVisibleBottom) {
            int screenHeight = contentView.getRootView().getHeight();
            // With a 1920-pixel root and a visible bottom of 1100, the 820-pixel gap exceeds 480,
            // so the height becomes 1100. A 120-pixel gap left by a navigation bar keeps the full
            // 1920.
            int keyboardHeight = screenHeight - visibleBottom;
            // 整体高度减去键盘高度，就是内容应有的高度
            if (keyboardHeight > screenHeight / 4) {
                contentParams.height = screenHeight - keyboardHeight;
            } else {
                contentParams.height = screenHeight;
            }
            contentView.requestLayout();
            // Remembering the bottom skips work when a layout pass leaves it unchanged. It starts
            // at 0, so the first pass always adjusts.
            previousVisibleBottom = visibleBottom;
        }
    }

    private int computeVisibleBottom() {
        Rect visibleArea = new Rect();
        contentView.getWindowVisibleDisplayFrame(visibleArea);
        return visibleArea.bottom;
    }
}
