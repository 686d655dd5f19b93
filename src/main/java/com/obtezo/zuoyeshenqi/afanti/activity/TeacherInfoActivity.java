/*
 * Shows a teacher's profile screen. onCreate binds the views, then fetches the teacher's JSON
 * using the "user_id" intent extra and hands the response to a main-thread Handler. That handler
 * parses the JSON into a Teacher and fills the list adapter, price area, follow, remind and submit
 * buttons. A network error, non-zero status, empty data or parse exception each switch the screen
 * to an error state whose retry button repeats the whole load. The teacher field is null until a
 * parse succeeds, and the remind, submit and row click handlers all read it.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.sip.SipManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinButton;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FollowImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.FormRequest;
import unnamed.AnalyticsNameProvider;
import unnamed.ApiResponse;
import unnamed.DisplayUtils;
import unnamed.EventTracker;
import unnamed.FollowController;
import unnamed.NetworkCallbacks;
import unnamed.PayRequester;
import unnamed.PayResponseUtils;
import unnamed.PreferenceStore;
import unnamed.NetworkManager;
import unnamed.ResponseListener;
import unnamed.ScreenUtils;
import unnamed.ToastUtil;
import unnamed.TeacherInfoAdapter;
import unnamed.TrainingApplier;

public class TeacherInfoActivity extends ChargeBaseActivity implements AnalyticsNameProvider {

	private static final String TAG = "TeacherInfoActivity";
	/**
	 * Replaced only at the end of a successful parseTeacherInfo, so a failed reload keeps the
	 * previous value.
	 */
	private Teacher teacher;

	private RelativeLayout bodyLayout;
	private LinearLayout chargeAndSubmitLayout;
	private SkinButton submitButton;
	private View chargeAndSubmitLine;
	private TextView priceTagView;
	private TextView remindTipView;

	private ListView whiteBoardListView;
	private TeacherInfoAdapter teacherInfoAdapter;
	private TextView priceValueView;
	private TextView priceUnitView;
	private TextView originPriceView;

	/**
	 * Reset from the "wbExtraData" intent extra on every load and created empty on submit if still
	 * null, so TrainingApplier never receives null.
	 */
	public WhiteBoardExtraData extraData = null;

	private ImageButton remindButton;
	private TextView teacherNameView;
	private ImageButton notifyButton;

	private ImageView loadingImageView;
	private PopupWindow popupWindow;

	private static final int MSG_TEACHER_INFO_LOADED = 0x31C;
	/**
	 * Created without an explicit Looper, so it is bound to the thread that builds the activity,
	 * and messages are handled where the views can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TEACHER_INFO_LOADED:
				dismissProgress();
				String response = (String) msg.obj;
				handleTeacherInfoResponse(response);
				break;
			}
		}
	};

	/**
	 * Runs in order: meta check, data check, parse, then view setup that reads the freshly stored
	 * teacher. Any early return leaves the error layout showing with its retry button.
	 */
	private void handleTeacherInfoResponse(String response) {
		loadingImageView.setVisibility(View.GONE);
		ApiResponse apiResponse = PayResponseUtils.parseMeta(response);

		if (apiResponse == null || apiResponse.getStatus() != 0) {
			setContentVisible(true);
			return;
		}

		String data = PayResponseUtils.getData(response);

		if (TextUtils.isEmpty(data)) {
			setContentVisible(true);
			return;
		}

		// A parse failure returns here after the spinner is hidden, switching to the error
		// state.
		if (parseTeacherInfo(data)) {
			setContentVisible(false);
		} else {
			setContentVisible(true);
			return;
		}
		// A new adapter is built on every successful load, so a retry replaces the old rows
		// instead of appending to them.
		teacherInfoAdapter = new TeacherInfoAdapter(teacher,this);
		whiteBoardListView.setAdapter(teacherInfoAdapter);

		// 是否设置了上线自动提醒
		remindButton.setSelected(teacher.getOnlineRemind() == 1);
		// The tip appears only when three things hold: the remote switch is 1, the tip has not
		// been dismissed (the remind click clears the flag), and wb_status is 3.
		if (PreferenceStore.getInstance().getInt("show_online_remind", 0) == 1) {
			boolean showTip = PreferenceStore.getInstance().getBoolean("sp_show_remind_tip", true);
			boolean showTipUrl = teacher.getProfileWbStatus() == 3;
			remindTipView.setVisibility(showTip && showTipUrl ? View.VISIBLE : View.GONE);
		}

		final FollowImageButton followButton = (FollowImageButton) findViewById(R.id.btnTeacherInfoAttention);
		followButton.setState(teacher.getRelationType());
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FollowController action = new FollowController(followButton, teacher, TeacherInfoActivity.this);
				action.toggle();
			}
		});
		// Passing true to setPriceAndSubmitVisible hides the price and submit views, so types 1
		// and 2 show them and every other type hides them.
		int teacherType = teacher.getTeacherType();
		if (teacherType != 1 && teacherType != 2) {
			setPriceAndSubmitVisible(true);
		} else {
			setPriceAndSubmitVisible(false);
		}
		boolean priceTagVisible = false;
		String priceTag = teacher.getPriceTag();
		if (!TextUtils.isEmpty(priceTag)) {
			priceTagVisible = true;
		}
		this.priceTagView.setVisibility(priceTagVisible ? View.VISIBLE : View.GONE);
		if (priceTagVisible) this.priceTagView.setText(priceTag);

		// Runs after setContentVisible(false), so this final category check decides whether the
		// charge bar is shown.
		if (teacher.getTeacherCategory() == 1 || teacher.getTeacherCategory() == 3) {
			chargeAndSubmitLayout.setVisibility(View.VISIBLE);
		} else {
			chargeAndSubmitLayout.setVisibility(View.GONE);
		}

		// The submit button's look follows wb_status: 1 enables it with the preference-driven
		// label, 2 shows the "辅导中" label disabled, and any other value, including an absent one,
		// shows "离线" disabled.
		if (teacher.getProfileWbStatus() == 1) {
			this.submitButton.setEnabled(true);
			this.submitButton.setBackgroundResource(R.drawable.skin_normal_tutor_normal);
			this.submitButton.setTextColor(Color.parseColor("#FFFFFF"));
			this.submitButton.setText(buttonText);
		} else if (teacher.getProfileWbStatus() == 2) {
			this.submitButton.setEnabled(false);
			this.submitButton.setBackgroundResource(R.drawable.skin_normal_tutor_busy);
			this.submitButton.setTextColor(Color.parseColor("#FFFFFF"));
			this.submitButton.setText("辅导中");
		} else {
			this.submitButton.setEnabled(false);
			this.submitButton.setBackgroundResource(R.drawable.skin_normal_tutor_disable);
			this.submitButton.setTextColor(Color.parseColor("#969DA6"));
			this.submitButton.setText("离线");
		}
	}
	private String buttonText;

	/**
	 * Builds a fresh Teacher from the JSON text. Any JSON or conversion exception returns false
	 * before this.teacher is assigned. The price TextViews, however, are written during parsing
	 * and keep those values even if a later field fails.
	 */
	private Boolean parseTeacherInfo(String data) {
		try {
			Teacher teacher = new Teacher();
			JSONObject responseJson = new JSONObject(data);
			if (responseJson == null) return true;
			if (responseJson.has("teacher_name")) {
				teacher.setUserName(responseJson.getString("teacher_name"));
			}
			if (responseJson.has("teacher_image_url")) {
				teacher.setImageUrl(responseJson.getString("teacher_image_url"));
			}
			// user_tags holds nested JSON in text form: an array whose first element parses to an
			// object whose "image_urls" parses again to an object. Only its "right" entry becomes
			// the certificate. A missing "image_urls" throws and fails the whole parse.
			if (responseJson.has("user_tags")) {
				String tags = responseJson.getString("user_tags");
				JSONArray array = new JSONArray(tags);
				if (array != null && array.length() > 0) {
					String content = array.getString(0);
					if (content != null && content.length() > 0) {
						JSONObject contentJson = new JSONObject(content);
						String pic = contentJson.getString("image_urls");
						if (pic != null
								&& pic.length() > 0) {
							JSONObject jsonPic = new JSONObject(pic);
							if (jsonPic.has("right")) {
								String pic_right_url = jsonPic.getString("right");
								if (pic_right_url != null && pic_right_url.length() > 0) {
									teacher.setCertificate(pic_right_url);
								}
							}
						}
					}
				}
			}
			if (responseJson.has("user_certify")) {
				teacher.setUserCertify(responseJson.getInt("user_certify"));
			}
			if (responseJson.has("user_gender")) {
				String gender = responseJson.getString("user_gender");
				// Any value other than "M" (compared case-insensitively), including an empty
				// string, is stored as "女".
				teacher.setSextual("M".equalsIgnoreCase(gender) ? "男" : "女");
			}
			if (responseJson.has("teacher_type")) {
				teacher.setTeacherType(responseJson.getInt("teacher_type"));
			}
			// Each non-empty text field becomes a one-entry map keyed by its display label, in
			// this fixed order. The Chinese labels used as keys are the same ones the row click
			// handler compares against.
			List<Map<String, Object>> infoItems = new ArrayList<Map<String, Object>>();
			if (responseJson.has("area")) {
				String region = responseJson.getString("area");
				if (region.length() > 0) {
					Map<String, Object> infoItem = new HashMap<String, Object>();
					infoItem.put("所在地区", region);
					infoItems.add(infoItem);
				}
			}
			if (responseJson.has("subject_grade")) {
				String subjectGrade = responseJson.getString("subject_grade");
				if (subjectGrade.length() > 0) {
					Map<String, Object> infoItem = new HashMap<String, Object>();
					infoItem.put("学段学科", subjectGrade);
					infoItems.add(infoItem);
				}
				// The split is attempted even for an empty value. "Grade7 Math" sets grade
				// "Grade7" and subject "Math", while "" or a single word yields fewer than two
				// parts and leaves both unset.
				String[] gradeAndSubject = subjectGrade.split(" ");
				if (gradeAndSubject != null && gradeAndSubject.length >= 2) {
					teacher.setGrade(gradeAndSubject[0]);
					teacher.setSubject(gradeAndSubject[1]);
				}
			}
			if (responseJson.has("teach_career")) {
				String teach_career = responseJson.getString("teach_career");
				if (teach_career.length() > 0) {
					Map<String, Object> infoItem = new HashMap<String, Object>();
					infoItem.put("教学经历", teach_career);
					infoItems.add(infoItem);
				}
			}
			if (responseJson.has("honour")) {
				String hour = responseJson.getString("honour");
				if (hour.length() > 0) {
					Map<String, Object> infoItem = new HashMap<String, Object>();
					infoItem.put("荣誉证书", hour);
					infoItems.add(infoItem);
				}
			}
			if (responseJson.has("brief")) {
				String brief = responseJson.getString("brief");
				if (brief.length() > 0) {
					Map<String, Object> infoItem = new HashMap<String, Object>();
					infoItem.put("自我介绍", brief);
					infoItems.add(infoItem);
				}
			}
			if (responseJson.has("answer_statistics")) {
				String answer_statistics = responseJson.getString("answer_statistics");
				if (answer_statistics.length() > 0) {
					Map<String, Object> infoItem = new HashMap<String, Object>();
					infoItem.put("答疑统计", answer_statistics);
					infoItems.add(infoItem);
				}
			}
			if (responseJson.has("friends")) {
				String friends = responseJson.getString("friends");
				if (friends.length() > 0) {
					Map<String, Object> infoItem = new HashMap<String, Object>();
					infoItem.put("Ta的好友", friends);
					infoItems.add(infoItem);
				}
			}
			if (responseJson.has("tutor_num")) {
				teacher.setTutorCount(responseJson.getInt("tutor_num"));
			}
			if (responseJson.has("star")) {
				// Read as an int and widened, so a fractional star value is truncated by getInt
				// first.
				teacher.setRating((float) responseJson.getInt("star"));
			}
			if (responseJson.has("comment_num")) {
				teacher.setCommentCount(responseJson.getInt("comment_num"));
			}
			// Both keys must be present. The unit is kept on the Teacher through setLocation and
			// shown next to the value.
			if (responseJson.has("price") && responseJson.has("price_unit")) {
				String price = responseJson.getString("price");
				String priceUnit = responseJson.getString("price_unit");
				teacher.setPriceText(price);
				teacher.setLocation(priceUnit);
				this.priceValueView.setText(price);
				this.priceUnitView.setText(priceUnit);
			}
			// The two parts are also stored on the Teacher through setVideoUrl and setPhotoUrl.
			// They are concatenated for display, for example "99" and "/h" give "99/h", drawn with
			// a strike-through. handleTeacherInfoResponse later sets this view's visibility again
			// through setPriceAndSubmitVisible.
			if (responseJson.has("original_price") && responseJson.has("original_price_unit")) {
				String originPrice = responseJson.getString("original_price");
				String originPriceUnit = responseJson.getString("original_price_unit");
				teacher.setVideoUrl(originPrice);
				teacher.setPhotoUrl(originPriceUnit);
				originPrice += originPriceUnit;
				if (originPrice.length() > 0) {
					this.originPriceView.setText(originPrice);
					this.originPriceView.setVisibility(View.VISIBLE);
					this.originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					this.originPriceView.setVisibility(View.GONE);
				}
			} else {
				this.originPriceView.setVisibility(View.GONE);
			}
			if (responseJson.has("price_tag")) {
				teacher.setPriceTag(responseJson.getString("price_tag"));
			}
			if (responseJson.has("wb_status")) {
				teacher.setProfileWbStatus(responseJson.getInt("wb_status"));
			}
			if (responseJson.has("relation_type")) {
				teacher.setRelationType(responseJson.getInt("relation_type"));
			} else {
				// An absent relation_type defaults to 1 before it reaches the follow button's
				// state.
				teacher.setRelationType(1);
			}
			if (responseJson.has("word")) {
				teacher.setNickname(responseJson.getString("word"));
			}
			if (responseJson.has("teacher_category")) {
				teacher.setTeacherCategory(responseJson.optInt("teacher_category"));
			}
			if (responseJson.has("live_course_num")) {
				teacher.setLiveCourseCount(responseJson.optInt("live_course_num"));
			}
			if (responseJson.has("online_remind")) {
				teacher.setOnlineRemind(responseJson.optInt("online_remind"));
			}
			teacher.setInfoItems(infoItems);
			this.teacher = teacher;
			// The id comes from the intent, not from the response, and the same extra was used to
			// build the request URL.
			int userId = getIntent().getIntExtra("user_id", 0);
			teacher.setUserId(userId);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Looks up every view, applies the remote remind switch, and installs the scroll and remind
	 * listeners. It must run before initData because startLoading uses loadingImageView.
	 */
	private void readExtras() {
		remindTipView = (TextView) findViewById(R.id.teacher_info_pop_tip);
		whiteBoardListView = (ListView) this.findViewById(R.id.lvWhiteBoardTeacherInfo);
		bodyLayout = (RelativeLayout) findViewById(R.id.teacher_info_body);
		priceValueView = (TextView) findViewById(R.id.tvWBTeacherPriceValue);
		priceUnitView = (TextView) findViewById(R.id.tvWBTeacherPriceUnit);
		originPriceView = (TextView) findViewById(R.id.tvWBTeacherOriginPrice);
		remindButton = (ImageButton) findViewById(R.id.btnRemind);
		int remindVisible = PreferenceStore.getInstance().getInt("show_online_remind", 0);
		remindButton.setVisibility(remindVisible == 1 ? View.VISIBLE : View.GONE);
		submitButton = (SkinButton) findViewById(R.id.btnWBTeacherSubmit);
		chargeAndSubmitLayout = (LinearLayout) findViewById(R.id.llChargeAndSubmit);
		// Even with a null listener, setOnClickListener marks the layout clickable, so taps on the
		// bar are consumed instead of reaching views beneath it.
		chargeAndSubmitLayout.setOnClickListener(null);
		chargeAndSubmitLine = findViewById(R.id.vChargeAndSubmitLine);
		loadingImageView = (ImageView) findViewById(R.id.loading_imgView);
		notifyButton = (ImageButton) findViewById(R.id.imbTeacherInfoNotify);
		priceTagView = (TextView) findViewById(R.id.txtPriceTag);
		teacherNameView = (TextView) findViewById(R.id.tv_teacher_name);
		whiteBoardListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The compact title bar is toggled only while the first row is at least partly on
				// screen. It appears once that row has scrolled up by its height minus the action
				// bar height minus 64 dp. For example, with an 800 px row, a 150 px bar and 64 dp
				// at 192 px, it shows once the row's top is at or below -458 px.
				if (firstVisibleItem == 0) {
					if (absListView.getChildAt(0) != null) {
						if (-absListView.getChildAt(0).getTop() >= (absListView.getChildAt(0)
								.getHeight() - getActionBarHeight() - DisplayUtils.dpToPx(TeacherInfoActivity.this, 64.0F))) {
							findViewById(R.id.actionbar_teacherinfo).setVisibility(View.VISIBLE);
							if (teacher != null) teacherNameView.setText(teacher.getUserName());
						} else {
							findViewById(R.id.actionbar_teacherinfo).setVisibility(View.GONE);
							teacherNameView.setText("");
						}
					}
				}
			}
		});

		remindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (remindTipView.getVisibility() == View.VISIBLE) {
					remindTipView.setVisibility(View.GONE);
					PreferenceStore.getInstance().putBoolean("sp_show_remind_tip", false)
							.applyChanges();
				}

				// Users who are not logged in go to registration. The tip dismissal above still
				// happens either way.
				if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
					startActivity(new Intent(TeacherInfoActivity.this, RegisterActivity.class));
				} else {
					if (teacher == null) return;
					// The button stays disabled until the request completes. The
					// selection flips only when the status is 0.
					remindButton.setEnabled(false);
					// The current selected state is sent so the server can toggle it. The button
					// is re-enabled in both callbacks, and a non-zero status only shows the server
					// message.
					PayRequester.getInstance().sendOnlineReminding(teacher.getUserId(), remindButton.isSelected(),
							new ResponseListener<String>() {
								@Override
								public void onResponse(String response) {
									remindButton.setEnabled(true);
									if (TextUtils.isEmpty(response)) return;
									ApiResponse apiResponse = PayResponseUtils.parseMeta(response);
									if (apiResponse == null) return;
									if (apiResponse.getStatus() == 0) {
										ToastUtil.showLong(apiResponse.getMessage());
										boolean isSelected = remindButton.isSelected();
										remindButton.setSelected(!isSelected);
									} else {
										ToastUtil.showLong(apiResponse.getMessage());
									}
								}

								@Override
								public void onErrorResponse(VolleyError error) {
									remindButton.setEnabled(true);
									ToastUtil.showShort("请检查网络!");
								}
							});
				}
			}
		});
		setStatusBarHoldView(findViewById(R.id.statusbar_teacherinfo));

	}

	private void initData() {
		startLoading();
	}

	/**
	 * Must run after readExtras, since both listeners attach to views it looks up.
	 */
	private void setListeners() {
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This check runs first, so unsupported devices never create extraData or an
				// applier.
				if (!ScreenUtils.isDeviceSupported()) {
					ToastUtil.showShort("非常抱歉，您的机型暂不支持此功能");
					return;
				}
				if (extraData == null) {
					extraData = new WhiteBoardExtraData();
				}
				TrainingApplier applier = new TrainingApplier(TeacherInfoActivity.this,
						3, (Button) view, teacher, extraData,
						teacher.getGrade(), teacher.getSubject(), false, null);
				// Falls back to 4 when the caller supplied no "from_where" extra.
				int fromWhere = getIntent().getIntExtra("from_where", 4);
				applier.startApply(TeacherInfoActivity.this, fromWhere, 0);
			}
		});

		whiteBoardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first row is ignored. Other rows are matched by the text of their key
				// button, which carries the labels parseTeacherInfo put into infoItems. Only the
				// friends and Q&A statistics rows open another screen.
				if (position == 0) {
					return;
				}
				Button button = (Button) view.findViewById(R.id.btnTeacherInfoKey);
				String keyText = button.getText().toString();
				if (keyText.equals("Ta的好友")) {
					startActivity(new Intent(TeacherInfoActivity.this, ViewFriendsActivity.class).putExtra(
							"USER", teacher));
				} else if (keyText.equals("答疑统计")) {
					startActivity(new Intent(TeacherInfoActivity.this, ViewPostsOfACertainUserActivity.class)
							.putExtra("USER", teacher).putExtra("FROM", "teacher_info"));
				}
			}
		});
	}

	/**
	 * Shows and starts the frame animation, which assumes the image's background is an
	 * AnimationDrawable (a ClassCastException otherwise). It then reloads extraData and issues the
	 * request. Each retry calls this again.
	 */
	private void startLoading() {
		loadingImageView.setVisibility(View.VISIBLE);
		((AnimationDrawable) loadingImageView.getBackground()).start();
		int userId = getIntent().getIntExtra("user_id", 0);
		this.extraData = getIntent().getParcelableExtra("wbExtraData");
		requestTeacherInfo(userId);
	}

	private void requestTeacherInfo(int teacherId) {
		// The placeholder is replaced by regex, so the braces are escaped. For id 42 the result is
		// ".../api/live/v1/teachers/42?platform=a&version=...&install_id=...". A missing extra
		// requests id 0.
		String requestUrl = ObtezoUtils.API_BASE_URL + "/api/live/v1/teachers/{teacher_id}";
		requestUrl = requestUrl.replaceAll("\\{teacher_id\\}", String.valueOf(teacherId));
		StringBuilder requestUrlBuilder = new StringBuilder(requestUrl);
		requestUrlBuilder.append("?platform=a");
		requestUrlBuilder.append("&version=").append(ObtezoUtils.getAppVersion());
		requestUrlBuilder.append("&install_id=").append(UserInfo.getInstance().getInstallId());

		FormRequest apiRequestTeacherInfo = new FormRequest.Builder()
				.setUrl(requestUrlBuilder.toString())
				.setMethod(Request.Method.GET)
				.setListeners(new NetworkCallbacks.SuccessListener<String>() {
					@Override
					public void onResponse(String response) {
						// The raw body is forwarded as-is. Status and data checks happen later in
						// handleTeacherInfoResponse.
						Message message = new Message();
						message.what = MSG_TEACHER_INFO_LOADED;
						message.obj = response;
						handler.sendMessage(message);
					}
				}).setErrorListener(new NetworkCallbacks.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Unlike the success path, this goes straight to the error state without
						// passing through the Handler.
						loadingImageView.setVisibility(View.GONE);
						setContentVisible(true);
						ToastUtil.showLong("网络请求错误!");
					}
				}).build();
		NetworkManager.getInstance().addRequest(apiRequestTeacherInfo);
	}

	private void reloadData() {
		initData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readExtras must run before initData because the loading view is used immediately.
		// setListeners comes last because its handlers are needed only after user input.
		hideActionBar();
		readExtras();
		initData();
		setListeners();

		// This runs after initData, but the response is handled through the main-thread Handler,
		// so buttonText is always set before handleTeacherInfoResponse reads it.
		buttonText = PreferenceStore.getInstance().getString("whiteborad_button_text", getResources().getString(R.string.teachers_item_apply_traing));
	}

	@Override
	protected int getLayoutResId() {
		// Supplies the layout resource whose ids readExtras looks up.
		return R.layout.acitvity_whiteboard_teacher_info;
	}

	/**
	 * The flag hides when true: true sets the divider, price value, unit, original price and
	 * submit button to GONE, and false makes all five VISIBLE.
	 */
	private void setPriceAndSubmitVisible(boolean visible) {
		if (visible) {
			this.chargeAndSubmitLine.setVisibility(View.GONE);
			this.priceUnitView.setVisibility(View.GONE);
			this.priceValueView.setVisibility(View.GONE);
			this.originPriceView.setVisibility(View.GONE);
			this.submitButton.setVisibility(View.GONE);
		} else {
			this.chargeAndSubmitLine.setVisibility(View.VISIBLE);
			this.priceUnitView.setVisibility(View.VISIBLE);
			this.priceValueView.setVisibility(View.VISIBLE);
			this.originPriceView.setVisibility(View.VISIBLE);
			this.submitButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * true means the error state: the retry button is shown and wired to reload, and the body and
	 * price area are hidden. false reverses both. Each error call installs a new retry listener in
	 * place of the previous one.
	 */
	private void setContentVisible(boolean isError) {
		if (isError) {
			notifyButton.setVisibility(View.VISIBLE);
			notifyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					reloadData();
				}
			});
			bodyLayout.setVisibility(View.GONE);
			setPriceAndSubmitVisible(true);
		} else {
			notifyButton.setVisibility(View.GONE);
			bodyLayout.setVisibility(View.VISIBLE);
			setPriceAndSubmitVisible(false);
		}
	}

	/**
	 * Returns true when the device lacks either VoIP support or the SIP API, and records a page
	 * event for that case before returning.
	 */
	private boolean isSipUnsupported() {
		if (!SipManager.isVoipSupported(this) || !SipManager.isApiSupported(this)) {
			EventTracker.startPageByName("This device does not support the SIP", this);
			return true;
		}
		return false;
	}

	/**
	 * called by back button
	 *
	 * @param view
	 */
	public void onClickBack(View view) {
		// Closes the screen. Any request still in flight may still deliver to the Handler
		// afterwards.
		finish();
	}

	/**
	 * Repeats the full load, including re-reading extraData from the intent.
	 */
	private void restartLoading() {
		startLoading();
	}

}
