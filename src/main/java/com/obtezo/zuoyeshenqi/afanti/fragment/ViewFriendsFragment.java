/*
 * Shows, in a pull-to-refresh list, the users linked to a viewed user, with Mode choosing which
 * relation: LIKE sends praiseType 1, FUNS sends 2, and a null mode also sends 1. requestUsers
 * marks the fragment as loading and calls getRelatedUsers; both callbacks store the raw reply in
 * responseJson and post MSG_LOAD_FINISHED to the handler with the refresh or load-more mode in
 * arg1. The handler runs onDataLoaded, which parses the reply into users, toggles the empty view,
 * updates the adapter and ends the pull indicator, and then clears loading. The viewed user comes
 * from the ViewFriendsActivity host in onAttach, and setMode has to be called before onCreateView
 * sends the first request for the mode to affect it.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PersonalityDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PersonalityOthersActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ViewFriendsActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AutoLoadMoreListener;
import unnamed.FriendsAdapter;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.ResponseDecoder;

public class ViewFriendsFragment extends Fragment {
    private static final String TAG = "ViewFriendsFragment";

    ////////////////////////////////////////////////////////////////
    // ENUMS
    ////////////////////////////////////////////////////////////////

    public enum Mode {
        LIKE,
        FUNS
    }

    ////////////////////////////////////////////////////////////////
    // FIELDS
    ////////////////////////////////////////////////////////////////

    private static final int MSG_LOAD_FINISHED = 716;
    /**
     * Passed through Message.arg1 so the handler knows whether the reply should replace or extend
     * the list.
     */
    private static final int MODE_REFRESH = 1;
    private static final int MODE_LOAD_MORE = 2;

    private PullToRefreshListView listView;
    private TextView emptyView;

    private FriendsAdapter adapter;
    private ViewFriendsActivity activity;

    private ArrayList<User> users;
    private AutoLoadMoreListener scrollHelper;
    /**
     * Set by requestUsers and cleared only in the handler, so pull gestures are ignored while a
     * request is in flight.
     */
    private boolean loading = false;

    /**
     * Holds the last reply, or null after a network error; written in the Volley callback and read
     * in onDataLoaded.
     */
    private String responseJson;
    private User user;
    private Mode mode;
    /**
     * Built without a Looper argument, so it delivers messages on the Looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FINISHED:
                    // 设置空列表视图
                    onDataLoaded(msg.arg1);
                    // Cleared after onDataLoaded so that a pull made during processing is still
                    // rejected.
                    loading = false;
                    break;

                default:
                    break;
            }
        }

    };

    ////////////////////////////////////////////////////////////////
    // CALLBACKS
    ////////////////////////////////////////////////////////////////


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the host is not a ViewFriendsActivity the cast throws, the error is only logged, and
        // activity and user stay null; later code then skips the dialog, ignores clicks and
        // requests userId 0.
        try {
            this.activity = (ViewFriendsActivity) activity;
            this.user = this.activity.getViewedUser();
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "this is impossible, error: " + e.toString());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_friends, container, false);
        emptyView = (TextView)view.findViewById(R.id.tvFragmentViewFriendsEmpty);
        listView = (PullToRefreshListView) view.findViewById(R.id.lvFragmentViewFriends);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        setupViews();

        if (this.activity != null) {
            // The dialog is dismissed by onDataLoaded, but only for MODE_REFRESH replies.
            this.activity.showProgressDialog("加载中..");
        }

        requestUsers(MODE_REFRESH);
        return view;
    }


    ////////////////////////////////////////////////////////////////
    // PUBLIC APIS
    ////////////////////////////////////////////////////////////////


    public void setMode(Mode mode) {
        this.mode = mode;
        onModeChanged();
    }


    ////////////////////////////////////////////////////////////////
    // HELPERS
    ////////////////////////////////////////////////////////////////

    private void onModeChanged() {
    }


    /**
     * 对View进行一些初始化的设置
     */
    private void setupViews() {
        // item click listener
        setItemClickListener();

        // 设置Refresh Listener
        setRefreshListener();

        // 下拉刷新Helper
        initHelper();
    }


    /**
     * 初始化下拉自动加载Helper
     */
    private void initHelper() {
        scrollHelper = new AutoLoadMoreListener(listView);
    }


    /**
     * 设置列表项的点击监听
     */
    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if (activity == null) {
                    return;
                }

                AppLog.logDebug(TAG, "CLICKING item: " + position);

                // Positions are offset by one header row, so position 1 maps to users index 0;
                // position 0 and positions past the list are ignored.
                if (position >= 1 && position <= users.size()) {
                    int index = position - 1;
                    // Comparing with the signed-in user's id sends taps on oneself to the personal
                    // detail screen instead of another user's profile.
                    if (users.get(index).getUserId() == UserInfo.getInstance().getUserId()) {
                        // 个人界面
                        activity.startActivity(new Intent(activity, PersonalityDetailActivity.class));
                    } else {
                        // 其他人界面
                        activity.startActivity(
                                new Intent(activity, PersonalityOthersActivity.class).putExtra("USER", (Parcelable) users.get(index))
                        );
                    }
                }
            }

        });
    }


    /**
     * 设置PullToRefresh的自动刷新功能
     */
    private void setRefreshListener() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulls made while a request is running are dropped; the running request's
                // completion ends the indicator.
                if (loading) {
                    return;
                }
                requestUsers(MODE_REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (loading) {
                    return;
                }
                // 如果列表为空或者数目为0，也要以刷新模式来重新加载
                if (users == null || users.size() <= 0) {
                    requestUsers(MODE_REFRESH);
                } else {
                    requestUsers(MODE_LOAD_MORE);
                }
            }

        });
    }


    /**
     * 更新列表
     */
    private void updateAdapter() {
        AppLog.logDebug(TAG, "settingAdapter, mode is " + mode);

        if (getActivity() == null) {
            AppLog.logInfo(TAG, "settingAdapter, context is null");
            return;
        }

        // The adapter is created once around the users list; later loads modify that same list in
        // place and only notify the adapter.
        if (adapter == null) {
            adapter = new FriendsAdapter(users, (BackActionBarActivity)getActivity());
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 数据加载完毕之后的操作
     */
    private void onDataLoaded(int mode) {
        // The empty view is hidden first and shown again only if the list is still empty after
        // parsing.
        showEmptyView(false);

        if (users == null) {
            users = new ArrayList<User>();
        }

        // 初始请求的时候关闭dialog
        if (mode == MODE_REFRESH && activity != null) {
            activity.dismissProgress();
        }

        // 更新数据
        parseUsers(users, mode);

        // 空列表
        if (users == null || users.size() == 0) {
            showEmptyView(true);
        }

        // 更新列表
        updateAdapter();

        // 更新结束之后就复位progress
        listView.onRefreshComplete();
    }


    /**
     * 取得列表数据
     */
    private void parseUsers(ArrayList<User> users, int mode) {
        // A failed refresh leaves the existing rows untouched and returns before any parsing.
        if (responseJson == null && mode == MODE_REFRESH) {
            resetState();
            return;
        }

        // Only status 0 changes the list; any other status keeps the current rows.
        int status = ResponseDecoder.getFirstStatus(responseJson);
        if (status == 0) {
            if (mode == MODE_REFRESH) {
                // Refresh clears the list right before parsing, so a refresh whose parse fails
                // leaves an empty list.
                this.users.clear();
            }

            try {
                // Result数据
                String result = new JSONArray(responseJson).getString(1);
                JSONArray array = new JSONArray(result);

                int resourcesSize = array.length();
                // The auto-load-more lock is released only when rows arrive, so an empty page
                // stops further automatic loading.
                if (resourcesSize > 0) {
                    // 如果读取到列表数据，则重置请求更多的锁
                    scrollHelper.resetLoadMore();
                }

                for (int i = 0; i < resourcesSize; i++) {
                    JSONObject object = new JSONObject(array.getString(i));
                    User user = new User();
                    user.initFromFriendsListJson(object);
                    this.users.add(user);
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "getUsersFromResult, error : " + e.toString());
            }
        }
    }


    /**
     * 加载喜欢列表的用户们
     */
    private void requestUsers(final int mode) {
        loading = true;

        // 获得PraiseType
        int praiseType = 1;
        // Any mode other than FUNS, including null, requests praiseType 1.
        if (this.mode == Mode.FUNS) {
            praiseType = 2;
        }

        // 加载更多时取最后一个用户的id
        int uid = 0;
        // Load-more pages use the last user's id as a cursor; for example, ids 5, 9, 12 send uid
        // 12, while a refresh always sends 0.
        if (mode == MODE_LOAD_MORE && this.users != null && this.users.size() > 0) {
            uid = this.users.get(users.size() - 1).getUserId();
        }

        // 获取用户的id
        int userId = 0;
        if (this.user != null) {
            userId = this.user.getUserId();
        }

        // 实际请求
        NetworkManager2.getInstance().getRelatedUsers(praiseType, userId, uid, 0L, new GenericVolleyListener<String>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null reply marks failure; parseUsers checks for it only in refresh mode.
                responseJson = null;
                // 发送消息进行数据加载
                Message message = new Message();
                message.what = MSG_LOAD_FINISHED;
                message.arg1 = mode;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(String response) {
                responseJson = response;
                // 发送消息进行数据加载
                Message message = new Message();
                message.what = MSG_LOAD_FINISHED;
                message.arg1 = mode;
                handler.sendMessage(message);
            }

        });
    }


    private void resetState() {
    }


    /**
     * 当前的分类空的话，显示空视图的提示文案
     */
    private void showEmptyView(boolean shown) {
        if (shown) {
            // With a null mode no text is set, so the view shows whatever text it already has.
            if (mode == Mode.LIKE) {
                emptyView.setText(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.like_empty));
            } else if (mode == Mode.FUNS) {
                emptyView.setText(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.fans_empty));
            }
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

}
