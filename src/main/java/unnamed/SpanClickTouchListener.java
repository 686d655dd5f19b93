/*
 * Lets a TextView with clickable spans react to taps on links, while taps elsewhere go to an
 * ordinary click listener. The view it is attached to must be a TextView, since onTouch casts it.
 */
package unnamed;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SpanClickTouchListener implements View.OnTouchListener {
    View.OnClickListener clickListener;

    public SpanClickTouchListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TextView widget = (TextView) v;
        CharSequence text = widget.getText();
        if (text instanceof Spanned) {
            Spanned buffer = (Spanned) text;

            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point to layout coordinates by removing padding and adding
                // scroll: a touch at x 50 with total left padding 10 and no scroll maps to 40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

                ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);

                // A span under the finger consumes both DOWN and UP but fires only on UP, and the
                // first span found wins. Other touches return false so the view keeps its default
                // handling, with the fallback listener run on UP.
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    }
                    return true;
                } else {
                    if (action == MotionEvent.ACTION_UP && clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            }
        }

        return false;
    }
}
