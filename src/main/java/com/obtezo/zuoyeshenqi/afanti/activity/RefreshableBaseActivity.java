/*
 * Base for list screens that pull down to refresh and pull up to load more. A subclass fills in
 * loadPage to start a request for TYPE_REFRESH or TYPE_LOAD_MORE, then calls onDataLoaded with the
 * raw reply. That method switches between the list and the empty or no-network view, and on status
 * 0 it calls onPageLoaded so the subclass can update its adapter. The loading flag, which this
 * class only reads, lets the pull handlers ignore gestures, and an optional login check gates the
 * first load and reloads it in onResume.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.AutoLoadMoreListener;
import unnamed.NetworkUtils;
import unnamed.ResponseDecoder;

/**
 * 需要下拉刷新、上拉加载更多功能的activity的基类
 * 使用PullToRefreshListView的BOTH模式
 */
public class RefreshableBaseActivity extends BackActionBarActivity {
    protected static final int TYPE_REFRESH = 1;
    protected static final int TYPE_LOAD_MORE = 2;
    protected static final int REQUEST_CODE_DEFAULT = 1793;

    /**
     * Read by the pull handlers to ignore gestures while it is true. This class never sets it, so
     * the guard has effect only if subclasses set it and clear it around their loads.
     */
    protected boolean loading = false;
    protected PullToRefreshListView listView;
    protected ImageButton notifyButton;
    protected LinearLayout emptyLayout;
    protected TextView emptyExplainText;
    protected BaseAdapter adapter;
    /**
     * Compared in onResume with the application's current status; this class only reads it.
     */
    protected ObtezoUtils.LoginStatus loginStatus;
    protected AutoLoadMoreListener listHelper;
    protected String lastResponse; //上次加载返回的数据
    protected int emptyImageResId; //空布局的图片Res
    protected View.OnClickListener emptyClickListener; //点击空布局的响应事件

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_refreshable_base;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        loadFirstPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //匿名用户登录成功后重新加载数据
        if (needsLogin() && loginStatus == ObtezoUtils.LoginStatus.ANONYMOUS_USER_S && LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            loadFirstPage();
        }
    }

    /**
     * @return 数据是否可刷新，默认不可刷新
     */
    protected boolean canRefreshData() {
        return false;
    }

    /**
     * @return 子类是否需要直接登录。 默认返回false ：不需要登录
     */
    protected boolean needsLogin() {
        return false;
    }

    protected void bindViews() {
        listView = (PullToRefreshListView) findViewById(R.id.lvRefreshableBase);
        notifyButton = (ImageButton) findViewById(R.id.imbRefreshableBaseNotify);
        emptyLayout = (LinearLayout) findViewById(R.id.llEmpty);
        emptyExplainText = (TextView) findViewById(R.id.tvEmptyExplain);
        setupList();
    }

    protected void setupList() {
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // Attaches the auto load-more helper to the list before the pull listener is set.
        listHelper = new AutoLoadMoreListener(listView);
        setRefreshListener();
    }

    protected void setRefreshListener() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!loading)
                    loadPage(TYPE_REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // When canRefreshData is true, a pull-up reloads from the top instead of fetching
                // the next page.
                if (!loading) {
                    if (canRefreshData())
                        loadPage(TYPE_REFRESH);
                    else
                        loadPage(TYPE_LOAD_MORE);
                }
            }
        });
    }

    protected void loadFirstPage() {
        // When a login is needed, the load starts only if checkLoginOrRegister returns true;
        // otherwise no dialog or request is made here, and onResume reloads once an account login
        // is reported.
        if (needsLogin()) {
            //检测是否登录，如果没有进入登录界面
            if (ObtezoUtils.checkLoginOrRegister(this)) {
                showProgressDialog("加载中...");
                loadPage(TYPE_REFRESH);
            }
        } else {
            showProgressDialog("加载中...");
            loadPage(TYPE_REFRESH);
        }
    }

    /**
     * 加载页数据，由子类实现
     * @param type 刷新还是加载更多
     */
    protected void loadPage(final int type) {
    }

    /**
     * Every load ends here: it stores the reply, closes the progress dialog and picks a view. Only
     * a null reply with no adapter yet shows the empty layout, and current connectivity decides
     * between the no-data and no-network versions. Otherwise the list is shown; a non-zero first
     * status just stops the pull indicator and keeps the existing rows, while status 0 lets
     * onPageLoaded update the data before the indicator stops.
     */
    protected void onDataLoaded(final int type, String response) {
        lastResponse = response;
        dismissProgress();
        //没有返回数据且列表尚无数据
        if (response == null && adapter == null) {
            //显示空布局
            showEmptyView(true);
            showListView(false);
            if (NetworkUtils.isNetworkAvailable())
                showEmpty();
            else
                showNetworkError();

        } else {
            showEmptyView(false);
            showListView(true);
            int status = ResponseDecoder.getFirstStatus(response);
            if (status != 0) {
                listView.onRefreshComplete();
            } else {
                onPageLoaded(type);
                listView.onRefreshComplete();
            }
        }
    }

    /**
     * Hook for subclasses, called only for a reply whose first status is 0.
     */
    protected void onPageLoaded(int type) {
    }

    /**
     * 是否显示空View, 空View就是用来提示没有数据，或者网络不通的
     * @param visible 是否可见
     */
    protected void showEmptyView(boolean visible) {
        // The explain text is set only when the network is available. A positive emptyImageResId
        // overrides either icon, and emptyClickListener is attached when it is set. In
        // onDataLoaded, showEmpty or showNetworkError runs right after this, so their icon and
        // retry listener are what remain on that path.
        if (visible) {
            emptyLayout.setVisibility(View.VISIBLE);
            if (NetworkUtils.isNetworkAvailable()) {
                notifyButton.setImageResource(R.drawable.skin_normal_have_nothing);
                emptyExplainText.setText("空空如也");
            } else
                notifyButton.setImageResource(R.drawable.question_square_noweb);
            if(emptyImageResId > 0)
                notifyButton.setImageResource(emptyImageResId);
            if(emptyClickListener != null)
                emptyLayout.setOnClickListener(emptyClickListener);
        } else
            emptyLayout.setVisibility(View.GONE);
    }

    protected void showListView(boolean visible) {
        if (visible)
            listView.setVisibility(View.VISIBLE);
        else
            listView.setVisibility(View.GONE);
    }

    /**
     * Tapping the empty layout reruns loadFirstPage, including its login check.
     */
    protected void showNetworkError() {
        notifyButton.setImageResource(R.drawable.question_square_noweb);
        emptyLayout.setVisibility(View.VISIBLE);
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage();
            }
        });
    }

    /**
     * Same retry behaviour as showNetworkError, but with the no-data icon and text.
     */
    protected void showEmpty() {
        notifyButton.setImageResource(R.drawable.skin_normal_have_nothing);
        emptyExplainText.setText("空空如也");
        emptyLayout.setVisibility(View.VISIBLE);
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage();
            }
        });
    }

    /**
     * When canRefreshData is true, the empty view is shown in place of the list; otherwise the
     * list is shown.
     */
    protected void refreshVisibility() {
        if (canRefreshData()) {
            showEmptyView(true);
            showListView(false);
        } else {
            showEmptyView(false);
            showListView(true);
        }
    }
}
