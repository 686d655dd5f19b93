/*
 * Runs the practice home tab: it shows the selected grade, a grid of subjects for that grade, a
 * pop-up wheel for changing the grade, and a button that opens PracticeRecordActivity. The grade
 * is stored as a wheel index in AppPreferences under "practice_new_grade". Indexes up to
 * MAX_SMALL_GRADE get the small-subject string array with three icons, and higher indexes get the
 * middle/high array with nine icons. initViews looks up the views and wires the clicks, while
 * bindListeners loads the grade list, restores the saved index and creates subjectAdapter. The
 * pop-up's submit handler calls subjectAdapter.updateData, so bindListeners must have run before
 * the user confirms a grade.
 */
package com.obtezo.zuoyeshenqi.afanti.practice;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.fragment.TabHostBaseFragment;

import java.util.Arrays;
import java.util.List;

import unnamed.PracticeGradeAdapter;
import unnamed.AppPreferences;
import unnamed.WheelDataAdapter;

/**
 * 练习主界面
 */
public class PracticeMainFragment extends TabHostBaseFragment {

    /**
     * This is an inclusive index bound: indexes 0 through 5 use the small subject set, and 6 and
     * above use the middle/high set.
     */
    public static final int MAX_SMALL_GRADE = 5;

    private TextView gradeText;
    private RelativeLayout popupLayout;
    private WheelView gradeWheel;
    private List<String> grades;
    private int currentGrade;
    private GridView subjectGrid;
    private PracticeGradeAdapter subjectAdapter;
    private List<String> subjects;
    private ImageView recordButton;
    private TextView popupCancel, popupSubmit;

    /**
     * These icons are matched by position to the entries of practice_subject_small.
     */
    private final int[] smallSubjectIcons = new int[]{
            R.drawable.practice_subject_yuw,
            R.drawable.practice_subject_shux,
            R.drawable.practice_subject_yingyu
    };

    /**
     * These icons are matched by position to the entries of practice_subject_middle_or_high.
     */
    private final int[] bigSubjectIcons = new int[]{
            R.drawable.practice_subject_yuw,
            R.drawable.practice_subject_shux,
            R.drawable.practice_subject_yingyu,
            R.drawable.practice_subject_wuli,
            R.drawable.practice_subject_lishi,
            R.drawable.practice_subject_zhengz,
            R.drawable.practice_subject_shengw,
            R.drawable.practice_subject_dili,
            R.drawable.practice_subject_huax
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_practice_main;
    }

    @Override
    protected void initViews(View parentView) {
        ((BackActionBarActivity) getActivity()).setStatusBarHoldView(parentView.findViewById(R.id.statusbar_practice));

        gradeText = (TextView) parentView.findViewById(R.id.practice_show_grade_popup);

        RelativeLayout headerView = (RelativeLayout) parentView.findViewById(R.id.grade_popup_header);
        // Setting even a null listener marks the view clickable, so taps on the header are
        // consumed here instead of reaching the views underneath.
        headerView.setOnClickListener(null);

        popupLayout = (RelativeLayout) parentView.findViewById(R.id.practice_popup_layout);
        // This does the same for the pop-up overlay: it swallows taps while visible, and only the
        // cancel or submit buttons close it.
        popupLayout.setOnClickListener(null);

        gradeWheel = (WheelView) parentView.findViewById(R.id.grade_wheelview);
        // With cycling turned off, the wheel stops at the first and last grade rather than
        // wrapping around.
        gradeWheel.setCyclic(false);

        subjectGrid = (GridView) parentView.findViewById(R.id.practice_grades_list);
        recordButton = (ImageView) parentView.findViewById(R.id.practice_record);

        gradeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });

        popupCancel = (TextView) parentView.findViewById(R.id.grade_popup_cancel);
        popupSubmit = (TextView) parentView.findViewById(R.id.grade_popup_submit);
        popupCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hidePopup();
            }
        });
        popupSubmit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Example: if the wheel rests on index 3, the value 3 is saved and 3 ≤ 5 picks the
                // small subjects. If it rests on 8, the middle/high subjects are picked. The saved
                // index is read back the next time bindListeners runs.
                int select = gradeWheel.getCurrentItem();
                AppPreferences.getInstance().putInt("practice_new_grade", select);
                currentGrade = select;
                gradeText.setText(grades.get(select));
                if (select <= MAX_SMALL_GRADE) {
                    subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_small));
                    subjectAdapter.updateData(currentGrade, subjects, smallSubjectIcons);
                } else {
                    subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_middle_or_high));
                    subjectAdapter.updateData(currentGrade, subjects, bigSubjectIcons);
                }
                hidePopup();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PracticeRecordActivity.class);
                startActivity(i);
            }
        });

    }

    @Override
    protected void bindListeners() {
        grades = Arrays.asList(getResources().getStringArray(R.array.practice_grades));
        gradeWheel.setAdapter(new StringListAdapter(grades));

        subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_small));

        // On first launch the index defaults to 7, which is above MAX_SMALL_GRADE, so the
        // middle/high subjects are shown. Any stored index must be a valid position in grades, or
        // the get below will throw.
        currentGrade = AppPreferences.getInstance().getInt("practice_new_grade", 7);
        // The wheel is moved to the saved grade so that opening the pop-up starts from the current
        // choice.
        gradeWheel.setCurrentItem(currentGrade);
        String grade = grades.get(currentGrade);
        gradeText.setText(grade);

        if (currentGrade <= MAX_SMALL_GRADE) {
            subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_small));
            subjectAdapter = new PracticeGradeAdapter(getActivity(), currentGrade, subjects, smallSubjectIcons);
        } else {
            subjects = Arrays.asList(getResources().getStringArray(R.array.practice_subject_middle_or_high));
            subjectAdapter = new PracticeGradeAdapter(getActivity(), currentGrade, subjects, bigSubjectIcons);
        }
        // The adapter is created once here; later grade changes only call updateData on this same
        // instance.
        subjectGrid.setAdapter(subjectAdapter);

    }

    private void showPopup() {
        popupLayout.setVisibility(View.VISIBLE);
    }

    private void hidePopup() {
        popupLayout.setVisibility(View.GONE);
    }

    /**
     * Feeds the grade strings to the wheel, with getItem returning the same text as getItemText
     * for each index.
     */
    class StringListAdapter implements WheelDataAdapter {
        private List<String> items;

    @Override
    public Object getItem(int i)
    {
      return getItemText(i);
    }
        public StringListAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public String getItemText(int i) {
            return items.get(i);
        }

        @Override
        public int getItemPosition(Object o) {
            return 0;
        }
    }

}
