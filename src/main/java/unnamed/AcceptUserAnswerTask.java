/*
 * Marks a post's answer as accepted on the server and, on success, mirrors that locally. execute
 * sends the request through NetworkManager2 with an AcceptCallback, and both its error and success
 * paths go into handleResponse. That method reads the response and then reports back to the
 * listener. On a zero status it sets the post's resolve status, updates the local database row,
 * refreshes the notebook flag, broadcasts the new post status and shows a toast. The listener is
 * told the outcome in every case.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptUserAnswerTask {
    private Post post;
    private Discussion target;
    private User user;
    /**
     * Held weakly so a pending request does not keep the listener reachable; if the listener has
     * been collected by the time the response arrives, no callback is made.
     */
    private WeakReference<ChatAdapter.PostActionListener> listenerRef;

    /**
     * Only target is set here; user stays null, so submitCommentFeedback gets a null user and the
     * listener is later handed a null user.
     */
    public AcceptUserAnswerTask(Post post, Discussion target) {
        this.post = post;
        this.target = target;
    }

    /**
     * Only the author is set here; target stays null and is passed as null to
     * submitCommentFeedback.
     */
    public AcceptUserAnswerTask(Post post, User author) {
        this.post = post;
        this.user = author;
    }

    public void setListener(ChatAdapter.PostActionListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    public void execute() {
        this.request();
    }

    protected void handleResponse(String result) {
        boolean success = false;
        // A null result comes from the error callback and leaves success false.
        if(result != null) {
            try {
                // The response is read as a JSON array: element 0 holds the status and message
                // payload, and an optional element 1 holds a JSON object of post attributes.
                JSONArray arr = new JSONArray(result);
                result = arr.getString(0);
                int status = ResponseDecoder.getStatus(result);
                if(status == 0) {
                    this.post.setResolveStatus(1);
                    // success is set before the database, broadcast and toast steps, so an
                    // exception thrown by any of them is only logged and the listener still hears
                    // success.
                    success = true;
                    Context context = LeshangxueApplication.getGlobalContext();
                    AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
                    db.updatePostResolveStatus(this.post.getPostId());
                    db.closeDatabase();
                    AppLog.logDebug("AcceptUserAnswerTask", "solve status " + this.post.getPostStatus().getSolveStatus());
                    // The notebook flag changes only when a second element with in_my_notebook is
                    // present; otherwise the post keeps its old value.
                    if(arr.length() > 1) {
                        String attrsCache = arr.getString(1);
                        JSONObject json = new JSONObject(attrsCache);
                        if(json.has("in_my_notebook")) {
                            int inMyBook = json.getInt("in_my_notebook");
                            this.post.setInMyNoteBook(inMyBook);
                        }
                    }

                    BroadcastSender.sendPostStatus(this.post, context);
                    String msg = ResponseDecoder.getMsg(result);
                    // An empty server message falls back to a fixed success text.
                    ToastUtil.showShort(TextUtils.isEmpty(msg)?"采纳成功":msg);
                }
            } catch (Exception e) {
                AppLog.logVerbose("AcceptUserAnswerTask", e.toString());
            }
        }

        if(this.listenerRef != null) {
            ChatAdapter.PostActionListener listener = this.listenerRef.get();
            if(listener != null) {
                listener.onPostAction(this.post, this.user, success);
            }
        }

    }

    protected void request() {
        String userPushId = UserInfo.getInstance().getPushId();
        NetworkManager2.getInstance().submitCommentFeedback(this.target, this.user, this.post.getPostId(), userPushId, 1, new AcceptCallback());
    }

    class AcceptCallback extends GenericVolleyListener<String> {
        @Override
        public void onError(VolleyError error) {
            AcceptUserAnswerTask.this.handleResponse(null);
        }

        @Override
        public void onSuccess(String result) {
            AcceptUserAnswerTask.this.handleResponse(result);
        }
    }
}
