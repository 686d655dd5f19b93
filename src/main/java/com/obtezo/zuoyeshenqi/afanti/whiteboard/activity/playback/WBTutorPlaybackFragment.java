/*
 * Replays a recorded whiteboard lesson in step with its audio track. The caller parses each
 * drawing event into a DrawModel with initWithJSONObject or initUdpWithJsonObject and then passes
 * it to addModel. Parsing scales coordinates, groups the event by canvas in canvases and records
 * canvas switches in canvasChanges. Once the MediaPlayer is prepared, audioPositionRunnable polls
 * the audio position every 100 ms and hands each event whose playback time has passed to
 * messageHandler, which draws on the line, image and text views. Seeking starts a PlaybackThread
 * that rebuilds the board at the chosen position. setStartTime must come before the first size
 * event is parsed, and setAudioUrl after onViewCreated has created the player.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard.activity.playback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.core.protocol.WBProtocolData;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.CourseBgView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.CourseWhiteBoardView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.WhiteBoardImageView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.widget.WhiteBoardTextView;
import com.obtezo.zuoyeshenqi.afanti.widget.MySeekBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AvatarLoader;
import unnamed.NetworkUtil;
import unnamed.LogUtil;
import unnamed.ToastUtil;
import unnamed.BaseFragment;
import unnamed.CanvasUtil;
import unnamed.JsonParser;

/**
 * Playback state is spread over shared fields: playIndex, currentCanvasId, currentModel and
 * timeOffset. The UI thread, the audio poll and PlaybackThread all read and write these fields.
 */
public class WBTutorPlaybackFragment extends BaseFragment implements View.OnClickListener {
    /**
     * These are the message codes for messageHandler. The draw codes carry a DrawModel in the
     * Bundle under "message", and the clear and hide codes carry nothing.
     */
    public static final int MSG_DRAW_LINE = 1;
    public static final int MSG_DRAW_IMAGE = 2;
    public static final int MSG_DRAW_TEXT = 3;
    public static final int MSG_CLEAR_BOARD = 4;
    public static final int MSG_CLEAR_IMAGE = 5;
    public static final int MSG_HIDE_CONTROLS = 6;

    /**
     * CONTROLS_HIDE_DELAY is the auto-hide delay in ms after a user interaction.
     * INITIAL_HIDE_DELAY is the auto-hide delay armed once when the views are bound.
     */
    public static final int CONTROLS_HIDE_DELAY = 5000; // 5s
    public static final int INITIAL_HIDE_DELAY = 15000; // 15s

    protected CourseWhiteBoardView drawView;
    protected WhiteBoardImageView imageBoardView;
    protected WhiteBoardTextView textBoardView;

    private MySeekBar seekBar;
    private ImageView playButton;
    private TextView currentTimeView;
    protected TextView totalTimeView;
    protected LinearLayout bottomBar;
    protected ImageView backButton;
    protected CourseBgView courseBgView;
    private RelativeLayout huyanLayout;
    private RelativeLayout huyanSwitch;
    private MediaPlayer mediaPlayer;
    private NetworkReceiver networkReceiver;

    /**
     * Every parsed event, in the order the caller added them. Code that calls
     * models.get(model.getIndex()) assumes a model's index is its position in this list.
     */
    private ArrayList<DrawModel> models = new ArrayList<DrawModel>();
    /**
     * Holds the first model plus every model whose canvasId differs from the model added just
     * before it. findCanvasIdAt walks this list in time order.
     */
    private ArrayList<DrawModel> canvasChanges = new ArrayList<DrawModel>();
    /**
     * Stays -1 until the first model is parsed. After that it holds the canvas currently drawn, so
     * playModelsAt can spot a switch.
     */
    private int currentCanvasId = -1;
    /**
     * The canvas that findCanvasIdAt assumes before the first recorded switch. It keeps the value
     * 1 unless addToCanvas sees a first model on another canvas.
     */
    private int initialCanvasId = 1;

    /**
     * Maps a canvas id to its CanvasRecord. An entry is created the first time a model on that
     * canvas is parsed.
     */
    private HashMap<Integer, CanvasRecord> canvases = new HashMap<Integer, CanvasRecord>();

    /**
     * Index into models of the next event for the audio poll to consider. Error, completion,
     * replay and seek paths reset it.
     */
    private int playIndex;
    /**
     * The first size model parsed. Its timestamp is the time origin for toPlaybackTime, so no
     * timing method may run while it is null.
     */
    protected DrawModel currentModel;
    private String audioUrl;
    /**
     * Factor applied to coordinates as each event is parsed. onViewCreated sets it from 3840x2160,
     * and each size event recomputes it, so an event is scaled by whatever value was current when
     * it was parsed.
     */
    private float scale = 1.0F;
    private int durationMs = 0;
    private int durationSeconds = 0;
    protected long startTimeMillis;
    /**
     * Seek target in ms requested before the audio was prepared. onPrepared applies it when it is
     * above zero.
     */
    private int pendingSeekPosition;
    private JsonParser jsonParser = new JsonParser();
    /**
     * Index of the image most recently dispatched. showImage draws a bitmap only when it belongs
     * to this index, so a slow asynchronous load of an older image cannot overwrite a newer one.
     */
    private int pendingImageIndex = -1;
    private JsonLoadStatus jsonLoadStatus = JsonLoadStatus.LOADING; // json中数据下载状态
    private AudioStatus audioStatus = AudioStatus.IDIE; // 音频播放状态
    /**
     * 控件是否显示
     */
    private boolean controlsVisible = true;

    /**
     * True while the user drags the seek bar. It lets updateProgress move the bar even though the
     * audio is paused.
     */
    private boolean seekTracking = false;
    protected Activity activity;
    /**
     * Added to every timestamp difference in toPlaybackTime. The first size model sets it from
     * startTimeMillis; it stays 0 when no start time was given.
     */
    private long timeOffset = 0;
    private boolean initialized = false; // 只有第一次尺寸消息决定回放的起始模型

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it. The
     * delayed PlaybackThread restarts and the network re-check go through it.
     */
    Handler uiHandler = new Handler();

    /**
     * The rebuild thread currently running, if any. It is stopped with setRunning(false) and
     * replaced whenever a new seek position arrives.
     */
    private PlaybackThread playbackThread;
    /**
     * 教学画板状态处理handler
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Each draw case unpacks the DrawModel that dispatchModel serialised into the
                // Bundle. Any exception from drawing is printed and dropped, so one bad event does
                // not stop the handler.
                switch (msg.what) {
                    case MSG_DRAW_LINE: {
                        DrawModel model = (DrawModel) msg.getData().getSerializable("message");
                        showLine(model.getValue().getWbLine()); // 画线
                        break;
                    }
                    case MSG_DRAW_IMAGE: {
                        DrawModel model = (DrawModel) msg.getData().getSerializable("message");
                        showImage(model);// 画图片
                        break;
                    }
                    case MSG_DRAW_TEXT: {
                        DrawModel model = (DrawModel) msg.getData().getSerializable("message");
                        showText(model); // 文字
                        break;
                    }
                    case MSG_CLEAR_BOARD:
                        clearBoard(); //清除画板
                        break;
                    case MSG_CLEAR_IMAGE: {
                        clearImage(); //清除图片
                        break;
                    }
                    case MSG_HIDE_CONTROLS:
                        // Hides the bottom bar, back button and switch together, and records it in
                        // controlsVisible so a tap on the text view can bring them back.
                        bottomBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                        huyanSwitch.setVisibility(View.GONE);
                        controlsVisible = false;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 更新进度条handler
     */
    Handler progressHandler = new Handler();
    /**
     * Refreshes the time label and seek bar from the player once a second while a player exists.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                try {
                    // The first run happens on the thread that started it. Each later run is
                    // posted to progressHandler, and the runnable is re-posted before updating so
                    // the loop keeps going even if updateProgress throws.
                    progressHandler.postDelayed(progressRunnable, 1000);
                    updateProgress(mediaPlayer.getCurrentPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    Handler audioHandler = new Handler();
    /**
     * Polls every 100 ms and replays due events while the audio is in the START state. The loop
     * keeps re-posting itself through audioHandler until removeCallbacks cancels it.
     */
    private Runnable audioPositionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mediaPlayer != null && audioStatus == AudioStatus.START) {
                    if (currentModel != null && playIndex < models.size()) {
                        playModelsAt();
                    }
                }
                // Re-posting happens after the check, whatever the audio state, so polling resumes
                // by itself once playback starts again.
                audioHandler.postDelayed(audioPositionRunnable, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dispatches at most one due event per call, comparing playIndex's timestamp with the audio
     * position in ms. When the next event lies on another canvas, it does not draw just that
     * event. Instead it redraws the new canvas as it should look at the current position: it
     * clears the board, shows the canvas's latest image or clears the image layer, replays from
     * the canvas's last clear, and keeps only the newest version of each text block.
     */
    private void playModelsAt() {
        int playPosition = mediaPlayer.getCurrentPosition();
        DrawModel nextModel = models.get(playIndex);
        int nextModelPosition = toPlaybackTime(nextModel.getTimestamp());
        // An event whose playback time is still ahead of the audio is left for a later tick, and
        // playIndex is not advanced.
        if (nextModelPosition <= playPosition) {
            if (currentCanvasId != nextModel.getCanvasId()) {
                int newCanvasId = nextModel.getCanvasId();
                int imageIndex = findLastCanvasModelIndex(newCanvasId, playPosition);
                int lastIndex = findLastPartIndex(newCanvasId, playPosition);
                messageHandler.sendEmptyMessage(MSG_CLEAR_BOARD);
                currentCanvasId = newCanvasId;
                if (imageIndex >= 0) {
                    dispatchModel(models.get(imageIndex));
                } else {
                    messageHandler.sendEmptyMessage(MSG_CLEAR_IMAGE);
                }
                CanvasRecord canvas = canvases.get(newCanvasId);
                // With no record for the canvas the method returns before playIndex++, so the same
                // event is tried again on the next tick.
                if (canvas == null) return;

                // Maps txt_id to the global index of the newest text model seen. A text block
                // edited several times is drawn once, in its latest form.
                HashMap<Integer, Integer> textTable = new HashMap<Integer, Integer>();
                // lastIndex is the part index of the last clear at or before the position. Replay
                // starts there, because nothing drawn before that clear is still on the board.
                for (int i = lastIndex; i < canvas.models.size(); i++) {
                    DrawModel model = canvas.models.get(i);
                    int modelPosition = toPlaybackTime(model.getTimestamp());
                    if (modelPosition > playPosition) {
                        break;
                    }
                    int operation = model.getValue().getMessageType();
                    // Images are skipped here because only the latest one was already dispatched
                    // above. Replaying every image would just redraw the picture several times.
                    if (operation == 2) {
                        // 图片已按最后一张单独显示
                    } else if (operation == 3) {
                        textTable.put(model.getValue().getWbText().txt_id, model.getIndex());
                    } else {
                        dispatchModel(model);
                    }
                }
                for (int modelIndex : textTable.values()) {
                    DrawModel model = models.get(modelIndex);
                    dispatchModel(model);
                }
            } else {
                dispatchModel(nextModel);
            }
            // Advances past the event just handled, including the switch case where the whole
            // canvas was rebuilt.
            playIndex++;
        }
    }

    /**
     * Returns the global index of the last image on the canvas whose playback time is at or before
     * position, or -1 if there is none. It relies on each record's images being in time order, so
     * the first later image ends the scan.
     */
    private int findLastCanvasModelIndex(int canvasId, int position) {
        int index = -1;
        if (canvases.get(canvasId) != null) {
            ArrayList<DrawModel> images = canvases.get(canvasId).images;
            for (DrawModel i : images) {
                int time = toPlaybackTime(i.getTimestamp());
                if (time <= position) {
                    index = i.getIndex();
                } else {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Returns the part index, within the canvas record, of the last clear at or before position,
     * or 0 if there is none. For example, with canvas parts line at 100, clear at 200 and line at
     * 300 (ms), position 250 gives 1. Replay then starts at the clear and stops before the line at
     * 300.
     */
    private int findLastPartIndex(int canvasId, int position) {
        int index = 0;
        if (canvases.get(canvasId) != null) {
            ArrayList<DrawModel> operations = canvases.get(canvasId).operations;
            for (DrawModel i : operations) {
                int time = toPlaybackTime(i.getTimestamp());
                if (time <= position) {
                    index = i.getPartIndex();
                } else {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Finds the canvas on screen at position by taking the last recorded canvas switch whose time
     * is not after it. If no switch is early enough, it falls back to initialCanvasId.
     */
    private int findCanvasIdAt(int position) {
        int canvasId = initialCanvasId;
        for (DrawModel model : canvasChanges) {
            int modelPosition = toPlaybackTime(model.getTimestamp());
            if (modelPosition > position) {
                break;
            } else {
                canvasId = model.getCanvasId();
            }
        }
        return canvasId;
    }

    /**
     * Converts a recorded timestamp to ms into the audio, relative to the first size model.
     * Example with startTimeMillis 0 and 13-digit timestamps: an event 1500 later than
     * currentModel maps to 1500. When currentModel's timestamp has 16 digits, the difference is
     * divided by 1000, so 2,500,000 maps to 2500. Throws if currentModel is null.
     */
    protected int toPlaybackTime(long time) {
        if (String.valueOf(currentModel.getTimestamp()).length() == 16) {
            return (int) ((timeOffset + time - currentModel.getTimestamp()) / 1000);
        } else {
            return (int) (timeOffset + time - currentModel.getTimestamp());
        }
    }

    /**
     * Drops queued draw and clear messages so a rebuild does not mix with events still waiting
     * from before the seek. MSG_HIDE_CONTROLS is left alone.
     */
    private void removePendingMessages() {
        messageHandler.removeMessages(MSG_DRAW_LINE);
        messageHandler.removeMessages(MSG_DRAW_IMAGE);
        messageHandler.removeMessages(MSG_DRAW_TEXT);
        messageHandler.removeMessages(MSG_CLEAR_BOARD);
        messageHandler.removeMessages(MSG_CLEAR_IMAGE);
    }

    /**
     * Files a freshly parsed model under its canvas. The first model fixes both currentCanvasId
     * and initialCanvasId. The switch test compares against the last entry already in models, so
     * it depends on the caller adding each model to models after parsing it.
     */
    private void addToCanvas(DrawModel model) {
        if (model != null) {
            if (currentCanvasId == -1) {
                currentCanvasId = model.getCanvasId();
                initialCanvasId = model.getCanvasId();
            }
            if (models.size() > 0) {
                DrawModel lastModel = models.get(models.size() - 1);
                if (lastModel.getCanvasId() != model.getCanvasId()) {
                    canvasChanges.add(model);
                }
            } else {
                canvasChanges.add(model);
            }
            if (canvases.containsKey(model.getCanvasId())) {
                CanvasRecord table = canvases.get(model.getCanvasId());
                addToGroup(table, model);
            } else {
                CanvasRecord table = new CanvasRecord();
                canvases.put(model.getCanvasId(), table);
                addToGroup(table, model);
            }
        }
    }

    /**
     * Per-canvas index of parsed events. models holds every event in parse order, images only
     * type-2 events, and operations only type-4 clears. The last two are what the find methods
     * search.
     */
    class CanvasRecord {
        public ArrayList<DrawModel> operations = new ArrayList<DrawModel>();
        public ArrayList<DrawModel> images = new ArrayList<DrawModel>();
        public ArrayList<DrawModel> models = new ArrayList<DrawModel>();

        private CanvasRecord() {
        }
    }

    /**
     * Records the model's position within the canvas before appending it. findLastPartIndex
     * returns that position, and the replay loops use it to index table.models.
     */
    private void addToGroup(CanvasRecord table, DrawModel model) {
        model.setPartIndex(table.models.size());
        table.models.add(model);
        if (model.getValue().getMessageType() == 2) {
            table.images.add(model);
        } else if (model.getValue().getMessageType() == 4) {
            table.operations.add(model);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity for later calls such as finish, registerReceiver and
        // getSystemService.
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wb_playback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Default scale for a 3840x2160 canvas. Size events parsed later replace it.
        scale = CanvasUtil.getScale(3840, 2160);
        bindViews(view);
        setupPlayer();
        setupListeners();
        // Bound after bindViews, so a click on the switch before this point would find huyanLayout
        // still null.
        huyanLayout = (RelativeLayout) view.findViewById(R.id.huyan_layout);
    }

    private void bindViews(View view) {
        courseBgView = (CourseBgView) view.findViewById(R.id.wb_content_layout);
        drawView = (CourseWhiteBoardView) view.findViewById(R.id.wb_draw_view);
        imageBoardView = (WhiteBoardImageView) view.findViewById(R.id.wb_image_view);
        textBoardView = (WhiteBoardTextView) view.findViewById(R.id.wb_text_view);
        seekBar = (MySeekBar) view.findViewById(R.id.loading_bar);
        playButton = (ImageView) view.findViewById(R.id.iv_play);
        currentTimeView = (TextView) view.findViewById(R.id.tv_current_time);
        totalTimeView = (TextView) view.findViewById(R.id.tv_total_time);
        bottomBar = (LinearLayout) view.findViewById(R.id.ll_bottom_bar);
        backButton = (ImageView) view.findViewById(R.id.ll_back);
        huyanSwitch = (RelativeLayout) view.findViewById(R.id.wb_playback_huyan_switch);
        huyanSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleHuyan(); // 切换护眼模式
            }
        });
        // Playback is view-only: touch drawing is disabled. The seek bar and play button stay
        // disabled until onPrepared finds the lesson data loaded.
        drawView.setTouchDrawEnable(false); // 禁止在白板上画画
        seekBar.setEnabled(false);
        playButton.setEnabled(false);
        bottomBar.setOnClickListener(this);
        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, INITIAL_HIDE_DELAY);
    }

    // 护眼开关
    public void toggleHuyan() {
        // Flips huyanLayout between visible and gone, shows a toast only when turning it on, and
        // mirrors the new state in the switch's selected flag.
        if (huyanLayout.getVisibility() == View.VISIBLE) {
            huyanLayout.setVisibility(View.GONE);
        } else {
            Toast.makeText(getActivity(), "护眼模式已开启", Toast.LENGTH_SHORT).show();
            huyanLayout.setVisibility(View.VISIBLE);
        }
        huyanSwitch.setSelected(huyanLayout.getVisibility() == View.VISIBLE);
    }

    private void setupPlayer() {
        // The player is created once per view. setAudioUrl and prepareAudio do nothing while it is
        // null.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Ignores a prepare that finishes after the activity is gone.
                if (activity == null || activity.isFinishing()) return;
                LogUtil.print("--shower--", "setOnPreparedListener");
                audioStatus = AudioStatus.PREPARE;
                durationMs = mediaPlayer.getDuration(); // 课程的总时长
                durationSeconds = durationMs / 1000;
                currentTimeView.setText("00:00");
                totalTimeView.setText(formatTime(durationSeconds));
                seekBar.setMax(durationMs);
                // Starts both polling loops. Each loop then keeps itself alive through its
                // handler.
                new Thread(progressRunnable).start();
                new Thread(audioPositionRunnable).start();
                // Audio starts while the lesson data is still loading or already loaded, but not
                // after a failed load. The controls are enabled only once the data has loaded;
                // otherwise onLoadSuccess enables them later.
                if (jsonLoadStatus == JsonLoadStatus.LOADING || jsonLoadStatus == JsonLoadStatus.LOAD_SUCCESS) {
                    startAudio();
                    if (jsonLoadStatus == JsonLoadStatus.LOAD_SUCCESS) {
                        seekBar.setEnabled(true);
                        playButton.setEnabled(true);
                    }
                }
                // Applies a seek requested before the duration was known. setPendingSeek cannot
                // seek until durationMs is set here.
                if (pendingSeekPosition > 0) {
                    seekToPending();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            private long lastToastTime = 0L;
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.print("--shower--", "OnError - Error code: " + what + " Extra code: " + extra);
                switch (what) {
                    case -1010:
                        LogUtil.print("--shower--", "MEDIA_ERROR_UNSUPPORTED");
                        break;
                    case -1007:
                        LogUtil.print("--shower--", "MEDIA_ERROR_MALFORMED");
                        break;
                    case -1004:
                        LogUtil.print("--shower--", "MEDIA_ERROR_IO");
                        break;
                    case -110:
                        LogUtil.print("--shower--", "MEDIA_ERROR_TIMED_OUT");
                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        LogUtil.print("--shower--", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        LogUtil.print("--shower--", "MEDIA_ERROR_SERVER_DIED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        LogUtil.print("--shower--", "MEDIA_ERROR_UNKNOWN");
                        break;
                    default:
                        break;
                }
                switch (extra) {
                    case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        LogUtil.print("--shower--", "MEDIA_INFO_BAD_INTERLEAVING");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        LogUtil.print("--shower--", "MEDIA_INFO_BUFFERING_END");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        LogUtil.print("--shower--", "MEDIA_INFO_METADATA_UPDATE");
                        break;
                    case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        LogUtil.print("--shower--", "MEDIA_INFO_METADATA_UPDATE");
                        break;
                    case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        LogUtil.print("--shower--", "MEDIA_INFO_NOT_SEEKABLE");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        LogUtil.print("--shower--", "MEDIA_INFO_VIDEO_RENDERING_START");
                        break;
                    case MediaPlayer.MEDIA_INFO_UNKNOWN:
                        LogUtil.print("--shower--", "MEDIA_INFO_UNKNOWN");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        LogUtil.print("--shower--", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                        break;
                    default:
                        break;
                }
                // Puts the player back to its idle state so the ERROR status lets the play button
                // re-prepare. It rewinds playIndex to the event after the time-origin model and
                // clears the board, so the drawing restarts from the beginning.
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    currentTimeView.setText("00:00");
                    playButton.setSelected(false);
                    playButton.setEnabled(true);
                    seekBar.setProgress(0);
                    seekBar.setEnabled(false);
                    if (currentModel != null) {
                        playIndex = currentModel.getIndex() + 1;
                        clearBoard();
                        clearImage();
                    }
                }
                audioStatus = AudioStatus.ERROR;
                // Shows the failure toast at most once per second, however many errors arrive.
                if (System.currentTimeMillis() - lastToastTime > 1000) {
                    lastToastTime = System.currentTimeMillis();
                    ToastUtil.show("回放播放失败，请重试");
                }
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener.
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setSelected(false);
                audioStatus = AudioStatus.COMPLETE;
                seekBar.setProgress(durationMs);
                currentTimeView.setText(formatTime(durationSeconds));
                if (currentModel != null) {
                    // The loop runs once for each remaining event and each call dispatches at most
                    // one due event, so every event left over when the audio ends is drawn.
                    for (int i = playIndex; i < models.size(); i++) {
                        playModelsAt();
                    }
                    // Leaves playIndex on the time-origin model. The play button's replay path
                    // then sets it one past that before restarting.
                    playIndex = currentModel.getIndex();
                }
            }
        });
    }

    /**
     * 设置控件监听
     */
    private void setupListeners() {
        seekBar.setOnSeekBarChangeListener(seekListener);
        playButton.setOnClickListener(this);
        textBoardView.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        private long lastUpdateTime;

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            LogUtil.print("--shower--", "onStopTrackingTouch");
            seekTracking = false;
            startAudio();
            updateProgress(seekBar.getProgress());
            seekAudio(seekBar.getProgress());
            new Thread(progressRunnable).start();
            if (currentModel != null) {
                audioHandler.removeCallbacks(audioPositionRunnable);
                if (playbackThread != null) {
                    playbackThread.setRunning(false);
                    playbackThread = null;
                }
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playbackThread = new PlaybackThread(seekBar.getProgress());
                        playbackThread.start();
                    }
                }, 500);
            }
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROLS_HIDE_DELAY);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            LogUtil.print("--shower--", "onStartTrackingTouch");
            seekTracking = true;
            pauseAudio();
            progressHandler.removeCallbacks(progressRunnable);
            lastUpdateTime = System.currentTimeMillis();
            messageHandler.removeMessages(MSG_HIDE_CONTROLS);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                LogUtil.print("--shower--", "onProgressChanged");
                long updateTime = System.currentTimeMillis();
                if (currentModel != null && (updateTime - lastUpdateTime) > 200) {
                    lastUpdateTime = updateTime;
                    audioHandler.removeCallbacks(audioPositionRunnable);
                    if (playbackThread != null) {
                        playbackThread.setRunning(false);
                        playbackThread = null;
                    }
                    playbackThread = new PlaybackThread(progress);
                    playbackThread.start();
                    updateProgress(progress);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The play button acts by audio state. After COMPLETE it resets and re-prepares from
            // the start, START pauses, PAUSE resumes, and ERROR re-prepares. In IDIE, PREPARE or
            // STOP a tap only re-arms the auto-hide.
            case R.id.iv_play: {
                if (audioStatus == AudioStatus.COMPLETE) {
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        // prepareAudio only acts from IDIE or ERROR, so the status must be set to
                        // IDIE before the call below.
                        audioStatus = AudioStatus.IDIE;
                        currentTimeView.setText("00:00");
                        seekBar.setProgress(0);
                        seekBar.setEnabled(false);
                        if (currentModel != null) {
                            playIndex = currentModel.getIndex() + 1;
                            clearBoard();
                            clearImage();
                        }
                        prepareAudio();
                        playButton.setEnabled(false);
                    }
                } else if (audioStatus == AudioStatus.START) {
                    pauseAudio();
                } else if (audioStatus == AudioStatus.PAUSE) {
                    startAudio();
                } else if (audioStatus == AudioStatus.ERROR) {
                    prepareAudio();
                    playButton.setEnabled(false);
                }
                messageHandler.removeMessages(MSG_HIDE_CONTROLS);
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROLS_HIDE_DELAY);
                break;
            }
            case R.id.wb_text_view:
                // Tapping the board toggles the controls. Showing them arms a 5 s auto-hide, and
                // hiding them cancels any hide that is still pending.
                if (!controlsVisible) {
                    controlsVisible = true;
                    backButton.setVisibility(View.VISIBLE);
                    huyanSwitch.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROLS_HIDE_DELAY);
                } else {
                    messageHandler.removeMessages(MSG_HIDE_CONTROLS);
                    controlsVisible = false;
                    backButton.setVisibility(View.GONE);
                    huyanSwitch.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
                break;
            case R.id.ll_back:
                activity.finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Resumes only if playback was running when the fragment paused; onPause keeps that
            // state. The network receiver registered here is paired with unregisterNetwork in
            // onPause.
            if (mediaPlayer != null && jsonLoadStatus == JsonLoadStatus.LOAD_SUCCESS) {
                if (audioStatus == AudioStatus.START) {
                    startAudio();
                }
            }
            registerNetwork();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mediaPlayer != null) {
                // pauseAudio sets PAUSE, so the earlier status is saved and restored to let
                // onResume tell whether it must restart the audio.
                AudioStatus temp = audioStatus;
                pauseAudio(); // 暂停播放
                audioStatus = temp; // 保留暂停前的状态，onResume时据此恢复播放
            }
            unregisterNetwork();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mediaPlayer != null) {
                // stopAudio releases and clears the player only in PREPARE, START, PAUSE or
                // COMPLETE. The second check below releases it in any other state.
                stopAudio();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Frees the view bitmaps and text blocks, and cancels both polling loops so neither
            // touches released objects.
            imageBoardView.releaseImage();
            textBoardView.clearBlocks();
            drawView.releaseBitmap();
            progressHandler.removeCallbacks(progressRunnable);
            audioHandler.removeCallbacks(audioPositionRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearImage() {
        imageBoardView.clear(); // 清除图片
    }

    public void clearBoard() {
        drawView.clearScreen(); // 清除所画的东西
        textBoardView.clear(); // 清除画的文字
    }

    /**
     * 根据画布类型设置背景
     */
    public void applyCanvasType(int type) {
        // Type 0 means no background is given, and a repeated type changes nothing. Types 1 and 3
        // set a solid colour, and types 2 and 4 set a drawable fill. Any other value is stored but
        // leaves the background as it was.
        if (type == 0 || type == courseBgView.getCanvasType()) {
            return;
        }
        courseBgView.setCanvasType(type);
        switch (type) {
            case 1:
                courseBgView.setColorBackground("#FFFFFF");
                break;
            case 2:
                courseBgView.setFillingBackground(getResources().getDrawable(R.drawable.wb_course_balckboard_bg));
                break;
            case 3:
                courseBgView.setColorBackground("#3D4250");
                break;
            case 4:
                courseBgView.setFillingBackground(getResources().getDrawable(R.drawable.wb_course_caogao_bg));
                break;
        }
    }

    /**
     * 添加新文字
     */
    public void showText(DrawModel model) {
        if (textBoardView != null) textBoardView.addText(model.getValue().getWbText()); // 文字
    }

    /**
     * 绘制线条
     */
    public void showLine(WBProtocolData.WBMessageLineDetail detail) {
        if (drawView != null) drawView.drawDetail(detail); // 画线
    }

    /**
     * 显示图片
     */
    public void showImage(final DrawModel model) {
        // Shows an image event. It first tries a bitmap already in AvatarLoader's file cache. An
        // event with an empty url is set with a null bitmap. Otherwise the bitmap is loaded
        // asynchronously through ImageLoader. In each path the bitmap is drawn only if this event
        // is still the latest dispatched image.
        if (imageBoardView != null) {
            final WBProtocolData.WBMessageImageDetail imageDetail = model.getValue().getWbImage();
            String url = AvatarLoader.getCachedFilePath(imageDetail.url, (ImageSize) null);
            if (!TextUtils.isEmpty(url)) {
                Bitmap bitmap = AvatarLoader.decodeBitmap(url);
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (pendingImageIndex == -1 || pendingImageIndex == model.getIndex()) {
                        imageBoardView.setImage(imageDetail, bitmap); // 填充图片
                    }
                    // Returns even when a newer image has been dispatched since, so a stale image
                    // does not trigger a network load.
                    return;
                }
            }
            if (TextUtils.isEmpty(imageDetail.url)) {
                imageBoardView.setImage(imageDetail, null); // 填充图片
            } else {
                // 从缓存中获取
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.NONE)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // Load failures and cancellations are ignored, and the image layer keeps what it
                // showed before.
                ImageLoader.getInstance().loadImage(imageDetail.url, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        if (pendingImageIndex == -1 || pendingImageIndex == model.getIndex()) {
                            imageBoardView.setImage(imageDetail, loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        }
    }

    @Override
    public void close() {
        activity.finish();
    }

    /**
     * Routes one event to messageHandler by message type: 1 line, 2 image, 3 text and 4 clear. Any
     * other type only applies the background. A change of canvas type is applied on the UI thread
     * first, because this method also runs on the PlaybackThread.
     */
    private void dispatchModel(final DrawModel model) {
        if (model.getCanvasType() != 0 && model.getCanvasType() != courseBgView.getCanvasType()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyCanvasType(model.getCanvasType());
                }
            });
        }
        if (model == null || model.getValue() == null) {
            return;
        }
        if (model.getValue().getMessageType() == 1) { // 画线
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putSerializable("message", model);
            msg.setData(bundle);
            msg.what = MSG_DRAW_LINE;
            messageHandler.sendMessage(msg);
        } else if (model.getValue().getMessageType() == 3) { // 显示文字
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putSerializable("message", model);
            msg.setData(bundle);
            msg.what = MSG_DRAW_TEXT;
            messageHandler.sendMessage(msg);
        } else if (model.getValue().getMessageType() == 2) { // 显示图片
            // Set before the message is queued, so any image load still in flight for an older
            // index is discarded when it completes.
            pendingImageIndex = model.getIndex();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putSerializable("message", model);
            msg.setData(bundle);
            msg.what = MSG_DRAW_IMAGE;
            messageHandler.sendMessage(msg);
        } else if (model.getValue().getMessageType() == 4) { // 清空画板
            messageHandler.sendEmptyMessage(MSG_CLEAR_BOARD);
        }
    }

    /**
     * The payload of one event. messageType is 1 line, 2 image, 3 text or 4 clear, and it stays 0
     * for events the parser does not turn into a drawing. Only the detail matching the type is
     * filled.
     */
    public class DrawModelPart implements Serializable {
        private int messageType;
        private WBProtocolData.WBMessageLineDetail wbLine;
        private WBProtocolData.WBMessageImageDetail wbImage;
        private WBProtocolData.WBMessageTextDetail wbText;
        private int messageId;
        private String action;

        public int getMessageType() {
            return messageType;
        }

        public void setMessageType(int messageType) {
            this.messageType = messageType;
        }

        public WBProtocolData.WBMessageImageDetail getWbImage() {
            return wbImage;
        }

        public void setWbImage(WBProtocolData.WBMessageImageDetail wbImage) {
            this.wbImage = wbImage;
        }

        public WBProtocolData.WBMessageTextDetail getWbText() {
            return wbText;
        }

        public void setWbText(WBProtocolData.WBMessageTextDetail wbText) {
            this.wbText = wbText;
        }

        public WBProtocolData.WBMessageLineDetail getWbLine() {
            return wbLine;
        }

        public void setWbLine(WBProtocolData.WBMessageLineDetail wbLine) {
            this.wbLine = wbLine;
        }

        public int getMessageId() {
            return messageId;
        }

        public void setMessageId(int messageId) {
            this.messageId = messageId;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }

    /**
     * One recorded event. index is expected to equal its position in models, partIndex is its
     * position within its canvas record, and timestamp is the raw recorded time that
     * toPlaybackTime converts.
     */
    public class DrawModel implements Serializable {
        private int index;
        private int partIndex;
        private int canvasId;
        private int canvasType;
        private long timestamp;
        private DrawModelPart value;

        public int getPartIndex() {
            return partIndex;
        }

        public void setPartIndex(int partIndex) {
            this.partIndex = partIndex;
        }

        public int getCanvasId() {
            return canvasId;
        }

        public void setCanvasId(int canvasId) {
            // Canvas id 0, which is also what a missing canvas_id parses to, is treated as canvas
            // 1.
            if (canvasId == 0) {
                canvasId = 1;
            }
            this.canvasId = canvasId;
        }

        public int getCanvasType() {
            return canvasType;
        }

        public void setCanvasType(int canvasType) {
            this.canvasType = canvasType;
        }


        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public DrawModelPart getValue() {
            return value;
        }

        public void setValue(DrawModelPart value) {
            this.value = value;
        }


        /**
         * Parses a stroke, truncates its float points to int Points, and scales width and points
         * by the current scale. The compound assignments truncate again: x 1000 at scale 0.5
         * becomes 500, and x 3 becomes 1.
         */
        private void initLine(JSONObject object) throws JSONException {
            String line = object.getJSONObject("line").toString();
            // wb解析json
            WBProtocolData.WBMessageLineDetailTemp lineTemp = jsonParser.parse(line, WBProtocolData.WBMessageLineDetailTemp.class);
            ArrayList<Point> points = new ArrayList<>();
            if (lineTemp.points != null) {
                for (WBProtocolData.PointTemp p : lineTemp.points) {
                    points.add(new Point((int) p.x, (int) p.y));
                }
            }
            // 将点构造成一条线
            WBProtocolData.WBMessageLineDetail wbLine = new WBProtocolData.WBMessageLineDetail(points, lineTemp.color, lineTemp.width);
            wbLine.setEraser(lineTemp.eraser);
            wbLine.width *= scale;
            for (Point p : wbLine.points) {
                p.x *= scale;
                p.y *= scale;
            }
            value.setMessageType(1); // 消息类型为线条
            value.setWbLine(wbLine);

            addToCanvas(this);
        }

        private void initTxt(JSONObject object) throws JSONException {
            String text = object.getJSONObject("txt").toString();
            WBProtocolData.WBMessageTextDetail textDetail = jsonParser.parse(text, WBProtocolData.WBMessageTextDetail.class);
            // Text position, size and font size are scaled the same way as stroke points, so text
            // lines up with the strokes.
            textDetail.rect.x *= scale;
            textDetail.rect.y *= scale;
            textDetail.rect.w *= scale;
            textDetail.rect.h *= scale;
            textDetail.fontsize *= scale;
            value.setMessageType(3);
            value.setWbText(textDetail);;
            addToCanvas(this);
        }

        private void initImage(JSONObject object) throws JSONException {
            String image = object.getJSONObject("image").toString();
            // 解析json生成图片detail
            WBProtocolData.WBMessageImageDetail imageDetail = jsonParser.parse(image, WBProtocolData.WBMessageImageDetail.class);
            imageDetail.rect.x *= scale;
            imageDetail.rect.y *= scale;
            imageDetail.rect.w *= scale;
            imageDetail.rect.h *= scale;
            value.setMessageType(2);
            value.setWbImage(imageDetail);
            addToCanvas(this);
        }

        /**
         * Only operation 1 becomes a clear event and joins its canvas. Any other operation is not
         * filed under a canvas and keeps messageType 0, so dispatchModel draws nothing for it.
         */
        private void initOperation(JSONObject object) throws JSONException {
            // 清空
            if (object.getInt("operation") == 1) {
                value.setMessageType(4);
                addToCanvas(this);
            }
        }

        public void initSize(int width, int height) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // Size events update scale, which affects only the events parsed after this one.
            scale = CanvasUtil.getScale(width, height);

            // Only the first size event sets the time origin. It becomes currentModel, the audio
            // poll starts at the event after it, and a start time, if set, fixes timeOffset. For
            // 16-digit timestamps the start time is multiplied by 1000 before subtracting.
            if(!initialized) {
                initialized = true;
                playIndex = getIndex() + 1;
                currentModel = this;
                if (startTimeMillis != 0) {
                    if (String.valueOf(currentModel.getTimestamp()).length() == 16) {
                        timeOffset = startTimeMillis * 1000 - currentModel.getTimestamp();
                    } else {
                        timeOffset = startTimeMillis - currentModel.getTimestamp();
                    }
                }
            }
        }

        private void initSize(JSONObject object) throws JSONException {
            // Reads the canvas dimensions from a size message and passes width before height.
            JSONObject canvas = object.getJSONObject("canvas");
            int canvasHeight = canvas.getInt("height");
            int canvasWidth = canvas.getInt("width");
            initSize(canvasWidth, canvasHeight);
        }

        private void initModelPartWithJSONObject(JSONObject jsonObject) throws JSONException {
            // Reads the message type, canvas id and canvas type before branching. An absent
            // canvas_id becomes 0, which setCanvasId turns into 1.
            String msgType = jsonObject.getString("type");
            int canvasId = jsonObject.optInt("canvas_id");
            int canvaType = jsonObject.optInt("canvas_type");
            setCanvasId(canvasId);
            setCanvasType(canvaType);
            // Because of that mapping, only a negative canvas_id skips parsing. Unrecognised type
            // strings leave the model with messageType 0.
            if (this.canvasId > 0) {
                if (msgType.compareTo("line") == 0) { // 线
                    initLine(jsonObject);
                } else if (msgType.compareTo("txt") == 0) { // 显示文字
                    initTxt(jsonObject);
                } else if (msgType.compareTo("image") == 0) { // 显示图片
                    initImage(jsonObject);
                } else if (msgType.compareTo("operation") == 0) { // 操作相关，如clear
                    initOperation(jsonObject);
                } else if (msgType.compareTo("size") == 0) { // 画布尺寸
                    initSize(jsonObject);
                }
            }
        }

        public void initWithJSONObject(JSONObject jsonObject) {
            try {
                setTimestamp(jsonObject.getLong("timestamp"));
                value = new DrawModelPart();
                JSONObject values = jsonObject.getJSONObject("value");
                value.setAction(values.getString("action"));
                value.setMessageId(values.getInt("message_id"));
                // A "ready" action carries the canvas size directly. It passes canvas_width as
                // width and canvas_height as height, truncated to int, and skips the size step
                // when either is absent or zero.
                if ("ready".equals(value.getAction())) {
                    int height = values.has("canvas_width") ? (int)values.getDouble("canvas_width") : 0;
                    int width = values.has("canvas_height") ? (int)values.getDouble("canvas_height") : 0;
                    if (height == 0 || width == 0) {
                        return;
                    }
                    initSize(height, width);
                } else {
                    // Any other action carries the drawing message as a JSON string, which is
                    // parsed a second time here.
                    String message = values.getString("message");
                    JSONObject msg = new JSONObject(message);
                    // 看msgType，进一步字段解析
                    initModelPartWithJSONObject(msg);
                }
            } catch (JSONException e) {
                LogUtil.print("INIT INFO JSON ERROR",e.toString());
            }
        }

        /**
         * Same as initWithJSONObject for events whose timestamp, action, id and message text
         * arrive as separate values. There is no "ready" branch, so size comes only from a "size"
         * message.
         */
        public void initUdpWithJsonObject(long timestamp, String action,int messageId, String content) {
            try {
                setTimestamp(timestamp);
                value = new DrawModelPart();
                value.setAction(action);
                value.setMessageId(messageId);
                JSONObject msg = new JSONObject(content);
                // 看msgType，进一步字段解析
                initModelPartWithJSONObject(msg);
            } catch (JSONException e) {
                LogUtil.print("INIT INFO UDP JSON ERROR",e.toString());
            }
        }
    }

    /**
     * Whether the lesson events are still being parsed, were parsed, or failed. It gates autostart
     * in onPrepared and the restart in onResume.
     */
    enum JsonLoadStatus {
        LOADING,
        LOAD_SUCCESS,
        LOAD_FAILED
    }

    /**
     * The fragment's own record of the player state. Every audio call checks it before touching
     * the MediaPlayer, so it must be kept in step by hand.
     */
    enum AudioStatus {
        IDIE, // 空闲
        PREPARE, // 准备就绪
        START, // 开始
        PAUSE, // 暂停
        COMPLETE, // 完成
        STOP, // 停止
        ERROR // 出错
    }

    /**
     * 设置音频地址并准备播放
     */
    public void setAudioUrl(String url) {
        // Storing the url and preparing at once means this must run after onViewCreated has
        // created the player.
        audioUrl = url;
        prepareAudio();
    }

    /**
     * 准备播放音频
     */
    public void prepareAudio() {
        try {
            // Prepares only from IDIE or ERROR. The status is not changed here; onPrepared moves
            // it to PREPARE when the asynchronous prepare finishes.
            if (mediaPlayer != null && !TextUtils.isEmpty(audioUrl)
                    && (audioStatus == AudioStatus.IDIE || audioStatus == AudioStatus.ERROR)) {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停播放音频
     */
    public void pauseAudio() {
        // Also accepts PAUSE, so calling it twice is harmless. It clears the play button's
        // selected look.
        if (mediaPlayer != null
                && (audioStatus == AudioStatus.START || audioStatus == AudioStatus.PAUSE)) {
            mediaPlayer.pause();
            audioStatus = AudioStatus.PAUSE;
            if (playButton != null) {
                playButton.setSelected(false);
            }
        }
    }

    /**
     * 开始播放音频
     */
    public void startAudio() {
        // Starting is allowed from PREPARE, START, PAUSE or COMPLETE. In IDIE, STOP or ERROR it
        // does nothing.
        if (mediaPlayer != null
                && (audioStatus == AudioStatus.PREPARE
                || audioStatus == AudioStatus.START
                || audioStatus == AudioStatus.PAUSE
                || audioStatus == AudioStatus.COMPLETE)
                ){
            mediaPlayer.start();
            audioStatus = AudioStatus.START;
            if (playButton != null) {
                playButton.setSelected(true);
            }
        }
    }

    /**
     * 停止播放音频
     */
    public void stopAudio() {
        if (mediaPlayer != null
                && (audioStatus == AudioStatus.PREPARE || audioStatus == AudioStatus.START
                || audioStatus == AudioStatus.PAUSE || audioStatus == AudioStatus.COMPLETE)) {
            // Releases the player and clears the field. Every later audio call then returns early
            // on its null check.
            mediaPlayer.stop();
            audioStatus = AudioStatus.STOP;
            mediaPlayer.release(); // 释放MEDIAPLAYER 资源, mediaplayer将不再可用
            mediaPlayer = null;
        }
    }

    /**
     * Position is in ms, matching the seek bar's scale.
     */
    public void seekAudio(int position) {
        if (mediaPlayer != null
                && (audioStatus == AudioStatus.PREPARE || audioStatus == AudioStatus.START
                || audioStatus == AudioStatus.PAUSE || audioStatus == AudioStatus.COMPLETE)) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * On a connectivity change with no network, it waits 3 s and checks again. Only if the network
     * is still missing does it show a toast, at most once every 3 s.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        private long lastToastTime = 0L;
        @Override
        public void onReceive(Context context, Intent intent) {
            //wifi或3g网络异常
            if (!NetworkUtil.isNetworkAvailable()) {
                uiHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if(activity == null || activity.isFinishing()) return;
                        synchronized (this){
                            if (!NetworkUtil.isNetworkAvailable()){
                                if ((System.currentTimeMillis() - lastToastTime) > 3000){
                                    lastToastTime = System.currentTimeMillis();
                                    ToastUtil.show("网络异常，请检查后重试");
                                }
                            }
                        }

                    }
                }, 3000);
            }
        }
    }

    /**
     * Works out elapsed seconds from the remaining time, so a partly played second counts as
     * played. Example: durationMs 125,400 gives durationSeconds 125. Position 60,700 leaves 64
     * seconds remaining, so 61 is shown rather than 60.
     */
    private void updateProgress(int position) { // 更新播放进度
        try {
            if (mediaPlayer != null
                    && (seekTracking || audioStatus == AudioStatus.START)) {
                int remainSeconds = (durationMs - position) / 1000;
                int currentSeconds = durationSeconds - remainSeconds;
                currentTimeView.setText(formatTime(currentSeconds));
                seekBar.setProgress(position);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 设置课程开始的时间（时间戳）
     */
    public void setStartTime(long startTime) {
        // Read only when the first size event is parsed, so it must be set before that event is
        // passed to initWithJSONObject.
        this.startTimeMillis = startTime; // 录制课程的开始时间
    }

    /**
     * 向列表添加数据
     */
    public void addModel(DrawModel model){
        // Adds the model without filing it under a canvas; that happens during parsing. It must be
        // called in parse order so that canvas switches and indexes line up.
        models.add(model);
    }

    /**
     * 获取解析出来的列表数量
     */
    public int getModelCount(){
        return models.size();
    }

    /**
     * 当解析完json后回调成功
     */
    public void onLoadSuccess() {
        // If audio already started during loading, the controls are enabled here. Otherwise
        // onPrepared enables them.
        jsonLoadStatus = JsonLoadStatus.LOAD_SUCCESS;
        if (mediaPlayer != null) {
            if (audioStatus == AudioStatus.START) {
                seekBar.setEnabled(true);
                playButton.setEnabled(true);
            }
        }
        //给canvas设置宽和高
        if(LeshangxueApplication.getGlobalContext().getResources().getInteger(R.integer.internal_version) >= 559) {
            if (courseBgView != null) {
                if(CanvasUtil.canvasHeight != 0 && CanvasUtil.canvasWidth != 0) {
                    LogUtil.print("TAG", "mCanvasWidth,mCanvasHeight:"+CanvasUtil.canvasWidth+","+ CanvasUtil.canvasHeight);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) CanvasUtil.canvasWidth,
                            (int) CanvasUtil.canvasHeight);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    courseBgView.setLayoutParams(layoutParams);
                }else{
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    courseBgView.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * json解析失败回调
     */
    public void onLoadFailed() {
        // Disables seeking and play, and pauses audio that had started while the data was loading.
        jsonLoadStatus = JsonLoadStatus.LOAD_FAILED;
        seekBar.setEnabled(false);
        playButton.setEnabled(false);
        if (mediaPlayer != null) {
            if (audioStatus == AudioStatus.START) {
                pauseAudio();
            }
        }
    }

    /**
     * Rebuilds the board at startPosition on a background thread, then restarts the audio poll.
     * The running flag is checked between steps so a newer seek can abandon this rebuild.
     */
    class PlaybackThread extends Thread{
        private int startPosition;
        private boolean running = true;
        public PlaybackThread(int startPosition) {
            this.startPosition = startPosition;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
        @Override
        public void run() {
            try {
                if (running) {
                    // Works out the canvas, latest image and last clear at the target position
                    // before clearing the board. The thread then redraws the canvas as it should
                    // look at that moment.
                    int newCanvasId = findCanvasIdAt(startPosition);
                    int imageIndex = findLastCanvasModelIndex(newCanvasId, startPosition);
                    int startIndex = findLastPartIndex(newCanvasId, startPosition);
                    // Discards draws still queued from before the seek so they cannot land on top
                    // of the rebuilt board.
                    removePendingMessages();
                    messageHandler.sendEmptyMessage(MSG_CLEAR_BOARD);
                    currentCanvasId = newCanvasId;
                    if (running) {
                        if (imageIndex >= 0) {
                            dispatchModel(models.get(imageIndex));
                        } else {
                            messageHandler.sendEmptyMessage(MSG_CLEAR_IMAGE);
                        }
                    }
                    CanvasRecord canvas = canvases.get(newCanvasId);
                    // Starts playIndex at the replay's first model. The loop moves it to each
                    // model replayed, leaving it on the last one, which the restarted poll treats
                    // as its next candidate.
                    playIndex = canvas.models.get(startIndex).getIndex();

                    HashMap<Integer, Integer> textTable = new HashMap<Integer, Integer>();
                    // Replays parts up to startPosition as playModelsAt does: images are skipped
                    // in favour of the one latest image, and each text block is drawn once in its
                    // newest form.
                    for (int i = startIndex; i < canvas.models.size() && running; i++) {
                        DrawModel model = canvas.models.get(i);
                        int modelPosition = toPlaybackTime(model.getTimestamp());
                        if (modelPosition > startPosition) {
                            break;
                        }
                        playIndex = model.getIndex();
                        int operation = model.getValue().getMessageType();
                        if (operation == 2) {
                            // 图片已按最后一张单独显示
                        } else if (operation == 3) {
                            textTable.put(model.getValue().getWbText().txt_id, model.getIndex());
                        } else {
                            dispatchModel(model);
                        }
                    }
                    for (Integer index : textTable.values()) {
                        if (!running) {
                            break;
                        }
                        DrawModel model = models.get(index);
                        dispatchModel(model);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A cancelled rebuild does not restart the poll; the thread that replaced it does. An
            // exception during rebuild is printed and the poll still restarts.
            if (running) {
                new Thread(audioPositionRunnable).start();
            }
        }
    }

    private void registerNetwork() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION); // 网络
        networkReceiver = new NetworkReceiver();
        activity.registerReceiver(networkReceiver, intentFilter);
    }

    private void unregisterNetwork(){
        // Undoes registerNetwork. The two calls are paired by onResume and onPause.
        activity.unregisterReceiver(networkReceiver);
    }

    /**
     * Seeks at once if the audio is already prepared (durationMs set). Otherwise it stores the
     * target for onPrepared.
     */
    public void setPendingSeek(int millis) {
        if (durationMs != 0 && mediaPlayer != null) {
            pendingSeekPosition = millis;
            seekToPending();
        } else {
            pendingSeekPosition = millis;
        }
    }

    /**
     * Jumps playback to pendingSeekPosition. The thumb is placed by ratio, rounded to 7 decimals:
     * 30,000 of 120,000 ms gives 0.25. The player is sought, the progress loop restarted, and
     * after 100 ms a new PlaybackThread rebuilds the board at the bar's progress.
     */
    private void seekToPending() {
        // Both loops are stopped first so neither reads the old position during the jump. The
        // rebuild thread restarts the audio poll when it finishes.
        progressHandler.removeCallbacks(progressRunnable);
        audioHandler.removeCallbacks(audioPositionRunnable);
        float rate = 0.000000f;
        if(durationMs > 0)
            rate = new BigDecimal((float)pendingSeekPosition / durationMs
                    ).setScale(7, BigDecimal.ROUND_HALF_UP).floatValue();//四舍五入
        seekBar.setStartX(rate);//调整一下拉条
        mediaPlayer.seekTo(pendingSeekPosition);
        Toast.makeText(getActivity(), "已自动跳过课程准备～", Toast.LENGTH_SHORT).show();
        new Thread(progressRunnable).start();
        if (playbackThread != null) {
            playbackThread.setRunning(false); // 停止播放
            playbackThread = null;
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 重新初始化播放进程
                playbackThread = new PlaybackThread(seekBar.getProgress());
                playbackThread.start();
            }
        }, 100);
    }

    /**
     * 将时间格式化为 [时:]分:秒
     */
    private String formatTime(int seconds) {
        // The hour is shown only when non-zero, and minutes and seconds are always two digits. For
        // example, 3725 seconds gives 1:02:05 and 65 seconds gives 01:05.
        int second = seconds % 60;
        int minute = (seconds / 60) % 60;
        int hour = seconds / 3600;
        String time = "";
        if (hour > 0) {
            time += hour + ":";
        }
        if (minute < 10) {
            time += "0" + minute;
        } else {
            time += minute;
        }
        time += ":";
        if (second < 10) {
            time += "0" + second;
        } else {
            time += second;
        }
        return time;
    }
}
