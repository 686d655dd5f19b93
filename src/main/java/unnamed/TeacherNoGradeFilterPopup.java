/*
 * Filter popup over a shared TeachersFilter with no grade section: a sort list, or a
 * subject-and-sex panel with an OK button. Adapters are rebuilt from filterData on every show, and
 * a pick is committed only on OK or a sort tap, ahead of saveState. Every dismissal calls
 * restoreState and then filterCallback.onDismiss, so a callback must be set before the popup
 * closes.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.ScrollGridView;

import java.util.List;

public class TeacherNoGradeFilterPopup {
    private Context context;
    private ScrollGridView sortGrid;
    private View rootLayout;
    private View bodyLayout;
    private LinearLayout mainLayout;

    private ScrollGridView subjectGrid;
    private ScrollGridView sexGrid;

    private LayoutInflater inflater;
    private PopupWindow popupWindow;
    private SortAdapter sortAdapter;
    private PackageFilterAdapter subjectAdapter;
    private PackageFilterAdapter sexAdapter;
    private TeachersFilter filterData;
    private FilterCallback filterCallback;
    private String stage;

    private View popupView;

    private View anchorView;
    private TextView stageText;
    private TextView gradeText;

    private BaseAdapter baseAdapter;

    public TeacherNoGradeFilterPopup(Context context, TeachersFilter filterData, View anchorView, TextView stageText, TextView gradeText, BaseAdapter baseAdapter) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.filterData = filterData;
        this.anchorView = anchorView;
        this.stageText = stageText;
        this.gradeText = gradeText;
        this.baseAdapter = baseAdapter;
        initView();
    }

    public void setFilterCallback(FilterCallback filterCallback) {
        this.filterCallback = filterCallback;
    }

    private void initView() {
        popupView = inflater.inflate(R.layout.pop_teachers_no_grade_filter, null);

        rootLayout = (RelativeLayout) popupView.findViewById(R.id.pop_filter_root);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if(popupWindow!=null&&popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
            }
        });

        bodyLayout = (RelativeLayout) popupView.findViewById(R.id.pop_filter_body);
        // A null click listener still makes the body clickable, so taps inside it are consumed
        // instead of reaching the root's dismiss handler.
        bodyLayout.setOnTouchListener(null);
        bodyLayout.setOnClickListener(null);

        sortGrid = (ScrollGridView) popupView.findViewById(R.id.pop_filter_gv_sort);

        mainLayout = (LinearLayout) popupView.findViewById(R.id.pop_filter_ll_main);

        subjectGrid = (ScrollGridView) popupView.findViewById(R.id.pop_filter_gv_subject);
        subjectGrid.setSelector(new ColorDrawable(0));//去掉Gridview选中状态的背景

        sexGrid = (ScrollGridView) popupView.findViewById(R.id.pop_filter_gv_sex);
        sexGrid.setSelector(new ColorDrawable(0));//去掉Gridview选中状态的背景

        Button okButton = (Button) popupView.findViewById(R.id.pop_filter_btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads adapters created by showFilter, so OK needs showFilter to have run.
                filterData.setSubjectIndex(subjectAdapter.getSelectedIndex());
                filterData.setSexIndex(sexAdapter.getSelectedIndex());

                filterData.buildFilterText();

                // stageText must be non-null here; only gradeText is null-checked, in the sort
                // menu.
                stageText.setText(filterData.getFilterText());

                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }

                // The callback fires only when filterData reports a change; saveState then makes
                // the new indices the baseline.
                if (filterData.isChanged()) {
                    filterCallback.onFilterChanged();
                }
                // Must come before dismiss, because the dismiss listener calls restoreState.
                filterData.saveState();

                popupWindow.dismiss();
            }
        });

        // Matches the parent in both dimensions; taps on the root outside the body close it.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //恢复之前的 sort state
                filterData.restoreState();
                filterCallback.onDismiss();
            }
        });
    }

    public boolean isShowing() {
        return popupWindow != null ? popupWindow.isShowing() : false;
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Must be called before showFilter, which passes the stage to SubjectLists.getSubjects.
     */
    public void setStage(String stageText) {
        this.stage = stageText;
    }

    /**
     * 用于显示普通的学科和性别的选择界面
     */
    public void showFilter() {
        sortGrid.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);

        // The subject list depends on the stage, and the saved subject index is applied to
        // whichever list comes back.
        List<String> subjectItems =  SubjectLists.getSubjects(stage,true);
        subjectAdapter = new PackageFilterAdapter(context, subjectItems, filterData.getSubjectIndex());
        sexAdapter = new PackageFilterAdapter(context, TeachersFilter.sexOptions, filterData.getSexIndex());

        subjectGrid.setAdapter(subjectAdapter);
        sexGrid.setAdapter(sexAdapter);

        // Shows only when hidden, so calling this while the sort menu is open just swaps the
        // content.
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchorView,0,0);
        }
    }

    public void showSortMenu() {
        sortGrid.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        sortAdapter = new SortAdapter(context, TeachersFilter.sortOptions, filterData.getSortIndex());
        sortAdapter.setListener(new PositionCallback() {
            @Override
            public void onPositionSelected(int position) {

                // A sort tap commits at once, without OK, then refreshes the list and closes.
                filterData.setSortIndex(position);
                // gradeText may be null, in which case only the filter state is updated.
                if (gradeText != null) gradeText.setText(filterData.getSortStr());

                if (filterData.isChanged()) {
                    filterCallback.onFilterChanged();
                }
                filterData.saveState();
                if (baseAdapter != null) baseAdapter.notifyDataSetChanged();
                popupWindow.dismiss();
            }
        });
        sortGrid.setAdapter(sortAdapter);

        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchorView, 0, 0);
        }
    }
}
