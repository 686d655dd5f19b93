/*
 * Full-screen grid popup for choosing one grade from a caller-supplied list, with the current
 * grade preselected and 全部 assumed when none is given. A pick dismisses the popup, stores the
 * grade through UserInfo and reports the previous and new grade to a GradePopup listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.ScrollGridView;

import java.util.List;

public class GradeSelectPopup extends BasePopup {
    private List<String> grades;
    private String selectedGrade;
    private SubjectFilterAdapter adapter;
    private LinearLayout gradeLayout;
    private RelativeLayout mainLayout;
    private ScrollGridView gridView;
    private GradePopup.GradeSelectedListener listener;

    /**
     * The super constructor has already run setupView, so gridView exists, but grades and
     * selectedGrade are only set by the lines below. initAdapter must stay after them.
     */
    public GradeSelectPopup(Context context, List<String> grades, String selectedGrade) {
        super(context);
        this.grades = grades;
        this.selectedGrade = TextUtils.isEmpty(selectedGrade)?"全部":selectedGrade;
        initAdapter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_live_grade;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);
        gradeLayout = (LinearLayout) view.findViewById(R.id.pop_grade_layout);
        mainLayout = (RelativeLayout) view.findViewById(R.id.pop_filter_ll_main);
        gradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mainLayout.setOnClickListener(null);
        gridView = (ScrollGridView) view.findViewById(R.id.pop_filter_gv_grade);
        gridView.setSelector(new ColorDrawable(0)); // 点击gridview时不要出现蓝色边框._.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Preselects the first grade equal to selectedGrade and falls back to index 0 when none
     * matches. With [全部, 七年级, 八年级], 八年级 gives 2 and 高一 gives 0.
     */
    public void initAdapter() {
        int selectedIndex = 0;
        for (int i = 0; i < grades.size(); i++) {
            String grade = grades.get(i);
            if (selectedGrade.equals(grade)) {
                selectedIndex = i;
                break;
            }
        }
        adapter = new SubjectFilterAdapter(context, grades, selectedIndex);
        adapter.setListener(new PositionCallback() {
            @Override
            public void onPositionSelected(int position) {
                String item = (String) adapter.getItem(position);
                if (item != null) {
                    // A pick is ignored unless a listener is set. The previous grade reported is
                    // the one given to the constructor, not any later pick.
                    if (listener != null) {
                        dismiss();
                        UserInfo.getInstance().setGrade(item, true);
                        listener.onGradeSelected(selectedGrade,item);
                    }
                }
            }
        });
        // Calling this again replaces the adapter and resets the highlight to selectedGrade.
        gridView.setAdapter(adapter);
    }

    public void setOnGradeSelectedListener(GradePopup.GradeSelectedListener listener) {
        this.listener = listener;
    }

    public interface GradeSelectListener {
        void onGradeSelected(String previousGrade, String grade);
    }
}
