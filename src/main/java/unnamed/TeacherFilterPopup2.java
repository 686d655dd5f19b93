/*
 * Shows a drop-down sort chooser beneath a label. showPopup highlights the label, arrow and panel,
 * fills a grid with TeachersFilter.sortOptions, and opens a PopupWindow under the label. Choosing
 * a position writes it into the shared TeachersFilter, shows its sort text in the label, refreshes
 * the caller's adapter and closes the popup. Every dismissal restores the label colour, arrow icon
 * and hidden panel, then notifies the FilterCallback.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.ScrollGridView;

public class TeacherFilterPopup2 {

    private PopupWindow popupWindow;
    private Context context;
    private LayoutInflater inflater;
    private View contentView;
    FilterCallback dismissListener;

    /**
     * The filter object supplied by the caller. Selections change it in place, so the caller sees
     * the new sort index directly.
     */
    TeachersFilter filterState = null;

    public TeacherFilterPopup2(Context context, TeachersFilter filterState) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.filterState = filterState;
    }

    public void setDismissListener(FilterCallback dismissListener) {
        this.dismissListener = dismissListener;
    }

    public boolean isPopupShowing() {
        return popupWindow != null ? popupWindow.isShowing() : false;
    }

    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

    }

    SortAdapter gradeAdapter;

    /**
     * Returns without doing anything if the label, arrow or panel is null; adapter may be null.
     * Each call inflates a fresh layout and builds a new PopupWindow that replaces the field, and
     * no earlier window is dismissed here.
     */
    public void showPopup(final TextView textView, final ImageView arrowView, final View panel, final int selectPos, final BaseAdapter adapter) {
        if (textView == null || arrowView == null || panel == null) {
            return;
        }

        contentView = inflater.inflate(R.layout.pop_teachers_sort, null);


        // 设置展示
        panel.setVisibility(View.VISIBLE);
        textView.setTextColor(context.getResources().getColor(R.color.teachers_main_lable_select_txt_color));
        arrowView.setImageResource(R.drawable.teachers_label_arrow_p);

        ScrollGridView gvGrade = (ScrollGridView) contentView.findViewById(R.id.pop_filter_gv_grade);
        gradeAdapter = new SortAdapter(context, TeachersFilter.sortOptions, selectPos);
        gradeAdapter.setListener(new PositionCallback() {
            @Override
            public void onPositionSelected(int position) {
                filterState.setSortIndex(position);
                textView.setText(filterState.getSortStr());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Dismissing triggers the OnDismissListener below, which resets the label visuals
                // and notifies the callback.
                popupWindow.dismiss();
            }
        });
        gvGrade.setAdapter(gradeAdapter);

        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // 设置点击窗口外边窗口消失
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the window can dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Overrides the focusable=true passed to the constructor, so the window does not take
        // focus.
        popupWindow.setFocusable(false);

        popupWindow.update();
        popupWindow.showAsDropDown(textView, 0, 0);
        // Registered after showing, but it still covers every later dismissal, whether from a
        // selection, dismissPopup or an outside touch.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                textView.setTextColor(context.getResources().getColor(R.color.teachers_main_label_txt_color));
                arrowView.setImageResource(R.drawable.teachers_main_arrow_u);
                panel.setVisibility(View.INVISIBLE);
                // Called without a null check, so setDismissListener must have been called before
                // the popup closes.
                dismissListener.onPopupDismiss();

            }
        });
    }


}
