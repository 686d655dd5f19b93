/*
 * Shows a drop-down panel of tag buttons built from a string-array resource and reports the tapped
 * tag to an OnFilterListener. Either show method builds the button grid only once and caches it in
 * contentView, then reuses a single PopupWindow, so later changes to startIndex or selectedTag do
 * not rebuild the buttons. A tap recolors the buttons, records selectedTag, dismisses the window
 * and then notifies the listener. setGradeEnabled should be called before the first show, because
 * the skipped first entry is fixed when the grid is built.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;

import java.util.ArrayList;

/**
 * 用于显示题库标签内容.
 */
public class GradeTagFilterPopup {

    private BackActionBarActivity activity;
    /**
     * Text of the highlighted tag. It is set by updateSelectedTag or a button tap, and
     * onTagSelected sets it to null when grades are disabled.
     */
    private String selectedTag;
    private boolean gradeEnabled = true;

    /**
     * Index of the first array entry that gets a button; 1 drops the first entry. Once it is set
     * to 1, nothing here sets it back to 0.
     */
    int startIndex = 0;

    /**
     * Row container built by buildTagGrid; the click handler walks its children to reset colors.
     */
    public LinearLayout gridLayout = null;

    PopupWindow popupWindow = null;

    View contentView = null;

    Menu menu;

    public GradeTagFilterPopup(BackActionBarActivity activity) {
        this.activity = activity;
    }

    public void updateSelectedTag(String selectedTag) {
        if (selectedTag != null) {
            // Scans every tag and keeps the last one whose text occurs inside the given string, so
            // for an input containing two tags the later array entry wins. With no match, the
            // previous selection stays.
            String tags[] = activity.getResources().getStringArray(R.array.question_square_tag_array);
            for (String tag : tags) {
                if (selectedTag.contains(tag)) {
                    this.selectedTag = tag;
                }
            }
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public interface OnFilterListener {
        void onFilterChanged(String option);
    }

    public void setFilterListener(OnFilterListener filterListener) {
        this.filterListener = filterListener;
    }

    private OnFilterListener filterListener;

    private PopupWindow.OnDismissListener dismissListener;

    public void setGradeEnabled(boolean gradeEnabled) {
        this.gradeEnabled = gradeEnabled;
        // Turning grades back on leaves startIndex as it is.
        if (!gradeEnabled) {
            startIndex = 1;
        }
    }

    public void showDropDown(View v) {

        if (contentView == null) {
            // buildTagGrid only lays out the tags list; the grades list is passed along but never
            // drawn.
            ArrayList<String> grades = new ArrayList<>();

            int gradesCount = activity.getResources().getStringArray(R.array.question_square_grade_array).length;

            // With grades disabled, index 0 of both arrays is skipped.
            if (!gradeEnabled)
                startIndex = 1;

            for (int i = startIndex; i < gradesCount; i++)
                grades.add(activity.getResources().getStringArray(R.array.question_square_grade_array)[i]);

            ArrayList<String> tags = new ArrayList<>();

            int tagsCount = activity.getResources().getStringArray(R.array.question_square_tag_array).length;
            for (int i = startIndex; i < tagsCount; i++)
                tags.add(activity.getResources().getStringArray(R.array.question_square_tag_array)[i]);

            // 4 columns by 2 rows gives 8 cells. With a 10-entry array and startIndex 1, entries 1
            // to 8 get buttons and entry 9 gets none. With 5 entries, cells 4 to 7 hold blank
            // placeholder buttons.
            contentView = buildTagGrid(activity, 4, 2, grades, 4, 2, tags);
        }

        // Created once; the settings below are reapplied on every show.
        if (popupWindow == null)
            popupWindow = new PopupWindow(contentView);

        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.select_left));
        // Focusable plus outside-touchable lets a tap outside the window close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Shows just below v, shifted down 2 pixels.
        popupWindow.showAsDropDown(v, 0, 2);

        Analytics.startPageByName(activity.getResources().getString(R.string.umeng1_show_filter_view), activity);

        // Attached only when set; a later null listener does not remove one attached earlier.
        if (dismissListener != null)
            popupWindow.setOnDismissListener(dismissListener);
    }

    public void showAtLocation(View v) {

        // Shares the cached grid with showDropDown, so whichever show runs first decides the
        // content. Unlike showDropDown, this path does not check gradeEnabled itself and relies on
        // setGradeEnabled having set startIndex.
        if (contentView == null) {
            ArrayList<String> grades = new ArrayList<>();

            final int gradesCount = activity.getResources().getStringArray(R.array.question_square_grade_array).length;
            for (int i = startIndex; i < gradesCount; i++)
                grades.add(activity.getResources().getStringArray(R.array.question_square_grade_array)[i]);

            ArrayList<String> tags = new ArrayList<>();

            final int tagsCount = activity.getResources().getStringArray(R.array.question_square_tag_array).length;
            for (int i = startIndex; i < tagsCount; i++)
                tags.add(activity.getResources().getStringArray(R.array.question_square_tag_array)[i]);

            contentView = buildTagGrid(activity, 4, 2, grades, 4, 2, tags);
        }

        if (popupWindow == null)
            popupWindow = new PopupWindow(contentView);

        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.select_left));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Pins the window to the top-left of v's window, 70 dp down. The dp value is converted to
        // pixels and truncated, e.g. 140 at a density of 2.0.
        popupWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, activity.getResources().getDisplayMetrics()));

        Analytics.startPageByName(activity.getResources().getString(R.string.umeng1_show_filter_view), activity);

        if (dismissListener != null)
            popupWindow.setOnDismissListener(dismissListener);
    }

    /**
     * 建立标签外层的表格
     *
     * @param context      Activity
     * @param gradeColumns 年级每行的个数（未使用）
     * @param gradeRows    年级的行数（未使用）
     * @param gradeData    年级数据（未使用）
     * @param tagColumns   每行要显示标签的个数
     * @param tagRows      要显示标签的行数
     * @param data         要显示的标签数据
     * @return 标签表格，data 为 null 时返回 null
     */
    private View buildTagGrid(Context context, int gradeColumns, int gradeRows, ArrayList<String> gradeData, int tagColumns, int tagRows, ArrayList<String> data) {

        if (data == null) {
            return null;
        }

        // When count is below tagRows times tagColumns, the leftover cells become blank buttons;
        // entries past that product are dropped.
        int count = data.size();
        LinearLayout table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < tagRows; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum equal to the column count, with weight 1 per button, gives equal-width
            // cells.
            row.setWeightSum(tagColumns);
            for (int j = 0; j < tagColumns; j++) {
                // Row-major index: with 4 columns, row 1 column 2 maps to entry 6.
                final int pos = i * tagColumns + j;
                if (pos < count) {
                    Button btn = new Button(context);
                    // Preselects the button whose text equals selectedTag at build time.
                    if (data.get(pos).equals(selectedTag))
                        btn.setTextColor(0xff44b066);
                    else
                        btn.setTextColor(Color.WHITE);
                    btn.setText(data.get(pos));
                    btn.setBackgroundColor(0xff3b3b3b);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    btn.setLayoutParams(params);
                    row.addView(btn);

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Resets every button, placeholders included, before highlighting the
                            // clicked one. The casts assume gridLayout holds only rows of Buttons.
                            for (int k = 0; k < gridLayout.getChildCount(); k++) {
                                LinearLayout row = (LinearLayout) gridLayout.getChildAt(k);
                                for (int l = 0; l < row.getChildCount(); l++) {
                                    Button button = (Button) row.getChildAt(l);
                                    button.setTextColor(Color.WHITE);
                                }
                            }

                            Button btn = (Button) v;
                            btn.setTextColor(0xff44b066);
                            // The button's text becomes the selection that onTagSelected reports.
                            selectedTag = btn.getText().toString();

                            onTagSelected();
                        }
                    });
                } else {
                    // Filler button that keeps column widths even; it has no click listener.
                    Button btn = new Button(context);
                    btn.setBackgroundColor(0xff3b3b3b);
                    btn.setTextColor(Color.WHITE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    btn.setLayoutParams(params);
                    row.addView(btn);
                }
            }
            table.addView(row);
        }
        gridLayout = table;

        return gridLayout;
    }


    private void onTagSelected() {
        // The window closes before the listener runs.
        if (popupWindow != null)
            popupWindow.dismiss();

        if (filterListener != null) {

            // With grades disabled, the "全部" tag is both reported and stored as null; otherwise
            // the text is passed unchanged.
            if (!gradeEnabled) {
                String tag = selectedTag;
                if (tag != null && tag.equals("全部"))
                    tag = null;
                selectedTag = tag;

                this.filterListener.onFilterChanged(tag);
            } else
                this.filterListener.onFilterChanged(selectedTag);

            // The analytics page event is sent only when a listener is set.
            Analytics.startPageByName(activity.getResources().getString(R.string.umeng1_on_filter), activity);
        }
    }
}
