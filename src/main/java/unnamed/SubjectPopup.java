/*
 * Bottom-anchored popup with a grid of subjects for a stage. Picking one writes it to the given
 * TextView, saves it in AppPreferences and notifies the listener. The constructor inflates the
 * layout and loads the grid at once, and updateSubjects swaps in a new adapter for another stage.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.ScrollGridView;

import java.util.List;

public class SubjectPopup {

    private Context context;

    private ScrollGridView subjectGrid;
    private LinearLayout contentLayout;
    private RelativeLayout rootLayout;
    private LayoutInflater inflater;
    private PopupWindow popupWindow;

    private SubjectAdapter subjectAdapter;
    private View popupView;

    private View anchorView;
    private TextView subjectText;


    private OnSubjectChosenListener listener;

    public interface OnSubjectChosenListener { void onSubjectChosen(); }

    public void setListener(OnSubjectChosenListener listener) {
        this.listener = listener;
    }

    private String currentStage;



    /**
     * subjectText must be assigned before initView, since loadSubjects reads its text to preselect
     * a subject.
     */
    public SubjectPopup(Context context, View anchorView, TextView subjectText, String currStage) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.anchorView = anchorView;
        this.subjectText = subjectText;
        this.currentStage = currStage;

        initView();
    }

    private void initView(){
        popupView = inflater.inflate(R.layout.pop_teacher_subject, null);

         rootLayout = (RelativeLayout) popupView.findViewById(R.id.pop_teacher_subject_layout);

        contentLayout = (LinearLayout)popupView. findViewById(R.id.pop_teacher_subject_content_layout);

        subjectGrid = (ScrollGridView) popupView.findViewById(R.id.pop_filter_subject);

        loadSubjects(currentStage);

        // Built focusable; setFocusable(false) and update() below then turn focus off.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.update();

        // Taps on the root area outside the content close the popup.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // setOnClickListener makes a view clickable even with a null listener, so taps inside the
        // content are consumed instead of reaching the root's dismiss handler.
        contentLayout.setOnClickListener(null);
    }

    public void updateSubjects(String stage) {
        loadSubjects(stage);
    }

    private void loadSubjects(String stage) {
        List<String> data = SubjectLists.getSubjectsForStage(stage);
        // Each load builds a new adapter, preselected by the current trimmed subject text.
        subjectAdapter = new SubjectAdapter(context, data,  subjectText.getText().toString().trim(),false);
        subjectAdapter.setFilterListener(new PositionCallback() {
            @Override
            public void onPositionSelected(int position) {
                subjectAdapter.setSelectedIndex(position);

                // The popup closes before the choice is read and stored. The listener runs last,
                // after the text and the preference are updated.
                dismiss();

                String chosenSubject = subjectAdapter.getOption(position);

                subjectText.setText(chosenSubject);

                AppPreferences.getInstance().putString("assign_tutor_subject", chosenSubject).applyChanges();

                if (listener != null) listener.onSubjectChosen();
            }
        });
        subjectGrid.setAdapter(subjectAdapter);
    }

    public void show() {
        if (popupWindow!=null&&!popupWindow.isShowing()){
            // Shown only when not already showing, at the bottom of the anchor's window.
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        }
    }

    public boolean isShowing() {
        if (popupWindow!=null&&popupWindow.isShowing()){
            return true;
        }else {
            return false;
        }
    }

    public void dismiss() {
        if (popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }
}
