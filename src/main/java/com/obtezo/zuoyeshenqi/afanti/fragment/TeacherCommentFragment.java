/*
 * Loads a teacher's reviews in pages and shows them in a pull-to-refresh list, filtered by the
 * Mode set from outside. requestComments sends the teacher id, the mode's ordinal and a timestamp
 * cursor. handleResponse checks the status, parseCommentPage fills the shared comments list and
 * retitles the host activity's tabs, and updateAdapter shows the result. The isLoading flag keeps
 * pull gestures from starting a second request while one is pending. setMode must be called before
 * onCreateView, because the first request reads mode.ordinal().
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.app.Activity;
import android.os.Bundle;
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
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherCommentActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ListItem;
import unnamed.PayResponseUtils;
import unnamed.WBNetWorkManager;
import unnamed.ResponseListener;
import unnamed.Logger;
import unnamed.AutoLoadMoreListener;
import unnamed.ToastUtil;
import unnamed.TeacherCommentAdapter;

public class TeacherCommentFragment extends Fragment {
    private static final String TAG = "TeacherCommentFragment";
    private static final int PAGE_REFRESH = 1;
    private static final int PAGE_LOAD_MORE = 2;

    private PullToRefreshListView listView;
    private TextView emptyView;
    private TeacherCommentAdapter adapter;
    private ArrayList<ListItem> comments = new ArrayList<>();
    private AutoLoadMoreListener listHelper;
    private TeacherCommentActivity activity;
    /**
     * True from the moment a request is sent until its callback has handled the reply; both pull
     * handlers ignore gestures while it is set.
     */
    private boolean isLoading = false;
    private Mode mode;

    /**
     * The ordinal is sent as the filter and lines up with the tab indexes used in
     * parseCommentPage: 0 all, 1 good, 2 middle, 3 bad.
     */
    public enum Mode {
        ALL,
        GOOD,
        MIDDLE,
        BAD,
    }

    /**
     * Shared failure path for network errors, a nonzero status and unparseable bodies: shows the
     * empty text, then ends both the progress dialog and the pull animation.
     */
    private void handleLoadError() {
        setEmptyVisible(true);
        activity.dismissProgress();
        listView.onRefreshComplete();
    }

    private void handleResponse(String response, int page) {
        // Parse the response
        setEmptyVisible(false);
        // A nonzero status read by PayResponseUtils from element 0 counts as a failed load and
        // skips parsing, so the list is left as it was.
        if (PayResponseUtils.getStatusAt(response, 0, "status") != 0) {
            handleLoadError();
            return;
        }
        // 2 means parsed, 1 means a load-more came back empty, and 0 means the body could not be
        // parsed.
        int result = parseCommentPage(response, page);
        if (result == 2) {
            // A refresh that parsed but held no comments shows the empty text instead of an empty
            // adapter.
            if (comments.size() <= 0) {
                setEmptyVisible(true);
                activity.dismissProgress();
                listView.onRefreshComplete();
                return;
            }
            updateAdapter(page);
        } else if (result == 1) {
            // Toast text: "no more reviews". The rows already listed stay.
            ToastUtil.showLong("没有更多评价了");
        } else {
            setEmptyVisible(true);
            activity.dismissProgress();
            listView.onRefreshComplete();
            return;
        }
        // Finish loading pages.
        activity.dismissProgress();
        listView.onRefreshComplete();
    }

    /**
     * Parse commentPage, page == 1 stands for refresh, page == 2 stands for loading.
     *
     * @param response
     * @param page
     */
    private int parseCommentPage(String response, int page) {
        // Returns 0 on any parse error, 1 for an empty load-more page, otherwise 2. The body is a
        // JSON array: element 1 holds the per-tab counts and element 2 the comment objects, each
        // read back through its string form. Items added before an error stay in comments.
        if (comments == null) {
            comments = new ArrayList<>();
        }
        // Reset comment list if clicks "refresh" to show fresh data.
        if (page == PAGE_REFRESH) {
            // Clearing before parsing means a refresh that then fails leaves the list empty. The
            // notify stops the adapter from showing rows that are no longer in the list.
            comments.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        try {
            JSONArray infoArray = new JSONArray(response);
            String infoJson = infoArray.getString(1);
            JSONObject infoObject = new JSONObject(infoJson);
            String preTitle = null;
            // Each count present retitles one tab; for example, mid_num 4 gives tab 2 the title
            // "中评(4)". A count missing from the response leaves its tab's title unchanged.
            if (infoObject.has("mid_num")) {
                preTitle = "" + infoObject.getInt("mid_num");
                preTitle = "中评(" + preTitle + ")";
                activity.updateTabTitle(2, preTitle);
            }
            if (infoObject.has("low_num")) {
                preTitle = "" + infoObject.getInt("low_num");
                preTitle = "差评(" + preTitle + ")";
                activity.updateTabTitle(3, preTitle);
            }
            if (infoObject.has("all_num")) {
                preTitle = "" + infoObject.getInt("all_num");
                preTitle = "全部(" + preTitle + ")";
                activity.updateTabTitle(0, preTitle);
            }
            if (infoObject.has("high_num")) {
                preTitle = "" + infoObject.getInt("high_num");
                preTitle = "好评(" + preTitle + ")";
                activity.updateTabTitle(1, preTitle + "");
            }

            String commentInfo = infoArray.getString(2);
            JSONArray commentArray = new JSONArray(commentInfo);
            int dataNum = commentArray.length();
            // listHelper is re-armed only when this page carried items.
            if (dataNum > 0) {
                listHelper.resetLoadMore();
            }
            // If no more data is returned, return "1" and handle this situation.
            if (page == PAGE_LOAD_MORE && dataNum <= 0) {
                return 1;
            }
            // Start parsing.
            for (int i = 0; i < commentArray.length(); i++) {
                ListItem item = new ListItem();

                // Initialize item field with JSONObject.
                String indivComment = commentArray.getString(i);
                JSONObject subJson = new JSONObject(indivComment);
                // Values go into ListItem's generic slots: star into id, student_comment into
                // title, image_url into iconUrl, photo_url into subtitle, user_name into linkUrl
                // and comment_time into timestamp. Whatever reads these items must use the same
                // mapping.
                if (subJson.has("star")) {
                    item.setId(subJson.getInt("star"));
                }
                if (subJson.has("student_comment")) {
                    item.setTitle(subJson.getString("student_comment"));
                }
                if (subJson.has("image_url")) {
                    item.setIconUrl(subJson.getString("image_url"));
                }
                if (subJson.has("photo_url")) {
                    item.setSubtitle(subJson.getString("photo_url"));
                }
                if (subJson.has("user_name")) {
                    item.setLinkUrl(subJson.getString("user_name"));
                }
                if (subJson.has("comment_time")) {
                    item.setTimestamp(subJson.getLong("comment_time"));
                }
                comments.add(item);
            }
        } catch (Exception ignore) {
            return 0;
        }
        return 2;
    }

    public TeacherCommentFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a TeacherCommentActivity, whose teacherId,
        // dismissProgress and updateTabTitle are used throughout.
        this.activity = (TeacherCommentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_teacher_comment, container, false);

        emptyView = (TextView) parent.findViewById(R.id.tvFragmentTeacherCommentsEmpty);
        listView = (PullToRefreshListView) parent.findViewById(R.id.lvFragmentTeacherComments);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // listHelper is created here, before the first request below, because parseCommentPage
        // calls resetLoadMore on every non-empty page.
        setupListeners();

        // If the view is rebuilt while this fragment still holds an adapter, the loaded comments
        // are reattached without a new request.
        if (adapter != null) {
            listView.setAdapter(adapter);
        } else {
            // Request comments to listView.
            requestComments(PAGE_REFRESH);
            if (activity != null) {
                activity.showProgressDialog("加载中..");
            }
        }
        return parent;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    private void setupListeners() {
        setItemClickListener();
        setRefreshListener();
        initListHelper();
    }

    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (activity != null) {
                    Logger.logDebug(TAG, "CLICKING item: " + position);
                }
            }

        });
    }

    private void setRefreshListener() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!isLoading) {
                    requestComments(PAGE_REFRESH);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!isLoading) {
                    // With nothing loaded there is no timestamp to page from, so a pull-up falls
                    // back to a refresh.
                    if (comments != null && comments.size() > 0) {
                        requestComments(PAGE_LOAD_MORE);
                    } else {
                        requestComments(PAGE_REFRESH);
                    }
                }
            }
        });
    }

    /**
     * Initialize ListHelper.
     */
    private void initListHelper() {
        listHelper = new AutoLoadMoreListener(listView);
    }

    /**
     * Request a page of comments.
     *
     * @param page Page value, 1 represents refreshing, 2 represents loading.
     */
    private void requestComments(final int page) {
        isLoading = true;
        long loadTime = 0;
        // A load-more pages from the timestamp of the last loaded comment, while a refresh sends
        // 0. For example, if the last item's comment_time is 1500, the request carries 1500.
        if (page == PAGE_LOAD_MORE && comments != null && comments.size() > 0) {
            loadTime = comments.get(comments.size() - 1).getTimestamp();
        }
        WBNetWorkManager.getInstance().getStudentComments(activity.teacherId, mode.ordinal(), loadTime, new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                handleResponse(response, page);
                // isLoading is cleared only after handling, so a gesture made while the reply is
                // parsed is still ignored.
                isLoading = false;
            }

            @Override
            public void onError(VolleyError volleyError) {
                handleLoadError();
                isLoading = false;
            }
        });
    }

    /**
     * Setting adapter for listView, if adapter is null, we setup adapter.
     */
    private void updateAdapter(int page) {
        Logger.logDebug(TAG, "settingAdapter, mode is " + mode);
        // A reply can arrive after the fragment is detached, when there is no context for an
        // adapter. The parsed items then stay in comments.
        if (this.getActivity() == null) {
            Logger.logInfo(TAG, "settingAdapter, context is null");
            return;
        }
        if (adapter == null) {
            adapter = new TeacherCommentAdapter(comments, this.getActivity());
            listView.setAdapter(adapter);
        } else {
            // A refresh builds a new adapter over the same comments list, while a load-more only
            // notifies the existing one so the appended rows appear.
            if (page == PAGE_REFRESH) {
                adapter = new TeacherCommentAdapter(comments, this.getActivity());
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        Logger.logDebug(TAG, "Adapter is " + adapter + " ListView is " + listView);
    }

    /**
     * Make the view visible or invisible.
     *
     * @param visible visible or invisible the emptyView
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyView.setText("您还没有评论呢");
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
