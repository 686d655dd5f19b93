/*
 * Uploads stored exercise records to the server one at a time on a background thread and keeps at
 * most one batch running. uploadPending loads records from AppDatabaseHelper and starts
 * uploadBatch unless a batch is in flight, in which case it sets pending. When the thread finishes
 * it posts MSG_UPLOAD_DONE to a Handler, which clears the busy marker and, if a call came in
 * meanwhile, starts one more batch.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传练习记录
 */
public class ExerciseRecordUploader {
    private static final String TAG = "ExerciseRecordUploader";

    private boolean pending = false;
    /**
     * Nonzero while a batch runs; holds the first record's create time and is reset to 0 by the
     * handler.
     */
    private long currentRecordId;
    private static final int MSG_UPLOAD_DONE = 192;
    private Handler handler;

    private static class SingletonHolder {
        public static ExerciseRecordUploader INSTANCE = new ExerciseRecordUploader();
    }

    private ExerciseRecordUploader() {
        initHandler();
    }

    public static ExerciseRecordUploader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void initHandler() {
        // 上传结束后处理等待中的上传请求
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_UPLOAD_DONE) {
                    currentRecordId = 0;
                    if (pending) {
                        // currentRecordId is already 0 here, so this starts a fresh batch that
                        // picks up records saved during the last one; pending is cleared
                        // afterwards.
                        uploadPending();
                        pending = false;
                    }
                }
            }
        };
    }

    /**
     * 上传数据库中的练习记录,正在上传时标记为稍后上传
     */
    public void uploadPending() {
        if (currentRecordId == 0) {
            // 从数据库读取练习记录
            Context context = LeshangxueApplication.getGlobalContext();
            AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId());
            ArrayList<NoteGroup> records = db.loadExercises();
            if (records == null || records.size() <= 0) {
                // 查询结果为空
                return;
            }
            // This value only marks the uploader busy; any nonzero create time serves.
            currentRecordId = records.get(0).getCreateTime();
            uploadBatch(records);
        } else {
            AppLog.logDebug(TAG, "Some new Records wating to upload, they will be uploaded later");
            pending = true;
        }
    }

    /**
     * 在后台线程逐条上传记录
     */
    private void uploadBatch(final ArrayList<NoteGroup> records) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                for (NoteGroup record : records) {
                    String response;
                    // 提交到服务器
                    response = NetworkManager2.getInstance().submitExerciseResult(record);
                    try {
                        // Status 1 is kept for a null response or a nonzero server status; only a
                        // zero status in element 0 gives 2.
                        int status = 1;
                        if (response != null) {
                            JSONArray array = new JSONArray(response);
                            if (array.length() > 0) {
                                // 处理服务器返回情况
                                if (ResponseDecoder.getStatus(array.getString(0)) == 0) {
                                    // 上传成功
                                    status = 2;
                                } else {
                                    // 上传失败
                                    status = 1;
                                }

                                if (array.length() > 1) {
                                    JSONObject object = new JSONObject(array.getString(1));
                                    // A returned exercise_statistic_id replaces the record's id
                                    // before the database update.
                                    if (object.has("exercise_statistic_id"))
                                        record.setId(object.getLong("exercise_statistic_id"));
                                }
                            }
                        }
                        // 数据库更新上传状态
                        Context context = LeshangxueApplication.getGlobalContext();
                        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId());
                        db.updateExerciseUploadStatus(record, status);
                    } catch (Exception e) {
                        AppLog.logVerbose(TAG, "uploading, error: " + e.toString());
                    }
                }
                // Sent after every record has been tried, whatever the outcomes.
                handler.sendEmptyMessage(MSG_UPLOAD_DONE);
            }
        };
        thread.start();
    }
}
