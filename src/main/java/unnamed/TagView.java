/*
 * Styled label for article-type tags: a drawable background, a fixed text color, 11 dp text, and 4
 * by 1 dp padding converted to pixels.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

/**
 * 文章类型标签View
 */
public class TagView extends TextView {
  public TagView(Context context) {
    super(context);

    applyTagTheme();
  }

  private void applyTagTheme() {
    setBackgroundResource(R.drawable.shape_composition_tag_bg);
    setTextColor(Color.parseColor("#AEB8C5"));
    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

    setPadding(ObtezoUtils.dpToPx(4), ObtezoUtils.dpToPx(1), ObtezoUtils.dpToPx(4), ObtezoUtils.dpToPx(1));
  }
}
