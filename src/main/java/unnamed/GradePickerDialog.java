/*
 * Builds its layout in code: two single-choice ListViews side by side above a confirm button. The
 * options stay as string arrays until show(View) turns them into lists, so setters called earlier
 * take effect at that point. The chosen grade and subject persist across shows. Each show drops a
 * choice that is not among the offered options, and the button stays disabled until both are
 * chosen.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a grade and a subject from two lists. The choice is reported through
 * OnGradeSelectedListener once both are set and 确定 is tapped; the dialog then closes.
 */
public class GradePickerDialog extends Dialog {
    /**
     * Must equal the array entry exactly to be removed when grades are disabled.
     */
    private static final String NO_FILTER = "全部";

    private String[] gradeOptions;
    private String[] subjectOptions;
    /**
     * True by default, so "全部" stays in both lists unless this is turned off.
     */
    private boolean gradeEnabled = true;
    private String grade;
    private String subject;
    private OnGradeSelectedListener listener;

    private ListView gradeList;
    private ListView subjectList;
    private Button confirmButton;
    /**
     * The lists built by the last show; click positions index into them.
     */
    private List<String> grades;
    private List<String> subjects;

    public GradePickerDialog(Context context) {
        super(context);
        // Has to come before setContentView, which buildViews calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Default options from resources, used until setGradeOptions replaces them.
        gradeOptions = context.getResources().getStringArray(R.array.question_square_grade_array);
        subjectOptions = context.getResources().getStringArray(R.array.question_square_subject_array);
        buildViews(context);
    }

    private void buildViews(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout lists = new LinearLayout(context);
        lists.setOrientation(LinearLayout.HORIZONTAL);
        gradeList = new ListView(context);
        subjectList = new ListView(context);
        gradeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        subjectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lists.addView(gradeList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        lists.addView(subjectList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        confirmButton = new Button(context);
        confirmButton.setText("确定");
        // Height 0 with weight 1 gives the lists all the space left above the button.
        root.addView(lists, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(confirmButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        gradeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks can only happen after show has set the adapters, so grades is already
                // filled and position indexes it.
                grade = grades.get(position);
                updateConfirm();
            }
        });
        subjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                subject = subjects.get(position);
                updateConfirm();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs; the listener gets the values held at
                // confirm time.
                dismiss();
                if (listener != null) {
                    listener.onGradeSelected(grade, subject);
                }
            }
        });
    }

    /**
     * Only stores the arrays; the visible lists change at the next show(View).
     */
    public void setGradeOptions(String[] grades, String[] subjects) {
        this.gradeOptions = grades;
        this.subjectOptions = subjects;
    }

    /**
     * With grades disabled, the no-filter entry "全部" is not offered in either list.
     */
    public void setGradeEnabled(boolean gradeEnabled) {
        this.gradeEnabled = gradeEnabled;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setOnGradeSelectedListener(OnGradeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Fills both lists from the current options, marks the current choice and shows the dialog.
     */
    public void show(View anchor) {
        // Rebuilt on every show, so option and enable changes made since the last show apply.
        grades = options(gradeOptions);
        subjects = options(subjectOptions);
        gradeList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, grades));
        subjectList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, subjects));
        // A stored choice missing from the lists, such as "全部" after grades were disabled, is
        // cleared so it cannot be confirmed.
        if (!grades.contains(grade)) grade = null;
        if (!subjects.contains(subject)) subject = null;
        // Checks the matching row so the earlier choice is visible; the contains checks above
        // guarantee indexOf finds it.
        if (grade != null) gradeList.setItemChecked(grades.indexOf(grade), true);
        if (subject != null) subjectList.setItemChecked(subjects.indexOf(subject), true);
        // Sets the button for the restored choice before the dialog appears.
        updateConfirm();
        show();
    }

    private List<String> options(String[] source) {
        List<String> result = new ArrayList<>(Arrays.asList(source));
        if (!gradeEnabled) {
            // remove(Object) drops the first "全部" only, and does nothing when it is absent.
            result.remove(NO_FILTER);
        }
        return result;
    }

    private void updateConfirm() {
        // For example, a chosen grade with subject still null keeps the button disabled.
        confirmButton.setEnabled(grade != null && subject != null);
    }

    public interface OnGradeSelectedListener {
        void onGradeSelected(String grade, String subject);
    }
}
