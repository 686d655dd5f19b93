/*
 * Shows a list of reward records fetched from the server, with a progress dialog while loading.
 * onCreate starts a LotteryLoadTask on ConnectionManager's executor. The task fetches the raw
 * response off the UI thread and posts it to the handler as MSG_LOAD_RESULT. On the main thread,
 * handleLoadResult decodes the response and binds a LotteryDynamicAdapter to the ListView.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.ConnectionManager;
import unnamed.LotteryDynamicAdapter;
import unnamed.ResponseDecoder;
import unnamed.RewardRecord;
import unnamed.ToastUtils2;

@Deprecated
public class LotteryDynamicActivity extends BackActionBarActivity {
    private static final int MSG_LOAD_RESULT = 1;
    private static final int MSG_RETRY = 2;

    private ListView lotteryList;
    private ArrayList<RewardRecord> lotteryRecords;

    /**
     * The handler is created on the main thread, so handleLoadResult runs on the UI thread even
     * though the task posts from a worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_RESULT:
                    handleLoadResult(msg);
                    break;
                case MSG_RETRY:
                    handleRetry(msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("TOP10排行榜");
        lotteryList = (ListView) findViewById(R.id.lvLotteryDynamic);
        loadLotteryList();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.lottery_dynamic;
    }

    private void loadLotteryList() {
        showProgressDialog("加载中..");
        ConnectionManager.getInstance().execute(new LotteryLoadTask());
    }

    /**
     * The dialog is dismissed first so it closes on every path, including failures. A null
     * response or a nonzero first status shows a failure toast and leaves the list as it was.
     */
    protected void handleLoadResult(Message msg) {
        dismissProgress();
        String result = (String) msg.obj;
        if (result == null) {
            ToastUtils2.showShort("获取失败..");
            return;
        }
        if (ResponseDecoder.getFirstStatus(result) != 0) {
            ToastUtils2.showShort("获取失败..");
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(result);
            AppLog.logWarning("My_Record ***** :", result);
            // The response is a JSON array. Its element at index 1 is a string holding another
            // JSON array of objects, and each object builds one RewardRecord.
            String recordArray = jsonArray.getString(1);
            JSONArray lotteryItems = new JSONArray(recordArray);
            int count = lotteryItems.length();
            lotteryRecords = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                RewardRecord record = new RewardRecord(new JSONObject(
                        lotteryItems.getString(i)));
                lotteryRecords.add(record);
            }
            LotteryDynamicAdapter adapter = new LotteryDynamicAdapter(
                    lotteryRecords, this);
            lotteryList.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void handleRetry(Message msg) {

    }

    public class LotteryLoadTask implements Runnable {
        @Override
        public void run() {
            String result = ConnectionManager.getInstance().getLotteryTopPrize();
            // Message.obtain takes a pooled message; obj carries the response string, which may be
            // null.
            Message msg = Message.obtain();
            msg.obj = result;
            msg.what = MSG_LOAD_RESULT;
            handler.sendMessage(msg);
        }
    }
}
