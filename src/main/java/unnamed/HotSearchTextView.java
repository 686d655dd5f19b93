/*
 * Styles a plain TextView in code as a centred, single-line chip with fixed padding, 14 sp text, a
 * dark grey colour and a drawable background.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.obtezo.toptutor.R;

/**
 * One tappable hot-search keyword chip of the search screens.
 */
public class HotSearchTextView extends TextView {

    public HotSearchTextView(Context context) {
        super(context);
        // 12 dp and 6 dp are converted to px and truncated by the cast: at density 1.5 that gives
        // 18 px across and 9 px down.
        int padH = (int) (12 * context.getResources().getDisplayMetrics().density);
        int padV = (int) (6 * context.getResources().getDisplayMetrics().density);
        setPadding(padH, padV, padH, padV);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(Color.parseColor("#333333"));
        setBackgroundResource(R.drawable.ui_hot_search_bg);
    }
}
