/*
 * Builds and shows a popup with two grids of buttons, grades on top and subjects below, and
 * reports the chosen pair to an OnFilterSelectedListener. The first show method called builds the
 * content view from string array resources. It caches that view and the PopupWindow, so later
 * shows reuse both, and the first call decides the grade row count and the subject array. A grade
 * tap highlights that grade, resets the subject to "全部" and rebuilds the subject grid through
 * updateSubjectUI. A subject tap highlights that subject and calls completeSelection, which
 * dismisses the popup and passes the selection to the listener. Both grids, both show methods and
 * completeSelection read and write selectedGrade and selectedSubject.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;

import java.util.ArrayList;

public class NewFavoriteListFilterView {
    private BackActionBarActivity activity;
    private OnFilterSelectedListener filterListener;
    private PopupWindow.OnDismissListener dismissListener;
    /**
     * When false, index 0 of each array gets no button. completeSelection then requires a grade
     * other than "全部" and turns "全部" into null.
     */
    private boolean includeAll = true;
    /**
     * First array index that gets a button; it is 0, or 1 once includeAll is false.
     */
    int startIndex = 0;
    /**
     * Matched with equals against button text to choose green (0xFF44B066) or white text. These
     * fields can become null after completeSelection when includeAll is false.
     */
    public String selectedGrade = "全部";
    public String selectedSubject = "全部";
    /**
     * Assigned inside buildFilterContent. The click handlers and updateSubjectUI dereference them,
     * so the content must be built before either runs.
     */
    public LinearLayout gradeContainer = null;
    public LinearLayout subjectContainer = null;
    public LinearLayout contentLayout = null;
    Menu menu;
    /**
     * Both are created lazily on the first show and then kept for the object's lifetime.
     */
    PopupWindow popupWindow = null;
    View contentView = null;
    /**
     * The array that loadSubjects reads; showAtLocation switches it to
     * question_square_subject_array.
     */
    private int subjectArrayId = R.array.new_favorite_list_filter_subject_array;

    public NewFavoriteListFilterView(BackActionBarActivity activity) {
        this.activity = activity;
    }

    /**
     * Checks every grade entry, and each entry contained in gradeStr overwrites the previous
     * match, so the last match wins. If entries 1 and 3 both occur in gradeStr, entry 3 is kept.
     * Null input or no match leaves the old value. Grade buttons already built are not recolored.
     */
    public void selectGrade(String gradeStr) {
        if (gradeStr != null) {
            String[] grades = activity.getResources().getStringArray(R.array.new_favorite_list_filter_handle_array);
            for (String s : grades) {
                if (gradeStr.contains(s)) {
                    selectedGrade = s;
                }
            }
        }
    }

    /**
     * Same last-match scan as selectGrade, run against question_square_subject_array and not
     * against the array showAsDropDown builds from.
     */
    public void selectSubject(String subjectStr) {
        if (subjectStr != null) {
            String[] subjectArray = activity.getResources().getStringArray(R.array.question_square_subject_array);
            for (String s : subjectArray) {
                if (subjectStr.contains(s)) {
                    selectedSubject = s;
                }
            }
        }

    }


    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setFilterListener(OnFilterSelectedListener listener) {
        filterListener = listener;
    }

    /**
     * Call this before the first show, because the grids are built only once. startIndex only ever
     * moves to 1 here and is never set back to 0.
     */
    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
        if (!includeAll) {
            startIndex = 1;
        }
    }

    /**
     * Lays out grades as 4 columns by 1 row, so at most 4 grade buttons, and subjects as 4 by 3,
     * at most 12, taken from new_favorite_list_filter_subject_array.
     */
    public void showAsDropDown(View view) {
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        ArrayList<String> allGrades = new ArrayList<String>();
        int gradeLength = activity.getResources().getStringArray(R.array.new_favorite_list_filter_handle_array).length;

        if (contentView == null) {
            if (!includeAll) {
                startIndex = 1;
            }
            // Example: a 5-entry grade array with startIndex 1 copies entries 1 to 4, which fill
            // the single row exactly.
            for (int i = startIndex; i < gradeLength; i++) {
                allGrades.add(activity.getResources().getStringArray(R.array.new_favorite_list_filter_handle_array)[i]);
            }
            ArrayList<String> allSubjects = new ArrayList<String>();
            int subjectLength = activity.getResources().getStringArray(R.array.new_favorite_list_filter_subject_array).length;
            for (int i = startIndex; i < subjectLength; i++) {
                allSubjects.add(activity.getResources().getStringArray(R.array.new_favorite_list_filter_subject_array)[i]);
            }
            // buildFilterContent returns null if either list is empty; contentView then stays null
            // and the next show tries to build again.
            contentView = buildFilterContent(activity, 4, 1, allGrades, 4, 3, allSubjects);
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView);
        }
        popupWindow.setHeight(height);
        popupWindow.setWidth(width);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.select_left));
        // Focusable plus outside-touchable lets a back press or an outside tap close the popup,
        // which fires the dismiss listener.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Converts 48dp to pixels with the display density, so a density of 3.0 gives 144 px below
        // the anchor. The int cast truncates any fraction.
        popupWindow.showAsDropDown(view, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                activity.getResources().getDisplayMetrics()));

        Analytics.startPageByName(activity.getResources().getString(R.string.umeng1_show_filter_view), activity);

        // Rebuilds the subject grid so its highlight follows selectedSubject. The null check
        // matters because completeSelection can set selectedGrade to null.
        if (selectedGrade != null && !selectedGrade.contains("全部")) {
            updateSubjectUI(activity, selectedGrade);
        }

        // If dismissListener is null, any listener set on an earlier show stays attached.
        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener);
        }
    }

    /**
     * Works like showAsDropDown, but with 2 grade rows (up to 8 grades) and subjects from
     * question_square_subject_array. It places the popup at the top-left of the anchor's window,
     * 70dp down. It relies on setIncludeAll alone for startIndex.
     */
    public void showAtLocation(View view) {
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        ArrayList<String> allGrades = new ArrayList<String>();
        int gradeLength = activity.getResources().getStringArray(R.array.new_favorite_list_filter_handle_array).length;

        if (contentView == null) {
            for (int i = startIndex; i < gradeLength; i++) {
                allGrades.add(activity.getResources().getStringArray(R.array.new_favorite_list_filter_handle_array)[i]);
            }
            ArrayList<String> allSubjects = new ArrayList<String>();
            int subjectLength = activity.getResources().getStringArray(R.array.question_square_subject_array).length;
            for (int i = startIndex; i < subjectLength; i++) {
                allSubjects.add(activity.getResources().getStringArray(R.array.question_square_subject_array)[i]);
            }
            contentView = buildFilterContent(activity, 4, 2, allGrades, 4, 3, allSubjects);
            // Points later updateSubjectUI rebuilds at the same array this grid was built from.
            subjectArrayId = R.array.question_square_subject_array;
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView);
        }
        popupWindow.setHeight(height);
        popupWindow.setWidth(width);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.select_left));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, 0, (int) TypedValue.applyDimension
                (TypedValue.COMPLEX_UNIT_DIP, 70, activity.getResources().getDisplayMetrics()));

        Analytics.startPageByName(activity.getResources().getString(R.string.umeng1_show_filter_view), activity);

        if (selectedGrade != null && !selectedGrade.contains("全部")) {
            updateSubjectUI(activity, selectedGrade);
        }

        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener);
        }
    }


    /**
     * Returns a vertical layout: a header button, the grade grid, a second header, then the
     * subject grid. Cells past the end of a list get blank buttons with no listener, so each row
     * keeps its full column count. Entries beyond rows times columns get no button at all. It also
     * sets contentLayout, gradeContainer and subjectContainer as side effects.
     */
    private View buildFilterContent(final Context context, final int grade_column, final int grade_row, ArrayList<String> allGrades,
                                    final int subject_column, final int subject_row, ArrayList<String> allSubjects) {

        if (allGrades == null) {
            return null;
        }
        if (allGrades.size() <= 0) {
            return null;
        }

        if (allSubjects == null) {
            return null;
        }
        if (allSubjects.size() <= 0) {
            return null;
        }

        int grade_size = allGrades.size();
        int subject_size = allSubjects.size();

        LinearLayout _contentLayout = new LinearLayout(context);
        _contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout = _contentLayout;

        // The header is a Button with no click listener, used only as a styled label.
        Button titleBtn = new Button(context);
        titleBtn.setText("掌握情况");
        titleBtn.setBackgroundColor(0xFF4F4F4F);
        titleBtn.setTextColor(Color.WHITE);
        titleBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _contentLayout.addView(titleBtn);

        LinearLayout _gradeContainer = new LinearLayout(context);
        _gradeContainer.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < grade_row; i++) {
            LinearLayout line_layout = new LinearLayout(context);
            line_layout.setOrientation(LinearLayout.HORIZONTAL);
            // Together with weight 1.0 on each cell, this gives every cell an equal share of the
            // row width.
            line_layout.setWeightSum(grade_column);
            for (int j = 0; j < grade_column; j++) {
                // Row-major index: with 4 columns, row 1 and column 2 give count 6.
                int count = i * grade_column + j;
                if (count < grade_size) {
                    Button btn = new Button(context);
                    final String text = allGrades.get(count);
                    btn.setText(allGrades.get(count));

                    if (text.equals(selectedGrade)) {
                        btn.setTextColor(0xFF44B066);
                    } else {
                        btn.setTextColor(Color.WHITE);
                    }

                    btn.setBackgroundColor(0xFF3B3B3B);
                    btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    line_layout.addView(btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Resets every grade cell to white, blank cells included. The casts
                            // hold only because every row child added above is a Button.
                            for (int k = 0; k < gradeContainer.getChildCount(); k++) {
                                final LinearLayout line = (LinearLayout) gradeContainer.getChildAt(k);
                                for (int l = 0; l < line.getChildCount(); l++) {
                                    ((Button) line.getChildAt(l)).setTextColor(Color.WHITE);
                                }
                            }
                            Button button = (Button) v;
                            button.setTextColor(0xFF44B066);
                            selectedGrade = button.getText().toString();
                            // Changing the grade always drops the old subject before the subject
                            // grid is rebuilt.
                            selectedSubject = "全部";
                            updateSubjectUI(context, button.getText().toString());
                        }
                    });
                } else {
                    Button btn = new Button(context);
                    btn.setBackgroundColor(0xFF3B3B3B);
                    btn.setTextColor(Color.WHITE);
                    btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    line_layout.addView(btn);
                }
            }
            _gradeContainer.addView(line_layout);
        }
        // Assigned after the loop; the handlers read it only later, at tap time.
        gradeContainer = _gradeContainer;
        _contentLayout.addView(_gradeContainer);

        Button subTitleBtn = new Button(context);
        subTitleBtn.setText("学科");
        subTitleBtn.setBackgroundColor(0xFF4F4F4F);
        subTitleBtn.setTextColor(Color.WHITE);
        subTitleBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _contentLayout.addView(subTitleBtn);

        LinearLayout _subjectContainer = new LinearLayout(context);
        _subjectContainer.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < subject_row; i++) {
            LinearLayout line_layout = new LinearLayout(context);
            line_layout.setOrientation(LinearLayout.HORIZONTAL);
            line_layout.setWeightSum(subject_column);
            for (int j = 0; j < subject_column; j++) {
                int count = i * subject_column + j;
                if (count < subject_size) {
                    Button btn = new Button(context);

                    // A subject is highlighted only if its exact text equals selectedSubject.
                    if (allSubjects.get(count).equals(selectedSubject)) {
                        btn.setTextColor(0xFF44B066);
                    } else {
                        btn.setTextColor(Color.WHITE);
                    }

                    btn.setText(allSubjects.get(count));
                    btn.setBackgroundColor(0xFF3B3B3B);
                    btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    line_layout.addView(btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            for (int k = 0; k < subjectContainer.getChildCount(); k++) {
                                final LinearLayout line = (LinearLayout) subjectContainer.getChildAt(k);
                                for (int l = 0; l < line.getChildCount(); l++) {
                                    ((Button) line.getChildAt(l)).setTextColor(Color.WHITE);
                                }
                            }
                            Button button = (Button) v;
                            button.setTextColor(0xFF44B066);
                            selectedSubject = button.getText().toString();
                            // Only a subject tap can finish the selection; a grade tap never does.
                            completeSelection();
                        }
                    });
                } else {
                    Button btn = new Button(context);
                    btn.setBackgroundColor(0xFF3B3B3B);
                    btn.setTextColor(Color.WHITE);
                    btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    line_layout.addView(btn);
                }
            }
            _subjectContainer.addView(line_layout);
        }
        subjectContainer = _subjectContainer;
        _contentLayout.addView(_subjectContainer);
        return _contentLayout;
    }

    /**
     * The result is always the subject array the content was first built from, from startIndex on,
     * whatever grade is passed.
     */
    private ArrayList<String> loadSubjects(String grade) {
        ArrayList<String> allSubjects = new ArrayList<String>();
        int subjectLength = activity.getResources().getStringArray(subjectArrayId).length;
        for (int i = startIndex; i < subjectLength; i++) {
            allSubjects.add(activity.getResources().getStringArray(subjectArrayId)[i]);
        }
        return allSubjects;
    }

    /**
     * Clears and rebuilds the subject grid. Unlike buildFilterContent, it derives the row count
     * from the list size, so every subject gets a button. The grade argument is used only for
     * logging and is passed to loadSubjects.
     */
    private void updateSubjectUI(final Context context, final String grade) {
        AppLog.logDebug("NewFavoriteListFilterView", "updateSubjectUI, current grade is " + grade);
        subjectContainer.removeAllViews();

        ArrayList<String> allSubjects = loadSubjects(grade);
        final int subject_column = 4;
        int subject_size = allSubjects.size();
        // Ceiling division: 10 subjects give 10 % 4 = 2, so 10 / 4 + 1 = 3 rows, and the last row
        // holds 2 subjects and 2 blanks. 8 subjects give exactly 2 rows.
        int subject_row = (subject_size % subject_column == 0) ? (subject_size / subject_column) : (subject_size / subject_column + 1);

        for (int i = 0; i < subject_row; i++) {
            LinearLayout line_layout = new LinearLayout(context);
            line_layout.setOrientation(LinearLayout.HORIZONTAL);
            line_layout.setWeightSum(subject_column);
            for (int j = 0; j < subject_column; j++) {
                int count = i * subject_column + j;
                if (count < subject_size) {
                    Button btn = new Button(context);
                    if (allSubjects.get(count).equals(selectedSubject)) {
                        btn.setTextColor(0xFF44B066);
                    } else {
                        btn.setTextColor(Color.WHITE);
                    }
                    btn.setText(allSubjects.get(count));
                    btn.setBackgroundColor(0xFF3B3B3B);
                    btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    line_layout.addView(btn);
                    // Same handler as the one built in buildFilterContent, attached to the rebuilt
                    // buttons.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            for (int k = 0; k < subjectContainer.getChildCount(); k++) {
                                final LinearLayout line = (LinearLayout) subjectContainer.getChildAt(k);
                                for (int l = 0; l < line.getChildCount(); l++) {
                                    ((Button) line.getChildAt(l)).setTextColor(Color.WHITE);
                                }
                            }
                            Button button = (Button) v;
                            button.setTextColor(0xFF44B066);
                            selectedSubject = button.getText().toString();
                            completeSelection();
                        }
                    });
                } else {
                    Button btn = new Button(context);
                    btn.setBackgroundColor(0xFF3B3B3B);
                    btn.setTextColor(Color.WHITE);
                    btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    line_layout.addView(btn);
                }
            }
            // Each new row goes into the existing subjectContainer, so the grade grid and the
            // headers keep their views.
            subjectContainer.addView(line_layout);
        }
    }

    /**
     * Example: with includeAll false and selectedGrade "全部", this returns false, so a subject tap
     * leaves the popup open until a real grade is chosen.
     */
    private boolean isCompleted() {
        return selectedGrade != null && (includeAll || !selectedGrade.contains("全部"));

    }

    /**
     * Dismisses and reports only when isCompleted holds. The "全部"-to-null mapping runs only when a
     * listener is set.
     */
    private void completeSelection() {
        AppLog.logDebug("filter view", "check if completed : " + isCompleted());
        if (isCompleted()) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            if (filterListener != null) {
                if (!includeAll) {
                    // The listener gets null in place of "全部". The fields keep that null
                    // afterwards, so later equals checks highlight no button.
                    selectedGrade = (selectedGrade == null || selectedGrade.equals("全部")) ? null : selectedGrade;
                    selectedSubject = (selectedSubject == null || selectedSubject.equals("全部")) ? null
                            : selectedSubject;
                }
                filterListener.onFilterSelected(selectedGrade, selectedSubject);
                Analytics.startPageByName(activity.getResources().getString(R.string.umeng1_on_filter), activity);
            }
        }
    }

    /**
     * With includeAll false, grade or subject may arrive as null.
     */
    public interface OnFilterSelectedListener {
        public void onFilterSelected(String grade, String subject);
    }
}
