/*
 * Screen-filling filter popup over the TeachersFilter state. It shows either a single-choice sort
 * list or a multi-section panel (grade, subject, sex, optional type) with an OK button. The show
 * methods build fresh adapters seeded from filterData, and choices are copied back into filterData
 * only on a sort tap or on OK, followed by saveState. Every dismissal runs restoreState and then
 * filterCallback.onDismiss, so setFilterCallback must be called before the popup can close.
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

public class TeacherFilterPopup {
    private Context context;
    private ScrollGridView sortGrid;
    private View rootLayout;
    private View bodyLayout;
    private LinearLayout mainLayout;
    private LinearLayout gradeLayout;
    private ScrollGridView gradeGrid;
    private ScrollGridView subjectGrid;
    private ScrollGridView sexGrid;
    private Button okButton;
    private LayoutInflater inflater;
    private PopupWindow popupWindow;
    private SortAdapter singleAdapter;
    private PackageFilterAdapter gradeAdapter;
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

    /**
     * Section flags. The six-argument constructor leaves all three false, which hides the grade
     * and type sections.
     */
    private boolean sortEnabled;
    private boolean typeEnabled;
    private boolean gradeEnabled;

    private LinearLayout typeLayout;
    private ScrollGridView typeGrid;
    private PackageFilterAdapter typeAdapter;

    /**
     * initView reads the flags, so they must be assigned first, as the longer constructor does.
     */
    public TeacherFilterPopup(Context context, TeachersFilter filterData, View anchorView, TextView stageText, TextView gradeText, BaseAdapter baseAdapter) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.filterData = filterData;
        this.anchorView = anchorView;
        this.stageText = stageText;
        this.gradeText = gradeText;
        this.baseAdapter = baseAdapter;
        initView();
    }

    public TeacherFilterPopup(Context context, TeachersFilter filterData, View anchorView, TextView stageText, TextView gradeText, BaseAdapter baseAdapter, boolean sortEnabled, boolean typeEnabled, boolean gradeEnabled) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.filterData = filterData;
        this.anchorView = anchorView;
        this.stageText = stageText;
        this.gradeText = gradeText;
        this.baseAdapter = baseAdapter;

        this.sortEnabled = sortEnabled;
        this.typeEnabled = typeEnabled;
        this.gradeEnabled = gradeEnabled;

        initView();
    }

    public void setFilterCallback(FilterCallback filterCallback) {
        this.filterCallback = filterCallback;
    }

    private void initView() {
        popupView = inflater.inflate(R.layout.pop_teachers_filter, null);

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
        // setOnClickListener makes the body clickable even with a null listener, so taps inside it
        // are consumed instead of reaching the root's dismiss handler.
        bodyLayout.setOnTouchListener(null);
        bodyLayout.setOnClickListener(null);

        sortGrid = (ScrollGridView) popupView.findViewById(R.id.pop_filter_gv_sort);

        mainLayout = (LinearLayout) popupView.findViewById(R.id.pop_filter_ll_main);

        typeLayout = (LinearLayout) popupView.findViewById(R.id.pop_filter_type_layout);
        typeGrid = (ScrollGridView) popupView.findViewById(R.id.pop_filter_type);

        gradeLayout = (LinearLayout) popupView.findViewById(R.id.pop_filter_grade_layout);
        if(gradeEnabled){
            gradeLayout.setVisibility(View.VISIBLE);

            // gradeGrid stays null when grades are disabled; refreshGrade checks for that.
            gradeGrid = (ScrollGridView) popupView.findViewById(R.id.pop_filter_gv_grade);
            gradeGrid.setSelector(new ColorDrawable(0));//去掉Gridview选中状态的背景
        }
        else{
            gradeLayout.setVisibility(View.GONE);
        }

        subjectGrid = (ScrollGridView) popupView.findViewById(R.id.pop_filter_gv_subject);
        subjectGrid.setSelector(new ColorDrawable(0));//去掉Gridview选中状态的背景

        sexGrid = (ScrollGridView) popupView.findViewById(R.id.pop_filter_gv_sex);
        sexGrid.setSelector(new ColorDrawable(0));//去掉Gridview选中状态的背景

        if(typeEnabled)
            typeLayout.setVisibility(View.VISIBLE);
        else
            typeLayout.setVisibility(View.GONE);

        ((Button) popupView.findViewById(R.id.pop_filter_btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapters read here are created in showStageFilter, so OK relies on that
                // method having run.
                if(gradeEnabled)
                    filterData.setGradeIndex(gradeAdapter.getSelectedIndex());

                filterData.setSubjectIndex(subjectAdapter.getSelectedIndex());
                filterData.setSexIndex(sexAdapter.getSelectedIndex());

                if(typeEnabled)
                    filterData.setTypeIndex(typeAdapter.getSelectedIndex());

                // The text is rebuilt from the new indices before stageText shows it.
                filterData.buildFilterText();

                stageText.setText(filterData.getFilterStr());

                if (baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();

                // The callback fires only when filterData reports a change; saveState then records
                // the new indices.
                if (filterData.isChanged()) {
                    filterCallback.onFilterChanged();
                }

                // Runs before dismiss, whose listener calls restoreState, so the committed choice
                // is the state that gets restored.
                filterData.saveState();

                popupWindow.dismiss();
            }
        });

        // Matches the parent in both dimensions; the root's click handler closes it when the area
        // outside the body is tapped.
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
     * Stage name, consulted only when grades are disabled, to choose the subject list.
     */
    public void setStage(String stageText) {
        this.stage = stageText;
    }

    public void showStageFilter() {
        sortGrid.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);

        // With grades on, grade index 1 selects the primary subject list; otherwise a stage of
        // "小学" does.
        if(gradeEnabled){
            List<String> subjectItems =  (filterData.getGradeIndex() == 1) ? TeachersFilter.primarySubjectOptions : TeachersFilter.subjectOptions;
            // New adapters on each call discard unconfirmed picks from the last opening.
            subjectAdapter = new PackageFilterAdapter(context, subjectItems, filterData.getSubjectIndex());
        }
        else{
            List<String> subjectItems =  ("小学".equalsIgnoreCase(stage)) ? TeachersFilter.primarySubjectOptions : TeachersFilter.subjectOptions;
            subjectAdapter = new PackageFilterAdapter(context, subjectItems, filterData.getSubjectIndex());
        }
        sexAdapter = new PackageFilterAdapter(context, TeachersFilter.sexOptions, filterData.getSexIndex());

        if(gradeEnabled){
            gradeAdapter = new PackageFilterAdapter(context, TeachersFilter.gradeOptions, filterData.getGradeIndex());
            // The package hint follows sortEnabled.
            gradeAdapter.setShowPackageHint(sortEnabled);
            gradeGrid.setAdapter(gradeAdapter);

            gradeAdapter.setListener(new PositionCallback() {
                @Override
                public void onPositionSelected(int position) {
                    // Switching onto grade 1 swaps the subject list in place. For example, with a
                    // primary list of 4 and a full list of 10, index 9 (the last) becomes 3,
                    // indices 3 to 8 become 0, and indices 0 to 2 stay.
                    if (gradeAdapter.selectedIndex != 1 && position == 1) {
                        //切换到第1项
                        subjectAdapter.items.clear();
                        subjectAdapter.items.addAll(TeachersFilter.primarySubjectOptions);
                        //如果当前的subject是子版块的最后一个，则切换一下界面的时候自动切换到主板块的最后一个上
                        if (subjectAdapter.selectedIndex == TeachersFilter.subjectOptions.size() - 1) {
                            subjectAdapter.selectedIndex = TeachersFilter.primarySubjectOptions.size() - 1;
                        } else if (subjectAdapter.selectedIndex >= TeachersFilter.primarySubjectOptions.size() - 1) {
                            subjectAdapter.selectedIndex = 0;
                        }
                        subjectAdapter.notifyDataSetChanged();
                    } else if (gradeAdapter.selectedIndex == 1 && position != 1) {
                        //从第1项切换到其他项
                        subjectAdapter.items.clear();
                        subjectAdapter.items.addAll(TeachersFilter.subjectOptions);

                        // Leaving grade 1 with the same sizes: index 3 (last of the primary list)
                        // becomes 9, and other indices are kept.
                        if (subjectAdapter.selectedIndex == TeachersFilter.primarySubjectOptions.size() - 1) {
                            subjectAdapter.selectedIndex = TeachersFilter.subjectOptions.size() - 1;
                        }
                        subjectAdapter.notifyDataSetChanged();
                    }
                    // Recorded last, because both branches above compare against the previous
                    // grade index.
                    gradeAdapter.selectedIndex = position;
                }
            });
        }

        subjectGrid.setAdapter(subjectAdapter);
        sexGrid.setAdapter(sexAdapter);

        // typeAdapter exists only when typeEnabled, matching the guarded read on OK.
        if(typeEnabled){
            typeAdapter = new PackageFilterAdapter(context, TeachersFilter.typeOptions, filterData.getTypeIndex());
            typeGrid.setAdapter(typeAdapter);
        }

        // Shows only if hidden, so switching sections while the popup is open just swaps the
        // content.
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchorView, 0, 0);
        }
    }

    public void showSortFilter() {
        sortGrid.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        singleAdapter = new SortAdapter(context, TeachersFilter.sortOptions, filterData.getSortIndex());
        singleAdapter.setListener(new PositionCallback() {
            @Override
            public void onPositionSelected(int position) {

                // A sort tap commits at once, without OK: index, label in gradeText, change
                // callback, saveState, list refresh, then dismiss.
                filterData.setSortIndex(position);
                gradeText.setText(filterData.getSortStr());

                if (filterData.isChanged()) {
                    filterCallback.onFilterChanged();
                }

                filterData.saveState();

                if (baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();


                popupWindow.dismiss();
            }
        });
        sortGrid.setAdapter(singleAdapter);
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchorView,0,0);
        }
    }

    /**
     * Refreshes the grade grid only when grades are enabled and showStageFilter has created its
     * adapter.
     */
    public void refreshGrade() {
        if (gradeGrid != null) {
            if(gradeEnabled && gradeAdapter != null){
                gradeAdapter.notifyDataSetChanged();
            }
        }
    }
}
