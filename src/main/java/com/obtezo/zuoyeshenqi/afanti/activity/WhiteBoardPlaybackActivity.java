/*
 * Loads and replays a recorded whiteboard session. On create the activity goes fullscreen, reads
 * the record id from the launching intent, attaches the playback fragment and requests playback
 * info. The reply's first JSON array element carries a status and message; the second carries the
 * drawing-data URL, the audio URL and a start offset. When the status is 0 and both URLs are
 * present, a worker thread downloads the drawing JSON and posts it back through a Handler. Another
 * thread then turns it into draw models for the fragment, and the fragment is told of success or
 * failure on the UI thread. Every other outcome shows a dialog whose button finishes the activity.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.fragment.WhiteBoardPlaybackFragment;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardMessageOperator;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectionManager;
import unnamed.ResponseListener;
import unnamed.PayRequester;
import unnamed.Logger;
import unnamed.DialogBuilder;

/**
 * 直播回放
 */
public class WhiteBoardPlaybackActivity extends BackActionBarActivity {

    /**
     * Holds the parsed playback-info reply. The status starts at -1, so a reply with no status
     * field is never read as success (0).
     */
    public class PlaybackInfo {
        int status = -1;
        String message;
        private String jsonUrl;
        private String audioUrl;
        private long audioTimespan;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getJsonUrl() {
            return jsonUrl;
        }

        public void setJsonUrl(String jsonUrl) {
            this.jsonUrl = jsonUrl;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public void setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getAudioTimespan() {
            return audioTimespan;
        }

        public void setAudioTimespan(long audioTimespan) {
            this.audioTimespan = audioTimespan;
        }

        /**
         * Expects an array shaped like
         * [{"status":0,"msg":...},{"json_url":...,"audio_url":...,"audio_timespan":...}]. Each
         * field is set only when its key exists, so absent keys keep their defaults: status -1,
         * null strings and a timespan of 0. A null or unparsable reply leaves every field
         * untouched, because the JSONException is only printed.
         */
        public void parseResponse(String response) {
            if (response != null) {
                try {
                    JSONArray result = new JSONArray(response);
                    if (result != null && result.length() > 0) {
                        JSONObject responseData = result.optJSONObject(0);
                        if (responseData != null) {
                            if (responseData.has("status")) {
                                setStatus(responseData.optInt("status"));
                            }
                            if (responseData.has("msg")) {
                                setMessage(responseData.optString("msg"));
                            }
                        }
                        // optJSONObject(1) gives null for a one-element array. A reply that holds
                        // only a status therefore leaves both URLs null, and onPlaybackInfoLoaded
                        // then shows the load-failed dialog.
                        JSONObject playbackData = result.optJSONObject(1);
                        if (playbackData != null) {
                            if (playbackData.has("json_url")) {
                                setJsonUrl(playbackData.optString("json_url"));
                            }
                            if (playbackData.has("audio_url")) {
                                setAudioUrl(playbackData.optString("audio_url"));
                            }
                            if (playbackData.has("audio_timespan")) {
                                setAudioTimespan(playbackData.optLong("audio_timespan"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A single instance is made with the activity. DrawModel and DrawModelPart objects are created
     * as inner instances of it, so every model built here is tied to this fragment.
     */
    protected WhiteBoardPlaybackFragment playbackFragment = new WhiteBoardPlaybackFragment();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Falls back to 0 when the intent has no "tutor_record_id", and that value is still sent to
     * the playback-info request.
     */
    private int tutorRecordId;
    /**
     * Assigned only after a non-empty reply. startPlayback and its background tasks read it, so
     * they must run after onPlaybackInfoLoaded.
     */
    private PlaybackInfo playbackInfo;

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    @Override
    protected boolean useAdaptation() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_white_board;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content view is set, so the window
        // feature and flags are applied ahead of super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        hideActionBar();
        // The order matters here. The record id has to be read before fetchPlaybackInfo sends it,
        // and the fragment is attached before any models are added to it.
        readRecordId();
        initViews();
        showPlaybackFragment();
        fetchPlaybackInfo();
    }

    private void initViews() {
    }

    /**
     * Replaces whatever is in wb_layout with the one fragment instance. commitAllowingStateLoss
     * lets the commit go through even after the activity state has been saved, where commit would
     * throw.
     */
    protected void showPlaybackFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.wb_layout, playbackFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    public void readRecordId() {
        // An int extra; a missing key yields 0 instead of an error.
        tutorRecordId = getIntent().getIntExtra("tutor_record_id", 0);
    }


    private void showUnsupportedDialog() {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle("播放失败");
        builder.setMessage("当前版本不支持回放该视频，请更新至最新版本。");
        builder.setPositiveButton("确定", new DialogBuilder.DialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                WhiteBoardPlaybackActivity.this.finish();
            }
        });
        Dialog dialog = builder.createDialog(false);
        dialog.show();
    }

    /**
     * Shows a dialog whose button dismisses it and finishes the activity. Showing is skipped once
     * the activity is destroyed, since a dialog cannot be attached to a destroyed window.
     */
    private void showLoadFailedDialog() {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle("播放失败");
        builder.setMessage("回放视频加载失败");
        builder.setPositiveButton("确定", new DialogBuilder.DialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                WhiteBoardPlaybackActivity.this.finish();
            }
        });
        if (!isDestroyed()) {
            Dialog dialog = builder.createDialog(false);
            dialog.show();
        }
    }


    /**
     * Same behaviour as the load-failed dialog, but reached only when the reply status is 222.
     */
    private void showOldVersionDialog(){
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle("播放失败");
        builder.setMessage("您的版本太旧，不兼容本视频格式。请更新最新版后使用");
        builder.setPositiveButton("确定", new DialogBuilder.DialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                WhiteBoardPlaybackActivity.this.finish();
            }
        });

        if (!isDestroyed()) {
            Dialog dialog = builder.createDialog(false);
            dialog.show();
        }
    }


    /**
     * data_protocol defaults to "tcp" when absent. For tcp, each element of "data" becomes a
     * DrawModel whose index is its array position and whose canvas id is 1. For example,
     * {"data":[a,b]} yields models with indexes 0 and 1. Any other protocol value sends each
     * element to handleUdpMessage instead. Malformed text or a missing "data" array throws
     * JSONException, which startPlayback catches and reports as a failure.
     */
    public void applyDrawData(String jsonStr) throws JSONException {

        JSONObject json = new JSONObject(jsonStr);
        String protocol = "tcp";
        if (json.has("data_protocol")) {
            protocol = json.getString("data_protocol");
        }
        JSONArray modelsJson = json.getJSONArray("data");
        for (int i = 0; i < modelsJson.length(); i++) {
            JSONObject modelJson = modelsJson.getJSONObject(i);
            if ("tcp".equals(protocol)) {
                WhiteBoardPlaybackFragment.DrawModel model = playbackFragment.new DrawModel();
                model.setIndex(i);
                model.setCanvasId(1);
                model.initWithJSONObject(modelJson);
                playbackFragment.addModel(model);
            } else {
                handleUdpMessage(modelJson);
            }
        }
    }

    /**
     * Each element carries a timestamp and value.action. A "message" action holds split packets
     * that are regrouped into whole messages, and a "ready" action carries the canvas size. Any
     * other action adds nothing. Exceptions are logged and swallowed, so one bad element is
     * skipped without stopping the rest of the loop in applyDrawData.
     */
    public void handleUdpMessage(JSONObject jsonObject) {
        try {
            long timestamp = jsonObject.getLong("timestamp");

            JSONObject value = jsonObject.getJSONObject("value");

            String action = value.getString("action");

            // message_id is optional and defaults to 0.
            int messageId = 0;
            if (value.has("message_id")) {
                messageId = value.getInt("message_id");
            }
            if ("message".equals(action)) {//video udp 消息
                // Groups are keyed by begin_id. beginIds records the order in which each group was
                // first seen, so merged messages are added in arrival order, which the HashMap
                // alone would not keep.
                HashMap<Integer, WhiteBoardMessageOperator.SplitMessageGroup> splitMsgGroups = new HashMap<Integer, WhiteBoardMessageOperator.SplitMessageGroup>();
                List<Integer> beginIds = new ArrayList<Integer>();

                JSONArray udpMsgs = value.getJSONArray("message");
                for (int i = 0; i < udpMsgs.length(); ++i) {
                    JSONObject udpMsgObject = udpMsgs.getJSONObject(i);
                    WhiteBoardSocketData.WBSocketDataUdpMessage udpMsg = new WhiteBoardSocketData.WBSocketDataUdpMessage(
                            udpMsgObject.optString("sender_id"),
                            udpMsgObject.optString("message"),
                            udpMsgObject.optInt("packet_id"),
                            udpMsgObject.optInt("begin_id"),
                            udpMsgObject.optInt("end_id")
                    );
                    //上层对数据包进行判断组装
                    if (splitMsgGroups.containsKey(udpMsg.getBeginId())) {//该包是上一个消息的分包
                        // A packet whose begin_id already has a group is treated as another piece
                        // of that message.
                        WhiteBoardMessageOperator.SplitMessageGroup group = splitMsgGroups.get(udpMsg.getBeginId());
                        // Once a group reports ready, further packets with the same begin_id are
                        // dropped, so repeated packets cannot be appended to a complete group.
                        if (!(group).isReady()) {
                            group.addMessage(udpMsg);//如果组不完整 加入组内，准备接受下一个分包
                        }
                    } else {//这算是新的消息
                        ArrayList<WhiteBoardSocketData.WBSocketDataUdpMessage> msgList = new ArrayList<>();
                        msgList.add(udpMsg);

                        // A new group is opened from this packet's begin and end ids and its
                        // package count, with this packet as its first member.
                        WhiteBoardMessageOperator.SplitMessageGroup newGroup = new WhiteBoardMessageOperator.SplitMessageGroup(
                                udpMsg.begin_id,
                                udpMsg.end_id, udpMsg.getPackageCount(),
                                msgList);
                        splitMsgGroups.put(udpMsg.getBeginId(), newGroup);
                        beginIds.add(udpMsg.getBeginId());
                    }
                }

                // Only ready groups are merged. A group still missing packets when the array ends
                // produces no model. Each merged message shares the element's timestamp and
                // message id, and its index continues from the fragment's current model count, so
                // indexes stay consecutive across calls.
                for (Integer beginId : beginIds) {
                    if (splitMsgGroups.containsKey(beginId)) {
                        WhiteBoardMessageOperator.SplitMessageGroup group = splitMsgGroups.get(beginId);
                        if (group.isReady()) {
                            String infoString = group.mergeMessages();
                            WhiteBoardPlaybackFragment.DrawModel model = playbackFragment.new DrawModel();
                            model.setIndex(playbackFragment.getModelCount());
                            model.initUdpWithJsonObject(timestamp, action, messageId, infoString);
                            playbackFragment.addModel(model);
                        }
                    }
                }
            } else if ("ready".equals(action)) {//老师的ready消息

                // Sizes are read as doubles and truncated, so 1024.7 becomes 1024. A ready message
                // with either dimension missing or equal to 0 adds no model.
                int canvasWidth = 0;
                int canvasHeight = 0;

                if (value.has("canvas_width")) {
                    canvasWidth = (int) value.getDouble("canvas_width");
                }
                if (value.has("canvas_height")) {
                    canvasHeight = (int) value.getDouble("canvas_height");
                }
                if (canvasWidth != 0 && canvasHeight != 0) {
                    {
                        // A ready model gets an empty DrawModelPart as its value, canvas id 1, and
                        // the next index after the fragment's existing models.
                        WhiteBoardPlaybackFragment.DrawModel model = playbackFragment.new DrawModel();
                        model.setTimestamp(timestamp);
                        model.setValue(playbackFragment.new DrawModelPart());
                        model.setIndex(playbackFragment.getModelCount());
                        model.setCanvasId(1);
                        model.initSize(canvasWidth, canvasHeight);
                        playbackFragment.addModel(model);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logVerbose("INIT INFO UDP JSON ERROR", e.toString());
        }

    }


    /**
     * Shows a loading dialog, then routes both callbacks to onPlaybackInfoLoaded, with null
     * standing for a request error.
     */
    public void fetchPlaybackInfo() {
        showProgressDialog(getResources().getString(R.string.mytraing_loading));
        PayRequester
                .getInstance()
                .getAudioVideoInfo(this.tutorRecordId, new ResponseListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        WhiteBoardPlaybackActivity.this.onPlaybackInfoLoaded(null);
                    }

                    @Override
                    public void onResponse(String jsonLoaded) {
                        WhiteBoardPlaybackActivity.this.onPlaybackInfoLoaded(jsonLoaded);
                    }
                });
    }

    private void onPlaybackInfoLoaded(String json) {
        // dismissProgress runs before the destroyed check so the loading dialog is closed on every
        // path.
        dismissProgress();
        if (isDestroyed()) {
            return;
        }
        // Status 0 with both URLs starts playback unless the activity is finishing. Status 0 with
        // a URL missing, any status other than 0 or 222, and a null or empty reply all show the
        // load-failed dialog.
        if (!TextUtils.isEmpty(json)) {
            playbackInfo = new PlaybackInfo();
            playbackInfo.parseResponse(json);
            if (playbackInfo.getStatus() == 0) {
                if (TextUtils.isEmpty(playbackInfo.getAudioUrl()) | TextUtils.isEmpty(playbackInfo.getJsonUrl())) {
                    showLoadFailedDialog();
                } else {
                    Logger.logVerbose("info json url", playbackInfo.getJsonUrl());
                    Logger.logVerbose("info audio url", playbackInfo.getAudioUrl());
                    if (!isFinishing()) {
                        startPlayback();
                    }
                }
            }else if(playbackInfo.getStatus()==222){
                showOldVersionDialog();
            } else {
                showLoadFailedDialog();
            }
        } else {
            showLoadFailedDialog();
        }
    }

    /**
     * Written by the download thread in startPlayback and read later by the posted task. A null
     * value means fetchUrl returned nothing.
     */
    String infoJson;

    /**
     * Works in two stages. A worker thread fetches the drawing JSON and posts the task to a
     * Handler bound to the looper of the calling thread. That task passes the audio URL and start
     * offset to the fragment, parses the drawing data on a second thread, and reports the result
     * back through runOnUiThread.
     */
    public void startPlayback() {
        showProgressDialog(getResources().getString(R.string.mytraing_loading));
        final Handler handler = new Handler();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // A null download and an empty string both end in the load-failed dialog.
                if (WhiteBoardPlaybackActivity.this.infoJson != null) {
                    if (!TextUtils.isEmpty(WhiteBoardPlaybackActivity.this.infoJson)) {
                        playbackFragment.setAudioUrl(playbackInfo.getAudioUrl());
                        // The audio timespan becomes the fragment's start time, which is 0 when
                        // the reply omitted it.
                        playbackFragment.setStartTime(playbackInfo.getAudioTimespan());
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    applyDrawData(WhiteBoardPlaybackActivity.this.infoJson);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playbackFragment.onLoadSuccess();
                                        }
                                    });

                                } catch (final Exception e) {
                                    // Any exception from parsing is logged, then the dialog is
                                    // shown and the fragment is told of the failure. Models added
                                    // before the exception stay in the fragment.
                                    Logger.logVerbose("Json Error", "Json Error! " + e);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoadFailedDialog();
                                            playbackFragment.onLoadFailed();
                                        }
                                    });
                                }
                            }
                        }.start();
                    } else {
                        showLoadFailedDialog();
                    }
                } else {
                    showLoadFailedDialog();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                // fetchUrl runs synchronously on this worker thread. Its result is stored in the
                // field before the task is posted, so the task sees it.
                infoJson = ConnectionManager.getInstance().fetchUrl(playbackInfo.getJsonUrl());
                handler.post(task);
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the fragment's performBack. Because the field is assigned at
        // construction, the default behaviour runs only if a subclass sets it to null.
        if (playbackFragment != null) {
            playbackFragment.performBack();
        } else {
            super.onBackPressed();
        }
    }
}
