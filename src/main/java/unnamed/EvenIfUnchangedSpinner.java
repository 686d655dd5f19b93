/*
 * A Spinner that, on every setSelection(int, boolean) call, also invokes a separately stored
 * OnItemSelectedListener, even when the position is unchanged. The Spinner's own listener keeps
 * its normal behavior.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner 点击后可以使屏幕上显示选中的条目的下拉框，还可以回调某个方法处理用户点击每个条目的事件。
 * <p/>
 * 但如果选中的条目没变的话则 OnItemSelectedListener 不会执行
 * 这个类在每次 setSelection 时都会回调设置的 OnItemSelectedListener
 */
public class EvenIfUnchangedSpinner extends Spinner {
    /**
     * Held apart from the listener Spinner keeps internally, so both can be set and each fires on
     * its own terms.
     */
    AdapterView.OnItemSelectedListener onItemSelectedListener;

    public EvenIfUnchangedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The super call runs first, so the listener sees the new selection already applied.
        super.setSelection(position, animate);
        if (onItemSelectedListener != null) {
            // Parent and view are passed as null and id as 0, so the listener may rely only on
            // position.
            onItemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(final OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }
}
