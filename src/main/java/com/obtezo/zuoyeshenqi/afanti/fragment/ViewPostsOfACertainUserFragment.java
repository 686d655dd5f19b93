/*
 * Shows one user's posts, either asked or answered, in a pull-to-refresh list that can load more
 * pages. onAttach takes the user and post-solved notifications from the host activity.
 * onCreateView wires up the list and starts a refresh. requestPosts sends paging parameters
 * through NetworkManager2; success and error both end in onResponse, which stores the body and
 * posts a message to the handler. The handler then parses into the shared posts list, updates the
 * adapter and clears the loading flag that blocks overlapping pulls.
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
import com.obtezo.zuoyeshenqi.afanti.activity.PersonalityOthersActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ViewPostsOfACertainUserActivity;
import com.obtezo.zuoyeshenqi.afanti.adapter.QuestionSquareListAdapter;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PayResponseUtils;
import unnamed.ResponseListener;
import unnamed.NetworkManager2;
import unnamed.Logger;
import unnamed.AutoLoadMoreListener;

public class ViewPostsOfACertainUserFragment extends Fragment {

    private static final String TAG = "ViewPostsOfACertainUserFragment";
    /**
     * Operation codes, also sent to the server as the "type" parameter and carried through the
     * handler message in arg1.
     */
    private static final int LOAD_TYPE_REFRESH = 1;
    private static final int LOAD_TYPE_MORE = 2;

    /**
     * Stays null if onAttach fails; requestPosts then falls back to asking the activity for the
     * user id.
     */
    private User user = null;

    /**
     * Selects post_type (ASKED gives 1, ANSWERED gives 2) and the empty-list text; a null mode
     * sends 1 and leaves the empty text as laid out.
     */
    private Mode mode;

    public enum Mode {
        ASKED, ANSWERED
    }

    private QuestionSquareListAdapter adapter;
    private PullToRefreshListView listView;
    private ViewPostsOfACertainUserActivity activity = null;

    private AutoLoadMoreListener postListHelper;

    private TextView emptyView;
    private ArrayList<Post> posts;

    /**
     * Read only when the adapter is first created, so changing it after the first load has no
     * effect.
     */
    private boolean compactMode = false;

    //外部监听者，通知Post状态更改
    public interface PostSolvedListener {
        void notifyPostStatusChanged(Post post);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (ViewPostsOfACertainUserActivity) activity;

            // Matches by post id, marks the first matching post resolved (status 1) and redraws
            // the list; posts not yet loaded are ignored.
            this.activity.addPostStatusListener(new PostSolvedListener() {
                @Override
                public void notifyPostStatusChanged(Post post) {
                    if (posts != null) {
                        for (Post p : posts) {
                            if (p.getPostId() == post.getPostId()) {
                                p.setResolveStatus(1);
                                p.getPostStatus().markThisQuestionAsSolved();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                }
            });
            user = this.activity.getGivenUser();
        } catch (Exception e) {
            Logger.logVerbose(TAG, "this is impossible, error: " + e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_posts_of_a_certain_user, container, false);
        emptyView = (TextView) view.findViewById(R.id.tvFragmentViewPostsOfACertainUserEmpty);
        listView = (PullToRefreshListView) view.findViewById(R.id.lvFragmentViewPostsOfACertainUser);
        // BOTH enables pull-down for refresh and pull-up for the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        initViews();
        if (activity != null) {
            // The dialog is dismissed in onLoadFinished only for refresh operations, which this
            // first load is.
            activity.showProgressDialog("加载中..");
        }
        loadPosts(LOAD_TYPE_REFRESH);

        return view;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        placeholder();
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    private void placeholder() {
    }


    private void initViews() {
        setupItemClick();
        setupRefresh();
        initPostListHelper();
    }

    private void initPostListHelper() {
        postListHelper = new AutoLoadMoreListener(listView);
    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (activity != null) {
                    Logger.logDebug(TAG, "CLICKING item: " + position);
                    // List positions are offset by one, so position 1 maps to posts index 0;
                    // positions outside 1..size are ignored.
                    if (position >= 1 && position <= posts.size()) {
                        activity.startActivity(new Intent(activity, PersonalityOthersActivity.class).putExtra("USER", (Parcelable) posts.get(position - 1).getUser()));
                    }
                }
            }
        });
    }

    private void setupRefresh() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulls while a load is in flight start no new request.
                if (!loading) {
                    loadPosts(LOAD_TYPE_REFRESH);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!loading) {
                    // With no posts there is no oldest id to page from, so a pull-up falls back to
                    // a full refresh.
                    if (posts != null && posts.size() > 0) {
                        loadPosts(LOAD_TYPE_MORE);
                    } else {
                        loadPosts(LOAD_TYPE_REFRESH);
                    }
                }
            }
        });
    }

    private void setupAdapter() {
        Logger.logDebug(TAG, "settingAdapter, mode is " + mode);

        // If the fragment is detached, no adapter is created or notified, but the posts list was
        // still updated.
        if (getActivity() == null) {
            Logger.logInfo(TAG, "settingAdapter, context is null");
        } else {

            // The adapter is built once over the posts list itself; later loads change that same
            // list and only need a notify.
            if (adapter == null) {
                if (compactMode) {
                    adapter = new QuestionSquareListAdapter(posts, false, (BackActionBarActivity) getActivity());
                } else {
                    adapter = new QuestionSquareListAdapter(posts, (BackActionBarActivity) getActivity());
                }
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Set in loadPosts and cleared on the main thread after the result is handled.
     */
    private boolean loading = false;

    private static final int MSG_LOAD_FINISHED = 716;
    /**
     * Handler() binds to the looper of the thread that builds the fragment, so network callbacks
     * are moved there before views are touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FINISHED:
                    int operation = msg.arg1;
                    onLoadFinished(operation);
                    loading = false;
                    break;
            }
        }
    };

    private void onLoadFinished(int operation) {

        // Hidden first and shown again below only if the list is still empty after parsing.
        showEmptyView(false);

        if (posts == null) {
            posts = new ArrayList<Post>();
        }
        if (operation == LOAD_TYPE_REFRESH && activity != null) {
            activity.dismissProgress();
        }
        // On a failed or null response the list is left as it was, so a failed refresh keeps the
        // old posts on screen.
        parseResponse(posts, operation);
        if (posts == null || posts.size() == 0) {
            showEmptyView(true);
        }

        setupAdapter();

        // Always called, including after errors, so the pull indicator stops spinning.
        listView.onRefreshComplete();
    }

    /**
     * Hand-off between the network callback and the handler; holds only the latest response and is
     * null after an error.
     */
    private String responseBody;

    private void parseResponse(ArrayList<Post> list, int operation) {
        // A non-zero first status returns before the clear below, so old posts are not wiped.
        if (responseBody == null || PayResponseUtils.getFirstStatus(responseBody) != 0) {
            return;
        }
        if (operation == LOAD_TYPE_REFRESH) {
            posts.clear();
        }

        try {
            JSONArray jsonArray = new JSONArray(responseBody);
            // The body is a JSON array whose element at index 1 is the post array encoded as a
            // string, hence the second parse.
            String postString = jsonArray.getString(1);
            JSONArray postArray = new JSONArray(postString);
            int size = postArray.length();

            // The load-more helper is reset only when the page brought at least one post.
            if (size > 0) {
                Logger.logVerbose(TAG, "RESET");
                postListHelper.resetLoadMore();
            }

            // If one post fails to parse, the posts added before it stay in the list and the rest
            // are skipped.
            for (int i = 0; i < size; i++) {
                Post post = new Post(new JSONObject(postArray.getString(i)));
                posts.add(post);
            }
        } catch (Exception e) {
            Logger.logVerbose(TAG, "getUsersFromResult, error : " + e.toString());
        }

    }

    private void loadPosts(int operation) {
        // Set before the request so pull gestures are blocked from this point on.
        loading = true;
        requestPosts(operation);
    }


    private void showEmptyView(boolean show) {
        if (show) {
            if (mode == Mode.ASKED) {
                emptyView.setText(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.post_empty));
            } else if (mode == Mode.ANSWERED) {
                emptyView.setText(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.answer_empty));
            }
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void requestPosts(final int operation) {

        int postType = 1;
        if (mode == Mode.ANSWERED) {
            postType = 2;
        }
        // A refresh sends 0; a load-more sends the id of the last post in the list, e.g. posts
        // with ids 90, 85, 80 send 80.
        long oldestPostId = 0;
        if (operation == LOAD_TYPE_MORE && posts != null && posts.size() > 0) {
            oldestPostId = posts.get(posts.size() - 1).getPostId();
        }
        // Prefers the user taken in onAttach over the activity's stored id.
        int givenUserId = user != null ? user.getUserId() : activity.getGivenUserId();

        Map<String, String> params = new HashMap<String, String>();
        params.put("type", String.valueOf(operation));
        params.put("oldest_post_id", String.valueOf(oldestPostId));
        params.put("post_type", String.valueOf(postType));
        params.put("given_user_id", String.valueOf(givenUserId));

        // Both callbacks pass the operation on, so the handler knows whether to clear the list and
        // dismiss the progress dialog.
        NetworkManager2.getInstance().getPosts(params, new ResponseListener<String>() {

            @Override
            public void onSuccess(String response) {
                ViewPostsOfACertainUserFragment.this.onResponse(response, operation);
            }

            @Override
            public void onError(VolleyError error) {
                // An error is handled as a null body: nothing is parsed, but the progress dialog
                // and refresh indicator are still ended.
                ViewPostsOfACertainUserFragment.this.onResponse(null, operation);
            }
        });
    }

    private void onResponse(String response, int operation) {
        responseBody = response;
        // Message.obtain reuses a pooled message; arg1 carries the operation code to
        // handleMessage.
        Message message = Message.obtain();
        message.what = MSG_LOAD_FINISHED;
        message.arg1 = operation;
        handler.sendMessage(message);
    }

}
