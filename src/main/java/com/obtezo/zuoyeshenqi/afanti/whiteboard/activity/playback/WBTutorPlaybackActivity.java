/*
 * Full-screen activity that replays a recorded whiteboard session. onCreate reads the record id,
 * shows a looping loading animation, attaches the playback fragment and requests playback info,
 * which is parsed into PlaybackInfo. On status 0 with both URLs, startPlayback downloads the draw
 * JSON on a worker thread and hands it back through a Handler. A second worker thread then parses
 * it into DrawModels for the fragment before play starts on the UI thread. Failures and status 222
 * end in a dialog whose button finishes the activity, while startTimestamp, hasLeft, the two
 * online flags and legacyFormat carry state across handleUdpMessage calls to decide when the
 * session start offset is fixed.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.playback;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.service.WBMessageOperator;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlertDialogBuilder;
import unnamed.ResponseCallback;
import unnamed.CourseApi;
import unnamed.LogUtil;
import unnamed.UrlResolver;

public class WBTutorPlaybackActivity extends BackActionBarActivity {

    /**
     * Record id from the intent extra, or 0 when the extra is absent.
     */
    private int tutorRecordId;
    /**
     * Raw draw-data JSON written by the download thread in startPlayback and read only after the
     * Handler post that follows it.
     */
    private String jsonContent;
    /**
     * Set only when a non-empty info response arrives. handleUdpMessage reads its audio timespan,
     * so draw parsing must come after onPlaybackInfoLoaded.
     */
    private PlaybackInfo playbackInfo;
    /**
     * Assigned at construction; addPlaybackFragment overrides may replace it before it is
     * attached.
     */
    protected WBTutorPlaybackFragment playbackFragment = new WBTutorPlaybackFragment();
    private RelativeLayout loadingLayout;
    private ImageView loadingImage;
    /**
     * Timestamp of the ready event that fixed the start offset. 0 means not fixed yet, and once it
     * is set, ready and leave events no longer change presence state.
     */
    private int startTimestamp;
    private boolean teacherOnline;
    private boolean studentOnline;
    /**
     * Set by the first leave event seen before the start is fixed. From then on, outside legacy
     * format, the start waits for both roles to be ready.
     */
    private boolean hasLeft;
    /**
     * Stays true unless the info response reports a version above 1. In legacy format the first
     * teacher or student ready fixes the start even after a leave.
     */
    private boolean legacyFormat = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to precede setting the content, so the window setup comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        hideActionBar();
        // The id must be read before loadPlaybackInfo sends it, and the loading views are looked
        // up only after super.onCreate.
        readRecordId();
        initLoadingViews();
        addPlaybackFragment();
        loadPlaybackInfo();
    }

    @Override
    protected boolean isCheckScreen() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_white_board;
    }

    private void initLoadingViews() {
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        loadingImage = (ImageView) findViewById(R.id.loading);
        showLoading();
    }


    /**
     * Replaces whatever is in wb_layout with playbackFragment and pushes it on the back stack.
     * commitAllowingStateLoss lets the commit go ahead even if state was already saved.
     */
    protected void addPlaybackFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.wb_layout, playbackFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * A missing extra yields 0, which is still sent with the info request.
     */
    public void readRecordId() {
        tutorRecordId = getIntent().getIntExtra("tutor_record_id", 0);
    }

    /**
     * The only button dismisses the dialog and finishes the activity, and cancelable is turned
     * off.
     */
    private void showUnsupportedVersionDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(WBTutorPlaybackActivity.this);
        builder.setTitle((CharSequence) "播放失败");
        builder.setMessage("当前版本不支持回放该视频，请更新至最新版本。");
        builder.setPositiveButton("确定", new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setCancelable(false).show();
    }

    /**
     * Hides the loading animation first. The isDestroyed check skips showing a dialog once the
     * activity is gone, since this is reached from asynchronous callbacks.
     */
    private void showLoadFailedDialog() {
        hideLoading();
        AlertDialogBuilder builder = new AlertDialogBuilder(WBTutorPlaybackActivity.this);
        builder.setTitle((CharSequence) "播放失败");
        builder.setMessage("回放视频加载失败");
        builder.setPositiveButton("确定", new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                finish();
            }
        });
        if(!isDestroyed()) {
            builder.setCancelable(false).show();
        }
    }

    /**
     * Shown for info status 222. Otherwise it behaves like showLoadFailedDialog.
     */
    private void showOldVersionDialog() {
        hideLoading();
        AlertDialogBuilder builder = new AlertDialogBuilder(WBTutorPlaybackActivity.this);
        builder.setTitle((CharSequence) "播放失败");
        builder.setMessage("您的版本太旧，不兼容本视频格式。请更新最新版后使用");
        builder.setPositiveButton("确定", new AlertDialogBuilder.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                finish();
            }
        });
        if(!isDestroyed()) {
            builder.setCancelable(false).show();
        }
    }

    /**
     * Runs on a worker thread from startPlayback. data_protocol defaults to tcp: for tcp each
     * entry of data becomes a DrawModel with index i on canvas 1, while any other protocol sends
     * each entry through handleUdpMessage. A missing data array throws, which startPlayback turns
     * into the failure dialog.
     */
    public void parseDrawData(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        String protocol = "tcp";
        if (jsonObject.has("data_protocol")) {
            protocol = jsonObject.getString("data_protocol");
        }

        JSONArray data = jsonObject.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            if ("tcp".equals(protocol)) {
                WBTutorPlaybackFragment.DrawModel drawModel = playbackFragment.new DrawModel();
                drawModel.setIndex(i);
                drawModel.setCanvasId(1);
                drawModel.initWithJSONObject(item);
                playbackFragment.addDrawModel(drawModel);
            } else {
                handleUdpMessage(item);
            }
        }

    }

    /**
     * Handles one recorded event. Message events reassemble packets into DrawModels, ready events
     * may fix the start offset and add a canvas-size model, and leave events update presence. Any
     * exception is logged, and only that event is dropped.
     */
    public void handleUdpMessage(JSONObject object) {
        try {
            long timestamp = object.getLong("timestamp");
            JSONObject value = object.getJSONObject("value");
            String action = value.getString("action");
            // messageId stays 0 when the event has none.
            int messageId = 0;
            if (value.has("message_id")) {
                messageId = value.getInt("message_id");
            }
            if ("message".equals(action)) {
                // Reassemble split packets by their begin id, keeping first-seen order
                HashMap<Integer, WBMessageOperator.SplitMessage> splitMessages = new HashMap<>();
                List<Integer> orderList = new ArrayList<>();
                JSONArray array = value.getJSONArray("message");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject messageObject = array.getJSONObject(i);
                    WBProtocolData.WBSocketDataUdpMessage udpMessage = new WBProtocolData.WBSocketDataUdpMessage(
                            messageObject.optString("sender_id"),
                            messageObject.optString("message"),
                            messageObject.optInt("packet_id"),
                            messageObject.optInt("begin_id"),
                            messageObject.optInt("end_id")
                    );
                    // A packet whose begin id was already seen is appended until that group
                    // reports complete. Packets arriving after completion are ignored.
                    if (splitMessages.containsKey(udpMessage.getBeginId())) {
                        WBMessageOperator.SplitMessage splitMessage = splitMessages.get(udpMessage.getBeginId());
                        if (!splitMessage.isComplete()) {
                            splitMessage.addMessage(udpMessage);
                        }
                    } else {
                        ArrayList<WBProtocolData.WBSocketDataUdpMessage> messages = new ArrayList<>();
                        messages.add(udpMessage);
                        // The group's expected packet count comes from the first packet seen for
                        // that begin id.
                        WBMessageOperator.SplitMessage split = new WBMessageOperator.SplitMessage(udpMessage.begin_id, udpMessage.end_id, udpMessage.getPackageCount(), messages);
                        splitMessages.put(udpMessage.getBeginId(), split);
                        orderList.add(udpMessage.getBeginId());
                    }
                }
                // Groups are emitted in order of first appearance, and incomplete ones are
                // dropped. Each complete group gets the current model count as its index and
                // shares this event's timestamp and messageId.
                for (Integer begin_id : orderList) {
                    if (splitMessages.containsKey(begin_id)) {
                        WBMessageOperator.SplitMessage splitMessage = splitMessages.get(begin_id);
                        if (splitMessage.isComplete()) {
                            String message = splitMessage.getContent();
                            WBTutorPlaybackFragment.DrawModel drawModel = playbackFragment.new DrawModel();
                            drawModel.setIndex(playbackFragment.getModelCount());
                            drawModel.initUdpWithJsonObject(timestamp, action, messageId, message);
                            playbackFragment.addDrawModel(drawModel);
                        }
                    }
                }
            } else if ("ready".equals(action)) {
                // The start is fixed only once, and only by a ready event whose role is TEACHER or
                // STUDENT, ignoring case.
                if (startTimestamp == 0 && value.has("role")) {
                    String role = value.optString("role");
                    if (!TextUtils.isEmpty(role) && (role.equalsIgnoreCase("TEACHER") || role.equalsIgnoreCase("STUDENT"))) {
                        // Before any leave, or in legacy format, the first qualifying ready fixes
                        // the start. Example: a ready at 5000 with an audio timespan of 1200 gives
                        // offset 3800.
                        if (!hasLeft || legacyFormat) {
                            startTimestamp = object.optInt("timestamp");
                            int startValue = (int) (startTimestamp - playbackInfo.getAudioTimespan());
                            playbackFragment.setStartOffset(startValue);
                        } else {
                            // After a leave outside legacy format, the start waits until both the
                            // teacher and the student have reported ready.
                            if (role.equalsIgnoreCase("TEACHER")) {
                                teacherOnline = true;
                            }
                            if (role.equalsIgnoreCase("STUDENT")) {
                                studentOnline = true;
                            }
                            if (teacherOnline && studentOnline && startTimestamp == 0) {
                                startTimestamp = object.optInt("timestamp");
                                int startValue = (int) (startTimestamp - playbackInfo.getAudioTimespan());
                                playbackFragment.setStartOffset(startValue);
                            }

                        }
                    }
                }

                // Apart from the start logic, any ready with both a non-zero canvas width and a
                // non-zero height adds a size model at this event's timestamp. Sizes are truncated
                // from doubles.
                int width = 0;
                int height = 0;
                if (value.has("canvas_width")) {
                    width = (int) value.getDouble("canvas_width");
                }
                if (value.has("canvas_height")) {
                    height = (int) value.getDouble("canvas_height");
                }
                if(width != 0 && height != 0){
                    WBTutorPlaybackFragment.DrawModel drawModel = playbackFragment.new DrawModel();
                    drawModel.setTimestamp(timestamp);
                    drawModel.setValue(playbackFragment.new DrawModelPart());
                    drawModel.setIndex(playbackFragment.getModelCount());
                    drawModel.setCanvasId(1);
                    drawModel.initSize(width, height);
                    playbackFragment.addDrawModel(drawModel);
                }
            } else if ("leave".equals(action)) {
                // Presence is tracked only until the start is fixed. Any non-empty role sets
                // hasLeft, but only TEACHER or STUDENT clears an online flag.
                if (startTimestamp == 0 && value.has("role")) {
                    String role = value.optString("role");
                    if (!TextUtils.isEmpty(role)) {

                        if (!hasLeft) {
                            hasLeft = true;
                        }
                        if (role.equalsIgnoreCase("TEACHER")) {
                            teacherOnline = false;
                        }
                        if (role.equalsIgnoreCase("STUDENT")) {
                            studentOnline = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.log("INIT INFO UDP JSON ERROR", e.toString());
        }
    }

    /**
     * Errors are turned into a null response, so onPlaybackInfoLoaded shows the load-failed dialog
     * for them.
     */
    public void loadPlaybackInfo() {
        CourseApi.getInstance().requestPlaybackInfo(tutorRecordId, new ResponseCallback<String>() {
            @Override
            public void onError(VolleyError volleyError) {
                onPlaybackInfoLoaded(null);
            }

            @Override
            public void onSuccess(String response) {
                onPlaybackInfoLoaded(response);
            }
        });
    }

    /**
     * Does nothing once the activity is destroyed. Status 0 needs both the audio URL and the JSON
     * URL to start, and 222 means the app version is too old. An empty response, or any other
     * status including the default -1 when none was sent, shows the load-failed dialog.
     */
    private void onPlaybackInfoLoaded(String response) {
        if(!isDestroyed()) {
            if (!TextUtils.isEmpty(response)) {
                playbackInfo = new PlaybackInfo();
                playbackInfo.parseJson(response);
                if (playbackInfo.getStatus() == 0) {
                    if (!TextUtils.isEmpty(playbackInfo.getAudioUrl()) && !TextUtils.isEmpty(playbackInfo.getJsonUrl())) {
                        LogUtil.log("info json url", playbackInfo.getJsonUrl());
                        LogUtil.log("info audio url", playbackInfo.getAudioUrl());
                        // Skips the download when the activity is already closing.
                        if (!isFinishing()) {
                            startPlayback();
                        }
                    } else {
                        showLoadFailedDialog();
                    }
                } else if (playbackInfo.getStatus() == 222) {
                    showOldVersionDialog();
                } else {
                    showLoadFailedDialog();
                }
            } else {
                showLoadFailedDialog();
            }
        }

    }

    /**
     * Runs in two stages. A worker thread downloads the draw JSON, then the Handler, bound to the
     * looper of the thread calling this method, runs task. task sets up the fragment's audio and
     * parses on another worker thread before posting startPlay to the UI thread.
     */
    public void startPlayback() {
        final Handler handler = new Handler();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // A null or empty download counts as a load failure.
                if (!TextUtils.isEmpty(jsonContent)) {
                    // Loading is hidden before parsing runs, so the fragment shows while models
                    // are still being added.
                    hideLoading();
                    playbackFragment.setAudioUrl(playbackInfo.getAudioUrl());
                    playbackFragment.setAudioTimespan(playbackInfo.getAudioTimespan());
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // addDrawModel is called from this worker thread. startPlay is
                                // posted only after every model has been added.
                                parseDrawData(jsonContent);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playbackFragment.startPlay();
                                    }
                                });
                            } catch (Exception e) {
                                LogUtil.log("Json Error", "Json Error! " + e);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On a parse failure, both the dialog and the fragment's
                                        // failure handling run on the UI thread.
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

            }
        };
        new Thread() {
            @Override
            public void run() {
                // Blocking fetch off the calling thread. The field is written before handler.post,
                // so task sees the result.
                jsonContent = UrlResolver.getInstance().fetchContent(playbackInfo.getJsonUrl());
                handler.post(task);
            }
        }.start();

    }

    @Override
    public void onBackPressed() {
        // Back is handed entirely to the fragment. The super call runs only if the field has been
        // set to null.
        if (null != playbackFragment) {
            playbackFragment.handleBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The cast expects load_video_loading to be an AnimationDrawable.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage.setImageResource(R.drawable.load_video_loading);
        ((AnimationDrawable) loadingImage.getDrawable()).start();
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        ((AnimationDrawable) loadingImage.getDrawable()).stop();
    }

    /**
     * Inner, non-static class, so parseJson can clear the activity's legacyFormat flag. status
     * starts at -1, so a response without a status counts as a failure in onPlaybackInfoLoaded.
     */
    public class PlaybackInfo {
        int status = -1;
        String msg;
        private String jsonUrl;
        private String audioUrl;
        private long audioTimespan;
        private int version;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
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

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public void setAudioTimespan(long audioTimespan) {
            this.audioTimespan = audioTimespan;
        }

        /**
         * Expects a JSON array: element 0 holds status and msg, and element 1 holds the URLs, the
         * audio timespan and the version. Absent keys keep their defaults. If the text is not an
         * array, the error is printed and status stays -1.
         */
        public void parseJson(String json) {
            if (json != null) {
                try {
                    JSONArray array = new JSONArray(json);
                    if (array != null && array.length() > 0) {
                        JSONObject object = array.optJSONObject(0);
                        if (object != null) {
                            if (object.has("status")) {
                                status = object.optInt("status");
                            }
                            if (object.has("msg")) {
                                msg = object.optString("msg");
                            }
                        }
                        object = array.optJSONObject(1);
                        if (object != null) {
                            if (object.has("json_url")) {
                                jsonUrl = object.optString("json_url");
                            }
                            if (object.has("audio_url")) {
                                audioUrl = object.optString("audio_url");
                            }
                            if (object.has("audio_timespan")) {
                                audioTimespan = object.optLong("audio_timespan");
                            }
                            if(object.has("version")){
                                version = object.optInt("version");
                                if(version > 1){
                                    legacyFormat = false;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
