/*
 * Builds a proverb card in code. It is a vertical layout whose top row holds the English text,
 * stretched to fill, beside a 32dp star, with the grey Chinese line below. Callers fill in the two
 * texts, set the star's state and click listener, and can ask getProverbHeight for the card's
 * height at full screen width before it is attached.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

/**
 * One English proverb card: the English text, its Chinese translation and a star that shows and
 * toggles whether the user collected it.
 */
public class CollectView extends LinearLayout {

    private final TextView englishView;
    private final TextView chineseView;
    private final ImageView starView;

    public CollectView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        englishView = new TextView(context);
        englishView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        englishView.setTextColor(Color.parseColor("#333333"));
        // Width 0 with weight 1 lets the English text take whatever width the 32dp star leaves in
        // the row.
        top.addView(englishView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        starView = new ImageView(context);
        top.addView(starView, new LayoutParams(dp(32), dp(32)));
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        chineseView = new TextView(context);
        chineseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        chineseView.setTextColor(Color.parseColor("#999999"));
        chineseView.setPadding(0, dp(6), 0, 0);
        addView(chineseView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts uncollected, so the star has an image before any caller sets a state.
        setCollectState(false);
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density, truncating the result; at density 3,
        // dp(12) gives 36 pixels.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void setEnglish(String text) {
        englishView.setText(text);
    }

    public void setChinese(String text) {
        chineseView.setText(text);
    }

    public void setCollectState(boolean collected) {
        starView.setImageResource(collected ? R.drawable.ui_collect : R.drawable.ui_decollect);
        // Sets the selected flag together with the image, so the star's selected state always
        // matches the icon shown.
        starView.setSelected(collected);
    }

    public void setStarOnClickListener(View.OnClickListener listener) {
        starView.setOnClickListener(listener);
    }

    /**
     * @return the height of the card laid out at the screen width.
     */
    public int getProverbHeight() {
        int width = getResources().getDisplayMetrics().widthPixels;
        // An exact screen width with an unspecified height makes the texts wrap as they would at
        // full width and yields the card's natural height. This overwrites the view's measured
        // size until the next layout pass.
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }
}
