/*
 * Collects a phone number, checks it and the agreement box, asks the server for a verification
 * code, and on success opens VerificationActivity with the number and the returned code id. A
 * status 4 reply in modes 1 or 4 opens PasswordSettingActivity instead. The registerMode extra,
 * read in initViews, chooses the title, the reason sent to the server and how replies are handled.
 * It is also the request code for every child screen, and any child that returns RESULT_OK makes
 * this screen finish with RESULT_OK too. Account, token and Huawei sign-in paths save user info,
 * start services, post a RefreshEvent and close the screen.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.huawei.hms.support.api.hwid.SignOutResult;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AppStartupManager;
import unnamed.RefreshEvent;
import unnamed.ResponseDecoder;
import unnamed.ApiResult;
import unnamed.GenericVolleyListener;
import unnamed.LoginApi;
import unnamed.NetworkManager2;
import unnamed.ActivityPrefs;
import unnamed.AppLog;
import unnamed.AppDatabaseHelper;
import unnamed.DuoMengUtil;
import unnamed.RedPointRegistry;
import unnamed.AppPreferences;
import unnamed.StatisticsReporter;
import unnamed.ToastUtils2;
import unnamed.AppBootstrap;
import unnamed.EventBus;
import unnamed.Subscribe;

/**
 * Network callbacks reach the UI through messageHandler, and onActivityResult passes a child's
 * success up to the caller. Several fields are declared near the methods that use them rather than
 * at the top.
 */
public class RegisterActivity extends BackActionBarActivity {
    private static final String TAG = "RegisterActivity";
    /**
     * Message code sent only by handleVerifyResponse, after verificationCodeId has been parsed
     * from a success reply.
     */
    private static final int MSG_SHOW_VERIFICATION = 29030;
    /**
     * Replaced in initViews by the intent extra, which also defaults to 1. handleVerifyResponse
     * can switch it between 1 and 4, so later requests and child screens see the updated value.
     */
    int registerMode = 1;
    public EditText phoneInput = null;
    public ScrollView registerScroll = null;
    public TextView errorTipsText = null;
    /**
     * Stays -1 until a success reply is parsed. It is forwarded to VerificationActivity as
     * VERIFICATION_CODE_ID.
     */
    public long verificationCodeId = -1;
    private static final int REQUEST_CODE_LOGIN = 17;
    /**
     * Message code sent when the server answers status 4 in mode 1 or 4. It routes to
     * gotoLoginActivity.
     */
    private static final int MSG_GOTO_LOGIN = 18;
    private TextView titleText;
    private LinearLayout inputArea;
    private ImageView clearImage;
    private ImageView loadingImage;
    private ImageView backImage;
    private RelativeLayout nextLayout;
    private TextView descriptionText;
    private LinearLayout otherLoginLayout;
    private CheckBox agreementCheckBox;
    private RotateAnimation loadingAnimation;
    /**
     * Captured from the input on each Next click. requestVerifyCode and both handler intents read
     * it, so it always reflects the last number submitted, not the text currently typed.
     */
    private String phoneNumber;
    private boolean errorShown = false;
    private Tencent tencentApi = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread, so both cases start activities on the UI thread. Each child is started with
     * registerMode as its request code.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_VERIFICATION:
                    Intent intent = new Intent();
                    intent.setClass(RegisterActivity.this, VerificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("PHONE_NUM", phoneNumber);
                    intent.putExtra("VERIFICATION_CODE_ID", verificationCodeId);
                    intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", registerMode);
                    // onActivityResult ignores the request code and looks only at resultCode, so
                    // any registerMode value works here.
                    startActivityForResult(intent, registerMode);
                    break;
                case MSG_GOTO_LOGIN:
                    gotoLoginActivity(null);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: every later step dereferences view fields and reads registerMode or
        // tipTitle, which initViews assigns.
        initViews();
        if (getIntent().hasExtra("TEL_NUM")) {
            phoneInput.setText(getIntent().getStringExtra("TEL_NUM"));
        }
        hideActionBar();
        initListeners();
        // The title depends only on registerMode. Modes 3 and 5 get fixed titles, and all other
        // modes keep the layout title except on the channel below.
        if (registerMode == 3) {
            titleText.setText("重置密码");
        } else if (registerMode == 5) {
            titleText.setText("绑定手机号");
        } else {
            // Only on this channel is the other-login row toggled. A non-empty tipTitle is set
            // when the Huawei path reopens this screen for phone binding, and it replaces the
            // title and hides the row.
            if ("cn_afanti_huawei".equalsIgnoreCase(ObtezoUtils.getChannel())) {
                if (!TextUtils.isEmpty(tipTitle)) {
                    titleText.setText(tipTitle);
                    otherLoginLayout.setVisibility(View.GONE);
                }else{
                    otherLoginLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    public void initViews() {
        Intent intent = getIntent();
        // An absent extra gives mode 1, the same value as the field default.
        registerMode = intent.getIntExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 0x1);
        source = intent.getStringExtra("source");
        bindOpenId = intent.getStringExtra("bind_open_id");
        // The key is spelled exactly as signInHuawei writes it; both sides must change together.
        tipTitle = intent.getStringExtra("tip_tittle");

        // Logs an entry event only when a source was supplied. onEvent logs the matching success
        // event under the same condition.
        if (!TextUtils.isEmpty(source)) {
            JSONObject logMessage = new JSONObject();
            try {
                logMessage.put("source", source);
                StatisticsReporter.logWithMessage("app_login", logMessage.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        inputArea = (LinearLayout) findViewById(R.id.llInputArea);
        titleText = (TextView) findViewById(R.id.tvRegisterTitle);
        phoneInput = (EditText) findViewById(R.id.etRegister);
        nextLayout = (RelativeLayout) findViewById(R.id.rlRegisterNextProcess);
        descriptionText = (TextView) findViewById(R.id.tvRegisterDescription);
        registerScroll = (ScrollView) findViewById(R.id.scRegister);
        errorTipsText = (TextView) findViewById(R.id.tvRegisterErrorTips);
        clearImage = (ImageView) findViewById(R.id.ivRegisterClear);
        loadingImage = (ImageView) findViewById(R.id.ivRegisterLoading);
        backImage = (ImageView) findViewById(R.id.ivRegisterBack);

        otherLoginLayout = (LinearLayout) findViewById(R.id.other_login_layout);
        agreementCheckBox = (CheckBox) findViewById(R.id.register_agreement_cbk);
        // Hands the status-bar placeholder view to the base class.
        setStatusBarHoldView(findViewById(R.id.statusbar_register));
    }

    public void initListeners() {
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Restores the normal input background and clear icon before an edit, but only
                // while errorShown is set.
                if (errorShown) {
                    inputArea.setBackgroundResource(R.drawable.shape_register_edit_bg);
                    clearImage.setImageResource(R.drawable.register_num_clear);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the clear icon's space, so the input does not
                // shift as text appears or disappears.
                if (s.length() > 0) {
                    clearImage.setVisibility(View.VISIBLE);
                } else {
                    clearImage.setVisibility(View.INVISIBLE);
                }

            }
        });
        // Focus is requested after the watcher is attached.
        phoneInput.requestFocus();
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneInput.setText("");
            }
        });
        initNextButton();
        // The spinner turns 0 to 359 degrees about its own centre, once per 500 ms, forever, at
        // constant speed because the interpolator is linear. Stopping 1 degree short avoids
        // showing the same frame twice at 360 and 0.
        loadingAnimation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(500);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setInterpolator(new LinearInterpolator());

        // The first layout pass records the full scroll height. A later shrink of more than 100 px
        // is taken as the keyboard. For example, with base 1800 and new height 1100, a Next button
        // with top 1000 and height 150 ends at 1150, which is below 1100, so the view scrolls to
        // 1150 - 1100 + 10 = 60 after 5 ms.
        registerScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // baseHeight is -1 only before the first callback, so it is captured once and
                // never refreshed.
                if (baseHeight == -1) {
                    baseHeight = registerScroll.getMeasuredHeight();
                } else {
                    int newHeight = registerScroll.getMeasuredHeight();
                    if (baseHeight - newHeight > 100) { // the keyboard is showing
                        int buttonBottom = nextLayout.getTop() + nextLayout.getMeasuredHeight();
                        if (buttonBottom > newHeight) {
                            scrollToPosition(5, buttonBottom - newHeight + 10);
                        }
                    }
                }
            }
        });
    }

    private void initNextButton() {
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the number before validation, so the handler intents later use exactly
                // what was checked.
                phoneNumber = phoneInput.getText().toString();
                if (!ObtezoUtils.isValidPhone(phoneNumber)) {
                    ToastUtils2.showShort("请输入正确格式手机号");
                } else if (!agreementCheckBox.isChecked()) {
                    ToastUtils2.showShort("请先同意相关协议");
                } else {
                    // Next stays disabled until finishCodeRequest runs, which blocks duplicate
                    // code requests while one is in flight.
                    nextLayout.setEnabled(false);
                    requestVerifyCode();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Returns true only when getPackageInfo returns without throwing. Any exception, such as an
     * unknown package, is logged and gives false.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "isPackageInstalled error: " + e);
        }
        return (info != null);
    }

    /**
     * Called for both outcomes, with null meaning a network error. It undoes the loading state
     * before parsing, so Next is usable again even when parsing fails.
     */
    private void finishCodeRequest(String response) {
        nextLayout.setEnabled(true);
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.INVISIBLE);
        handleVerifyResponse(response);
    }

    /**
     * Shows a progress dialog that LoginResponseListener or DismissErrorListener dismisses.
     */
    public void loginWithAccount(String account, String name) {
        showProgressDialog("登录中");
        LoginApi.getInstance().qqLogin(account, name, new LoginResponseListener(), new RegisterActivity.DismissErrorListener());
    }

    public void loginWithToken(String token) {
        showProgressDialog("登录中");
        LoginApi.getInstance().weixinLogin(token, new LoginResponseListener(), new RegisterActivity.DismissErrorListener());
    }

    /**
     * The View parameter lets this serve as a layout onClick target; the handler calls it with
     * null. bind_open_id is forwarded, so a pending Huawei bind carries on into the next screen.
     */
    public void gotoLoginActivity(View unused) {
        Intent intent = new Intent();
        intent.setClass(RegisterActivity.this, PasswordSettingActivity.class);
        intent.putExtra("TEL_NUM", phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", registerMode);
        intent.putExtra("bind_open_id", bindOpenId);
        startActivityForResult(intent, registerMode);
    }

    /**
     * A reply is parsed as a JSON array. Element 0 is a meta object with status and msg, and
     * element 1 is a data string holding verification_code_id. Null means the request failed and
     * only shows a network toast.
     */
    public void handleVerifyResponse(String response) {
        AppLog.logWarning(TAG, " parseResponseString " + response);
        if (response == null) {
            ToastUtils2.showShort(getResources().getString(R.string.network_unavailable));
        } else if (ResponseDecoder.getFirstStatus(response) == 0) { // success
            // A successful request in mode 4 returns the screen to mode 1 before the verification
            // screen opens with that mode.
            if (registerMode == 4) {
                registerMode = 1;
            }
            try {
                JSONArray responseArray = new JSONArray(response); // only the case when success
                String data = responseArray.getString(1);
                JSONObject json = new JSONObject(data);
                verificationCodeId = json.getLong("verification_code_id");
                // Posting instead of starting the activity here keeps the launch on the handler's
                // main-thread queue.
                messageHandler.sendEmptyMessage(MSG_SHOW_VERIFICATION);
            } catch (Exception e) {
                ToastUtils2.showShort("数据解析错误");
                AppLog.logVerbose(TAG, "Error: " + e);
            }
        } else {
            try {
                JSONArray arr = new JSONArray(response);
                String meta = arr.getString(0);
                JSONObject metaJson = new JSONObject(meta);
                // In mode 1 or 4, status 4 sets mode 4 and opens PasswordSettingActivity. In modes
                // 2 and 3 it shows the server's msg. Mode 5 does nothing for this status.
                if (metaJson.getInt("status") == 4) {
                    if (registerMode == 1 || registerMode == 4) {
                        registerMode = 4;
                        messageHandler.sendEmptyMessage(MSG_GOTO_LOGIN);
                    } else if (registerMode == 2 || registerMode == 3) {
                        errorTipsText.setText(metaJson.getString("msg"));
                        errorTipsText.setVisibility(View.VISIBLE);
                    }
                }
                // Checked on its own, so status 31 shows the server message in every mode.
                if (metaJson.getInt("status") == 31) {
                    errorTipsText.setText(metaJson.getString("msg"));
                    errorTipsText.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                AppLog.logDebug(TAG, "Error: " + e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logDebug(TAG, "RegisterActivity rc " + resultCode);
        if (tencentApi != null) {
            tencentApi.onActivityResult(requestCode, resultCode, data);
        }
        // Propagates success from any child screen (verification, password setting or login) so
        // the caller also sees RESULT_OK.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_register;
    }

    @Override
    @Subscribe
    public void onEvent(RefreshEvent event) {
        super.onEvent(event);
        if (!TextUtils.isEmpty(source)) {
            JSONObject logMessage = new JSONObject();
            try {
                logMessage.put("source", source);
                StatisticsReporter.logWithMessage("app_login_success", logMessage.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * Validates again because the method is public and may be reached without the Next click
     * check. The spinner starts before the request, and finishCodeRequest stops it.
     */
    public void requestVerifyCode() {
        Analytics.startPageByResId(R.string.umeng1_get_verify_code, this);
        AppPreferences.getInstance().getString("INSTALL_ID", null);
        AppLog.logDebug(TAG, "phone number " + phoneNumber + " reason " + registerMode);
        if (ObtezoUtils.isValidPhone(phoneNumber)) {
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
            // map the register mode to the reason sent to the server
            int reason = 0;
            // For example, mode 3 sends reason 2 and mode 5 sends reason 4. Any other mode keeps
            // reason 0, and no request is made.
            if (registerMode == 1 || registerMode == 4) {
                reason = 1;
            } else if (registerMode == 2 || registerMode == 3) {
                reason = 2;
            } else if (registerMode == 5) {
                reason = 4;
            }
            if (reason != 0) {
                NetworkManager2.getInstance().getVerificationCode(phoneNumber, reason, 0, new VerifyCodeListener());
            }
        } else {
            ToastUtils2.showLong("请输入正确的手机号");
            nextLayout.setEnabled(true);
        }
    }

    /**
     * -1 marks that no layout pass has been measured yet.
     */
    private int baseHeight = -1;

    /**
     * Posting with a delay lets the current layout pass finish before smoothScrollTo runs, so the
     * new height is already applied.
     */
    private void scrollToPosition(long delayMillis, final int offset) {
        registerScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                registerScroll.smoothScrollTo(0, offset);
            }
        }, delayMillis);

    }

    private long lastSmsTime = 0;
    private long lastRetryTime = 0;

    /**
     * Both outcomes go through finishCodeRequest, so the loading state is always undone the same
     * way.
     */
    class VerifyCodeListener extends GenericVolleyListener<String> {
        @Override
        public void onResponse(String response) {
            finishCodeRequest(response);
        }

        @Override
        public void onError(VolleyError volleyError) {
            finishCodeRequest(null);
        }
    }

    /**
     * Only closes the progress dialog; no error text is shown.
     */
    class DismissErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            dismissProgress();
        }
    }

    /**
     * Reads element 0 of the reply as the meta string for the toast message. A first status of 0
     * counts as login success.
     */
    class LoginResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            dismissProgress();
            String statusArrayField = "";
            try {
                JSONArray statusArr = new JSONArray(response);
                statusArrayField = statusArr.getString(0);
            } catch (Exception e) {
                ToastUtils2.showLong("登录失败");
            }
            ToastUtils2.showLong(ResponseDecoder.getMsg(statusArrayField));
            if (ResponseDecoder.getFirstStatus(response) == 0) {
                // On success it saves the raw reply as user info, marks login, initialises the
                // database, starts services and ad setup, then posts RefreshEvent before returning
                // RESULT_OK.
                LeshangxueApplication.getGlobalContext().saveUserInfo(response, "", "third_part_login");
                LeshangxueApplication.getGlobalContext().onLoginSuccess();
                AppBootstrap.initDatabase(RegisterActivity.this);
                AppStartupManager.getInstance().startServices();
                DuoMengUtil.initDuoMeng(RegisterActivity.this);
                EventBus.getDefault().post(new RefreshEvent());
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * source feeds the statistics logs, bindOpenId is forwarded to PasswordSettingActivity, and
     * tipTitle overrides the title on the Huawei channel.
     */
    private String source;
    private String bindOpenId;
    private String tipTitle;

    /**
     * The agreement box gates this path just as it gates Next. The progress dialog stays up until
     * the sign-in or server callback dismisses it.
     */
    public void onLoginClick(View view) {
        if (!agreementCheckBox.isChecked()) {
            ToastUtils2.showShort("请先同意相关协议");
            return;
        }

        showProgressDialog("登录中");
        signInHuawei(true);
    }

    /**
     * The HMS sign-in result code must be 0 with a non-null account. The open id is then sent to
     * the server, which either logs the user in or sends them to the bind screen.
     */
    private void signInHuawei(final boolean isChoose) {
        HMSAgent.signIn(isChoose, new HMSAgent.SignInHandler() {
            @Override
            public void onResult(int rtnCode, SignInHuaweiId signInHuaweiId) {
                AppLog.logVerbose("TAG", "rtnCode:" + rtnCode);
                if (signInHuaweiId != null) {
                    AppLog.logVerbose("TAG", "signInResult:" + signInHuaweiId.toString());
                }
                if (rtnCode == 0 && signInHuaweiId != null) {
                    AppLog.logVerbose("TAG", "signIn successful=========");
                    AppLog.logVerbose("TAG", "Nickname:" + signInHuaweiId.getDisplayName());
                    AppLog.logVerbose("TAG", "openid:" + signInHuaweiId.getOpenId());
                    AppLog.logVerbose("TAG", "Head pic URL:" + signInHuaweiId.getPhotoUrl());
                    final String openId = signInHuaweiId.getOpenId();
                    if (!TextUtils.isEmpty(openId)) {
                        NetworkManager2.getInstance().loginHuawei(openId, new GenericVolleyListener<String>() {
                            @Override
                            public void onError(VolleyError volleyError) {
                                dismissProgress();
                            }

                            @Override
                            public void onResponse(String response) {
                                dismissProgress();
                                if (TextUtils.isEmpty(response)) {
                                    ToastUtils2.showShort("登录失败");
                                    return;
                                }

                                ApiResult apiResult = ResponseDecoder.parseMeta(response);
                                if (apiResult == null) {
                                    ToastUtils2.showShort("登录失败");
                                    return;
                                }

                                // Status 0 with user_info completes the login and goes to
                                // MainActivity. Any other status reopens this screen in its
                                // default mode with the open id and a bind tip, and closes the
                                // current instance.
                                if (apiResult.getStatus() == 0) {
                                    String data = ResponseDecoder.getData(response);
                                    try {
                                        JSONObject object = new JSONObject(data);
                                        if (object.has("user_info")) {
                                            JSONObject jsonObject = object.getJSONObject("user_info");
                                            LeshangxueApplication.getGlobalContext().saveUserInfo(jsonObject);
                                            LeshangxueApplication.getGlobalContext().onLoginSuccess();
                                            AppBootstrap.initDatabase(RegisterActivity.this);
                                            // is_first_log_pull is set true when the video_storage
                                            // table does not yet exist for this user.
                                            boolean videoTableExists = AppDatabaseHelper.getInstance(RegisterActivity.this.getApplicationContext(), "video_storage", UserInfo.getInstance().userID).tableExists();
                                            AppPreferences.getInstance().putBoolean("is_first_log_pull", !videoTableExists).applyChanges();
                                            // A stored receive-message flag lights the message red
                                            // point once and is then reset to false, so it fires
                                            // only on the next login that finds it set.
                                            if (AppPreferences.getInstance().getBoolean(UserInfo.getInstance().userID + "_receive_message", false)) {
                                                RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(true);
                                            }
                                            AppPreferences.getInstance().putBoolean(UserInfo.getInstance().userID + "_receive_message", false).applyChanges();

                                            AppStartupManager.getInstance().startServices();
                                            EventBus.getDefault().post(new RefreshEvent());
                                            ToastUtils2.showShort("登录成功");
                                            goToMain();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // The new instance has no mode extra, so it runs in mode 1.
                                    // bind_open_id then travels on to PasswordSettingActivity
                                    // through gotoLoginActivity.
                                    Intent intent = new Intent(RegisterActivity.this, RegisterActivity.class);
                                    intent.putExtra("bind_open_id", openId);
                                    intent.putExtra("tip_tittle", "请绑定您的手机号");
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                    }
                } else {
                    dismissProgress();
                    ToastUtils2.showShort("登录失败");
                }
            }
        });
    }

    /**
     * Only logs the outcome: rtnCode 0 with a non-null result counts as success.
     */
    private void signOutHuawei() {
        HMSAgent.signOut(new HMSAgent.SignOutHandler() {
            @Override
            public void onResult(int rtnCode, SignOutResult signOutResult) {
                if (rtnCode == 0 && signOutResult != null) {
                    AppLog.logVerbose("TAG", "SignOut successful");
                } else {
                    AppLog.logVerbose("TAG", "SignOut fail:" + rtnCode);
                }
            }
        });
    }

    /**
     * Sets RESULT_OK before finishing, so a caller waiting for this screen also sees success.
     */
    public void goToMain() {
        setResult(RESULT_OK);
        Intent i = new Intent(this, MainActivity.class);
        // Reuses a MainActivity that is already running instead of relying on a fresh launch.
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(i);
        finish();
    }

    @Override
    protected void onActionBarBackClick() {
        // Clears ActivityPrefs for this activity before closing, which the plain back image does
        // not do.
        ActivityPrefs.clear(this);
        finish();
    }

    /**
     * The page opens in BrowserNewActivity, which reads the address from the TARGET_URL extra.
     */
    public void onClickUserAgreement(View view) {
        Intent intent = new Intent(this, BrowserNewActivity.class);
        intent.putExtra("TARGET_URL"
                , "https://files.example/data/file/user_agreement/user_agreement.html");
        startActivity(intent);
    }

    /**
     * Same pattern as onClickUserAgreement, with the privacy page address.
     */
    public void onClickPrivacyAgreement(View view) {
        Intent intent = new Intent(this, BrowserNewActivity.class);
        intent.putExtra("TARGET_URL"
                , "https://files.example/data/file/privacy_agreement/privacy_agreement.html");
        startActivity(intent);
    }
}
