/*
 * Replays a recorded whiteboard session in step with its audio track. Parsed drawing messages
 * (lines, texts, images and clear operations) are stored as DrawModel objects, indexed per canvas,
 * and drawn onto three stacked views as a MediaPlayer advances. Callers set the start time, feed
 * models through addModel and each model's init methods, then call setAudioUrl and onLoadSuccess
 * or onLoadFailed. The first model whose data reaches initSize becomes the time reference that
 * toRelativeTime measures every timestamp against. During play a 100 ms loop draws each model once
 * it is due, a seek starts a PlaybackThread that rebuilds the visible canvas from its last clear,
 * and all view changes go through messages on messageHandler.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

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

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.view.TutorWhiteBoardView;
import com.obtezo.zuoyeshenqi.afanti.view.WhiteBoardImageView;
import com.obtezo.zuoyeshenqi.afanti.view.WhiteBoardTextView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.PointTemp;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageImageDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageLineDetail;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageLineDetailTemp;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData.WBMessageTextDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CurrentNetworkState;
import unnamed.AppLog;
import unnamed.BitmapUtil;
import unnamed.ToastUtils;
import unnamed.WhiteBoardBaseFragment;
import unnamed.WhiteBoardDataManager;
import unnamed.JsonParser;

public class WhiteBoardPlaybackFragment extends WhiteBoardBaseFragment implements View.OnClickListener {
    /**
     * Message codes handled by messageHandler; dispatchModel sends the draw codes and
     * MSG_CLEAR_BOARDS, the rebuild paths also send MSG_CLEAR_IMAGE when no image is due, and
     * MSG_HIDE_BARS hides the control bars.
     */
    public static final int MSG_DRAW_LINE = 1;
    public static final int MSG_DRAW_IMAGE = 2;
    public static final int MSG_DRAW_TEXT = 3;
    public static final int MSG_CLEAR_BOARDS = 4;
    public static final int MSG_CLEAR_IMAGE = 5;
    public static final int MSG_HIDE_BARS = 6;
    /**
     * Delay after a user interaction before the header and bottom bars hide again.
     */
    public static final int HIDE_BARS_DELAY_MS = 5000;
    /**
     * Used only as the delay of the first automatic bar hide, which bindViews schedules.
     */
    public static final int LOADING_TIMEOUT_MS = 15000;

    /**
     * Every model in the order addModel received it; lookups such as models.get(imageIndex) treat
     * a model's getIndex value as its position here, so the indices the caller sets must match
     * insertion order.
     */
    private ArrayList<DrawModel> models = new ArrayList<DrawModel>();
    /**
     * Models whose canvas id differed from the last entry in models when addPart ran, in arrival
     * order; findCanvasAt scans them to learn which canvas is showing at a given time.
     */
    private ArrayList<DrawModel> canvasSwitchModels = new ArrayList<DrawModel>();
    /**
     * Canvas currently on screen; -1 until the first addPart call adopts that model's canvas, then
     * replaced whenever a rebuild switches canvas.
     */
    private int currentCanvasId = -1;
    /**
     * Canvas assumed at time zero by findCanvasAt; set from the first model passed to addPart.
     */
    private int defaultCanvasId = 1;
    /**
     * Per canvas id, the parts drawn on it plus the image and clear subsets used to find where a
     * rebuild has to start.
     */
    private HashMap<Integer, CanvasPartBuckets> canvasParts = new HashMap<Integer, CanvasPartBuckets>();
    /**
     * Factor applied to every parsed coordinate, line width and font size; recomputed whenever a
     * model reaches initSize, which affects only models parsed afterwards.
     */
    private float scale = 1.0f;

    /**
     * Audio length in milliseconds and in whole seconds, both filled in onPrepared; durationSec
     * drives the time labels.
     */
    private int durationMs = 0;
    private int durationSec = 0;
    /**
     * Parser used by the DrawModel init methods to turn message JSON into detail objects.
     */
    private JsonParser gson = new JsonParser();
    /**
     * -1 means no image has been dispatched yet, so drawImage accepts any image. -2 means the
     * image layer was cleared after the last dispatch, so drawImage accepts none.
     */
    private int pendingImageIndex = -1;

    /**
     * JSON load state; onPrepared enables the controls only once this is LOAD_SUCCESS and does not
     * start audio at all when it is LOAD_FAILED.
     */
    private JsonLoadStatus loadStatus = JsonLoadStatus.LOADING;
    /**
     * Mirror of the MediaPlayer state kept by this class; every audio method checks it before
     * calling the player, so calls that do not fit the current state are skipped.
     */
    private AudioStatus audioStatus = AudioStatus.IDIE;
    /**
     * Whether the header and bottom bars are shown; toggled by taps on the text view and cleared
     * by MSG_HIDE_BARS.
     */
    private boolean barsVisible = true;
    /**
     * True while the user drags the seek bar, so updateProgressUi keeps updating the labels
     * although the audio is paused.
     */
    private boolean tracking = false;
    /**
     * Added to every timestamp difference in toRelativeTime; computed once in initSize from
     * startTime when startTime is non-zero, otherwise it stays 0.
     */
    private long timeOffset = 0;
    protected Activity activity;

    protected LinearLayout headerBar;
    protected LinearLayout bottomBar;
    protected LinearLayout backBar;
    protected TutorWhiteBoardView drawBoardView;
    protected WhiteBoardImageView imageBoardView;
    protected WhiteBoardTextView textBoardView;
    /**
     * Reference model adopted by the first initSize call; its timestamp is time zero for
     * toRelativeTime and its index is where replay restarts after an error or a replay from the
     * end.
     */
    protected DrawModel currentModel;
    /**
     * Session start time set by setStartTime; when non-zero, the first initSize turns it into
     * timeOffset, multiplied by 1000 if the reference timestamp has 16 digits.
     */
    protected long startTime;
    protected TextView remainingTimeView;

    private RelativeLayout contentLayout;
    private SeekBar progressBar;
    private ImageView playButton;
    private TextView currentTimeView;
    private MediaPlayer mediaPlayer;
    /**
     * Source handed to setDataSource on every prepareAudio call.
     */
    private String audioUrl;
    /**
     * Latest rebuild thread; an older one is stopped through setRunning(false) before a new one
     * starts.
     */
    private PlaybackThread playbackThread;
    /**
     * Position in models of the next model drawDueModels will examine.
     */
    private int currentIndex;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Makes only the first initSize call pick the reference model and time offset; later calls
     * just update scale.
     */
    private boolean sizeInitialized = false;

    /**
     * Plain handler for delayed tasks: the final rebuild after a seek and the network recheck.
     */
    Handler uiHandler = new Handler();
    /**
     * Applies drawing commands on this handler's thread; DrawModels travel in the message bundle
     * under the key message. Exceptions are printed and swallowed so one bad model does not stop
     * later messages.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_DRAW_LINE: {
                        DrawModel model = (DrawModel) (msg.getData().getSerializable("message"));
                        drawLine(model.getValue().getWbLine());
                        break;
                    }
                    case MSG_DRAW_IMAGE: {
                        DrawModel model = (DrawModel) (msg.getData().getSerializable("message"));
                        drawImage(model);
                        break;
                    }
                    case MSG_DRAW_TEXT: {
                        DrawModel model = (DrawModel) (msg.getData().getSerializable("message"));
                        drawText(model);
                        break;
                    }
                    case MSG_CLEAR_BOARDS: {
                        clearBoards();
                        break;
                    }
                    case MSG_CLEAR_IMAGE: {
                        clearImage();
                        break;
                    }
                    case MSG_HIDE_BARS: {
                        // Hides both bars; barsVisible lets the next tap on the text view show
                        // them again.
                        bottomBar.setVisibility(View.GONE);
                        headerBar.setVisibility(View.GONE);
                        barsVisible = false;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Handler progressHandler = new Handler();
    /**
     * Updates the progress UI once a second. Its first run happens on the new thread started in
     * onPrepared or onStopTrackingTouch, after which it reposts itself on progressHandler; it
     * keeps going while mediaPlayer is non-null and stops when its callbacks are removed.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                try {
                    // Reposting before the update keeps the loop alive even if reading the player
                    // position throws.
                    progressHandler.postDelayed(progressRunnable, 1000);
                    updateProgressUi(mediaPlayer.getCurrentPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    Handler seekHandler = new Handler();
    /**
     * Ticks every 100 ms and, while audio plays and models remain, lets drawDueModels advance by
     * at most one model per tick. Seeking removes it, and PlaybackThread starts it again once a
     * rebuild completes.
     */
    private Runnable seekRunnable = new Runnable() {
        public void run() {
            try {
                if (mediaPlayer != null && audioStatus == AudioStatus.START && currentModel != null
                        && currentIndex < models.size()) {
                    drawDueModels();
                }
                // The repost sits outside the condition, so the loop keeps polling while paused or
                // before the reference model exists.
                seekHandler.postDelayed(seekRunnable, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Checks the model at currentIndex against the audio position and, once it is due, draws it
     * and advances currentIndex by one. When that model belongs to another canvas than the one
     * shown, the target canvas is rebuilt up to the current time instead, the same way
     * PlaybackThread does after a seek. Requires currentModel, which toRelativeTime reads.
     */
    private void drawDueModels() {
        int currentTime = mediaPlayer.getCurrentPosition();
        DrawModel model = models.get(currentIndex);

        // Example: at position 4000 ms, a model whose relative time is 4200 ms waits for a later
        // tick without advancing currentIndex.
        if (toRelativeTime(model.getTimestamp()) > currentTime) {
            return;
        }

        if (currentCanvasId != model.getCanvasId()) {
            // Canvas changed: redraw its state up to the current time.
            int targetId = model.getCanvasId();
            // Latest image and latest clear on the target canvas at or before now; replay starts
            // from that clear because everything before it was wiped.
            int imageIndex = findLastImageIndex(targetId, currentTime);
            int operationIndex = findLastOperationPart(targetId, currentTime);
            messageHandler.sendEmptyMessage(MSG_CLEAR_BOARDS);
            currentCanvasId = targetId;
            if (imageIndex >= 0) {
                dispatchModel(models.get(imageIndex));
            } else {
                // -2 makes drawImage ignore images still loading for the previous canvas.
                pendingImageIndex = -2;
                messageHandler.sendEmptyMessage(MSG_CLEAR_IMAGE);
            }

            CanvasPartBuckets bucket = canvasParts.get(targetId);
            // Returns without advancing currentIndex, so the same model is examined again on the
            // next tick.
            if (bucket == null) {
                return;
            }
            // Keyed by txt_id and overwritten as parts are walked, so only the last message for
            // each text block is drawn; HashMap iteration sends the blocks in no particular order.
            Map<String, Integer> textThingies = new HashMap<String, Integer>();

            for (int i = operationIndex; i < bucket.parts.size(); i++) {
                DrawModel part = bucket.parts.get(i);
                if (toRelativeTime(part.getTimestamp()) > currentTime) {
                    break;
                }

                int messageType = part.getValue().getMessageType();
                // Images are skipped here because the latest one was already dispatched above.
                if (messageType == 2) {
                    // Do nothing as image is imported
                } else if (messageType == 3) {
                    textThingies.put(part.getValue().getWbText().txt_id, part.getIndex());
                } else {
                    dispatchModel(part);
                }
            }

            for (Integer i : textThingies.values()) {
                dispatchModel(models.get(i));
            }
        } else {
            dispatchModel(model);
        }
        currentIndex++;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for finish, receiver registration and the isFinishing checks in callbacks.
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wb_playback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initial scale from a 3840 by 2160 size; initSize replaces it once a session reports its
        // canvas size.
        scale = WhiteBoardDataManager.computeScale(3840, 2160);
        // Views must be bound before initMediaPlayer, whose callbacks write to them, and before
        // bindListeners.
        bindViews(view);
        initMediaPlayer();
        bindListeners();
    }

    /**
     * Looks up the views and locks the seek bar and play button until audio is prepared and the
     * JSON load succeeds; touch drawing is turned off on the draw view.
     */
    private void bindViews(View view) {
        contentLayout = (RelativeLayout) view.findViewById(R.id.wb_content_layout);
        drawBoardView = (TutorWhiteBoardView) view.findViewById(R.id.wb_draw_view);
        imageBoardView = (WhiteBoardImageView) view.findViewById(R.id.wb_image_view);
        textBoardView = (WhiteBoardTextView) view.findViewById(R.id.wb_text_view);
        progressBar = (SeekBar) view.findViewById(R.id.loading_bar);
        playButton = (ImageView) view.findViewById(R.id.iv_play);
        currentTimeView = (TextView) view.findViewById(R.id.tv_current_time);
        remainingTimeView = (TextView) view.findViewById(R.id.tv_time);
        headerBar = (LinearLayout) view.findViewById(R.id.ll_header_bar);
        bottomBar = (LinearLayout) view.findViewById(R.id.ll_bottom_bar);
        backBar = (LinearLayout) view.findViewById(R.id.ll_back);
        drawBoardView.setTouchDrawEnable(false);
        progressBar.setEnabled(false);
        playButton.setEnabled(false);
        headerBar.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        // First automatic bar hide, scheduled with the loading timeout instead of the shorter
        // interaction delay.
        messageHandler.sendEmptyMessageDelayed(MSG_HIDE_BARS, LOADING_TIMEOUT_MS);
    }

    /**
     * Creates the player and wires its prepared, error and completion callbacks; prepareAudio
     * supplies the source later.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The callback can arrive while the activity is finishing, so nothing is touched
                // then.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                AppLog.logVerbose("--shower--", "setOnPreparedListener");
                audioStatus = AudioStatus.PREPARE;
                durationMs = mediaPlayer.getDuration();
                // Example: getDuration 125400 gives durationSec 125, shown as -2:05 with the
                // seconds padded to two digits.
                durationSec = durationMs / 1000;
                int minutes = durationSec / 60;
                int seconds = durationSec % 60;
                currentTimeView.setText("0:00");
                if (seconds < 10) {
                    remainingTimeView.setText("-" + minutes + ":0" + seconds);
                } else {
                    remainingTimeView.setText("-" + minutes + ":" + seconds);
                }
                progressBar.setMax(durationMs);
                // Both loops start on plain threads; each then reposts itself on its own handler.
                new Thread(progressRunnable).start();        //start audio progress thread
                new Thread(seekRunnable).start();            //start seek thread
                // Audio starts while JSON is still loading, but the controls stay disabled until
                // onLoadSuccess finds the player in START.
                if (loadStatus == JsonLoadStatus.LOADING || loadStatus == JsonLoadStatus.LOAD_SUCCESS) {
                    startAudio();
                    if (loadStatus == JsonLoadStatus.LOAD_SUCCESS) {        //load json completed, enable control
                        progressBar.setEnabled(true);
                        playButton.setEnabled(true);
                    }
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Limits the failure toast to once per second when errors arrive in bursts.
            private long lastErrorToastTime = 0;

            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                AppLog.logVerbose("--shower--", "OnError - Error code: " + what +
                        " Extra code: " + extra);
                // Both switches only log; the reset below runs for every error.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        AppLog.logVerbose("--shower--", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        AppLog.logVerbose("--shower--", "MEDIA_ERROR_SERVER_DIED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        AppLog.logVerbose("--shower--", "MEDIA_ERROR_UNKNOWN");
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        AppLog.logVerbose("--shower--", "MEDIA_ERROR_IO");
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        AppLog.logVerbose("--shower--", "MEDIA_ERROR_MALFORMED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        AppLog.logVerbose("--shower--", "MEDIA_ERROR_UNSUPPORTED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        AppLog.logVerbose("--shower--", "MEDIA_ERROR_TIMED_OUT");
                        break;
                }
                switch (extra) {
                    case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        AppLog.logVerbose("--shower--", "MEDIA_INFO_BAD_INTERLEAVING");
                        break;
                    case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        AppLog.logVerbose("--shower--", "MEDIA_INFO_METADATA_UPDATE");
                        break;
                    case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        AppLog.logVerbose("--shower--", "MEDIA_INFO_NOT_SEEKABLE");
                        break;
                    case MediaPlayer.MEDIA_INFO_UNKNOWN:
                        AppLog.logVerbose("--shower--", "MEDIA_INFO_UNKNOWN");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        AppLog.logVerbose("--shower--", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        AppLog.logVerbose("--shower--", "MEDIA_INFO_VIDEO_RENDERING_START");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        AppLog.logVerbose("--shower--", "MEDIA_INFO_BUFFERING_END");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        AppLog.logVerbose("--shower--", "MEDIA_INFO_METADATA_UPDATE");
                        break;
                }

                // If audio error, reset player
                if (mediaPlayer != null) {
                    // After reset the player is idle again, so a tap on the enabled play button
                    // can call prepareAudio from the ERROR state.
                    mediaPlayer.reset();
                    remainingTimeView.setText("-0:00");
                    currentTimeView.setText("0:00");
                    playButton.setImageResource(R.drawable.btn_play_enable);
                    playButton.setEnabled(true);
                    progressBar.setProgress(0);
                    progressBar.setEnabled(false);
                    if (currentModel != null) {
                        // Replay restarts right after the reference model, on empty boards.
                        currentIndex = currentModel.getIndex() + 1;
                        clearBoards();
                        clearImage();
                    }
                }
                audioStatus = AudioStatus.ERROR;

                if (System.currentTimeMillis() - lastErrorToastTime > 1000) {
                    lastErrorToastTime = System.currentTimeMillis();
                    ToastUtils.showLong("回放播放失败，请重试");
                }

                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Shows the end state, gives drawDueModels one call per model left so any models now due
        // are drawn, then points currentIndex back at the reference model.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AppLog.logVerbose("--shower--", "setOnCompletionListener");
                playButton.setImageResource(R.drawable.btn_play_enable);
                audioStatus = AudioStatus.COMPLETE;
                // The bar and labels are set to the full duration rather than read from the
                // player.
                progressBar.setProgress(durationMs);
                remainingTimeView.setText("-0:00");
                int minutes = durationSec / 60;
                int seconds = durationSec % 60;
                if (seconds < 10) {
                    currentTimeView.setText(minutes + ":0" + seconds);
                } else {
                    currentTimeView.setText(minutes + ":" + seconds);
                }
                if (currentModel != null) {
                    for (int i = currentIndex; i < models.size(); i++) {
                        drawDueModels();
                    }
                    currentIndex = currentModel.getIndex();
                }
            }
        });
    }

    private void bindListeners() {
        progressBar.setOnSeekBarChangeListener(seekBarListener);
        playButton.setOnClickListener(this);
        textBoardView.setOnClickListener(this);
        backBar.setOnClickListener(this);
    }

    /**
     * Handles the back bar, the play button, which steps the audio state machine, and taps on the
     * text view, which toggle the control bars.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                activity.finish();
                break;
            case R.id.iv_play:
                // A finished track is reset and prepared again; status goes to IDIE first because
                // prepareAudio only acts from IDIE or ERROR.
                if (audioStatus == AudioStatus.COMPLETE) {
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        audioStatus = AudioStatus.IDIE;
                        remainingTimeView.setText("-0:00");
                        currentTimeView.setText("0:00");
                        progressBar.setProgress(0);
                        progressBar.setEnabled(false);
                        if (currentModel != null) {
                            currentIndex = currentModel.getIndex() + 1;
                            clearBoards();
                            clearImage();
                        }
                        prepareAudio();
                        // Stays disabled until onPrepared runs with loading finished, or until
                        // another error re-enables it.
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
                // Any press restarts the hide countdown.
                messageHandler.removeMessages(MSG_HIDE_BARS);
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE_BARS, HIDE_BARS_DELAY_MS);
                break;
            case R.id.wb_text_view:
                // Showing the bars schedules their hide; hiding them by tap cancels the pending
                // hide.
                if (!barsVisible) {
                    barsVisible = true;
                    headerBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    messageHandler.sendEmptyMessageDelayed(MSG_HIDE_BARS, HIDE_BARS_DELAY_MS);
                } else {
                    messageHandler.removeMessages(MSG_HIDE_BARS);
                    barsVisible = false;
                    headerBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mediaPlayer != null && loadStatus == JsonLoadStatus.LOAD_SUCCESS
                    && audioStatus == AudioStatus.START) {
                startAudio();
            }
            registerNetworkReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mediaPlayer != null) {
                // pauseAudio sets PAUSE, so the earlier status is restored afterwards for onResume
                // to decide whether to restart.
                AudioStatus status = audioStatus;
                pauseAudio();
                audioStatus = status;
            }
            // Pairs with the registration in onResume.
            unregisterNetworkReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mediaPlayer != null) {
                stopAudio();
            }
            imageBoardView.resetHolder();
            textBoardView.clearBlocks();
            drawBoardView.releaseCache();
            progressHandler.removeCallbacks(progressRunnable);
            seekHandler.removeCallbacks(seekRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a message timestamp into milliseconds on the audio timeline, relative to the
     * reference model and shifted by timeOffset. The unit is chosen from the reference timestamp
     * only. Example with timeOffset 0: reference 1000000000000000 and message 1000000002500000
     * give 2500000 / 1000 = 2500 ms. currentModel must be set before this is called.
     */
    protected int toRelativeTime(long msgTime) {
        // 16-digit timestamps are in microseconds
        if (String.valueOf(currentModel.getTimestamp()).length() == 16) {
            return (int) ((timeOffset + msgTime - currentModel.getTimestamp()) / 1000);
        }
        return (int) (timeOffset + msgTime - currentModel.getTimestamp());
    }

    public void clearImage() {
        imageBoardView.clearImage();
    }

    /**
     * Clears lines and texts but keeps the image layer, which is cleared separately so a rebuild
     * can keep or replace it.
     */
    public void clearBoards() {
        drawBoardView.clearScreen();
        textBoardView.clearAll();
    }

    public void drawText(DrawModel model) {
        if (textBoardView != null) {
            textBoardView.addText(model.getValue().getWbText());
        }
    }

    public void drawLine(WBMessageLineDetail lineDetail) {
        if (drawBoardView != null) {
            drawBoardView.drawLine(lineDetail);
        }
    }

    /**
     * Shows an imported image, from the memory cache when possible and otherwise by loading it
     * asynchronously. In both paths the bitmap is set only if pendingImageIndex is -1 or equals
     * this model's index, so a load that finishes after a newer image was dispatched, or after the
     * layer was cleared to -2, is dropped.
     */
    public void drawImage(final DrawModel model) {
        if (imageBoardView != null) {
            final WBMessageImageDetail imageDetail = model.getValue().getWbImage();
            String memoryCacheKey = BitmapUtil.findMemoryCacheKey(imageDetail.url, (ImageSize) null);
            if (!TextUtils.isEmpty(memoryCacheKey)) {
                Bitmap cachedImage = BitmapUtil.getFromMemoryCache(memoryCacheKey);
                if (cachedImage != null && !cachedImage.isRecycled()) {
                    // A cache hit returns here even when the index check rejects it, so the image
                    // is not loaded again.
                    if (pendingImageIndex == -1 || pendingImageIndex == model.getIndex()) {
                        imageBoardView.setImage(imageDetail, cachedImage);
                    }
                    return;
                }
            }
            // An empty URL passes a null bitmap to the view without consulting pendingImageIndex.
            if (TextUtils.isEmpty(imageDetail.url)) {
                imageBoardView.setImage(imageDetail, null);
            } else {
                // RGB_565 stores two bytes per pixel and no scale type is applied; the memory
                // cache filled here serves the lookup above on later rebuilds.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.NONE)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                ImageLoader.getInstance().loadImage(imageDetail.url, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        if (pendingImageIndex == -1 || pendingImageIndex == model.getIndex()) {
                            imageBoardView.setImage(imageDetail, bitmap);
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
    public void performBack() {
        activity.finish();
    }

    /**
     * Turns one model into a message on messageHandler so drawing happens on that handler's
     * thread; types 1, 3, 2 and 4 map to line, text, image and clear boards, and any other type or
     * a model without value is ignored. The parameter hides the field of the same name.
     */
    private void dispatchModel(DrawModel currentModel) {
        if (currentModel == null || currentModel.getValue() == null) {
            return;
        }
        if (currentModel.getValue().getMessageType() == 1) {        //Draw line
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putSerializable("message", currentModel);
            msg.setData(bundle);
            msg.what = MSG_DRAW_LINE;
            messageHandler.sendMessage(msg);
        } else if (currentModel.getValue().getMessageType() == 3) {        //Add text
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putSerializable("message", currentModel);
            msg.setData(bundle);
            msg.what = MSG_DRAW_TEXT;
            messageHandler.sendMessage(msg);
        } else if (currentModel.getValue().getMessageType() == 2) {        //Import image
            // Recorded before sending so drawImage accepts only this newest image, even if an
            // older load completes first.
            pendingImageIndex = currentModel.getIndex();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putSerializable("message", currentModel);
            msg.setData(bundle);
            msg.what = MSG_DRAW_IMAGE;
            messageHandler.sendMessage(msg);
        } else if (currentModel.getValue().getMessageType() == 4) {        //Clear canvas
            messageHandler.sendEmptyMessage(MSG_CLEAR_BOARDS);
        }
    }

    /**
     * Stores the URL and prepares the player at once; playback then begins in onPrepared.
     */
    public void setAudioUrl(String url) {
        this.audioUrl = url;
        prepareAudio();
    }

    /**
     * Prepares asynchronously, only from IDIE or ERROR and with a non-empty URL; onPrepared takes
     * over from there. Exceptions from setDataSource are printed and leave the status unchanged.
     */
    public void prepareAudio() {
        try {
            if (mediaPlayer != null
                    && !TextUtils.isEmpty(audioUrl)
                    && (audioStatus == AudioStatus.IDIE || audioStatus == AudioStatus.ERROR)) {
                this.mediaPlayer.reset();
                this.mediaPlayer.setDataSource(audioUrl);
                this.mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allowed from START or PAUSE; any other state is ignored.
     */
    public void pauseAudio() {
        if (mediaPlayer != null
                && (audioStatus == AudioStatus.START || audioStatus == AudioStatus.PAUSE)) {
            mediaPlayer.pause();
            audioStatus = AudioStatus.PAUSE;
            if (playButton != null) {
                playButton.setImageResource(R.drawable.btn_play_enable);
            }
        }
    }

    /**
     * Allowed from PREPARE, START, PAUSE and COMPLETE; the button icon switches to pause.
     */
    public void startAudio() {
        if (mediaPlayer != null
                && (audioStatus == AudioStatus.PREPARE || audioStatus == AudioStatus.START
                || audioStatus == AudioStatus.PAUSE || audioStatus == AudioStatus.COMPLETE)) {
            mediaPlayer.start();
            audioStatus = AudioStatus.START;

            if (playButton != null) {
                playButton.setImageResource(R.drawable.btn_music_pause);
            }
        }
    }

    /**
     * Stops only in states where the player was prepared, then always releases it and sets
     * mediaPlayer to null, so the null checks turn later audio calls into no-ops.
     */
    public void stopAudio() {
        if (mediaPlayer != null) {
            if (audioStatus == AudioStatus.PREPARE || audioStatus == AudioStatus.START
                    || audioStatus == AudioStatus.PAUSE || audioStatus == AudioStatus.COMPLETE) {
                mediaPlayer.stop();
            }
            audioStatus = AudioStatus.STOP;
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Seeks in milliseconds, the same unit as the seek bar, whose max is durationMs.
     */
    public void seekAudio(int Time) {
        if (mediaPlayer != null
                && (audioStatus == AudioStatus.PREPARE || audioStatus == AudioStatus.START
                || audioStatus == AudioStatus.PAUSE || audioStatus == AudioStatus.COMPLETE)) {
            mediaPlayer.seekTo(Time);
        }
    }

    /**
     * Writes the remaining and elapsed labels and the seek bar, only while dragging or playing.
     * Example: durationMs 125400 and progress 60000 give remain 65 s, shown as -1:05, and elapsed
     * 125 - 65 = 60 s, shown as 1:00. Exceptions are swallowed.
     */
    private void updateProgressUi(int progress) {
        try {
            if (mediaPlayer != null && (tracking || audioStatus == AudioStatus.START)) {
                int remain = (durationMs - progress) / 1000;
                int remainMinute = remain / 60;
                int remainSec = remain % 60;
                if (remainSec < 10) {
                    remainingTimeView.setText("-" + remainMinute + ":0" + remainSec);
                } else {
                    remainingTimeView.setText("-" + remainMinute + ":" + remainSec);
                }
                int cur = durationSec - remain;
                int curMinute = cur / 60;
                int curSec = cur % 60;
                if (curSec < 10) {
                    currentTimeView.setText(curMinute + ":0" + curSec);
                } else {
                    currentTimeView.setText(curMinute + ":" + curSec);
                }
                progressBar.setProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dragging pauses audio and rebuilds the boards at the dragged position at most every 200 ms;
     * releasing resumes audio, seeks and schedules a final rebuild.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Time of the touch start or of the last rebuild started during a drag, used for the 200
        // ms throttle.
        private long lastSeekTime;

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            AppLog.logVerbose("--shower--", "onStopTrackingTouch");
            tracking = false;
            startAudio();
            updateProgressUi(seekBar.getProgress());
            seekAudio(seekBar.getProgress());
            new Thread(progressRunnable).start();
            if (currentModel != null) {
                // Stops normal replay and any running rebuild; the rebuild started below restarts
                // seekRunnable when it finishes.
                seekHandler.removeCallbacks(seekRunnable);
                if (playbackThread != null) {
                    playbackThread.setRunning(false);
                    playbackThread = null;
                }
                // The final rebuild runs 500 ms later on uiHandler and reads the seek bar progress
                // at that moment.
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        playbackThread = new PlaybackThread(seekBar.getProgress());
                        playbackThread.start();
                    }
                }, 500);
            }
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_BARS, HIDE_BARS_DELAY_MS);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            AppLog.logVerbose("--shower--", "onStartTrackingTouch");
            // Pausing and removing the progress loop keep the player from moving the bar while the
            // user drags it.
            tracking = true;
            pauseAudio();
            progressHandler.removeCallbacks(progressRunnable);
            lastSeekTime = System.currentTimeMillis();
            messageHandler.removeMessages(MSG_HIDE_BARS);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                AppLog.logVerbose("--shower--", "onProgressChanged");
                long now = System.currentTimeMillis();
                // Example: drag events 0, 150 and 260 ms after the touch start trigger a rebuild
                // only at 260 ms.
                if (currentModel != null && now - lastSeekTime > 200) {
                    lastSeekTime = now;
                    seekHandler.removeCallbacks(seekRunnable);
                    if (playbackThread != null) {
                        playbackThread.setRunning(false);
                        playbackThread = null;
                    }
                    playbackThread = new PlaybackThread(progress);
                    playbackThread.start();
                    updateProgressUi(progress);
                }
            }
        }
    };

    /**
     * Rebuilds the board state at startPosition in the background: picks the canvas shown then,
     * shows its latest image, replays parts from its last clear up to that time and points
     * currentIndex at the last part replayed. Setting running to false makes the checked steps
     * stop dispatching, and only a thread still running restarts seekRunnable.
     */
    class PlaybackThread extends Thread {
        private boolean running = true;
        private int startPosition;

        public PlaybackThread(int position) {
            startPosition = position;
        }

        public void setRunning(boolean runValue) {
            running = runValue;
        }

        public void run() {
            try {
                if (!running) {
                    return;
                }
                int targetCanvasId = findCanvasAt(startPosition);
                int imageIndex = findLastImageIndex(targetCanvasId, startPosition);
                int operationIndex = findLastOperationPart(targetCanvasId, startPosition);

                // Drops draw messages queued by a previous rebuild or tick so they cannot paint
                // over the new state.
                cancelPendingMessages();
                messageHandler.sendEmptyMessage(MSG_CLEAR_BOARDS);

                // Set before replaying so drawDueModels does not treat the next model on this
                // canvas as a canvas switch.
                currentCanvasId = targetCanvasId;

                if (running) {
                    if (imageIndex >= 0) {
                        DrawModel imageModel = models.get(imageIndex);
                        dispatchModel(imageModel);
                    } else {
                        pendingImageIndex = -2;
                        messageHandler.sendEmptyMessage(MSG_CLEAR_IMAGE);
                    }
                }

                CanvasPartBuckets bucket = canvasParts.get(targetCanvasId);
                // currentIndex starts at the global index of the first part to replay.
                currentIndex = bucket.parts.get(operationIndex).getIndex();

                Map<String, Integer> textThingies = new HashMap<String, Integer>();

                for (int i = operationIndex; i < bucket.parts.size() && running; i++) {
                    DrawModel part = bucket.parts.get(i);
                    int pastTime = toRelativeTime(part.getTimestamp());
                    if (pastTime > startPosition) {
                        break;
                    }
                    // Each replayed part moves currentIndex forward, so normal replay resumes from
                    // the last part at or before startPosition.
                    currentIndex = part.getIndex();
                    int messageType = part.getValue().getMessageType();
                    if (messageType == 2) {
                        // Do nothing as image is imported
                    } else if (messageType == 3) {
                        textThingies.put(part.getValue().getWbText().txt_id, part.getIndex());
                    } else {
                        dispatchModel(part);
                    }
                }

                // Texts are sent last, once per txt_id, with the final state of each block.
                for (Integer i : textThingies.values()) {
                    if (running) {
                        DrawModel textModel = models.get(i);
                        dispatchModel(textModel);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A stopped thread leaves restarting the loop to its successor.
            if (running) {
                new Thread(seekRunnable).start();
            }
        }
    }

    /**
     * Walks the canvas's images in arrival order and returns the global index of the last one at
     * or before endTime, or -1 when there is none or the canvas is unknown. Example: images at
     * 1000 and 5000 ms with endTime 3000 give the first image's index.
     */
    private int findLastImageIndex(int canvasId, int endTime) {
        int result = -1;
        if (canvasParts.get(canvasId) != null) {
            for (DrawModel imagePart : canvasParts.get(canvasId).imageParts) {
                int pastTime = toRelativeTime(imagePart.getTimestamp());
                if (pastTime <= endTime) {
                    result = imagePart.getIndex();
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the position in the canvas's parts list of the last clear at or before endTime, or
     * 0, so replay starts from the first part when no clear qualifies.
     */
    private int findLastOperationPart(int canvasId, int endTime) {
        int result = 0;
        if (canvasParts.get(canvasId) != null) {
            for (DrawModel bucket : canvasParts.get(canvasId).operations) {
                int pastTime = toRelativeTime(bucket.getTimestamp());
                if (pastTime <= endTime) {
                    result = bucket.getPartIndex();
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the canvas of the last switch at or before endTime, falling back to defaultCanvasId;
     * the scan stops at the first later switch, so switches must be in time order.
     */
    private int findCanvasAt(int endTime) {
        int result = defaultCanvasId;
        for (DrawModel canvasSwitch : canvasSwitchModels) {
            int pastTime = toRelativeTime(canvasSwitch.getTimestamp());
            if (pastTime > endTime) {
                break;
            }
            result = canvasSwitch.getCanvasId();
        }
        return result;
    }

    /**
     * Leaves MSG_HIDE_BARS queued so the bar timer survives a seek.
     */
    private void cancelPendingMessages() {
        messageHandler.removeMessages(MSG_DRAW_LINE);
        messageHandler.removeMessages(MSG_DRAW_IMAGE);
        messageHandler.removeMessages(MSG_DRAW_TEXT);
        messageHandler.removeMessages(MSG_CLEAR_BOARDS);
        messageHandler.removeMessages(MSG_CLEAR_IMAGE);
    }

    /**
     * Files a parsed model under its canvas and records canvas switches; the DrawModel init
     * methods call it once the message type is set. The first model filed fixes the starting and
     * default canvas.
     */
    private void addPart(DrawModel model) {
        if (model == null) {
            return;
        }
        if (currentCanvasId == -1) {
            currentCanvasId = model.getCanvasId();
            defaultCanvasId = model.getCanvasId();
        }

        // A switch is recorded when the canvas differs from the last model already in models, or
        // when models is still empty.
        if (models.size() > 0) {
            if (models.get(models.size() - 1).getCanvasId() != model.getCanvasId()) {
                canvasSwitchModels.add(model);
            }
        } else {
            canvasSwitchModels.add(model);
        }

        if (canvasParts.containsKey(model.getCanvasId())) {
            appendPart(canvasParts.get(model.getCanvasId()), model);
        } else {
            CanvasPartBuckets bucket = new CanvasPartBuckets();
            canvasParts.put(model.getCanvasId(), bucket);
            appendPart(bucket, model);
        }
    }

    private void appendPart(CanvasPartBuckets bucket, DrawModel model) {
        // partIndex is the model's position in bucket.parts, which findLastOperationPart returns
        // as the replay start.
        model.setPartIndex(bucket.parts.size());
        bucket.parts.add(model);
        // Images and clears also go to their own lists so the searches do not scan every part.
        if (model.getValue().getMessageType() == 2) {
            bucket.imageParts.add(model);
        } else if (model.getValue().getMessageType() == 4) {
            bucket.operations.add(model);
        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Appends without touching the buckets; the model's own init methods call addPart.
     */
    public void addModel(DrawModel model) {
        models.add(model);
    }

    public int getModelCount() {
        return models.size();
    }

    /**
     * Marks the JSON ready; the controls are enabled here only if audio already plays, otherwise
     * onPrepared enables them. When the integer resource internal_version is at least 559, the
     * content layout takes WhiteBoardDataManager's screen size, centred, or fills the parent while
     * either dimension is 0.
     */
    public void onLoadSuccess() {
        loadStatus = JsonLoadStatus.LOAD_SUCCESS;
        if (mediaPlayer != null && audioStatus == AudioStatus.START) {
            progressBar.setEnabled(true);
            playButton.setEnabled(true);
        }
        int internalVersion = LeshangxueApplication.getGlobalContext()
                .getResources().getInteger(R.integer.internal_version);
        if (internalVersion >= 559
                && contentLayout != null) {
            if (WhiteBoardDataManager.screenHeight == 0 || WhiteBoardDataManager.screenWidth == 0) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                contentLayout.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                        ((int) WhiteBoardDataManager.screenWidth, (int) WhiteBoardDataManager.screenHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                contentLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Locks the controls and pauses audio that is playing; onPrepared also does not start audio in
     * this state.
     */
    public void onLoadFailed() {
        loadStatus = JsonLoadStatus.LOAD_FAILED;
        progressBar.setEnabled(false);
        playButton.setEnabled(false);
        if (mediaPlayer != null && audioStatus == AudioStatus.START) {
            pauseAudio();
        }
    }

    /**
     * Per-canvas lists filled by appendPart in arrival order: operations holds clears (type 4),
     * imageParts holds images (type 2) and parts holds every filed model.
     */
    class CanvasPartBuckets {
        public ArrayList<DrawModel> operations = new ArrayList<DrawModel>();
        public ArrayList<DrawModel> imageParts = new ArrayList<DrawModel>();
        public ArrayList<DrawModel> parts = new ArrayList<DrawModel>();

        private CanvasPartBuckets() {
        }
    }

    /**
     * Player states mirrored in audioStatus: prepareAudio acts from IDIE or ERROR, onPrepared sets
     * PREPARE, startAudio and pauseAudio move between START and PAUSE, completion sets COMPLETE,
     * stopAudio sets STOP and the error listener sets ERROR.
     */
    enum AudioStatus {IDIE, PREPARE, START, PAUSE, COMPLETE, STOP, ERROR}

    /**
     * Starts as LOADING and is changed by onLoadSuccess and onLoadFailed.
     */
    enum JsonLoadStatus {LOADING, LOAD_SUCCESS, LOAD_FAILED}

    /**
     * Payload of a model: its type code, the detail object matching that type, and the record's
     * action and message id.
     */
    public class DrawModelPart implements Serializable {
        private int messageType; // 1 line, 2 image, 3 text, 4 operation
        private String action;
        private int messageId;
        private WBMessageTextDetail wbText;
        private WBMessageImageDetail wbImage;
        private WBMessageLineDetail wbLine;

        public int getMessageType() {
            return messageType;
        }

        public void setMessageType(int messageType) {
            this.messageType = messageType;
        }

        public WBMessageImageDetail getWbImage() {
            return wbImage;
        }

        public void setWbImage(WBMessageImageDetail wbImage) {
            this.wbImage = wbImage;
        }

        public WBMessageTextDetail getWbText() {
            return wbText;
        }

        public void setWbText(WBMessageTextDetail wbText) {
            this.wbText = wbText;
        }

        public WBMessageLineDetail getWbLine() {
            return wbLine;
        }

        public void setWbLine(WBMessageLineDetail wbLine) {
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
     * One recorded message with its canvas, its index, which the lookups use as its position in
     * models, its position in its canvas's parts, its raw timestamp and its payload. The caller
     * sets the index, and it must be set before the init methods run because initSize reads it.
     */
    public class DrawModel implements Serializable {
        private int canvasId;
        private int index;
        private int partIndex;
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
            // 0, which optInt returns when canvas_id is missing, maps to canvas 1, so only
            // negative ids fail the canvasId > 0 check.
            this.canvasId = canvasId == 0 ? 1 : canvasId;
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
         * Parses the line, converts its points to integer Points and scales width and points by
         * the current scale before filing the model.
         */
        private void initLine(JSONObject msgJsonObj) throws JSONException {
            String lineString = msgJsonObj.getJSONObject("line").toString();
            WBMessageLineDetailTemp wbLineTemp = gson.fromJson(lineString, WBMessageLineDetailTemp.class);

            ArrayList<Point> points = new ArrayList<Point>();
            // A line without points is still filed, with an empty point list.
            if (wbLineTemp.points != null) {
                for (PointTemp p : wbLineTemp.points) {
                    points.add(new Point((int) p.x, (int) p.y));
                }
            }
            WBMessageLineDetail wbLine = new WBMessageLineDetail(points, wbLineTemp.color, wbLineTemp.width);
            wbLine.setEraser(wbLineTemp.eraser);
            wbLine.width *= scale;

            for (Point p : wbLine.points) {
                // Compound assignment truncates back to int: x 1001 with scale 0.5 becomes 500.
                p.x *= scale;
                p.y *= scale;
            }

            value.setMessageType(1);
            value.setWbLine(wbLine);
            addPart(this);
        }

        /**
         * Scales the text rectangle and font size by the same factor as lines so texts line up
         * with them.
         */
        private void initTxt(JSONObject msgJsonObj) throws JSONException {
            String textString = msgJsonObj.getJSONObject("txt").toString();
            WBMessageTextDetail text = gson.fromJson(textString, WBMessageTextDetail.class);
            text.rect.x *= scale;
            text.rect.y *= scale;
            text.rect.w *= scale;
            text.rect.h *= scale;
            text.fontsize *= scale;
            value.setMessageType(3);
            value.setWbText(text);
            addPart(this);
        }

        /**
         * Scales only the image rectangle; drawImage loads the bitmap later.
         */
        private void initImage(JSONObject msgJsonObj) throws JSONException {
            String imageString = msgJsonObj.getJSONObject("image").toString();
            WBMessageImageDetail image = gson.fromJson(imageString, WBMessageImageDetail.class);
            image.rect.x *= scale;
            image.rect.y *= scale;
            image.rect.w *= scale;
            image.rect.h *= scale;
            value.setMessageType(2);
            value.setWbImage(image);
            addPart(this);
        }

        /**
         * Only operation 1 is filed, as a clear (type 4); other codes leave the model out of every
         * bucket.
         */
        private void initOperation(JSONObject msgJsonObj) throws JSONException {
            int op = msgJsonObj.getInt("operation");
            if (op == 1) {
                value.setMessageType(4);
                addPart(this);
            }
        }

        /**
         * Recomputes scale for models parsed after this one. On the first call only, this model
         * becomes the reference: currentModel points to it, currentIndex moves just past it, and
         * timeOffset is derived from startTime, using startTime times 1000 when the reference
         * timestamp has 16 digits.
         */
        public void initSize(int width, int height) {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            scale = WhiteBoardDataManager.computeScale(width, height);
            if (!sizeInitialized) {
                sizeInitialized = true;
                currentIndex = getIndex() + 1;
                currentModel = this;
                if (startTime != 0) {
                    if (String.valueOf(currentModel.getTimestamp()).length() == 16) {
                        timeOffset = startTime * 1000 - currentModel.getTimestamp();
                    } else {
                        timeOffset = startTime - currentModel.getTimestamp();
                    }
                }
            }
        }

        /**
         * Reads the canvas object of a size message; a missing width or height throws a
         * JSONException that ends the parse.
         */
        private void initSize(JSONObject msgJsonObj) throws JSONException {
            JSONObject canvasSize = msgJsonObj.getJSONObject("canvas");
            int height = canvasSize.getInt("height");
            int width = canvasSize.getInt("width");

            initSize(width, height);
        }

        /**
         * Reads the canvas id, then hands the message to the parser for its type; unknown types
         * and negative canvas ids leave the model unfiled.
         */
        private void initModelPartWithJSONObject(JSONObject msgJsonObj) throws JSONException {
            String messageType = msgJsonObj.getString("type");
            setCanvasId(msgJsonObj.optInt("canvas_id"));
            if (canvasId > 0) {
                if (messageType.compareTo("line") == 0) {
                    initLine(msgJsonObj);
                } else if (messageType.compareTo("txt") == 0) {
                    initTxt(msgJsonObj);
                } else if (messageType.compareTo("image") == 0) {
                    initImage(msgJsonObj);
                } else if (messageType.compareTo("operation") == 0) {
                    initOperation(msgJsonObj);
                } else if (messageType.compareTo("size") == 0) {
                    initSize(msgJsonObj);
                }
            }
        }

        /**
         * Parses a stored record: timestamp and value fields first, then either a ready action
         * that may carry the canvas size or a message string holding nested JSON. A JSONException
         * is logged and leaves the model partly filled.
         */
        public void initWithJSONObject(JSONObject msgJsonObj) {
            try {
                timestamp = msgJsonObj.getLong("timestamp");
                value = new DrawModelPart();
                JSONObject valueObj = msgJsonObj.getJSONObject("value");
                value.setAction(valueObj.getString("action"));
                value.setMessageId(valueObj.getInt("message_id"));
                // A ready record carries no drawing; at most it supplies the canvas size.
                if ("ready".equals(value.getAction())) {
                    int width = 0, height = 0;
                    if (valueObj.has("canvas_width")) {
                        width = (int) valueObj.getDouble("canvas_width");
                    }
                    if (valueObj.has("canvas_height")) {
                        height = (int) valueObj.getDouble("canvas_height");
                    }
                    // Both dimensions must be present and non-zero, otherwise scale and the
                    // reference model stay as they were.
                    if (width != 0 && height != 0) {
                        initSize(width, height);
                    }
                } else {
                    // The message field is itself a JSON string, so it is parsed a second time.
                    String messageStr = valueObj.getString("message");
                    JSONObject messageObj = new JSONObject(messageStr);
                    initModelPartWithJSONObject(messageObj);
                }
            } catch (JSONException e) {
                AppLog.logVerbose("INIT INFO JSON ERROR", e.toString());
            }
        }

        /**
         * Same parse for a record whose fields arrive separately; there is no ready branch, so the
         * message must be JSON.
         */
        public void initUdpWithJsonObject(long ts, String action, int messageId, String message) {
            try {
                timestamp = ts;
                value = new DrawModelPart();
                value.setAction(action);
                value.setMessageId(messageId);
                JSONObject messageObj = new JSONObject(message);
                initModelPartWithJSONObject(messageObj);
            } catch (JSONException e) {
                AppLog.logVerbose("INIT INFO UDP JSON ERROR", e.toString());
            }
        }
    }

    /**
     * Shows a network warning toast when a connectivity change leaves no network. The check is
     * repeated 3 seconds later so short drops stay silent, and toasts from one receiver are at
     * least 3 seconds apart.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        private long lastToastTime = 0;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!CurrentNetworkState.isNetworkAvailable()) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the toast if the activity started finishing during the delay.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        synchronized (this) {
                            if (!CurrentNetworkState.isNetworkAvailable()
                                    && System.currentTimeMillis() - lastToastTime > 3000) {
                                lastToastTime = System.currentTimeMillis();
                                ToastUtils.showLong("网络异常，请检查后重试");
                            }
                        }
                    }
                }, 3000);
            }
        }
    }

    /**
     * Creates a new receiver each time, so the toast throttle starts over after every resume.
     */
    private void registerNetworkReceiver() {
        IntentFilter statusIntentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        activity.registerReceiver(connectivityReceiver, statusIntentFilter);
    }

    /**
     * Unregisters the receiver created by the last registerNetworkReceiver call, so it relies on
     * onResume having registered one.
     */
    private void unregisterNetworkReceiver() {
        activity.unregisterReceiver(connectivityReceiver);
    }
}
