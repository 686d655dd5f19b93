/*
 * Keeps a grade choice and a subject choice for two grid views, restores both from AppPreferences
 * and narrows the subject grid to the options the chosen grade allows. The constructor reads the
 * saved values, binds the grids, then runs refreshFilter once, so the first display is already
 * narrowed. Picking a grade goes through refreshFilter, which saves the grade and may clear a
 * subject that grade no longer offers. Picking a subject only saves it. getSubject can therefore
 * return null after a grade change.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.view.ScrollGridView;

import java.util.Arrays;
import java.util.List;

public class GradeSubjectFilter {

    private String grade;
    private String subject;
    private Context context;
    private View rootView;

    private ScrollGridView gradeView, subjectView;
    private TeacherFilterAdapter gradeAdapter, subjectAdapter;

    private List<String> subjectOptions;
    private List<String> gradeOptions;

    public GradeSubjectFilter(Context context, View rootView) {
        this.grade = AppPreferences.getInstance().getString("GRADE", "七年级");
        this.subject = AppPreferences.getInstance().getString("FILTERED_SUBJECT", "数学");

        this.context = context;
        this.rootView = rootView;

        // findViews must run first, because setupViews attaches the adapters to gradeView and
        // subjectView.
        findViews();

        setupViews();
    }

    public String getGrade() {
        return grade;
    }

    public String getSubject() {
        return subject;
    }

    private void findViews() {
        gradeView = (ScrollGridView) rootView.findViewById(R.id.gv_grade);
        subjectView = (ScrollGridView) rootView.findViewById(R.id.gv_subject);
    }

    private void setupViews() {
        // Each adapter starts with the restored value as its selected item.
        gradeAdapter = new TeacherFilterAdapter(context, grade);
        subjectAdapter = new TeacherFilterAdapter(context, subject);
        gradeOptions = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array.homework_grade_array));
        subjectOptions = Arrays.asList((LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array.question_detail_subject_array)));

        gradeAdapter.setItems(gradeOptions);
        subjectAdapter.setItems(subjectOptions);

        subjectAdapter.setOnFilterListener(new TeacherFilterAdapter.OnFilterListener() {
            @Override
            public void onFilterSelected(String option) {
                // A subject change only persists the value and does not re-filter, since the
                // subject list depends on the grade alone.
                subject = option;
                AppLog.logDebug("FilterGradeAndSubject", "subject " + subject);
                AppPreferences.getInstance().putString("FILTERED_SUBJECT", subject).applyChanges();
            }
        });

        gradeAdapter.setOnFilterListener(new TeacherFilterAdapter.OnFilterListener() {
            @Override
            public void onFilterSelected(String option) {
                grade = option;
                // refreshFilter saves the new grade and may drop the current subject.
                refreshFilter();
            }
        });

        gradeView.setAdapter(gradeAdapter);
        subjectView.setAdapter(subjectAdapter);

        // Runs once at start, so a restored grade already narrows the subject list and clears a
        // saved subject it does not allow.
        refreshFilter();
    }

    private void refreshFilter() {
        // Grades not matched below keep the full subject list and the current subject. The cut
        // lengths depend on the order of question_detail_subject_array, while the clearing tests
        // subject names, so the two must change together. Each cut needs at least that many
        // entries, or subList throws IndexOutOfBoundsException.
        List<String> newOptions = subjectOptions;

        if (grade.equals("八年级")) {
            newOptions = subjectOptions.subList(0, 8);
            if (TextUtils.equals(subject, "化学")) {
                subject = null;
            }
        } else if (grade.equals("七年级")) {
            newOptions = subjectOptions.subList(0, 7);
            if (TextUtils.equals(subject, "化学") ||
                    TextUtils.equals(subject, "物理")) {
                subject = null;
            }
        } else if (isPrimaryGrade()) {
            newOptions = subjectOptions.subList(0, 3);
            if (subject == null ||
                    (!subject.equals("数学") && !subject.equals("语文") && !subject.equals("英语"))) {
                subject = null;
            }
        }

        // The grade is saved on every refresh, including the initial one from setupViews.
        AppPreferences.getInstance().putString("GRADE", grade).applyChanges();

        if (subject == null) {
            AppPreferences.getInstance().putString("FILTERED_SUBJECT", null).applyChanges();
        }

        if (subjectAdapter != null) {
            if (subject == null) {
                // Clears the adapter's highlighted item before the shortened list is shown, so the
                // grid matches the null subject.
                subjectAdapter.clearSelection();
            }
            subjectAdapter.setItems(newOptions);
            subjectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads primary_grade_array from resources on each call and scans it linearly; grade must be
     * non-null.
     */
    private boolean isPrimaryGrade() {
        boolean isPrimary = false;
        List<String> primaryGrades = Arrays.asList(LeshangxueApplication.getGlobalContext().getResources().getStringArray(R.array.primary_grade_array));
        for (String primaryGrade : primaryGrades) {
            if (grade.equals(primaryGrade)) {
                isPrimary = true;
                break;
            }
        }
        return isPrimary;
    }
}
