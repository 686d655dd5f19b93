/*
 * Plays back a recorded class session through the Gensee VOD SDK in a full-screen activity, with a
 * slide view, a video view that can be hidden, a chat history list and a drawer for switching
 * between recordings. Startup runs from onCreate to loadVod, which asks a VodSite for a VOD
 * object; onVodObject then starts a VODPlayer and pages through the chat history. Player and site
 * callbacks are posted to messageHandler, so UI updates for init, progress, stop, seek, errors,
 * bar hiding and the load timeout run on the main thread. The fields playState, seeking and
 * duration are shared by those handlers, the play button, the seek bar and the lifecycle methods.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gensee.common.ServiceType;
import com.gensee.entity.ChatMsg;
import com.gensee.entity.DocInfo;
import com.gensee.entity.InitParam;
import com.gensee.entity.QAMsg;
import com.gensee.entity.VodObject;
import com.gensee.media.VODPlayer;
import com.gensee.routine.UserInfo;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;
import com.gensee.vod.VodSite;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.adapter.LiveChatAdapter;
import com.obtezo.zuoyeshenqi.afanti.basicclass.LivePlayBack;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.view.FollowImageButton;

import java.util.ArrayList;
import java.util.List;

import unnamed.ReportKeys;
import unnamed.Analytics;
import unnamed.ToastUtils;
import unnamed.FollowController;
import unnamed.CurrentNetworkState;
import unnamed.AppLog;
import unnamed.ToastUtils2;
import unnamed.ArrayItemAdapter;

/**
 * Acts as the listener for its own views, the seek bar, the VODPlayer and the VodSite, so every
 * callback lands in this instance and reads or writes the same fields.
 */
public class LivePlayBackActivity extends BackActionBarActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VODPlayer.OnVodPlayListener, VodSite.OnVodListener {
    private static final String TAG = "LivePlayBackActivity";
    /**
     * Bundle key under which onInit passes the total duration, in milliseconds, to the MSG_INIT
     * handler.
     */
    private static final String DURATION_KEY = "DURATION";

    private ListView chatList;
    private LiveChatAdapter chatAdapter;
    private LinearLayout bottomBar;
    private View overlayView;
    private LinearLayout headerBar;
    private TextView teacherNameView;
    private TextView courseNameView;
    private ImageView playImage;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView menuButton;
    private DrawerLayout drawerLayout;
    private LinearLayout rightDrawer;
    private ListView menuList;
    private MenuAdapter menuAdapter;

    private View videoLine;
    private ImageView videoImage;
    private LinearLayout videoContainer;

    private FollowImageButton attentionButton;

    /**
     * Copied from livePlayBack in onCreate. classroomDomain and studentNickname go into InitParam
     * in loadVod, and the two names fill the header labels.
     */
    private String classroomDomain;
    private String studentNickname;
    private String teacherName;
    private String className;

    /**
     * Id delivered by onVodObject; it is kept so the play button can restart playback after a
     * stop.
     */
    private String vodId;
    private LivePlayBack livePlayBack;

    private NetworkReceiver networkReceiver;

    private VodSite vodSite;
    private VODPlayer player;
    /**
     * Total length in milliseconds from onInit. It is also the seek bar maximum, so bar progress
     * and seekTo positions are in milliseconds as well.
     */
    private int duration;

    private GSDocViewGx docView;
    private GSVideoView videoView;
    private LinearLayout backButton;
    private ServiceType serviceType = ServiceType.TRAINING;

    /**
     * Index into livePlayBack.getRecords() of the recording being played. loadVod reads it, and
     * MenuAdapter highlights it and changes it.
     */
    private int selectedIndex = 0;

    /**
     * Used only by NetworkReceiver to delay its recheck.
     */
    Handler uiHandler = new Handler();

    private boolean paused = false;
    /**
     * Whether the header and bottom bars are showing; overlay taps and MSG_HIDE_BARS flip it.
     */
    private boolean barsVisible = true;
    /**
     * True while the user drags the seek bar. MSG_POSITION updates are dropped until a seek
     * result, startPlay or a replay clears it.
     */
    private boolean seeking = false;
    /**
     * 0 while playing, 1 while paused, 2 after the player reports stop. The play button, onPause,
     * onResume and the message handler move it between these values.
     */
    private int playState = 0;

    /**
     * Delays in milliseconds. The bars hide 5 s after they are reopened and 15 s after start. The
     * load counts as timed out after 10 s unless onInit or onVodErr cancels the message.
     */
    public static final int HIDE_BARS_DELAY = 5000;
    public static final int INITIAL_HIDE_DELAY = 15000;
    public static final int TIMEOUT_DELAY = 10000;

    /**
     * What codes for messageHandler. VIDEO_SIZE, PAGE_SIZE, AUDIO_LEVEL, PLAY_PAUSE and
     * PLAY_RESUME are sent, but they have no case and fall to default, so they change nothing.
     */
    interface MessageCodes {
        int MSG_INIT = 1;
        int MSG_PLAY_STOP = 2;
        int MSG_POSITION = 3;
        int MSG_VIDEO_SIZE = 4;
        int MSG_PAGE_SIZE = 5;
        int MSG_SEEK = 6;
        int MSG_AUDIO_LEVEL = 7;
        int MSG_ERROR = 8;
        int MSG_PLAY_PAUSE = 9;
        int MSG_PLAY_RESUME = 10;
        int MSG_HIDE_BARS = 11;
        int MSG_VOD_OBJECT = 12;
        int MSG_TIMEOUT = 13;
    }

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the activity, the
     * main thread, and views are only touched there. Any exception inside a case is caught and
     * printed instead of being thrown.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // The duration arrives in the Bundle, not in obj; obj holds the doc list,
                    // which is not read here. Example: 125000 ms sets the bar max to 125000 and
                    // the total label to 125 s, shown as 02:05. The icon switches to pause because
                    // playback has begun.
                    case MessageCodes.MSG_INIT:
                        dismissProgress();
                        Bundle bundle = msg.getData();
                        duration = bundle.getInt(DURATION_KEY);

                        progressBar.setMax(duration);
                        totalTimeView.setText(formatTime(duration / 1000));
                        playImage.setImageResource(R.drawable.ic_live_pause);

                        break;

                    // Marks playback as finished and pins the bar and the time label to the end,
                    // so a later tap on the play button takes the replay path.
                    case MessageCodes.MSG_PLAY_STOP:
                        playState = 2;
                        progressBar.setProgress(duration);
                        int totalSeconds = duration / 1000;
                        currentTimeView.setText(formatTime(totalSeconds));
                        playImage.setImageResource(R.drawable.ic_live_play);
                        break;

                    case MessageCodes.MSG_POSITION:
                        // position updates are ignored while the user drags the seek bar
                        if (seeking) {
                            // Returning here skips the code below. When the user is not dragging,
                            // the case falls through on purpose into MSG_SEEK.
                            return;
                        }
                    // Reached by a seek result or by falling through from MSG_POSITION. In both
                    // cases drag mode ends, and state 1 is set back to playing.
                    case MessageCodes.MSG_SEEK:
                        seeking = false;
                        if (playState == 1) {
                            playState = 0;
                            playImage.setImageResource(R.drawable.ic_live_pause);
                        }
                        // Positions are in milliseconds and are clamped to duration. Example:
                        // 130500 with a duration of 125000 puts the bar at 125000 and shows 02:05.
                        int position = (Integer) msg.obj;

                        if (position > duration) {
                            position = duration;
                        }
                        progressBar.setProgress(position);
                        int positionSeconds = position / 1000;
                        currentTimeView.setText(formatTime(positionSeconds));
                        break;

                    // Player error codes 1 to 5 each get a toast naming the operation that failed;
                    // other codes are ignored.
                    case MessageCodes.MSG_ERROR:
                        int err = (Integer) msg.obj;
                        switch (err) {
                            case 1:
                                showToast("播放失败");
                                break;
                            case 2:
                                showToast("暂停失败");
                                break;
                            case 3:
                                showToast("恢复失败");
                                break;
                            case 4:
                                showToast("停止失败");
                                break;
                            case 5:
                                showToast("进度变化失败");
                                break;
                            default:
                                break;
                        }
                        break;
                    // The delayed post from onCreate or from an overlay tap triggers this. An
                    // overlay tap that hides the bars removes any pending message first.
                    case MessageCodes.MSG_HIDE_BARS:
                        headerBar.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                        barsVisible = false;
                        break;
                    // Hands the VOD id to startPlay, so the player is created and started on the
                    // main thread.
                    case MessageCodes.MSG_VOD_OBJECT:
                        vodId = (String) msg.obj;
                        startPlay(vodId);
                        break;
                    // Fires only if neither onInit nor onVodErr removed it within TIMEOUT_DELAY.
                    // It logs a page event keyed by the class id and tells the user loading
                    // failed; the load itself is not stopped.
                    case MessageCodes.MSG_TIMEOUT:
                        Analytics.startPageByName(ReportKeys.livePlaybackJoinTimeoutPrefix + livePlayBack.getClassId(), LivePlayBackActivity.this);
                        ToastUtils.showToast("回放加载失败，请重试");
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
     * Turns whole seconds into mm:ss with two-digit fields. Minutes are not wrapped at 60, so 125
     * gives 02:05 and 3725 gives 62:05.
     */
    private String formatTime(int secondsTotal) {
        int minutes = secondsTotal / 60;
        int seconds = secondsTotal % 3600 % 60;

        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_live_play_back;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so it and the window
        // flags come ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //set window fullscreen and forbid screen sleep
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        hideActionBar();

        // The key must match the one start() writes. initViews and loadVod use livePlayBack
        // directly, so the activity needs this extra to be present.
        livePlayBack = (LivePlayBack) getIntent().getSerializableExtra("live_info");

        if (livePlayBack != null) {
            classroomDomain = livePlayBack.getClassroomDomain();
            studentNickname = livePlayBack.getStudentNickname();
            teacherName = livePlayBack.getTeacherName();
            className = livePlayBack.getClassName();
        }

        initViews();
        loadVod();
        // Both delayed messages are posted after loadVod has started the request; onInit or
        // onVodErr cancels the timeout.
        messageHandler.sendEmptyMessageDelayed(MessageCodes.MSG_TIMEOUT, TIMEOUT_DELAY);

        messageHandler.sendEmptyMessageDelayed(MessageCodes.MSG_HIDE_BARS, INITIAL_HIDE_DELAY);
    }

    /**
     * Builds InitParam from the record at selectedIndex, with its record id as the number and its
     * token as the password, and asks a new VodSite for the VOD object. The answer comes back
     * through onVodObject or onVodErr. The progress dialog is dismissed in MSG_INIT, on an onInit
     * failure or in onVodErr.
     */
    public void loadVod() {
        showProgressDialog("加载中");
        InitParam initParam = new InitParam();
        initParam.setDomain(classroomDomain);
        initParam.setNumber(livePlayBack.getRecords().get(selectedIndex).getRecordId());
        initParam.setVodPwd(livePlayBack.getRecords().get(selectedIndex).getToken());
        // 学生昵称
        initParam.setNickName(studentNickname);

        initParam.setServiceType(serviceType);
        vodSite = new VodSite(this);
        vodSite.setVodListener(this);
        vodSite.getVodObject(initParam);
    }

    /**
     * Binds the views, routes clicks to onClick and seek bar events to this activity, and fills
     * the chat list and recording menu. It reads livePlayBack, so it must run after the extra has
     * been read.
     */
    public void initViews() {
        attentionButton = (FollowImageButton) findViewById(R.id.btn_attention);
        videoContainer = (LinearLayout) findViewById(R.id.ll_video);
        videoLine = findViewById(R.id.v_video_line);
        videoImage = (ImageView) findViewById(R.id.iv_video);
        menuList = (ListView) findViewById(R.id.lv_menu);
        rightDrawer = (LinearLayout) findViewById(R.id.ll_right_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        playImage = (ImageView) findViewById(R.id.iv_play);
        progressBar = (SeekBar) findViewById(R.id.progress_bar);
        currentTimeView = (TextView) findViewById(R.id.tv_current_time);
        totalTimeView = (TextView) findViewById(R.id.tv_time);
        menuButton = (TextView) findViewById(R.id.tv_menu);
        bottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
        overlayView = findViewById(R.id.v_above);
        backButton = (LinearLayout) findViewById(R.id.ll_back);
        chatList = (ListView) findViewById(R.id.lv_chat);
        headerBar = (LinearLayout) findViewById(R.id.ll_header_bar);
        teacherNameView = (TextView) findViewById(R.id.tv_teacher_name);
        courseNameView = (TextView) findViewById(R.id.tv_course_name);

        teacherNameView.setText(teacherName);
        courseNameView.setText(className);

        docView = (GSDocViewGx) findViewById(R.id.docView);
        docView.setTouchforbidden(false);
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_default_ppt)).getBitmap();
        docView.setDefImg(bitmap, true);

        videoView = (GSVideoView) findViewById(R.id.videoView);
        videoView.setDefColor(getResources().getColor(R.color.chat_name_orange));

        backButton.setOnClickListener(this);
        overlayView.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        playImage.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        videoContainer.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);

        chatAdapter = new LiveChatAdapter();
        chatList.setAdapter(chatAdapter);

        menuAdapter = new MenuAdapter();
        menuList.setAdapter(menuAdapter);
        menuAdapter.setItems(livePlayBack.getRecords());

        // The follow button starts from the stored relation. Each tap builds a FollowController
        // for the teacher, and the listener writes the new relation back so the next tap starts
        // from it.
        attentionButton.setState(livePlayBack.getRelationType());
        attentionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User user = new User();
                user.setUserId(livePlayBack.getTeacherId());
                user.setRelationType(livePlayBack.getRelationType());

                FollowController followController = new FollowController(attentionButton, user, LivePlayBackActivity.this, new FollowController.RelationListener() {
                    @Override
                    public void onRelationChanged(Integer relationType) {
                        livePlayBack.setRelationType(relationType);
                    }
                });
                followController.toggle();
            }
        });
    }

    /**
     * Creates the VODPlayer once, attaches the video and doc views, and reuses the player on later
     * calls. Either way, drag mode and playState are reset before play() so the UI starts as
     * playing. An empty string is passed as the playback password.
     */
    private void startPlay(String vodId) {
        if (player == null) {
            player = new VODPlayer();
            player.setGSVideoView(videoView);
            player.setGSDocViewGx(docView);
            seeking = false;
            playState = 0;
        } else {
            seeking = false;
            playState = 0;
        }
        /**
         *  第一个参数为点播id
         *  第二个参数为点播播放监听
         *  第三个参数为回放密码
         */
        player.play(vodId, this, "");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Showing the bars schedules a hide after HIDE_BARS_DELAY; hiding them cancels any
            // pending hide.
            case R.id.v_above:
                if (!barsVisible) {
                    barsVisible = true;
                    headerBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    messageHandler.sendEmptyMessageDelayed(MessageCodes.MSG_HIDE_BARS, HIDE_BARS_DELAY);
                } else {
                    messageHandler.removeMessages(MessageCodes.MSG_HIDE_BARS);
                    barsVisible = false;
                    headerBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
                break;
            case R.id.ll_back:
                onBackPressed();
                break;
            // Shows or hides the video view and its divider together, and swaps the icon to match.
            case R.id.ll_video:
                if (videoView.getVisibility() == View.VISIBLE) {
                    videoImage.setImageResource(R.drawable.ic_hidden_video);
                    videoView.setVisibility(View.GONE);
                    videoLine.setVisibility(View.GONE);
                } else {
                    videoImage.setImageResource(R.drawable.ic_show_video);
                    videoView.setVisibility(View.VISIBLE);
                    videoLine.setVisibility(View.VISIBLE);
                }
                break;
            // Does nothing until a player exists. Tapping pauses a playing stream, resumes a
            // paused one, and replays vodId after a stop. The icon shows play while paused and
            // pause while playing.
            case R.id.iv_play:
                if (player == null) {
                    break;
                }
                if (playState == 0) {
                    playState = 1;
                    playImage.setImageResource(R.drawable.ic_live_play);
                    player.pause();
                } else if (playState == 1) {
                    playState = 0;
                    playImage.setImageResource(R.drawable.ic_live_pause);
                    player.resume();
                } else if (playState == 2) {
                    seeking = false;
                    playState = 0;
                    player.play(vodId, this, "");
                }
                break;
            case R.id.tv_menu:
                drawerLayout.openDrawer(rightDrawer);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the toast on the UI thread so SDK callbacks can call it; a null message is dropped.
     */
    private void showToast(final String msg) {
        if (msg != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtils.showShortToast(msg);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        // Resumes only when playState is 1, which onPause sets when it pauses a playing stream.
        if (player != null && playState == 1) {
            playState = 0;
            playImage.setImageResource(R.drawable.ic_live_pause);
            player.resume();
        }

        // A new receiver is registered on each resume, matching the unregister in onPause.
        registerNetworkReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        // Pauses only while playing (state 0), so a stopped stream stays stopped.
        if (player != null && playState == 0) {
            playState = 1;
            playImage.setImageResource(R.drawable.ic_live_play);
            player.pause();
        }
        unregisterNetworkReceiver();
    }

    @Override
    public void onBackPressed() {
        // Stops and frees the player before the activity finishes.
        releasePlayer();
        super.onBackPressed();
    }

    private void stopPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Stops, releases and nulls the player, so a later startPlay builds a new one; with no player
     * it does nothing.
     */
    private void releasePlayer() {
        stopPlayer();

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Live chat pushes are not used here; chat comes only from the history pages.
     */
    @Override
    public void onChat(List<ChatMsg> chatMsgs) {
    }

    /**
     * Each non-empty page is turned into ChatEntity rows on the UI thread and appended. While
     * hasPre reports more data, the next page is requested, so pages chain from 1 until one
     * reports no more or comes back empty.
     */
    @Override
    public void onChatHistory(final String vodId, final List<ChatMsg> messages, final int page, final boolean hasPre) {
        AppLog.logDebug(TAG, "onChatHistory vodId = " + vodId + " " + messages);

        if (messages != null && messages.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<LiveChatAdapter.ChatEntity> chats = new ArrayList<LiveChatAdapter.ChatEntity>();

                    for (ChatMsg chatMsg : messages) {
                        LiveChatAdapter.ChatEntity chatEntity = new LiveChatAdapter.ChatEntity();
                        chatEntity.content = chatMsg.getContent();
                        chatEntity.userInfo = new UserInfo();
                        chatEntity.userInfo.setId(chatMsg.getSenderId());
                        chatEntity.userInfo.setName(chatMsg.getSender());
                        chatEntity.userInfo.setRole(chatMsg.getSenderRole());
                        chats.add(chatEntity);
                    }
                    appendChats(chats);
                    if (hasPre) {// 如果有上一页数据，请求上一页数据

                        vodSite.getChatHistory(vodId, page + 1);
                    }
                }
            });
        }
    }

    /**
     * Keeps the list pinned to the bottom only if the user is already there. With 10 rows and last
     * visible position 9, the new rows are added and the selection moves to the new last row. If
     * the user has scrolled up, rows are added without scrolling. An empty adapter never scrolls.
     */
    private synchronized void appendChats(List<LiveChatAdapter.ChatEntity> chats) {
        if (chatAdapter.getDataCount() > 0 && chatAdapter.getDataCount() - 1 == chatList.getLastVisiblePosition()) {
            chatAdapter.addAll(chats);
            chatList.setSelection(chatAdapter.getDataCount() - 1);
        } else {
            chatAdapter.addAll(chats);
        }
    }

    @Override
    public void onQaHistory(String vodId, List<QAMsg> list, int page, boolean hasPre) {
        AppLog.logDebug(TAG, "onQaHistory vodId = " + vodId + " " + list);
    }

    @Override
    public void onVodDetail(VodObject vodObject) {
        AppLog.logDebug(TAG, "onVodDetail " + vodObject);
    }

    /**
     * Cancels the load timeout, shows the mapped message and dismisses the progress dialog on the
     * UI thread.
     */
    @Override
    public void onVodErr(int errCode) {
        messageHandler.removeMessages(MessageCodes.MSG_TIMEOUT);
        showToast(errorMessage(errCode));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
    }

    /**
     * Starts playback through the handler and, at the same time, fetches chat history from page 1.
     */
    @Override
    public void onVodObject(String vodObjectId) {
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_VOD_OBJECT, vodObjectId));
        vodSite.getChatHistory(vodObjectId, 1);
    }

    /**
     * Maps VodSite error codes to messages for the user. Unknown codes get a generic message that
     * includes the code.
     */
    private String errorMessage(int errorCode) {
        String message = "";
        switch (errorCode) {
            case -100:
                message = "domain 不正确";
                break;
            case -101:
                message = "超时";
                break;
            case -103:
                message = "站点不可用";
                break;
            case -104:
                message = "无网络请检查网络连接";
                break;
            case -105:
                message = "数据过期";
                break;
            case -106:
                message = "请检查填写的serviceType";
                break;
            case -107:
                message = "请检查参数";
                break;
            case -108:
                message = "第三方认证失败";
                break;
            case -201:
                message = "请先调用getVodObject";
                break;

            case 14:
                message = "调用getVodObject失败";
                break;
            case 15:
                message = "点播编号不存在或点播不存在";
                break;
            case 16:
                message = "点播密码错误";
                break;
            case 17:
                message = "登录帐号或登录密码错误";
                break;
            case 18:
                message = "不支持移动设备";
                break;

            default:
                message = "初始化错误，错误码：" + errorCode + " 请对照文档说明";
                break;
        }

        return message;
    }

    /**
     * The time labels change only through player position messages, not while the user drags.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Turns on drag mode so incoming positions don't move the thumb under the user's finger.
        seeking = true;
    }

    /**
     * Seeks to the thumb's value, which is in milliseconds because the max is duration. Drag mode
     * ends when the player reports onSeek.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (player != null) {
            int pos = seekBar.getProgress();
            AppLog.logDebug(TAG, "onStopTrackingTouch pos = " + pos);
            player.seekTo(pos);
        }
    }

    @Override
    public void onVideoSize(int position, int width, int height) {
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_VIDEO_SIZE, 0));
    }

    @Override
    public void onAudioLevel(int level) {
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_AUDIO_LEVEL, level));
    }

    @Override
    public void onCaching(boolean caching) {

    }

    /**
     * Only logged and forwarded; the handler has no case for page size.
     */
    @Override
    public void onPageSize(int position, int width, int height) {
        AppLog.logDebug(TAG, "onPage pos = " + position);
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_PAGE_SIZE, position));
    }

    @Override
    public void onPlayPause() {
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_PLAY_PAUSE, 0));
    }

    @Override
    public void onPlayResume() {
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_PLAY_RESUME, 0));
    }

    @Override
    public void onPlayStop() {
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_PLAY_STOP, 0));
    }

    @Override
    public void onPosition(int position) {
        // The current playback position in milliseconds; the handler drops it while the user
        // drags.
        AppLog.logDebug(TAG, "onPosition pos = " + position);
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_POSITION, position));
    }

    @Override
    public void onSeek(int position) {
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_SEEK, position));
    }

    @Override
    public void onVideoStart() {

    }

    /**
     * Removes the timeout first in every case. On success, the duration and docs go to MSG_INIT.
     * On failure, the progress dialog is dismissed and a toast is shown, with its own text for
     * result 7 and for result 12 and a generic one otherwise.
     */
    @Override
    public void onInit(int result, boolean showVideo, int totalDuration, List<DocInfo> docs) {
        messageHandler.removeMessages(MessageCodes.MSG_TIMEOUT);
        if (result == 0) {
            Message message = new Message();
            message.what = MessageCodes.MSG_INIT;
            message.obj = docs;

            Bundle bundle = new Bundle();
            bundle.putInt(DURATION_KEY, totalDuration);
            message.setData(bundle);

            messageHandler.sendMessage(message);
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });

        if (result == 7) {
            showToast("初始化失败");
        } else if (result == 12) {
            showToast("连接数已满，请稍后重新进入");
        } else {
            showToast("未知错误");
        }
    }

    @Override
    public void onError(int errCode) {
        // The handler shows a toast for codes 1 through 5.
        messageHandler.sendMessage(messageHandler.obtainMessage(MessageCodes.MSG_ERROR, errCode));
    }

    /**
     * 注册网络监听广播，网络异常时提醒用户
     */
    private void registerNetworkReceiver() {
        // Listens for connectivity changes while the activity is in the foreground.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        this.registerReceiver(networkReceiver, filter);
    }

    /**
     * 取消注册网络监听广播
     */
    private void unregisterNetworkReceiver() {
        // Pairs with registerNetworkReceiver; only onPause calls it, after onResume has
        // registered.
        this.unregisterReceiver(networkReceiver);
    }

    /**
     * Launches the activity with the playback info under the key that onCreate reads.
     */
    public static void start(Context context, LivePlayBack livePlayBack) {
        Intent intent = new Intent(context, LivePlayBackActivity.class);
        intent.putExtra("live_info", livePlayBack);
        context.startActivity(intent);

    }

    /**
     * When connectivity drops, waits 3 s and checks again, so short drops show nothing. If still
     * offline and the activity isn't finishing, a toast appears at most once per 3 s, measured
     * from lastToastTime.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        private long lastToastTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!CurrentNetworkState.isNetworkAvailable()) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            synchronized (this) {
                                if (!CurrentNetworkState.isNetworkAvailable()) {
                                    if (System.currentTimeMillis() - lastToastTime > 3000) {
                                        lastToastTime = System.currentTimeMillis();
                                        ToastUtils2.showLong("网络异常，请检查后重试");
                                    }
                                }
                            }
                        }
                    }
                }, 3000);
            }
        }
    }

    /**
     * One numbered cell per recording, with the cell at selectedIndex highlighted.
     */
    class MenuAdapter extends ArrayItemAdapter<LivePlayBack.LivePlayBackRecord> {

        private MenuAdapter() {
        }

        @Override
        public View createView(final int position, View convertView, ViewGroup parent) {
            MenuViewHolder holder;

            // Inflates a new cell only when there is no reusable view with a holder in its tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getInflater(parent.getContext()).inflate(R.layout.list_cell_live_menu, null);
                holder = new MenuViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MenuViewHolder) convertView.getTag();
            }

            LivePlayBack.LivePlayBackRecord record = items.get(position);

            if (record != null) {
                if (position == selectedIndex) {
                    holder.label.setBackgroundResource(R.drawable.live_menu_bg_pressed);
                    holder.label.setTextColor(LivePlayBackActivity.this.getResources().getColor(R.color.white));
                } else {

                    holder.label.setBackgroundResource(R.drawable.live_menu_bg);
                    holder.label.setTextColor(LivePlayBackActivity.this.getResources().getColor(R.color.skin_normal_action_color));
                }

                // Cells are numbered from 1, so position 0 shows "1".
                holder.label.setText("" + (position + 1));

                // Choosing another recording clears the chat, zeroes the labels and the bar, frees
                // the current player and loads the new record from scratch. notifyDataSetChanged
                // moves the highlight, and the drawer closes. Tapping the current recording does
                // nothing.
                holder.label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position != selectedIndex) {

                            chatAdapter.clear();

                            currentTimeView.setText("00:00");
                            totalTimeView.setText("00:00");
                            progressBar.setMax(0);
                            progressBar.setProgress(0);

                            selectedIndex = position;
                            releasePlayer();
                            loadVod();
                            notifyDataSetChanged();
                            drawerLayout.closeDrawer(rightDrawer);
                        }
                    }
                });
            }

            return convertView;
        }

        public class MenuViewHolder {
            TextView label;

            public MenuViewHolder(View view) {
                label = (TextView) view.findViewById(R.id.tv_menu);
            }
        }
    }


}
