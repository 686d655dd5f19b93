/*
 * Sends an add or remove request for a collected question or post and mirrors the server's answer
 * into local collections. execute calls sendRequest, whose callback passes the body, or null on
 * error, to handleResponse. A null, unparseable or nonzero-status response goes to handleFailure;
 * a zero status reads the note object from element 1 and either updates the stored collection with
 * that id or builds a new one, handing either to CollectionSynchronizer.mergeFromServer.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏添加、删除的后台任务,发送请求收藏或者取消收藏问题、帖子的请求<br>
 * 主要提供execute方法
 */
public class CollectionAddRemoveTask {
    private static final String TAG = "CollectionAddRemoveTask";
    public static final int ACTION_ADD = 0;
    public static final int ACTION_REMOVE = 1;

    private Question question = null;
    private Post post = null;
    private Collection collection = null;
    private int actionType = ACTION_REMOVE;

    public CollectionAddRemoveTask(Question question, Post post, Collection collection, int actionType) {
        this.question = question;
        this.post = post;
        this.collection = collection;
        this.actionType = actionType;
    }

    /**
     * Shorthand for a question-only request with no post and no existing collection.
     */
    public CollectionAddRemoveTask(Question question, int actionType) {
        this(question, null, null, actionType);
    }

    public void execute() {
        sendRequest();
    }

    /**
     * 收藏请求
     */
    protected void sendRequest() {
        // Absent objects are sent as id 0, so a question-only task sends postId 0 and collectionId
        // 0.
        long postId = post != null ? post.getPostId() : 0;
        long questionId = question != null ? question.getSearchResultQuestionId() : 0;
        long collectionId = collection != null ? collection.getCollectionId() : 0;

        NetworkManager2.getInstance().submitNoteWithSource(questionId, postId, collectionId, actionType, new GenericVolleyListener<String>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleResponse(null);
            }

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }
        });
    }

    /**
     * 处理收藏请求服务器返回
     */
    protected void handleResponse(String response) {
        if (response == null) {
            handleFailure();
            return;
        }

        ApiResult result = ResponseDecoder.parseResult(response);
        if (result == null) {
            handleFailure();
            return;
        }

        int status = result.getStatus();
        result.getMessage();

        if (status != 0) {
            handleFailure();
        } else {
            try {
                JSONArray array = new JSONArray(response);
                // A zero-status body with fewer than two elements carries no note object and is
                // dropped without calling handleFailure.
                if (array.length() < 2) {
                    return;
                }

                String body = array.getString(1);
                JSONObject json = new JSONObject(body);
                long id = json.getLong("note_id");
                // Server times are in seconds; multiplying by 1000 gives milliseconds, so 1500
                // becomes 1500000.
                long createTime = json.getLong("create_time") * 1000;
                long updateTime = json.getLong("update_time") * 1000;
                // status is reused here for the note's own status field, no longer the response
                // status.
                status = json.getInt("status");

                Context context = LeshangxueApplication.getGlobalContext();
                // A note status of 1 updates an existing local collection; if none has this id,
                // nothing is merged.
                if (status == 1) {
                    // 收藏上传服务器成功后修改收藏状态
                    AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
                    Collection stored = db.findCollectionById(id);
                    if (stored != null) {
                        stored.setServerCreateTime(createTime);
                        stored.setServerUpdateTime(updateTime);
                        stored.setDeleteStatus(1);
                        CollectionSynchronizer.getInstance().mergeFromServer(stored);
                    }
                } else {
                    // 收藏上传服务器成功后创建新收藏
                    Collection item = new Collection();
                    item.setCollectionId(id);
                    item.setCreateTime(createTime);
                    item.setUpdateTime(updateTime);
                    item.setServerCreateTime(createTime);
                    item.setServerUpdateTime(updateTime);
                    // New collections get status 2 and delete status 0 before merging.
                    item.setStatus(2);
                    item.setUser(UserInfo.getInstance());
                    item.setDeleteStatus(0);
                    // Source always sets bit 2 and adds bit 4 for posts: a post gives 4|2 = 6, a
                    // question alone gives 0|2 = 2.
                    item.setSource((post != null ? 4 : 0) | 2);
                    if (question != null) {
                        item.setQuestion(question);
                        item.setGrade(question.getGrade());
                        item.setSubject(question.getSubject());
                    }
                    // With both a question and a post, the post's grade and subject overwrite the
                    // question's because they are set afterwards.
                    if (post != null) {
                        item.setPost(post);
                        item.setGrade(post.getGrade());
                        item.setSubject(post.getSubject());
                    }
                    CollectionSynchronizer.getInstance().mergeFromServer(item);
                }

            } catch (JSONException e) {
                AppLog.logVerbose(TAG, " error: " + e);
            }
        }
    }


    private void handleFailure() {
    }
}
