/*
 * Runs a full-screen live classroom on the Gensee RtComp and RtSdk classes. onCreate reads a
 * LiveTraining from the launching intent, builds the views and quick-comment chips, then starts
 * initialization. The SDK then drives a fixed chain: onInited passes the config string to
 * rtSdk.initWithParam, onInit calls join, and onRoomJoin either marks the user as joined or tears
 * the session down. Chat, microphone, hand-raise, video and screen-share callbacks update shared
 * flags such as chatEnabled, chatModeOn, asRuning and isExchanged, and they post view changes with
 * runOnUiThread. A Handler runs the join and leave timeouts and hides the bars; leaving goes
 * through rtSdk.release before the activity finishes.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.gensee.callback.IAsCallBack;
import com.gensee.callback.IAudioCallBack;
import com.gensee.callback.IChatCallBack;
import com.gensee.callback.IRoomCallBack;
import com.gensee.callback.IVideoCallBack;
import com.gensee.common.ServiceType;
import com.gensee.entity.InitParam;
import com.gensee.net.RtComp;
import com.gensee.room.RtSdk;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.GenseeLog;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.adapter.LiveChatAdapter;
import com.obtezo.zuoyeshenqi.afanti.basicclass.LiveTraining;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.FlowLayout;
import com.obtezo.zuoyeshenqi.afanti.view.FollowImageButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.FormRequest;
import unnamed.DialogBuilder;
import unnamed.EventTracker;
import unnamed.FollowController;
import unnamed.Logger;
import unnamed.ReportKeys;
import unnamed.NetworkManager;
import unnamed.ResponseListener;
import unnamed.ToastUtils;

/**
 * One instance serves as the callback for all the Gensee interfaces, so this activity is passed to
 * both RtComp and RtSdk; callbacks this screen does not use are left with empty bodies.
 */
public class LiveNewActivity extends BackActionBarActivity implements View.OnClickListener,
														  IAsCallBack, IAudioCallBack, IChatCallBack, IRoomCallBack, IVideoCallBack,
														  RtComp.Callback {

	private static final String TAG = "LiveNewActivity";

	/**
	 * Values sent as the "operation" form field by reportOperation when the room reports a kick, a
	 * silence or an unsilence.
	 */
	public static final String OP_SILENCE = "SILENCE";
	public static final String OP_UNSILENCE = "UNSILENCE";
	public static final String OP_KICK = "KICK";

	/**
	 * Message codes for messageHandler: MSG_HIDE_HEADER hides both bars, and the two timeout codes
	 * only track the event and show a toast.
	 */
	public static final int MSG_HIDE_HEADER = 6;
	public static final int MSG_JOIN_TIMEOUT = 7;
	public static final int MSG_LEAVE_TIMEOUT = 8;

	/**
	 * 顶层bar隐藏的延时
	 */
	public final static int BAR_HIDE_DELAY_MS = 5000;
	/**
	 * 抬头隐藏延时
	 */
	public final static int HEADER_HIDE_DELAY_MS = 15000;
	/**
	 * 加入课堂超过{@link #JOIN_TIMEOUT_MS} 则显示加入失败
	 */
	public final static int JOIN_TIMEOUT_MS = 10000;

	/**
	 * rtComp does the first init step and reports through onInited or onErr; rtSdk carries the
	 * room session itself (join, chat, audio, video, leave, release).
	 */
	private RtComp rtComp;
	private RtSdk rtSdk;
	/**
	 * Config string from onInited, kept so onJoin can re-initialize after a failed join;
	 * onRoomLeave sets it to null, which stops any further retry.
	 */
	private String initToken;
	/**
	 * Set only by a successful onRoomJoin and cleared by leaveRoom; onVideoCameraOpened reads its
	 * id.
	 */
	private UserInfo selfInfo;

	private RelativeLayout rlVideoBig;             //大的视频层
	private RelativeLayout rlVideoSmall;           //小的视频层
	private ImageView ivSwitch;                    //视频切换按钮
	private RelativeLayout rlSend;                 //发送框布局
	private EditText etSend;                       //发送框输入文字
	private Button btnSend;                        //发送按钮
	private ImageView ivClose;                     //发送，关闭，取消

	private ImageView ivAddChat;                   //底部加号的图标（开启聊天状态/关闭聊天状态）
	private TextView tvAddChat;                    //底部加号的文字（聊天/禁言中）
	private LinearLayout llChat;                   //聊天布局
	private LinearLayout llHand;                   //举手布局
	private LinearLayout llBack;                   //返回
	private TextView tvHandName;                   //举手，取消
	private TextView tvHandSecond;                 //举手倒计时
	private ListView lvChat;                       //聊天列表
	private TextView tvAudio;                      //关闭麦
	private TextView tvPersonCount;                //在线人数
	private TextView tvTime;                       //系统时间：xx:xx

	private LinearLayout llBottomBar;              //整个最下面一层
	private View vAbove;                           //包括上面bar除开bottombar以外所有的组件
	private LinearLayout llHeaderBar;              //上面最高的一层
	private TextView tvTeacherName;                //老师名字
	private FollowImageButton btnAttention;        //老师关注
	private TextView tvCourseName;                 //课程名

	private ImageView ivVideo;                     //视频显示的按钮
	private ImageView ivVideoCover;                //小视频覆盖层（默认灰色头像）
	private ImageView ivVideoCoverBig;             //大的覆盖层（刚进来开始覆盖,视频开启后关闭）
	private LinearLayout llVideoView;              //整个视频上面层
	private LinearLayout llVideoButton;            //底部视频按钮，点击显示隐藏视频

	private FlowLayout flComments;                 //快捷输入
	private LiveChatAdapter chatAdapter;           //聊天adapter

	/**
	 * Taken from the "live_info" intent extra that start() writes; supplies the room login data,
	 * the chat limits, the student count and the header text.
	 */
	private LiveTraining liveInfo;
	/**
	 * Passed into InitParam by initSdk.
	 */
	private ServiceType serviceType = ServiceType.TRAINING;
	/**
	 * 服务器控制当前是否允许用户聊天。true代表允许用户聊天。
	 */
	private boolean chatEnabled = true;
	/**
	 * 现场控制当前是否允许用户聊天。true代表允许用户聊天。
	 */
	private boolean chatModeOn = true;

	/**
	 * 标识是否加入课堂成功
	 */
	private boolean isJoined = false;
	/**
	 * 该Activity是否处于backgrounded 状态
	 */
	private boolean isOnBackground = false;
	/**
	 * 标识header是否可见
	 */
	private boolean isHeaderVisible = true;
	/**
	 * 标识视频区域是否可见
	 */
	private boolean isVideoVisible = true;
	/**
	 * 是否在举手中
	 */
	private boolean isHandUped = false;
	/**
	 * 是否手动关闭麦克
	 */
	private boolean isMicCloseByUser = false;
	/**
	 * 当前可见视频用户id
	 */
	private long activedVideoUserId = 0;
	/**
	 * 当前是否有其他视频流显示
	 */
	private boolean activedVideoUserVisible = false;
	/**
	 * 教师视频是否可见
	 */
	private boolean isTeacherVideoVisible = false;
	/**
	 * 课件或视频颠倒
	 */
	private boolean isExchanged = false;


	/**
	 * 进入画面是课程信息
	 */
	private GSDocViewGx gsDocViewGx;
	/**
	 * 老师视频
	 */
	private GSVideoView gsVideoView;
	/**
	 * 视频流
	 */
	private GSVideoView gsVideoViewBase;

	/**
	 * 举手倒计时任务
	 */
	private Runnable handUpCountdown;
	/**
	 * 上次消息发送时间
	 */
	private long lastSendTime = 0;

	/**
	 * 隐藏顶部和底部bar，以及加入/退出课堂超时处理
	 */
	Handler messageHandler = new Handler() {
		// A Handler built with no arguments is tied to the looper of the thread that creates it,
		// here the main thread during activity construction. MSG_HIDE_HEADER clears
		// isHeaderVisible so the next tap on vAbove shows the bars again. The timeout codes log an
		// event keyed by class id and show a toast; they neither cancel nor retry anything.
		@Override
		public void handleMessage(Message msg) {
			// The catch keeps an exception here, for example from reading liveInfo, from escaping
			// the message loop.
			try {
				switch (msg.what) {
					case MSG_HIDE_HEADER:
						llHeaderBar.setVisibility(View.GONE);
						llBottomBar.setVisibility(View.GONE);
						isHeaderVisible = false;
						break;
					case MSG_JOIN_TIMEOUT:
						EventTracker.onEvent(ReportKeys.liveJoinTimeoutPrefix + liveInfo.getClassId(), LiveNewActivity.this);
						ToastUtils.showToast("进入课堂失败，请重试");
						break;
					case MSG_LEAVE_TIMEOUT:
						EventTracker.onEvent(ReportKeys.liveLeaveTimeoutPrefix + liveInfo.getClassId(), LiveNewActivity.this);
						ToastUtils.showToast("退出课堂失败，请重试");
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_live;
	}

	/**
	 * requestWindowFeature must be called before any content view is added, so the window flags
	 * come before super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//保持屏幕唤醒
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		hideActionBar();

		// liveInfo must be read before bindViews, buildFastComments and initSdk, because all three
		// read it.
		liveInfo = (LiveTraining) getIntent().getSerializableExtra("live_info");
		//初始化控件
		bindViews();
		//初始化快捷输入
		buildFastComments();
		//显示加载中ProgressDialog
		showProgressDialog("加载中");
		//初始化sdk
		initSdk();

		// The join timeout (10000 ms) is removed by onErr or onRoomJoin. The header hides after
		// 15000 ms here, while later taps on vAbove use the shorter BAR_HIDE_DELAY_MS.
		messageHandler.sendEmptyMessageDelayed(MSG_JOIN_TIMEOUT, JOIN_TIMEOUT_MS);
		messageHandler.sendEmptyMessageDelayed(MSG_HIDE_HEADER, HEADER_HIDE_DELAY_MS);
	}

	/**
	 * The callbacks are registered on rtSdk before init starts, so nothing is lost once onInited
	 * triggers initWithParam. With a null liveInfo only rtSdk is created and no init begins.
	 */
	public void initSdk(){
		rtSdk = new RtSdk();
		rtSdk.setGSDocViewGx(gsDocViewGx);
		rtSdk.setVideoCallBack(this);
		rtSdk.setAudioCallback(this);
		rtSdk.setChatCallback(this);
		rtSdk.setAsCallBack(this);
		if (liveInfo != null) {
			String domain = liveInfo.getClassroomDomain();       //域名
			String room = liveInfo.getClassroomNumber();         //房间号
			String user = liveInfo.getStudentId() + "";          //用户名
			String nickname = liveInfo.getStudentNickname();     //昵称
			String password = liveInfo.getStudentToken();        //密码
			String key = liveInfo.getKey();                      //课堂第三方认证key

			// Detaches any earlier RtComp so that only the new one can report onInited or onErr to
			// this activity.
			if (rtComp != null)
				rtComp.setCallback(null);

			rtComp = new RtComp(this, this);
			InitParam initParam = new InitParam();
			initParam.setDomain(domain);
			// Picks the field from the length of the room string: "12345678" (8 chars) goes to
			// setNumber, and any other length such as "abc123456" goes to setLiveId.
			if (room.length() == 8) {
				initParam.setNumber(room);
			} else {
				initParam.setLiveId(room);
			}
			initParam.setLoginAccount(user);
			// The login password is left empty; the student token is sent as the join password
			// instead.
			initParam.setLoginPwd("");
			initParam.setNickName(nickname);
			initParam.setJoinPwd(password);
			initParam.setServiceType(serviceType);
			initParam.setK(key);
			// The student id goes in twice: as the string login account above and as the numeric
			// user id here.
			initParam.setUserId(liveInfo.getStudentId());
			rtComp.initWithGensee(initParam);
		}
	}

	/**
	 * Looks up every view, wires clicks to this activity's onClick, fills the header from liveInfo
	 * and sets up the chat input and the follow button.
	 */
	public void bindViews(){
		btnAttention = (FollowImageButton) findViewById(R.id.btn_attention);
		rlVideoBig = (RelativeLayout) findViewById(R.id.rl_video_big);
		rlVideoSmall = (RelativeLayout) findViewById(R.id.rl_video_small);
		ivSwitch = (ImageView) findViewById(R.id.iv_switch);
		rlSend = (RelativeLayout) findViewById(R.id.rl_send);
		ivClose = (ImageView) findViewById(R.id.iv_close);
		btnSend = (Button) findViewById(R.id.btn_send);
		llChat = (LinearLayout) findViewById(R.id.ll_chat);
		ivAddChat = (ImageView) findViewById(R.id.iv_add_chat);
		ivVideoCover = (ImageView) findViewById(R.id.iv_video_cover);
		llVideoButton = (LinearLayout) findViewById(R.id.ll_video_button);
		llVideoView = (LinearLayout) findViewById(R.id.ll_video_view);
		llBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
		vAbove = findViewById(R.id.v_above);
		tvPersonCount = (TextView) findViewById(R.id.tv_person_count);
		tvTime = (TextView) findViewById(R.id.tv_time);
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		tvAddChat = (TextView) findViewById(R.id.tv_add_chat);
		ivVideo = (ImageView) findViewById(R.id.iv_video);
		llHand = (LinearLayout) findViewById(R.id.ll_hand);
		tvHandSecond = (TextView) findViewById(R.id.tv_second);
		etSend = (EditText) findViewById(R.id.et_send);
		lvChat = (ListView) findViewById(R.id.lv_chat);
		tvAudio = (TextView) findViewById(R.id.tv_audio);
		llHeaderBar = (LinearLayout) findViewById(R.id.ll_header_bar);
		tvHandName = (TextView) findViewById(R.id.tv_hand_name);
		tvTeacherName = (TextView) findViewById(R.id.tv_teacher_name);
		tvCourseName = (TextView) findViewById(R.id.tv_course_name);
		ivVideoCoverBig = (ImageView) findViewById(R.id.iv_video_cover_big);
		flComments = (FlowLayout) findViewById(R.id.fl_comments);
		gsDocViewGx = (GSDocViewGx) findViewById(R.id.docView);
		gsDocViewGx.setTouchforbidden(false);
		// The drawable is cast to BitmapDrawable because setDefImg takes a Bitmap.
		gsDocViewGx.setDefImg(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_default_ppt)).getBitmap(), true);     //设置点击屏幕等待时的默认背景，参数分别是bitmap，是否非居中显示
		gsVideoView = (GSVideoView) findViewById(R.id.videoView);
		gsVideoViewBase = (GSVideoView) findViewById(R.id.videoView_big);

		llChat.setOnClickListener(this);
		llHand.setOnClickListener(this);
		llBack.setOnClickListener(this);
		llVideoButton.setOnClickListener(this);
		tvAudio.setOnClickListener(this);
		llBottomBar.setOnClickListener(this);
		ivClose.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		ivSwitch.setOnClickListener(this);
		vAbove.setOnClickListener(this);

		// When the server already reports the student as silenced (getIsSilenced() == 1), chat
		// starts disabled so the button reads "禁言中" before any SDK callback arrives.
		if(liveInfo != null){
			tvTeacherName.setText(liveInfo.getTeacherName());
			tvCourseName.setText(liveInfo.getClassName());
			btnAttention.setState(liveInfo.getRelationType());
			if(liveInfo.getIsSilenced() == 1){
				chatEnabled = false;
				refreshChatState();
			}
		}

		chatAdapter = new LiveChatAdapter();
		lvChat.setAdapter(chatAdapter);


		//横屏时不使用全屏输入法
		etSend.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etSend.setInputType(InputType.TYPE_CLASS_TEXT);
		etSend.setSingleLine(true);
		etSend.setFocusable(true);
		etSend.setFocusableInTouchMode(true);
		etSend.addTextChangedListener(textWatcher);
		// Any editor action (done or enter) goes through sendChat. Returning false leaves the
		// default IME handling in place.
		etSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				sendChat();
				return false;
			}
		});

		// Builds a fresh User from liveInfo on each click. onRelationChanged writes the new
		// relation back to liveInfo, so the next toggle starts from the updated state.
		btnAttention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = new User();
				user.setUserId(liveInfo.getTeacherId());
				user.setRelationType(liveInfo.getRelationType());
				FollowController followAction = new FollowController(btnAttention, user, LiveNewActivity.this, new FollowController.RelationListener() {
					@Override
					public void onRelationChanged(Integer value) {
						liveInfo.setRelationType(value);
					}
				});
				followAction.toggle();
			}
		});
	}

	public void buildFastComments(){
		// Clears the layout first so that calling this again does not add duplicate chips.
		flComments.removeAllViews();
		if(liveInfo != null && liveInfo.getFastComments() != null && liveInfo.getFastComments().size() > 0){
			for (int i = 0; i < liveInfo.getFastComments().size(); i++) {
				// index is copied into a final local so the click handler can read the same list
				// entry later.
				final int index = i;
				String text = liveInfo.getFastComments().get(i);
				View view = LayoutInflater.from(this).inflate(R.layout.view_fast_comment, null);
				TextView tvComment = (TextView) view.findViewById(R.id.tv_comment);
				tvComment.setText(text);
				tvComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						etSend.setText(liveInfo.getFastComments().get(index));
						// Puts the caret after the inserted text; the text length passed here is
						// the length of the entry just set.
						try{
							etSend.setSelection(liveInfo.getFastComments().get(index).length());
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				});
				flComments.addView(view);
			}
		}
	}

	/**
	 * 输入框 限制的内容，超过 就禁止输入
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		// Trims input to the server's chat limit. Example: with a limit of 20 and 25 pasted
		// characters, setText writes 20 characters, which calls afterTextChanged again; 20 is not
		// > 20, so the recursion stops. The caret is then placed at 20.
		@Override
		public void afterTextChanged(Editable s) {
			try {
				String content = s.toString();
				if (content.length() > liveInfo.getChatWordsLimit()) {
					etSend.setText(content.substring(0, liveInfo.getChatWordsLimit()));//不能超过最大字符数
					etSend.setSelection(liveInfo.getChatWordsLimit());//选中长度
				}
			} catch (Exception e) {
				Logger.logVerbose("--LiveNewActivity--", e.getMessage());
			}
		}
	};

	/**
	 * 发送聊天内容
	 *
	 */
	private void sendChat() {
		String content = etSend.getText().toString();
		long now = System.currentTimeMillis();
		// Throttles sends first and checks for empty content second. Example: with an interval of
		// 3000 and a last send at 10000, a send at 12500 gives 2500 <= 3000 and is refused, while
		// one at 13001 passes. Because lastSendTime starts at 0, the first send passes any
		// realistic interval.
		if (now - lastSendTime <= liveInfo.getChatInterval()) {
			showToast("发言太快了");
		} else if (TextUtils.isEmpty(content)) {
			showToast("请先输入发送内容");
		} else {
			// Set when the send is accepted, before the SDK replies, so a failed send still starts
			// the throttle interval.
			lastSendTime = now;
			lvChat.setSelection(chatAdapter.getDataCount() - 1);
			// The same text is passed as both content arguments. The callback only reports
			// failure; success needs no action here.
			rtSdk.chatWithPublic(content, content, new OnTaskRet() {
				@Override
				public void onTaskRet(boolean success, int reqId, String desc) {
					if (!success) {
						showToast("消息发送失败");
					}
				}
			});
			// After the send the keyboard is hidden, the box is cleared and the input bar is
			// closed; a throttled or empty send leaves all of them as they were.
			hideSoftKeyboard(etSend);
			etSend.setText("");
			etSend.clearFocus();
			rlSend.setVisibility(View.GONE);
		}
	}

	/**
	 * 隐藏软键盘
	 *
	 * @param view
	 * @return void
	 */
	public void hideSoftKeyboard(View view){
		// A null view is ignored, since its window token is needed to hide the keyboard.
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 显示软键盘
	 *
	 * @param view
	 * @return void
	 */
	public void showSoftKeyboard(final View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard even when the system would not open it on its own for
		// this focus change.
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 点击事件
	 *
	 * @param v
	 * @return void
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Showing the bars schedules a hide after BAR_HIDE_DELAY_MS (5000 ms). Hiding them
			// removes any pending hide message so a stale one cannot act later.
			case R.id.v_above:  //顶层所有视图（如果上面在隐藏。点击该视图显示）
				if(!isHeaderVisible){
					isHeaderVisible = true;
					llHeaderBar.setVisibility(View.VISIBLE);
					llBottomBar.setVisibility(View.VISIBLE);
					messageHandler.sendEmptyMessageDelayed(MSG_HIDE_HEADER, BAR_HIDE_DELAY_MS);
				}else{
					messageHandler.removeMessages(MSG_HIDE_HEADER);
					isHeaderVisible = false;
					llHeaderBar.setVisibility(View.GONE);
					llBottomBar.setVisibility(View.GONE);
				}
				break;
			case R.id.ll_video_button:
				// The icon is picked from the old state and the flag is flipped after it.
				if(isVideoVisible){
					ivVideo.setImageResource(R.drawable.ic_hidden_video);
					llVideoView.setVisibility(View.GONE);
				}else{
					ivVideo.setImageResource(R.drawable.ic_show_video);
					llVideoView.setVisibility(View.VISIBLE);
				}
				isVideoVisible = !isVideoVisible;
				break;
			case R.id.iv_switch:   //切换课程和视频显示
				// Moves gsDocViewGx between the two containers. removeAllViews has to come first
				// because a view may have only one parent, and addView throws
				// IllegalStateException otherwise. The flag also decides which GSVideoView gets
				// frames in onAsData and onVideoDataRender.
				if(isExchanged){
					rlVideoSmall.removeAllViews();
					rlVideoBig.addView(gsDocViewGx);
					gsVideoView.setVisibility(View.VISIBLE);
					gsVideoViewBase.setVisibility(View.GONE);
				}else{
					rlVideoBig.removeAllViews();
					rlVideoSmall.addView(gsDocViewGx);
					gsVideoView.setVisibility(View.GONE);
					gsVideoViewBase.setVisibility(View.VISIBLE);
				}
				isExchanged = !isExchanged;
				break;
			case R.id.ll_hand:
				//重置倒计时
				if (handUpCountdown != null) {
					tvHandSecond.removeCallbacks(handUpCountdown);
				}
				if(isHandUped){
					isHandUped = false;
					putDownHand();
				}else{
					isHandUped = true;
					// Raises the hand with an empty extra string and no result callback.
					rtSdk.roomHandup("", null);
					tvHandName.setText("取消");
					tvHandSecond.setVisibility(View.VISIBLE);
					//开始tvHandSecond倒计时
					handUpCountdown = new Runnable() {
						private int secondsLeft = 60;
						@Override
						public void run() {
							tvHandSecond.setText("(" + secondsLeft + "s)");
							secondsLeft--;
							if (secondsLeft < 0) {
								isHandUped = false;
								putDownHand();
							}else{
								tvHandSecond.postDelayed(this, 1000);
							}
						}
					};
					tvHandSecond.post(handUpCountdown);
				}
				break;
			case R.id.ll_chat:    //聊天
				//显示发送布局
				if (!chatEnabled || !chatModeOn) {
					return;
				}
				rlSend.setVisibility(View.VISIBLE);
				etSend.requestFocus();
				showSoftKeyboard(etSend);
				break;
			case R.id.ll_back:    //返回
				// Once joined, leaving goes through the confirm dialog; before that the activity
				// just finishes.
				if (isJoined) {
					showExitDialog();
				} else {
					finish();
				}
				break;
			case R.id.tv_audio:   //关闭麦
				// The flag is set before the call so that onAudioMicClosed can tell this close
				// from one made by the teacher and skip the toast.
				isMicCloseByUser = true;
				rtSdk.audioCloseMic(new OnTaskRet() {
					@Override
					public void onTaskRet(boolean ret, int id, String desc) {
						// The SDK result is posted to the UI thread, and the button is hidden
						// whatever ret is.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tvAudio.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				break;
			case R.id.iv_close:  //关闭聊天布局
				clearInput();
				break;
			case R.id.btn_send:  //发送聊天
				sendChat();
				break;
			default:
				break;
		}
	}

	/**
	 * 清空输入框
	 */
	private void clearInput(){
		etSend.setText("");
		etSend.clearFocus();
		rlSend.setVisibility(View.GONE);
		hideSoftKeyboard(etSend);
	}

	/**
	 * 放下举的手
	 */
	private void putDownHand(){
		// Does not change isHandUped; each caller sets it before calling.
		tvHandName.setText("举手");
		tvHandSecond.setVisibility(View.GONE);
		rtSdk.roomHanddown(false, null);
	}

	/**
	 * 被踢出课堂，特殊处理，（没有返回键，只有确定键）
	 */
	protected void showKickedDialog() {
		// The only button dismisses the dialog and calls leaveRoom, which releases the SDK and
		// then finishes the activity.
		DialogBuilder builder = new DialogBuilder(this);
		builder.setTitle("提示");
		builder.setMessage("你已经离开了课堂。");
		builder.setPositiveButton("确认", new DialogBuilder.DialogClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				leaveRoom();
			}
		});
		builder.createDialog(false).show();
	}

	/**
	 * 被结束课堂，特殊处理，（没有返回键，只有确定键）
	 */
	protected void showEndedDialog() {
		DialogBuilder builder = new DialogBuilder(this);
		builder.setTitle("提示");
		builder.setMessage("此堂课程已经结束。");
		builder.setPositiveButton("确认", new DialogBuilder.DialogClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				leaveRoom();
			}
		});
		builder.createDialog(false).show();
	}

	/**
	 * 正常退出提醒
	 */
	public void showExitDialog(){
		// Confirm only asks rtSdk to leave. The activity finishes later, when onRoomLeave reports
		// reason 0 and calls leaveRoom.
		DialogBuilder builder = new DialogBuilder(this);
		builder.setTitle("提示");
		builder.setMessage("确定退出课堂？");
		builder.setPositiveButton("确认", new DialogBuilder.DialogClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				leaveSdk();
			}
		});
		builder.setNegativeButton("取消", new DialogBuilder.DialogClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.createDialog(false).show();
	}

	/**
	 * 显示ToastUtils
	 *
	 * @param msg
	 * @return void
	 */
	private void showToast(final String msg) {
		// Null messages are dropped. Posting to the UI thread lets SDK callbacks call this from
		// any thread.
		if (msg != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtils.showShortToast(msg);
				}
			});
		}
	}

	/**
	 * 时钟
	 */
	private Handler timerHandler = new Handler();
	/**
	 * Shows the current time as HH:mm:ss and posts itself again after 1000 ms, so it runs until
	 * stopClock removes it.
	 */
	Runnable clockTicker = new Runnable() {
		@Override
		public void run() {
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
			tvTime.setText(format.format(new Date()));
			timerHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * 停止时钟
	 */
	protected void stopClock() {
		if (clockTicker != null) {
			timerHandler.removeCallbacks(clockTicker);
		}
	}

	/**
	 * 开始时钟
	 */
	protected void startClock() {
		if (clockTicker != null) {
			timerHandler.postDelayed(clockTicker, 1000);
		}
	}

	/**
	 * 唤醒到最前台
	 */
	@Override
	public void onResume() {
		super.onResume();
		isOnBackground = false;
		stopClock();
		// stopClock comes before startClock so a resume never queues a second ticker alongside one
		// that is already pending.
		startClock();
	}

	/**
	 * 退到后台
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// isOnBackground makes onAsData and onVideoDataRender drop frames while the screen is
		// paused.
		isOnBackground = true;
		stopClock();
	}

	/**
	 * 配置下载
	 */
	@Override
	public void onInited(String param) {
		// Second step of the init chain. The param is kept in initToken so onJoin can run
		// initWithParam again.
		initToken = param;
		rtSdk.initWithParam("", param, this);
	}

	/**
	 * 初始化错误
	 * @param error
	 * @return void
	 */
	@Override
	public void onErr(int error) {
		GenseeLog.d(TAG, "onErr = " + error);
		// Removes the join timeout so its toast does not appear on top of the error toast.
		messageHandler.removeMessages(MSG_JOIN_TIMEOUT);
		String errorMessage = null;
		// Maps init error codes to messages. Example: -101 gives "连接超时，请重试", while a code with no
		// case such as 7 falls to the default text, which includes the number.
		switch (error) {
			case 0:
				errorMessage = "直播间不存在";
				break;
			case -100:
				errorMessage = "domain不正确";
				break;
			case -101:
				errorMessage = "连接超时，请重试";
				break;
			case -106:
				errorMessage = "请选择正确服务类型（webcast meeting training）";
				break;
			case -107:
				errorMessage = "initParam 不正确";
				break;
			case -104:
				errorMessage = "请检查网络";
				break;
			case -108:
				errorMessage = "第三方认证失败";
				break;
			case 4://口令错误
				errorMessage = "口令错误";
				break;
			case 6://直播课未开始或者已结束
				errorMessage = "直播课未开始或者已结束";
				break;
			default:
				errorMessage = "初始化错误，错误码：" + error + ",请查对";
				break;
		}
		if (!TextUtils.isEmpty(errorMessage)) {
			showToast(errorMessage);
		}
	}

	/**
	 * 初始化完成之后方法
	 */
	@Override
	public void onInit(boolean ret) {
		GenseeLog.d(TAG, "OnInit = " + ret);
		// Only a true result goes on to join; false ends the chain here, leaving the join timeout
		// to report it.
		if (ret) {
			rtSdk.join(new OnTaskRet() {
				@Override
				public void onTaskRet(boolean ret, int reqId, String desc) {
					GenseeLog.i("join ret = " + ret);
					if (!ret) {
						showToast("加入失败");
					}
				}
			});
		}
	}

	/**
	 * 加入课堂
	 */
	@Override
	public void onRoomJoin(int reason, UserInfo info, boolean token) {
		GenseeLog.d(TAG, "onRoomJoin = " + reason + " self " + info);
		// A join reply of any kind cancels the join timeout. Reason 0 stores the user, sets
		// isJoined and removes the progress dialog. Any other code shows its message and then
		// leaves; for example reason 4 shows "人数已满" and calls leaveRoom.
		messageHandler.removeMessages(MSG_JOIN_TIMEOUT);
		switch (reason) {
			case 0:
				selfInfo = info;
				chatAdapter.setUserInfo(info);
				isJoined = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
					}
				});
				break;
			case -1:
				showToast("加入参数错误");
				break;
			case 2:
				showToast("直播间（课堂）被锁定");
				break;
			case 3:
				showToast("组织者已经加入（老师已经加入）");
				break;
			case 4:
				showToast("人数已满");
				break;
			case 5:
				showToast("音频编码不匹配");
				break;
			default:
				showToast("未知错误");
				break;
		}
		if (reason != 0) {
			leaveRoom();
		}
	}

	/**
	 * 离开课堂
	 */
	@Override
	public void onRoomLeave(int reason) {
		GenseeLog.d(TAG, "onRoomLeave = " + reason);
		// initToken is cleared first so an onJoin(false) arriving after this point does not
		// re-initialize.
		initToken = null;

		String leaveMessage = null;
		// Reasons 0 and any unlisted code set leaveMessage and go straight to leaveRoom; the text
		// itself is never shown. Reasons 1, 2 and 3 show a dialog whose button calls leaveRoom,
		// and a kick is also reported to the server.
		switch (reason) {
			case 0:    //正常退出
				leaveMessage = "正常退出";
				break;
			case 1:    //被踢出
				reportOperation(OP_KICK);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						etSend.setText("");
						etSend.clearFocus();
						hideSoftKeyboard(etSend);
						showKickedDialog();
					}
				});
				break;
			case 2: //直播间（课堂）过期
				showToast("超时，直播(课堂已过期)");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showEndedDialog();
					}
				});
				break;
			case 3:   //课堂结束，结束课堂
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showEndedDialog();
					}
				});
				break;
			default:
				leaveMessage = "未知错误";
				break;
		}
		if (leaveMessage != null) {
			leaveRoom();
		}
	}

	/**
	 * 离开课堂
	 */
	private void leaveRoom() {
		// The leave timeout starts before release. The release callback removes it and finishes on
		// the UI thread; if that callback never comes, the toast appears after 10000 ms and the
		// screen stays open.
		selfInfo = null;
		messageHandler.sendEmptyMessageDelayed(MSG_LEAVE_TIMEOUT, JOIN_TIMEOUT_MS);
		releaseSdk(new OnTaskRet() {
			@Override
			public void onTaskRet(boolean ret, int id, String desc) {
				messageHandler.removeMessages(MSG_LEAVE_TIMEOUT);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		});
	}

	/**
	 * 上报操作：被kick out,被禁言，被解禁
	 *
	 * @param operation
	 * @return void
	 */
	private void reportOperation(String operation) {
		// The placeholder is filled before the host is prefixed. Example: class id "123" gives
		// API_HOST + "/api/live/v2/classes/123/operations". The response is only logged.
		String url = ObtezoUtils.API_HOST + "/api/live/v2/classes/{class_id}/operations".replace("{class_id}", liveInfo.getClassId());
		FormRequest apiRequest = new FormRequest.Builder()
				.setMethod(Request.Method.POST).setUrl(url)
				.addCommonParams()
				.putParam("operation", operation)
				.setListeners(new ResponseListener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.logWarning(TAG, "kick out report success");
					}

					@Override
					public void onError(VolleyError error) {
						Logger.logVerbose(TAG, "kick out report failed");
					}
				}).build();
		NetworkManager.getInstance().addRequest(apiRequest);
	}

	@Override
	public void onRoomReconnecting() {
		showToast("正在重连中");
	}

	@Override
	public void onRoomLock(boolean ret) {
	}

	@Override
	public void onRoomPublish(State state) {
	}

	@Override
	public void onRoomRecord(State state) {
	}

	@Override
	public void onRoomData(String key, long value) {
	}

	@Override
	public void onRoomBroadcastMsg(String msg) {
	}

	@Override
	public void onRoomUserJoin(UserInfo info) {
		if (info != null) {
			GenseeLog.d(TAG, "onRoomUserJoin " + info);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The count is the SDK's current user list plus liveInfo's student count, read
					// when the runnable runs. Example: 3 users in the room plus 40 gives "43".
					int personCount = rtSdk.getAllUsers().size() + liveInfo.getStudentCount();
					tvPersonCount.setText(personCount + "");
				}
			});
		}
	}

	@Override
	public void onRoomUserUpdate(UserInfo info) {
	}

	@Override
	public void onRoomUserLeave(UserInfo info) {
		if (info != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same calculation as on join, repeated so the count also drops when a user
					// leaves.
					int personCount = rtSdk.getAllUsers().size() + liveInfo.getStudentCount();
					tvPersonCount.setText(personCount + "");
				}
			});
		}
	}

	@Override
	public void onRoomRollcall(int timeLimit) {
	}

	@Override
	public void onRoomRollcallAck(long id) {
	}

	@Override
	public void onRoomHandup(long id, String extra) {
	}

	@Override
	public void onRoomHanddown(long id) {
	}

	@Override
	public Context onGetContext() {
		// Gives the SDK this activity as its Context.
		return this;
	}

	@Override
	public void onAudioJoinConfirm(boolean ret) {
	}

	@Override
	public void onAudioMicAvailable(boolean available) {
	}

	@Override
	public void onAudioMicOpened() {
		// Shows the close-mic button once the teacher opens the microphone. showToast posts again,
		// which is harmless on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast("老师打开了你的麦，你可以说话了");
				tvAudio.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onAudioMicClosed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag covers one close only: it is reset here so the next close made by the
				// teacher shows its toast.
				if (!isMicCloseByUser) {
					showToast("老师关闭了你的麦");
				} else {
					isMicCloseByUser = false;
				}
				tvAudio.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void onAudioSpeakerOpened() {
	}

	@Override
	public void onAudioSpeakerClosed() {
	}

	@Override
	public void onAudioLevel(int level, long duration) {
	}

	@Override
	public void onChatJoinConfirm(boolean ret) {
	}

	@Override
	public void onChatWithPersion(final UserInfo fromUser, final String content, final String toUser) {
		// Private messages are added to the same list as public ones, with no marker for the
		// target.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LiveChatAdapter.ChatEntity chatEntity = new LiveChatAdapter.ChatEntity();
				chatEntity.userInfo = fromUser;
				chatEntity.content = content;
				appendChat(chatEntity);
			}
		});
	}

	@Override
	public void onChatWithPublic(final UserInfo fromUser, final String content, final String filter) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LiveChatAdapter.ChatEntity chatEntity = new LiveChatAdapter.ChatEntity();
				chatEntity.userInfo = fromUser;
				chatEntity.content = content;
				appendChat(chatEntity);
			}
		});
	}

	private synchronized void appendChat(LiveChatAdapter.ChatEntity entity) {
		// Auto-scrolls only when the user is already at the bottom. Example: with 10 items and
		// last visible position 9, the new item is added and position 10 is selected; if the user
		// has scrolled up to position 6, the item is added without scrolling. An empty list adds
		// without scrolling.
		if (chatAdapter.getDataCount() > 0 && chatAdapter.getDataCount() - 1 == lvChat.getLastVisiblePosition()) {
			chatAdapter.add(entity);
			lvChat.setSelection(chatAdapter.getDataCount() - 1);
		} else {
			chatAdapter.add(entity);
		}
	}

	@Override
	public void onChatToPersion(long toId, String content, String anthorId) {
	}

	@Override
	public void onChatEnable(boolean enable) {
		//服务器端开启或者关闭chatEnable,禁言OR非禁言状态
		chatEnabled = enable;
		if (chatEnabled) {
			reportOperation(OP_UNSILENCE);
		} else {
			reportOperation(OP_SILENCE);
		}
		refreshChatState();
	}

	/**
	 * 重置chat聊天状态，显示图片或者chattext内容
	 */
	private void refreshChatState(){
		// chatModeOn wins for the label: when both flags are false the text is "全体禁言", and "禁言中"
		// appears only when chatModeOn is true and chatEnabled is false.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!chatEnabled || !chatModeOn) {
					ivAddChat.setImageResource(R.drawable.ic_add_chat_display);
					if(!chatModeOn){
						tvAddChat.setText("全体禁言");
					}else{
						tvAddChat.setText("禁言中");
					}
				} else {
					ivAddChat.setImageResource(R.drawable.ic_add_chat);
					tvAddChat.setText("聊天");
				}
			}
		});
	}

	@Override
	public void onAsJoinConfirm(boolean ret) {
	}

	/**
	 * True between onAsBegin and onAsEnd. It decides which source feeds the video views: onAsData
	 * draws only while it is true, and onVideoDataRender only while it is false.
	 */
	boolean asRuning = false;
	@Override
	public void onAsBegin(long time) {
		//开始接受数据
		asRuning = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Calls performClick on ivSwitch to reuse the swap in onClick, so the document
				// goes small and gsVideoViewBase is shown, but only if they are not swapped
				// already.
				if(!isExchanged){
					ivSwitch.performClick();
				}
				ivVideoCover.setVisibility(View.GONE);
				ivVideoCoverBig.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onAsEnd() {
		//接收数据停止
		asRuning = false;
		// asRuning has just been set to false, so the covers return only when neither teacher
		// video nor an activated user video is showing.
		if (!asRuning && !isTeacherVideoVisible && !activedVideoUserVisible) {
			// 没有视频再显示背景
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivVideoCover.setVisibility(View.VISIBLE);
					ivVideoCoverBig.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * 接收到一帧数据
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return void
	 */
	@Override
	public void onAsData(byte[] bitmap, int width, int height) {
		if(!isOnBackground && asRuning){
			// Frames go to whichever GSVideoView isExchanged leaves visible.
			if(!isExchanged){
				gsVideoView.onReceiveFrame(bitmap, width, height);
			}else{
				gsVideoViewBase.onReceiveFrame(bitmap, width, height);
			}
		}
	}

	/**
	 * 离开
	 * @return void
	 */
	private void leaveSdk(){
		// Passes false and no callback; the result comes back through onRoomLeave.
		rtSdk.leave(false, null);
	}

	/**
	 * 释放sdk
	 * @return void
	 */
	private void releaseSdk(OnTaskRet callback){
		// The callback receives the SDK's release result; leaveRoom and onJoin both depend on it
		// to continue.
		rtSdk.release(callback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		leaveSdk();
	}

	@Override
	public ServiceType getServiceType() {
		return null;
	}

	@Override
	public void onVideoJoinConfirm(boolean ret) {

	}

	@Override
	public void onVideoCameraAvailiable(boolean available) {

	}

	/**
	 * When the local camera opens, the user's own video is activated using selfInfo's id.
	 */
	@Override
	public void onVideoCameraOpened() {
		//本人数据打开回调
		rtSdk.videoActive(selfInfo.getId(), true, null);
	}

	@Override
	public void onVideoCameraClosed() {

	}

	/**
	 * A null info is ignored. For the one fixed id it sets isTeacherVideoVisible, displays that
	 * stream and swaps the layout if needed. The covers are hidden for any user whose video joins.
	 */
	@Override
	public void onVideoJoin(UserInfo info) {
		if (info == null) {
			return;
		}
		long userId = info.getId();
		if (9151314442816847872L == userId) {  //老师账号ID：9151314442816847872L
			isTeacherVideoVisible = true;
			rtSdk.displayVideo(userId, null);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isExchanged) {
						ivSwitch.performClick();
					}
					ivVideoCover.setVisibility(View.GONE);
					ivVideoCoverBig.setVisibility(View.GONE);
				}
			});
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ivVideoCover.setVisibility(View.GONE);
				ivVideoCoverBig.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onVideoLeave(long userId) {
		// For the fixed id the flag is cleared and the stream is undisplayed; any other id only
		// clears activedVideoUserVisible. The covers come back whenever isTeacherVideoVisible is
		// false.
		if (9151314442816847872L == userId) {
			isTeacherVideoVisible = false;
			rtSdk.unDisplayVideo(userId, null);
		}else{
			activedVideoUserVisible = false;
		}
		if (!isTeacherVideoVisible) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivVideoCover.setVisibility(View.VISIBLE);
					ivVideoCoverBig.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void onVideoActived(UserInfo info, boolean state) {
		//这里只能一次打开一个人
		if (info != null) {
			// Keeps one activated stream at a time. Example: with user 5 showing, activating user
			// 7 undisplays 5 and displays 7; deactivating resets the stored id to 0.
			this.activedVideoUserVisible = state;
			long id = info.getId();
			if (state) {
				if (this.activedVideoUserId != 0) {
					rtSdk.unDisplayVideo(this.activedVideoUserId, null);
				}
				this.activedVideoUserId = id;
				rtSdk.displayVideo(id, null);
			} else {
				this.activedVideoUserId = 0;
				rtSdk.unDisplayVideo(id, null);
			}
		}
	}

	@Override
	public void onVideoDisplay(UserInfo info) {
		//不处理
	}

	@Override
	public void onVideoUndisplay(long userId) {
		//不处理
	}

	@Override
	public void onVideoDataRender(long userId, int width, int height, int dataLen,
								  float fps, byte[] data) {
		// Frames from every rendered user go to the same view. They are skipped while the app is
		// in the background or while screen sharing is running.
		if(!isOnBackground && !asRuning){
			if(!isExchanged){
				gsVideoView.onReceiveFrame(data, width, height);
			}else{
				gsVideoViewBase.onReceiveFrame(data, width, height);
			}
		}
	}

	@Override
	public void onJoin(boolean joined) {
		// On a failed join the SDK is released, and its callback runs initWithParam again with the
		// saved token. That repeats the onInit and join chain until it succeeds or onRoomLeave
		// clears initToken.
		if (!joined) {
			releaseSdk(new OnTaskRet() {
				@Override
				public void onTaskRet(boolean success, int code, String msg) {
					if (initToken != null) {
						showToast("加入失败，正在重试");
						rtSdk.initWithParam("", initToken, LiveNewActivity.this);
					}
				}
			});
		}
	}

	@Override
	public void OnUpgradeNotify(String url) {
	}

	@Override
	public void onFreeMode(boolean free) {
	}

	@Override
	public void onBackPressed() {
		// Back first closes the input bar. After that, a joined user gets the exit dialog, while
		// one not yet joined goes through leaveRoom, which also releases the SDK.
		if (rlSend.getVisibility() == View.VISIBLE) {
			clearInput();
			return;
		}
		if (isJoined) {
			showExitDialog();
		} else {
			leaveRoom();
		}
	}

	@Override
	public void onLottery(byte cmd, String info) {
	}

	@Override
	public String onSettingQuery(String key) {
		return null;
	}

	@Override
	public int onSettingQuery(String key, int def) {
		return 0;
	}

	@Override
	public void onSettingSet(String key, int value) {
	}

	@Override
	public void onSettingSet(String key, String value) {
	}

	@Override
	public void onNetworkBandwidth(int up, int down) {
	}

	@Override
	public void onNetworkReport(byte level) {
	}

	@Override
	public void onRoomPhoneCallingStatus(String number, int duration, int status) {
	}

	@Override
	public void onRoomPhoneServiceStatus(boolean on) {
	}

	@Override
	public void onChatMode(int mode) {
		// Any positive mode turns room chat on: 0 gives off, 1 gives on.
		chatModeOn = mode > 0;
		refreshChatState();
	}

	/**
	 * Packs the LiveTraining as the "live_info" extra that onCreate reads back with
	 * getSerializableExtra.
	 */
	public static void start(Context context, LiveTraining liveInfo){
		Intent intent = new Intent(context, LiveNewActivity.class);
		intent.putExtra("live_info", liveInfo);
		context.startActivity(intent);
	}
}
