/*
 * A TextView that holds registered ellipsize listeners and a truncated flag that callers can read.
 * The flag starts false and is exposed only through isTruncated.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizeTextView extends TextView {
    private static final String ELLIPSIS = "...";

    public interface EllipsizeListener {
        void onEllipsizeChanged(boolean isEllipsize);
    }

    /**
     * Kept in registration order, and the same listener may appear more than once.
     */
    private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();
    private boolean truncated;

    public EllipsizeTextView(Context context) {
        super(context);
    }

    public EllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null listener is rejected with NullPointerException, so every stored entry is non-null.
     */
    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        listeners.add(listener);
    }

    /**
     * Only the first matching entry is removed, and a listener that was never added is ignored.
     */
    public void removeEllipsizeListener(EllipsizeListener listener) {
        listeners.remove(listener);
    }

    public boolean isTruncated() {
        return truncated;
    }
}
