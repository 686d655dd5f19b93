/*
 * Base for list screens that pull to refresh. It builds the list and its empty view, lets a
 * subclass supply the controller that fetches and shows rows, and links the two through a
 * PullRefreshController. onCreate fixes the order: views first, then the controller and its intent
 * extras, then the refresh controller, then the subclass's loadData hook, and the first refresh
 * last. Subclasses can change the pull mode and add a blank footer.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;

import unnamed.BaseCourseListController;
import unnamed.PullRefreshController;

/**
 * Base of the course list screens: a pull-to-refresh list whose pages a course list controller
 * loads through a PullRefreshController, with an empty view shown when there is nothing to list.
 */
public abstract class PullToRefreshHelpActivity<T> extends BackActionBarActivity {

    protected PullToRefreshListView listView;
    protected View emptyView;
    protected View emptyLayout;
    protected TextView emptyLeftText;
    protected TextView emptyRightText;
    protected PullRefreshController<T> emptyViewHelper;
    protected BaseCourseListController<T> listController;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_pull_to_refresh_help;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because the refresh controller below is built on listView and emptyView.
        setupList();
        listController = createListController(this);
        // the controller reads its extras (e.g. COURSE_ID) before the first load
        listController.handleIntent(getIntent());
        emptyViewHelper = new PullRefreshController<T>(listView);
        emptyViewHelper.setEmptyView(emptyView);
        // The controller is linked, and loadData runs, before the first refresh() call below.
        listController.setListController(emptyViewHelper);
        loadData();
        emptyViewHelper.refresh();
    }

    protected void setupList() {
        listView = (PullToRefreshListView) findViewById(R.id.ptr_help_list);
        emptyView = findViewById(R.id.ptr_help_empty);
        // The same view as emptyView here, kept under a second name for subclasses.
        emptyLayout = emptyView;
        emptyLeftText = (TextView) findViewById(R.id.ptr_help_empty_left);
        emptyRightText = (TextView) findViewById(R.id.ptr_help_empty_right);
        listView.setMode(getListMode());
        int footerHeight = getFooterHeight();
        // A positive height adds a blank footer of that many pixels that cannot be selected, so
        // the last row can scroll up past it. The default of 0 adds none.
        if (footerHeight > 0) {
            View footer = new View(this);
            footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight));
            listView.getRefreshableView().addFooterView(footer, null, false);
        }
    }

    protected PullToRefreshBase.Mode getListMode() {
        // The default lets the list be pulled from both ends; subclasses override this to restrict
        // it.
        return PullToRefreshBase.Mode.BOTH;
    }

    protected int getFooterHeight() {
        return 0;
    }

    /**
     * Empty hook for subclasses. It runs after the controller is linked and before the first
     * refresh.
     */
    protected void loadData() {
    }

    protected abstract BaseCourseListController<T> createListController(PullToRefreshHelpActivity activity);
}
