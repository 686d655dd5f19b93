/*
 * Builds a full-screen popup with a grade grid and a subject grid, without being a View itself.
 * The layout and the string arrays are chosen by PopPosition. Taps on the grids store the current
 * choice in the grade and subject fields. The OK button checks that both are set, then passes them
 * to FilterCallback and closes the popup. In the QUESTION_SQUARE and QUESTION_DETAIL positions,
 * picking a grade cuts the subject list down to a leading part of the array and clears a subject
 * that no longer fits. QUESTION_DETAIL also saves both choices in AppPreferences. Construct the
 * object, optionally set a dismiss listener, then call show. Each show call inflates a new view
 * and creates a new PopupWindow.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obtezo.toptutor.R;

import java.util.Arrays;
import java.util.List;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.TeacherFilterAdapter;
import unnamed.ToastUtils2;

public class QuestionSquareFilterView {
    /**
     * DROP_DOWN opens the popup just below anchorView, and RISE_UP opens it at the bottom of the
     * anchor's window.
     */
    public enum PopDirection {DROP_DOWN, RISE_UP}

    public enum PopPosition {QUESTION_SQUARE, QUESTION_DETAIL, FAVORITE}

    private static final String TAG = "QuestionSquareFilterView";
    private Context context;
    /**
     * This stays null until show inflates a layout.
     */
    public View popupView;
    private FilterCallback callback;
    private PopupWindow popupWindow;
    private ScrollGridView gradeGrid;
    private ScrollGridView subjectGrid;
    TeacherFilterAdapter subjectAdapter;
    TeacherFilterAdapter gradeAdapter;
    private Button okButton;
    private View anchorView;
    /**
     * These "全部" defaults are replaced right away by the constructor arguments. The grid listeners
     * update them. They may become null when a grade change rules out the current subject, and OK
     * refuses to proceed while either is empty.
     */
    private String grade = "全部";
    private String subject = "全部";
    private Dialog dialog;
    private PopDirection direction;
    private PopPosition position;
    private DismissListener dismissListener;

    public interface FilterCallback {
        void onFilter(String grade, String subject);
    }

    /**
     * The two adapters are built here with the initial selections, and only the QUESTION_SQUARE
     * and QUESTION_DETAIL positions use them. FAVORITE builds fresh adapters in initAdapters. The
     * callback is called without a null check when OK passes, so it must not be null.
     */
    public QuestionSquareFilterView(Context context, View anchorView, FilterCallback callback, String grade, String subject) {
        AppLog.logDebug(TAG, "Grade " + grade + " subject " + subject);
        this.context = context;
        this.anchorView = anchorView;
        this.callback = callback;

        this.grade = grade;
        this.subject = subject;

        gradeAdapter = new TeacherFilterAdapter(context, this.grade);


        subjectAdapter = new TeacherFilterAdapter(context, this.subject);
    }

    public interface DismissListener {
        void onFilterDismissed();
    }

    public void setDismissCallback(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void show(PopDirection direction, final PopPosition position) {
        this.direction = direction;
        this.position = position;
        if (position == PopPosition.QUESTION_SQUARE) {
            popupView = LayoutInflater.from(context).inflate(R.layout.filter_grade_subject, null);
        } else if (position == PopPosition.QUESTION_DETAIL) {
            popupView = LayoutInflater.from(context).inflate(R.layout.filter_submit_post, null);
            ((LinearLayout) popupView.findViewById(R.id.llDismissTitle)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else if (position == PopPosition.FAVORITE) {
            popupView = LayoutInflater.from(context).inflate(R.layout.filter_favorite, null);
        }
        final View contentView = popupView;
        RelativeLayout mainLayout = (RelativeLayout) contentView.findViewById(R.id.pop_filter_ll_main);
        // Android's setOnClickListener makes a view clickable even when given null, so taps on the
        // panel are consumed here. Without this line they would reach the root's listener below
        // and close the popup.
        mainLayout.setOnClickListener(null);
        // Because the window fills the screen, this root listener catches taps outside the panel
        // and closes the popup.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.pop_window_animation);
        // A non-null background lets the PopupWindow handle outside touches and the back key
        // itself.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This runs for every way of closing the popup: OK, a tap outside, the title row
                // or the back key.
                if (dismissListener != null) {
                    dismissListener.onFilterDismissed();
                }
            }
        });
        gradeGrid = (ScrollGridView) contentView.findViewById(R.id.pop_filter_gv_grade);
        subjectGrid = (ScrollGridView) contentView.findViewById(R.id.pop_filter_gv_subject);
        // The grids have to be found first, and position has to be set, because initAdapters reads
        // both.
        initAdapters();
        okButton = (Button) contentView.findViewById(R.id.pop_filter_btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.logDebug(TAG + " ", "grade " + grade + " subject " + subject);
                // Validation happens in order: both empty gives a combined message, then an empty
                // grade, then an empty subject. FAVORITE uses different wording for the grade. For
                // example, grade "七年级" with a subject cleared by the grade change shows "请设置学科",
                // and the popup stays open.
                if (TextUtils.isEmpty(grade) && TextUtils.isEmpty(subject)) {
                    if (position == PopPosition.FAVORITE) {
                        ToastUtils2.showLong("请设置范围和学科");
                    } else {
                        ToastUtils2.showLong("请设置年级和学科");
                    }
                    return;
                }
                if (TextUtils.isEmpty(grade)) {
                    if (position == PopPosition.FAVORITE) {
                        ToastUtils2.showLong("请设置范围");
                    } else {
                        ToastUtils2.showLong("请设置年级");
                    }
                    return;
                }
                if (TextUtils.isEmpty(subject)) {
                    ToastUtils2.showLong("请设置学科");
                    return;
                }
                callback.onFilter(grade, subject);
                dismiss();
            }
        });
        // Any other direction, including null, leaves the popup built but not shown.
        if (direction == PopDirection.DROP_DOWN) {
            popupWindow.showAsDropDown(anchorView, 0, 0);
        } else if (direction == PopDirection.RISE_UP) {
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        }
    }

    private void dismiss() {
        // This guard allows dismiss to be called before show or after the popup has already
        // closed.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void initAdapters() {
        // The FAVORITE position uses new adapters that only record the choice. Its grade grid is
        // filled from a separate array, and it has no subject narrowing and no persistence.
        if (position == PopPosition.FAVORITE) {
            List<String> grades = Arrays.asList(context.getResources().getStringArray(R.array.new_favorite_list_filter_handle_array));
            gradeGrid.setAdapter(createAdapter(grades, grade, new TeacherFilterAdapter.OnFilterListener() {
                @Override
                public void onFilterSelected(String item) {
                    grade = item;
                }
            }));
            List<String> subjects = Arrays.asList(context.getResources().getStringArray(R.array.question_square_subject_array));
            subjectGrid.setAdapter(createAdapter(subjects, subject, new TeacherFilterAdapter.OnFilterListener() {
                @Override
                public void onFilterSelected(String item) {
                    subject = item;
                }
            }));
        } else if (position == PopPosition.QUESTION_DETAIL) {
            // The first subject list is cut down for the grade already chosen. Subject picks are
            // saved at once under "FILTERED_SUBJECT".
            List<String> grades = Arrays.asList(context.getResources().getStringArray(R.array.question_detail_grade_array));
            final List<String> subjects = Arrays.asList(context.getResources().getStringArray(R.array.question_detail_subject_array));
            gradeAdapter.setItems(grades);
            subjectAdapter.setItems(filterSubjectsByGrade(subjects));
            subjectAdapter.setOnFilterListener(new TeacherFilterAdapter.OnFilterListener() {
                @Override
                public void onFilterSelected(String item) {
                    subject = item;
                    AppPreferences.getInstance().putString("FILTERED_SUBJECT", subject).applyChanges();
                }
            });
            gradeAdapter.setOnFilterListener(new TeacherFilterAdapter.OnFilterListener() {
                @Override
                public void onFilterSelected(String item) {
                    grade = item;
                    // "八年级", "七年级" and "小学" keep the first 8, 7 and 3 subjects, and any other
                    // grade keeps the full list. For example, picking "七年级" while "物理" is chosen
                    // sets subject to null, clears the selection and shows the first 7 entries.
                    List<String> currentSubjects = subjects;
                    if (grade.equals("八年级")) {
                        currentSubjects = subjects.subList(0, 8);
                        if (subject != null && subject.equals("化学")) {
                            subject = null;
                        }
                    } else if (grade.equals("七年级")) {
                        currentSubjects = subjects.subList(0, 7);
                        if (subject != null && (subject.equals("化学") || subject.equals("物理"))) {
                            subject = null;
                        }
                    } else if (grade.equals("小学")) {
                        currentSubjects = subjects.subList(0, 3);
                        if (subject != null && !subject.equals("数学") &&
                                !subject.equals("语文") && !subject.equals("英语")) {
                            subject = null;
                        }
                    }
                    // The grade is always saved. The subject entry is overwritten with null only
                    // when this change cleared the subject.
                    AppPreferences.getInstance().putString("GRADE", grade).applyChanges();
                    if (subject == null) {
                        AppPreferences.getInstance().putString("FILTERED_SUBJECT", null).applyChanges();
                    }

                    if (subjectAdapter != null) {
                        // The selection is cleared before the new items are set, so a cleared
                        // subject is not drawn as selected in the shorter list.
                        if (subject == null) {
                            subjectAdapter.clearSelection();
                        }
                        subjectAdapter.setItems(currentSubjects);
                        subjectAdapter.notifyDataSetChanged();
                    }
                }
            });
            gradeGrid.setAdapter(gradeAdapter);
            subjectGrid.setAdapter(subjectAdapter);
        } else if (position == PopPosition.QUESTION_SQUARE) {
            // This position works the same way as QUESTION_DETAIL, but nothing is saved and each
            // cut keeps one more entry: 9, 8 and 4. For "小学", "全部" is also allowed to remain as
            // the subject.
            List<String> grades = Arrays.asList(context.getResources().getStringArray(R.array.question_square_grade_array));
            final List<String> subjects = Arrays.asList(context.getResources().getStringArray(R.array.question_square_subject_array));
            gradeAdapter.setItems(grades);
            subjectAdapter.setItems(filterSubjectsByGrade(subjects));
            subjectAdapter.setOnFilterListener(new TeacherFilterAdapter.OnFilterListener() {
                @Override
                public void onFilterSelected(String item) {
                    subject = item;
                }
            });
            gradeAdapter.setOnFilterListener(new TeacherFilterAdapter.OnFilterListener() {
                @Override
                public void onFilterSelected(String item) {
                    grade = item;
                    List<String> currentSubjects = subjects;
                    if (grade.equals("八年级")) {
                        currentSubjects = subjects.subList(0, 9);
                        if (subject != null && subject.equals("化学")) {
                            subject = null;
                        }
                    } else if (grade.equals("七年级")) {
                        currentSubjects = subjects.subList(0, 8);
                        if (subject != null && (subject.equals("化学") || subject.equals("物理"))) {
                            subject = null;
                        }
                    } else if (grade.equals("小学")) {
                        currentSubjects = subjects.subList(0, 4);
                        if (subject != null && !subject.equals("数学") &&
                                !subject.equals("语文") && !subject.equals("英语") && !subject.equals("全部")) {
                            subject = null;
                        }
                    }
                    if (subjectAdapter != null) {
                        if (subject == null) {
                            subjectAdapter.clearSelection();
                        }
                        subjectAdapter.setItems(currentSubjects);
                        subjectAdapter.notifyDataSetChanged();
                    }
                }
            });
            gradeGrid.setAdapter(gradeAdapter);
            subjectGrid.setAdapter(subjectAdapter);
        }
    }

    private List<String> filterSubjectsByGrade(List<String> subjects) {

        if (grade != null) {
            if (TextUtils.equals(grade, "小学")) {
                if (position == PopPosition.QUESTION_SQUARE) {
                    return subjects.subList(0, 4);
                } else if (position == PopPosition.QUESTION_DETAIL) {
                    return subjects.subList(0, 3);
                }
            } else if (TextUtils.equals(grade, "七年级")) {
                if (position == PopPosition.QUESTION_SQUARE) {
                    return subjects.subList(0, 8);
                } else if (position == PopPosition.QUESTION_DETAIL) {
                    return subjects.subList(0, 7);
                }
            } else if (TextUtils.equals(grade, "八年级")) {
                if (position == PopPosition.QUESTION_SQUARE) {
                    return subjects.subList(0, 9);
                } else if (position == PopPosition.QUESTION_DETAIL) {
                    return subjects.subList(0, 8);
                }
            }

            AppLog.logDebug(TAG, "grade " + grade);
        }
        return subjects;
    }

    private TeacherFilterAdapter createAdapter(List<String> items, String defaultValue, TeacherFilterAdapter.OnFilterListener onFilterListener) {
        // Only the FAVORITE position calls this, passing its own default selection and listener.
        return new TeacherFilterAdapter(context, items, defaultValue, onFilterListener);
    }

    public View getPopupView() {
        // Returns null before the first show, and the most recently inflated layout afterwards.
        return popupView;
    }
}
