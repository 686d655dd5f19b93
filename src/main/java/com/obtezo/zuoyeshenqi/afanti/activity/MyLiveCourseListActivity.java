/*
 * Shows the user's live courses in a pull-to-refresh list with an optional subject filter. The
 * base activity calls setupList, loadData and createListController. The controller created here
 * reports each load back through onDataLoaded. The first response that carries subjects fills the
 * subject list, shows the filter row and labels it with the first subject. Tapping the filter row
 * opens a drop-down popup of subjects. Picking a different subject passes it to the controller,
 * shows a progress dialog and refreshes the list; the next load dismisses that dialog.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obtezo.toptutor.R;

import java.util.List;

import unnamed.BaseCourseListController;
import unnamed.CourseListResponse;
import unnamed.CourseSubjectListController;
import unnamed.GradePopup;
import unnamed.GradeSelectPopup;
import unnamed.ListResponse;

public class MyLiveCourseListActivity extends PullToRefreshHelpActivity implements BaseCourseListController.DataLoadListener {
    private TextView subjectText;
    private LinearLayout subjectLayout;
    /**
     * Subjects from the first response that had any. The list stays fixed afterwards because
     * onDataLoaded only fills it while it is null or empty.
     */
    private List<String> subjects;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("\u6211\u7684\u8bfe\u7a0b");
    }
    @Override
    protected void setupList() {
        super.setupList();
        subjectText = (TextView) findViewById(R.id.tv_subject);
        subjectLayout = (LinearLayout) findViewById(R.id.ll_subject);
        subjectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap does nothing until subjects have loaded. The label's selected flag
                // tracks whether the popup is open. When the label is unselected, a popup is shown
                // and the flip below marks it selected. A tap while it is selected only clears the
                // flag, and dismissing the popup also clears it.
                if(subjects != null &&subjects.size()>0) {
                    if (!subjectText.isSelected()) {
                        GradeSelectPopup popup = new GradeSelectPopup(MyLiveCourseListActivity.this, subjects, subjectText.getText().toString());
                        popup.setOnGradeSelectedListener(subjectFilterListener);
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                subjectText.setSelected(false);
                            }
                        });
                        popup.setAnimationStyle(0);
                        popup.showAsDropDown(subjectText);
                    }
                    subjectText.setSelected(!subjectText.isSelected());
                }
            }
        });

        // The filter row stays hidden until onDataLoaded receives a non-empty subject list.
        subjectLayout.setVisibility(View.GONE);
    }



    @Override
    protected int getLayoutResId() {
        return R.layout.activity_live_course_list;
    }

    @Override
    protected int getFooterHeight() {
        return getResources().getDimensionPixelSize(R.dimen.simplified_course_info_background_y_padding);
    }

    @Override
    protected void loadData() {
        // Sets the empty-state texts; tapping the empty layout closes this screen.
        emptyLeftText.setText("\u7a7a\u7a7a\u5982\u4e5f\uff0c");
        emptyRightText.setText("\u53bb\u9009\u8bfe");
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    @Override
    protected BaseCourseListController createListController(PullToRefreshHelpActivity context) {
        // Registering this activity as the controller's listener is what makes onDataLoaded run
        // after each load.
        CourseSubjectListController controller = new CourseSubjectListController(this);
        controller.setListener(this);
        return controller;
    }

    @Override
    protected PullToRefreshBase.Mode getListMode() {
        return PullToRefreshBase.Mode.PULL_FROM_START;
    }

    @Override
    public void onDataLoaded(ListResponse response) {
        // Dismisses any progress dialog, including the one shown when a subject is picked.
        dismissProgress();
        if (response instanceof CourseListResponse) {
            CourseListResponse res = (CourseListResponse) response;
            // Only the first response with subject data sets subjects, so later refreshes keep the
            // list and the label the user chose.
            if (res != null && res.getData() != null&& (subjects == null || subjects.size()==0)) {
                subjects = res.getData().subjects;
                if(subjects != null && subjects.size() >0){
                    subjectLayout.setVisibility(View.VISIBLE);
                    subjectText.setText(subjects.get(0));
                }
            }
        }
    }


    private GradePopup.GradeSelectedListener subjectFilterListener = new GradePopup.GradeSelectedListener() {
        @Override
        public void onGradeSelected(String oldAttribute, String newAttribute) {
            // Empty selections are ignored. The label always takes the new value. The controller
            // and list reload only when the old value was empty or differs from the new one, so
            // picking the subject already shown triggers no reload.
            if(!TextUtils.isEmpty(newAttribute))
            {
                subjectText.setText(newAttribute);
                if(TextUtils.isEmpty(oldAttribute)||newAttribute.compareTo(oldAttribute)!=0){
                    ((CourseSubjectListController)listController).setSubject(newAttribute);
                    showProgressDialog(getResources().getString(R.string.mytraing_filtering));
                    emptyViewHelper.refresh();
                }
            }
        }
    };
}
