/*
 * Full-screen grade picker shown as a popup: a grid of TeachersFilter's grade options, with the
 * grade saved under the GRADE preference preselected. Picking one dismisses the popup, stores the
 * grade through UserInfo and reports both the earlier and the new grade to the listener. Tapping
 * the outer layout dismisses it.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.ScrollGridView;

public class GradePopup extends BasePopup {

    /**
     * Grade read from preferences when the popup was built. It is not updated afterwards, so it is
     * the previous value passed to the listener on every pick.
     */
    private String grade;
    private PackageFilterAdapter adapter;
    private LinearLayout gradeLayout;
    private RelativeLayout mainLayout;
    private ScrollGridView gridView;
    private GradeSelectedListener listener;

    public GradePopup(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.filter_grade;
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
        // Setting even a null listener makes an Android view clickable, so taps on this panel are
        // consumed here instead of passing to views behind it.
        mainLayout.setOnClickListener(null);
        gridView = (ScrollGridView) view.findViewById(R.id.pop_filter_gv_grade);
        gridView.setSelector(new ColorDrawable(0)); // 点击gridview时不要出现蓝色边框._.
        // 年级选项
        grade = AppPreferences.getInstance().getString("GRADE", "");
        // The preselected position is the saved grade's index within the options list.
        int gradeDefault = TeachersFilter.gradeDetailOptions.indexOf(grade);
        adapter = new PackageFilterAdapter(context, TeachersFilter.gradeDetailOptions, gradeDefault);
        adapter.setListener(new PositionCallback() {
            @Override
            public void onPositionSelected(int position) {
                String item = (String) adapter.getItem(position);
                if (item != null) {
                    // Without a listener a pick is ignored entirely: the popup stays open and
                    // nothing is saved.
                    if (listener != null) {
                        dismiss();
                        UserInfo.getInstance().setGrade(item, true);
                        listener.onGradeSelected(grade, item);
                    }
                }
            }
        });
        gridView.setAdapter(adapter);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setOnGradeSelectedListener(GradeSelectedListener listener) {
        this.listener = listener;
    }

    public interface GradeSelectedListener {
        void onGradeSelected(String previousGrade, String grade);
    }
}
