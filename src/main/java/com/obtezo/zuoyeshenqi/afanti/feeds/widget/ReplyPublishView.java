/*
 * A horizontal bar with an EditText that takes all free width and a send button. Pressing send
 * trims the text and, if it is not empty and a feed id is set, POSTs it with the current reply
 * target. The button stays disabled while the request is out, so one comment is in flight at a
 * time. On success the input is cleared and the parsed comment goes to the listener; any failure,
 * an unparsable reply included, goes to onPublishFailed. The host sets the feed id and listener
 * before use and resets the reply target after each publish.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCommentEntity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.ApiResult;
import unnamed.FormRequest;
import unnamed.GenericVolleyListener;
import unnamed.JsonHelper;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;

/**
 * The comment input under a feed message list: a text field and a send button. A comment goes
 * to the feed set with setFeedId, as a reply to the comment set with setReplyTarget, through
 * /home_feed/submit_home_feed_comment/; the listener hears the start, the failure or the
 * published comment.
 */
public class ReplyPublishView extends LinearLayout {

    /**
     * Callbacks fire only when a listener is set; for each send, onPublishStart comes before
     * exactly one of the other two.
     */
    public interface OnPublishListener {
        void onPublishStart();

        void onPublishFailed();

        void onCommentPublished(FeedCommentEntity feedCommentEntity);
    }

    private final EditText input;
    private final Button sendButton;
    private OnPublishListener publishListener;
    private View softKeyboardRoot;
    private long feedId;
    private long replyCommentId;
    private int replyUserId;

    public ReplyPublishView(Context context) {
        this(context, null);
    }

    public ReplyPublishView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        input = new EditText(context);
        // Width 0 with weight 1 gives the field all the width the button leaves.
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        sendButton = new Button(context);
        sendButton.setText("发送");
        addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
    }

    public void setOnPublishListener(OnPublishListener listener) {
        publishListener = listener;
    }

    /**
     * The view whose size changes with the soft keyboard (the content root); kept for the host.
     */
    public void setSoftKeyboardListener(View root) {
        softKeyboardRoot = root;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public void setReplyTarget(long replyCommentId, int replyUserId, String replyUserName) {
        this.replyCommentId = replyCommentId;
        this.replyUserId = replyUserId;
        // A null or empty name clears the hint; otherwise it reads "回复 name:". Focus then moves to
        // the field so the user can type at once.
        input.setHint(TextUtils.isEmpty(replyUserName) ? "" : "回复 " + replyUserName + ":");
        input.requestFocus();
    }

    private void publish() {
        final String content = input.getText().toString().trim();
        // Whitespace-only text, or a feed id of 0 or below, does nothing and fires no callback.
        if (TextUtils.isEmpty(content) || feedId <= 0) {
            return;
        }
        if (publishListener != null) {
            publishListener.onPublishStart();
        }
        // Disabled before sending and re-enabled first thing in both responses, so a double tap
        // cannot send the comment twice.
        sendButton.setEnabled(false);
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + ObtezoUtils.PATH_SUBMIT_HOME_FEED_COMMENT)
                .setMethod(Request.Method.POST)
                .putLongParam("feed_id", feedId)
                .putParam("comment_content", content)
                .putLongParamIfNonNegative("reply_comment_id", replyCommentId)
                .putIntParamIfNonZero("reply_user_id", replyUserId)
                .addCommonParams()
                .setListeners(new GenericVolleyListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Re-enabled before parsing, so even a reply that fails to parse leaves
                        // the button usable.
                        sendButton.setEnabled(true);
                        ApiResult result = ResponseDecoder.parseMeta(response);
                        FeedCommentEntity comment = null;
                        if (result != null && result.getStatus() == 0) {
                            comment = JsonHelper.fromJson(ResponseDecoder.getData(response), FeedCommentEntity.class);
                        }
                        if (comment == null) {
                            // A bad status or unparsable comment is handled like a network error;
                            // the text stays in the field so it can be sent again.
                            onErrorResponse(null);
                            return;
                        }
                        // The field is cleared only on success.
                        input.setText("");
                        if (publishListener != null) {
                            publishListener.onCommentPublished(comment);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sendButton.setEnabled(true);
                        if (publishListener != null) {
                            publishListener.onPublishFailed();
                        }
                    }
                })
                .build();
        NetworkManager.getInstance().addRequest(request);
    }
}
