/*
 * Reads the feed id and the highlighted comment id from the intent, builds a header of three text
 * views over the comment list, and starts two independent GET requests. The article request sets
 * the action bar title, the three texts, the collected star and whether the reply bar stays. The
 * comments request fills the three lists that the adapter shares with this activity. The reply
 * view posts new comments, which go to the top of the latest list. A star tap sends a logged-out
 * user to registration; otherwise it sends a collect or uncollect request and posts
 * CollectChangedEvent on success.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCommentEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCommentsEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedDetailEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.widget.ReplyPublishView;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiResult;
import unnamed.CollectChangedEvent;
import unnamed.EventBus;
import unnamed.FeedDetailCommentAdapter;
import unnamed.FormRequest;
import unnamed.GenericVolleyListener;
import unnamed.JsonHelper;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;

/**
 * One home-feed article (/home_feed/get_home_feed_info/) with its hot, latest and current
 * comments (/home_feed/get_home_feed_comment/); comments and replies are written in the
 * ReplyPublishView when the article may be commented on. The action bar's star (shown once the
 * article is loaded) collects the article into 我的收藏 (FeedCollectionsActivity) or takes it out
 * again.
 */
public class FeedItemDetailActivity extends BackActionBarActivity {

    public static final String EXTRA_FEED_ID = "feed_id";
    public static final String EXTRA_CAN_COMMENT = "can_comment";
    /** The list page the article was opened from, handed on to the pages opened from here. */
    public static final String EXTRA_SHOULD_FINISH = "should_finish";
    /** A comment to show and highlight among the current comments. */
    public static final String EXTRA_STCID = "stc_id";

    /**
     * 0 when the extra is missing; ReplyPublishView then never publishes, since it needs a feed id
     * above 0.
     */
    private long feedId;
    /**
     * 0 means no comment to highlight; loadComments only sends comment_id when this is above 0.
     */
    private long highlightCommentId;
    private ListView listView;
    private ReplyPublishView replyView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView detailView;
    /**
     * The three lists are handed to the adapter by reference in onCreate, so they are refilled in
     * place by replace rather than reassigned, and notifyDataSetChanged must follow every change.
     */
    private final List<FeedCommentEntity> hotComments = new ArrayList<FeedCommentEntity>();
    private final List<FeedCommentEntity> latestComments = new ArrayList<FeedCommentEntity>();
    private final List<FeedCommentEntity> currentComments = new ArrayList<FeedCommentEntity>();
    private FeedDetailCommentAdapter adapter;
    /**
     * Mirrors the star icon and is set only through applyCollectState, so the two stay in step;
     * false until the article has loaded.
     */
    private boolean collected;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feed_item_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedId = getIntent().getLongExtra(EXTRA_FEED_ID, 0);
        highlightCommentId = getIntent().getLongExtra(EXTRA_STCID, 0);
        // The title starts empty; showDetail replaces it with the article's category.
        setActionBarAsBack("");

        listView = (ListView) findViewById(R.id.feed_detail_list);
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        subtitleView = new TextView(this);
        detailView = new TextView(this);
        header.addView(titleView);
        header.addView(subtitleView);
        header.addView(detailView);
        // The header is not selectable, and it is added before setAdapter because on older Android
        // releases adding a header after the adapter throws.
        listView.addHeaderView(header, null, false);

        adapter = new FeedDetailCommentAdapter(this, hotComments, latestComments, currentComments);
        adapter.setFeedId(feedId);
        adapter.setHighlightCommentId(highlightCommentId);
        listView.setAdapter(adapter);

        replyView = (ReplyPublishView) findViewById(R.id.feed_detail_reply);
        replyView.setFeedId(feedId);
        replyView.setSoftKeyboardListener(findViewById(R.id.feed_detail_root));
        // The intent decides first; showDetail can later hide the bar if the article may not be
        // commented on, and replyToComment shows it again.
        replyView.setVisibility(getIntent().getBooleanExtra(EXTRA_CAN_COMMENT, false) ? View.VISIBLE : View.GONE);
        replyView.setOnPublishListener(new ReplyPublishView.OnPublishListener() {
            @Override
            public void onPublishStart() {
            }

            @Override
            public void onPublishFailed() {
                ToastUtils2.showLong("评论失败");
            }

            @Override
            public void onCommentPublished(FeedCommentEntity feedCommentEntity) {
                // Inserting at index 0 puts the new comment first in the latest list without
                // reloading the comments.
                latestComments.add(0, feedCommentEntity);
                adapter.notifyDataSetChanged();
                // Resets the target to comment -1 and user 0 so the next comment is not a reply;
                // the null name also clears the input hint.
                replyView.setReplyTarget(-1, 0, null);
            }
        });

        loadDetail();
        loadComments();
    }

    /** Called by the comment list: the next comment written replies to this one. */
    public void replyToComment(long commentId, int userId, String userName, int bottom) {
        replyView.setVisibility(View.VISIBLE);
        // With bottom 900 and a list 700 high, the list scrolls down 200 pixels over 200 ms; a
        // negative difference scrolls up.
        replyView.setReplyTarget(commentId, userId, userName);
        // Keeps the tapped comment just above the reply bar.
        listView.smoothScrollBy(bottom - listView.getHeight(), 200);
    }

    private void loadDetail() {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + ObtezoUtils.PATH_HOME_FEED_INFO)
                .setMethod(Request.Method.GET)
                .putLongParam("feed_id", feedId)
                .addCommonParams()
                .setListeners(new GenericVolleyListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null meta, a nonzero status or data that does not parse all end in
                        // onErrorResponse(null), so the user sees the same network toast as for a
                        // real network failure.
                        ApiResult result = ResponseDecoder.parseMeta(response);
                        FeedDetailEntity detail = null;
                        if (result != null && result.getStatus() == 0) {
                            detail = JsonHelper.fromJson(ResponseDecoder.getData(response), FeedDetailEntity.class);
                        }
                        if (detail == null) {
                            onErrorResponse(null);
                            return;
                        }
                        showDetail(detail);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils2.showLong("请检查网络!");
                    }
                })
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    private void showDetail(FeedDetailEntity detail) {
        // A null or empty category gives an empty title.
        setActionBarAsBack(TextUtils.isEmpty(detail.getCategory()) ? "" : detail.getCategory());
        // Only collected == 1 counts as collected; any other value shows the collect icon.
        applyCollectState(detail.getCollected() == 1);
        titleView.setText(detail.getTitle());
        subtitleView.setText(detail.getSubtitle());
        detailView.setText(detail.getDetail());
        // This only hides the bar; an article that allows comments leaves the intent's choice in
        // place.
        if (!detail.isCanComment()) {
            replyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActionBarRightItemClick() {
        super.onActionBarRightItemClick();
        // A logged-out user is sent to registration and the collect state does not change.
        if (!ObtezoUtils.isLoggedIn()) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else {
            // Asks for the opposite of the current state; the field and icon change only once the
            // server confirms.
            changeCollectStatus(!collected);
        }
    }

    private void applyCollectState(boolean collected) {
        this.collected = collected;
        // selector_decollect while collected, selector_collect otherwise.
        setActionBarRightResId(collected ? R.drawable.selector_decollect : R.drawable.selector_collect);
    }

    /** Collects (or, with cancel 1, uncollects) the article; 我的收藏 reloads on success. */
    private void changeCollectStatus(final boolean collect) {
        // No method is set here, unlike the two loads, so FormRequest's default applies.
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + ObtezoUtils.PATH_COLLECT_HOME_FEED)
                .putLongParam("feed_id", feedId)
                .putIntParam("cancel", collect ? 0 : 1)
                .addCommonParams()
                .setListeners(new GenericVolleyListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ApiResult result = ResponseDecoder.parseMeta(response);
                        if (result == null || result.getStatus() != 0) {
                            // A null meta shows the network text; a server error shows the
                            // server's own message.
                            ToastUtils2.showShort(result == null ? "收藏失败,请检查网络" : result.getMessage());
                            return;
                        }
                        applyCollectState(collect);
                        ToastUtils2.showShort(collect ? "收藏成功" : "取消收藏成功");
                        EventBus.getDefault().post(new CollectChangedEvent());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils2.showShort("收藏失败,请检查网络");
                    }
                })
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    private void loadComments() {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + ObtezoUtils.PATH_GET_HOME_FEED_COMMENT)
                .setMethod(Request.Method.GET)
                .putLongParam("feed_id", feedId)
                .addCommonParams();
        // Only a positive id is sent; with 0 (no extra) the server gets no comment to highlight.
        if (highlightCommentId > 0) {
            builder.putLongParam("comment_id", highlightCommentId);
        }
        FormRequest request = builder.setListeners(new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                ApiResult result = ResponseDecoder.parseMeta(response);
                FeedCommentsEntity comments = null;
                if (result != null && result.getStatus() == 0) {
                    comments = JsonHelper.fromJson(ResponseDecoder.getData(response), FeedCommentsEntity.class);
                }
                // Failures here are silent: the lists keep what they held, which is nothing on the
                // first load.
                if (comments == null) {
                    return;
                }
                replace(hotComments, comments.getHotCommentsList());
                replace(latestComments, comments.getCommentsList());
                // getmComment fills the current-comments list, the one the adapter highlights
                // highlightCommentId in.
                replace(currentComments, comments.getmComment());
                // A single notify after all three lists are replaced, so the list redraws once.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }).build();
        NetworkManager.getInstance().addRequest(request);
    }

    private static void replace(List<FeedCommentEntity> target, List<FeedCommentEntity> source) {
        // A null source leaves the target empty instead of keeping the old entries; the list
        // object stays the one the adapter holds.
        target.clear();
        if (source != null) {
            target.addAll(source);
        }
    }
}
