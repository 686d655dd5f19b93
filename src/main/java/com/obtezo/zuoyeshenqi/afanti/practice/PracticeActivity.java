/*
 * Shows a practice screen where the user picks a grade on a wheel and sees a grid of subjects for
 * that grade. onCreate wires the views, reads the saved grade index from SettingsManager and
 * builds the subject adapter from one of two string-array and icon-array pairs. The popup's submit
 * handler repeats the same choice for the newly picked grade, saves it and refreshes the existing
 * adapter in place. The fields grade, grades and subjects are shared between onCreate and the
 * submit handler, and subjectAdapter must exist before submit is tapped, which holds because
 * onCreate builds it.
 */
package com.obtezo.zuoyeshenqi.afanti.practice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;

import java.util.Arrays;
import java.util.List;

import unnamed.PracticeGradeAdapter;
import unnamed.ScreenUtils;
import unnamed.SettingsManager;
import com.contrarywind.adapter.WheelAdapter;

public class PracticeActivity extends BackActionBarActivity {

    // highest grade index that uses the primary school subject list
    public static final int SMALL_GRADE_MAX = 5;

    private GridView subjectGrid;

    /**
     * Icons for the middle and high school subject list, matched by position to the entries of
     * R.array.practice_subject_middle_or_high; the two must stay the same length and order.
     */
    private final int[] middleHighSubjectIcons = new int[]{
            R.drawable.practice_subject_yuw,
            R.drawable.practice_subject_shux,
            R.drawable.practice_subject_yingyu,
            R.drawable.practice_subject_wuli,
            R.drawable.practice_subject_lishi,
            R.drawable.practice_subject_zhengz,
            R.drawable.practice_subject_shengw,
            R.drawable.practice_subject_dili,
            R.drawable.practice_subject_huax};

    /**
     * Icons for the three primary school subjects, matched by position to
     * R.array.practice_subject_small.
     */
    private final int[] smallSubjectIcons = new int[]{
            R.drawable.practice_subject_yuw,
            R.drawable.practice_subject_shux,
            R.drawable.practice_subject_yingyu};

    private TextView gradeView;

    private RelativeLayout popupLayout;
    private TextView submitButton;
    private TextView cancelButton;
    private WheelView gradeWheel;

    private PracticeGradeAdapter subjectAdapter;
    private int grade;
    private List<String> grades;
    private List<String> subjects;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_new_practice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();
        setStatusBarHoldView(findViewById(R.id.statusbar_practice));

        gradeView = (TextView) findViewById(R.id.practice_show_grade_popup);
        ((RelativeLayout) findViewById(R.id.grade_popup_header)).setOnClickListener(null);

        popupLayout = (RelativeLayout) findViewById(R.id.practice_popup_layout);
        // Same trick for the whole popup: it swallows taps while visible, so closing it takes an
        // explicit cancel or submit.
        popupLayout.setOnClickListener(null);

        gradeWheel = (WheelView) findViewById(R.id.grade_wheelview);
        // The wheel stops at the first and last grade instead of wrapping around.
        gradeWheel.setCyclic(false);

        subjectGrid = (GridView) findViewById(R.id.practice_grades_list);

        // Screens of 7 inches or more get four subject columns and smaller phones get three.
        if (ScreenUtils.getScreenSizeInches(this) >= 7.f)
            subjectGrid.setNumColumns(4);
        else
            subjectGrid.setNumColumns(3);

        gradeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });

        cancelButton = (TextView) findViewById(R.id.grade_popup_cancel);
        submitButton = (TextView) findViewById(R.id.grade_popup_submit);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel index is used directly as an index into grades and is persisted, so
                // the next onCreate restores the same choice.
                int newGrade = gradeWheel.getCurrentItem();
                SettingsManager.getInstance().putInt("practice_new_grade", newGrade);
                grade = newGrade;
                gradeView.setText(grades.get(newGrade));

                // For example, index 5 still gets the three primary subjects, while index 6
                // switches to the nine middle and high subjects.
                if (newGrade <= SMALL_GRADE_MAX) {
                    subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_small));
                    // The existing adapter is updated rather than replaced, so the grid keeps the
                    // same adapter instance.
                    subjectAdapter.updateData(grade, subjects, smallSubjectIcons);
                } else {
                    subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_middle_or_high));
                    subjectAdapter.updateData(grade, subjects, middleHighSubjectIcons);
                }

                hidePopup();
            }
        });

        grades = Arrays.asList(getResources().getStringArray(R.array.practice_grades));
        gradeWheel.setAdapter(new GradeAdapter(grades));
        subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_small));

        // With nothing saved, index 7 is used; since 7 is above SMALL_GRADE_MAX, a first launch
        // shows the middle and high subject list.
        grade = SettingsManager.getInstance().getInt("practice_new_grade", 7);
        // Syncing the wheel here makes the popup open on the grade already shown.
        gradeWheel.setCurrentItem(grade);
        String gradeText = grades.get(grade);
        gradeView.setText(gradeText);

        if (grade <= SMALL_GRADE_MAX) {
            subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_small));
            subjectAdapter = new PracticeGradeAdapter(this, grade, subjects, smallSubjectIcons);
        } else {
            subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_middle_or_high));
            subjectAdapter = new PracticeGradeAdapter(this, grade, subjects, middleHighSubjectIcons);
        }

        subjectGrid.setAdapter(subjectAdapter);
    }

    private void showPopup() {
        popupLayout.setVisibility(View.VISIBLE);
    }

    private void hidePopup() {
        popupLayout.setVisibility(View.GONE);
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Feeds the grade strings to the wheel; getItem returns the same text as getItemText, and
     * getItemsCount sets the wheel's range to the list size.
     */
    class GradeAdapter implements WheelAdapter<Object> {
        private List<String> grades;

        public GradeAdapter(List<String> grades) {
            this.grades = grades;
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        @Override
        public int indexOf(Object o) {
            return 0;
        }

        @Override
        public int getItemsCount() {
            return grades.size();
        }

        public String getItemText(int index) {
            return grades.get(index);
        }
    }

    public void onClickRecord(View v) {
        // Opens the practice record screen on top of this one; this activity is not finished.
        startActivity(new Intent(this, PracticeRecordActivity.class));
    }
}
