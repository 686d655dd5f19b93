package com.obtezo.zuoyeshenqi.afanti.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.NetworkUtils;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;

/**
 * 短信验证界面
 */
public class VerificationActivity extends BackActionBarActivity {
    /**
     * Send type passed to getVerificationCode: 0 asks for an SMS code, 1 for a voice code.
     */
    private static final int SEND_TYPE_SMS = 0;
    private static final int SEND_TYPE_VOICE = 1;
    /**
     * Countdown length in seconds. startCountDown turns 30 into a 30000 ms timer that ticks every
     * 1000 ms.
     */
    private static final long COUNTDOWN_SECONDS = 30l;
    private static final String TAG = "VerificationActivity";
    /**
     * Message codes for the handler. The Volley callbacks only post messages, and all view updates
     * happen in handleMessage on the thread that created the handler.
     */
    private static final int MSG_SMS_RESULT = 0x11;
    private static final int MSG_VERIFY_RESULT = 0x12;
    private static final int MSG_SPARE = 0x13;
    private ScrollView scrollView;
    private ImageView backImage;
    private TextView titleText;
    /**
     * 验证码输入框
     */
    private EditText codeInput;
    /**
     * 右侧计时&获取验证码
     */
    private TextView showCodeText;
    /**
     * 下一步
     */
    private RelativeLayout nextProcess;
    private TextView descriptionText;
    /**
     * 语音验证
     */
    private TextView audioText;
    /**
     * 电话号码
     */
    private String phoneNum;
    /**
     * 获取验证码处布局
     */
    private LinearLayout getCodeLayout;
    private CodeCountDownTimer countDownTimer;
    private ImageView loadingImage;
    private RotateAnimation rotateAnimation;
    /**
     * 验证码
     */
    private String verificationCode;

    /**
     * 验证码ID
     */
    private String verificationCodeId;

    /**
     * 绑定使用的openid
     */
    private String bindOpenId;

    /**
     * 1=验证手机号; 2=找回密码; 3=重置密码; 5=绑定手机号
     */
    private int mode = 1;
    /**
     * 初始化高度
     */
    private int initialHeight = -1;
    /**
     * 消息处理
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null obj means the request ended in a Volley error rather than returning a body.
            switch (msg.what) {
                case MSG_SMS_RESULT:
                    String content = msg.obj == null ? null : msg.obj.toString();
                    handleSendResponse(content);
                    break;
                case MSG_VERIFY_RESULT:
                    handleVerifyResponse(msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 判断返回的结果与设置, 解析VerificationID
     * 
     * @param response
     */
    public void handleSendResponse(String response) {
        // A null response comes only from SendCodeCallback.onErrorResponse. The body is a JSON
        // array: element 0 carries the status, and on success element 1 holds an object with
        // verification_code_id.
        if (response == null) {
            ToastUtils2.showShort(getResources().getString(R.string.network_unavailable));
        } else {
            if (ResponseDecoder.getFirstStatus(response) == 0) {
                try {//解析VerificationID
                    JSONArray jsonArray = new JSONArray(response);
                    String errBody = jsonArray.getString(1);
                    JSONObject jsonObject = new JSONObject(errBody);
                    // Replaces the id read from the intent, so the next verify request uses the
                    // code just sent.
                    verificationCodeId = jsonObject.getString("verification_code_id");
                } catch (Exception e) {
                    ToastUtils2.showShort("数据解析错误");
                    AppLog.logVerbose(TAG, "Error: " + e);
                }
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    String errBody = jsonArray.getString(0);
                    JSONObject jsonObject = new JSONObject(errBody);
                    int errCode = jsonObject.getInt("status");
                    // Only status 4 shows the server's msg to the user. Other failures and parse
                    // errors are only logged.
                    if (errCode == 4) {
                        if (mode == 1) {
                        } else if (mode == 2) {

                        } else if (mode == 3) {

                        }
                        ToastUtils2.showLong(jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    AppLog.logDebug(TAG, "Error: " + e);
                }
            }
        }
    }

    /**
     * initViews must run before readArguments, which writes the title and in mode 2 starts a
     * countdown that touches the code views. bindListeners runs last and restarts the countdown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        initViews();
        readArguments();
        bindListeners();
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_verification;
    }

    /***
     * 绑定控件
     */
    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.scVerification);
        titleText = (TextView) findViewById(R.id.tvVerificationTitle);
        codeInput = (EditText) findViewById(R.id.etInputVerification);
        showCodeText = (TextView) findViewById(R.id.tvVerificationShow);
        nextProcess = (RelativeLayout) findViewById(R.id.rlVerificationNextProcess);
        descriptionText = (TextView) findViewById(R.id.tvVerificationDescription);
        audioText = (TextView) findViewById(R.id.tvUseAudio);
        getCodeLayout = (LinearLayout) findViewById(R.id.llGetVerificationCode);
        loadingImage = (ImageView) findViewById(R.id.ivVerificationLoading);
        backImage = (ImageView) findViewById(R.id.ivVerificationBack);
        // Stays disabled until six characters are typed.
        nextProcess.setEnabled(false);
        setStatusBarHoldView(findViewById(R.id.statusbar_verification));
    }

    /**
     * 读取intent扩展值
     */

    private void readArguments() {
        bindOpenId = getIntent().getStringExtra("bind_open_id");
        phoneNum = getIntent().getStringExtra("PHONE_NUM");
        // A missing extra gives "0". The id is read as a long but kept and forwarded as a String.
        verificationCodeId = String.valueOf(getIntent().getLongExtra("VERIFICATION_CODE_ID", 0));
        // Defaults to 1 (verify phone) when the extra is absent.
        mode = getIntent().getIntExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 1);
        if (mode == 1) {// 验证手机号
            titleText.setText("验证手机号");
        } else if (mode == 3) {// 重置密码
            titleText.setText("重置密码");
        } else if (mode == 2) {// 找回密码
            titleText.setText("找回密码");
            // Only mode 2 requests a code on open. The other modes send nothing here.
            sendVerificationCode(SEND_TYPE_SMS);
        } else if (mode == 5) { // 绑定手机号
            titleText.setText("绑定手机号");
        }
        // One turn every 500 ms around the image centre, repeated without end at constant speed.
        rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    /***
     * 绑定监听器
     */
    private void bindListeners() {
        audioText.setOnClickListener(new VoiceDialogClickListener());//语音验证监听
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Six characters matches the six-character runs that extractCode picks from an
                // SMS. Deleting below six disables submit again.
                if (s.length() >= 6) {// 验证码输入完毕
                    nextProcess.setEnabled(true);
                    descriptionText.setEnabled(true);
                } else {
                    nextProcess.setEnabled(false);
                    descriptionText.setEnabled(false);
                }
            }
        });


        getCodeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable()) {
                    ToastUtils2.showLong("当前网络不可用");
                } else {
                    sendVerificationCode(SEND_TYPE_SMS);
                }
            }
        });
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VerificationActivity.this.finish();
            }
        });
        codeInput.requestFocus();
        // The soft keyboard is requested 500 ms after focus, not at once.
        codeInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) VerificationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(codeInput, 0);
            }
        }, 500);
        // Runs on every layout pass and is never removed. The first pass records the full height,
        // and a later drop of more than 100 px is taken to mean the keyboard is up.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (initialHeight == -1) {
                    initialHeight = scrollView.getMeasuredHeight();
                } else {
                    int currentHeight = scrollView.getMeasuredHeight();
                    if (initialHeight - currentHeight > 100) {//当高度相差超过100时候表示软键盘弹出
                        // This is the bottom edge of the next button within its parent. For
                        // example, with current height 700 and bottom 820, the scroll target is 10
                        // + 120 = 130. smoothScrollTo takes an absolute y, so repeated passes do
                        // not add up.
                        int bottomPosition = nextProcess.getTop() + nextProcess.getMeasuredHeight();
                        //预留出10px
                        int needScrollDistance = 10;
                        if (bottomPosition > currentHeight) {
                            needScrollDistance += bottomPosition - currentHeight;
                            scrollDelayed(5, needScrollDistance);
                        }
                    }

                }
            }
        });
        nextProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVerification();
            }
        });
        // Starts the 30 s lock on page open in every mode. Any timer started in readArguments is
        // cancelled and replaced.
        startCountDown(COUNTDOWN_SECONDS);
    }

    /**
     * 发送验证码
     */
    public void sendVerificationCode(int sendType) {
        // The countdown starts before the phone check, so the buttons lock even when no request is
        // sent.
        startCountDown(COUNTDOWN_SECONDS);// 开始计时
        Analytics.startPageByResId(R.string.umeng1_get_verify_code, this);
        // Mode 1 asks the server with type 1, and modes 2 and 3 with type 2. Other modes, such as
        // 5, send nothing.
        if (ObtezoUtils.isValidPhone(phoneNum)) {
            if (mode == 1) {
                NetworkManager2.getInstance().getVerificationCode(phoneNum, 1, sendType, new SendCodeCallback());
            } else if (mode == 2 || mode == 3) {
                NetworkManager2.getInstance().getVerificationCode(phoneNum, 2, sendType, new SendCodeCallback());
            }
        }
    }

    private void startCountDown(long remainingSeconds) {
        // Only one timer runs at a time. The label is set at once so the full count shows before
        // the first tick. Both resend controls stay disabled until onFinish.
        cancelCountDown();
        countDownTimer = new CodeCountDownTimer(remainingSeconds * 1000, 1000);// 计时
        countDownTimer.start();
        showCodeText.setText("重新获取" + remainingSeconds + "s");
        audioText.setText(Html.fromHtml("短信验证码已发送到<font color='#0099dd'>" + phoneNum + "</font>"));
        audioText.setEnabled(false);
        getCodeLayout.setEnabled(false);
    }

    /**
     * 判断验证码验证结果
     *
     * @param response
     */
    private void handleVerifyResponse(Object response) {
        // Inputs come back after any result, success or not, so the user can retry.
        enableInputs();
        hideLoading();
        if (response == null) {
            ToastUtils2.showLong("验证失败");
        } else {
            // Status 0 means the code matched.
            if (ResponseDecoder.getFirstStatus(response.toString()) == 0) {
                gotoPasswordSetting();
            } else {
                ToastUtils2.showLong("验证码输入错误");
            }
        }
    }

    /**
     * 显示等待动画
     */
    private void showLoading() {
        loadingImage.startAnimation(rotateAnimation);
        loadingImage.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingImage.setVisibility(View.INVISIBLE);
    }

    /**
     * 提交验证码
     */
    private void submitVerification() {
        // Disabled while the request is in flight so a second submit is blocked.
        // handleVerifyResponse re-enables them.
        disableInputs();
        showLoading();
        verificationCode = codeInput.getText().toString().trim();// 获取验证码
        NetworkManager2.getInstance().verifyVerificationCode(phoneNum, verificationCodeId, verificationCode, new VerifyCallback());
    }

    private void disableInputs() {
        codeInput.setEnabled(false);
        nextProcess.setEnabled(false);
        descriptionText.setEnabled(false);
    }

    private void enableInputs() {
        codeInput.setEnabled(true);
        nextProcess.setEnabled(true);
        descriptionText.setEnabled(true);
    }

    /***
     * 调转到密码设置页面
     */
    public void gotoPasswordSetting() {
        Intent intent = new Intent();
        intent.setClass(this, PasswordSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TEL_NUM", phoneNum);
        intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", mode);// 1:验证手机号； 2:找回密码; 3: 重置密码 5:绑定手机号
        // Sent as a String, so the receiving page must read it with getStringExtra.
        intent.putExtra("VERIFICATION_CODE_ID", verificationCodeId);
        intent.putExtra("VERIFICATION_CODE", verificationCode);
        intent.putExtra("bind_open_id", bindOpenId);
        // The mode doubles as the request code. onActivityResult ignores it and checks only
        // resultCode.
        startActivityForResult(intent, mode);
    }

    /**
     * 提取短信中数字字串
     *
     * @param messageBody
     * @return
     */
    private String extractCode(String messageBody) {
        // Dots count as part of a run, so "12.3456" is one 7-character run and is skipped. Returns
        // the last run of exactly 6 characters, or null if there is none. For example, "code
        // 482913, valid 5 min" gives "482913".
        Pattern p = Pattern.compile("[0-9\\.]+");
        Matcher m = p.matcher(messageBody);
        String code = null;
        while (m.find()) {
            if (m.group().length() == 6) {
                code = m.group();
            }
        }
        return code;
    }

    /**
     * 监听手机短信,读取验证码
     */
    class SmsObserver extends ContentObserver {
        /**
         * Fills the code box from the newest matching unread SMS. The cursor field is reused
         * across changes.
         */
        private Cursor cursor = null;

        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Without READ_SMS granted, the change is ignored.
            if (checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Only unread inbox messages whose address starts with the given prefix,
                    // newest first. A failed query leaves the previous cursor in place.
                    cursor = managedQuery(
                            Uri.parse("content://sms/inbox"),
                            new String[]{"_id", "address", "read", "body"},
                            " address LIKE ? and read=?",
                            new String[]{"10690%", "0"}, "_id desc");
                } catch (Throwable e) {
                    AppLog.logVerbose(TAG, "error querying sms, " + e);
                }

                // Only the first, newest row is read.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex("body");
                    String body_ = cursor.getString(index);
                    String verifyCode = extractCode(body_);
                    if (!TextUtils.isEmpty(verifyCode)) {
                        codeInput.setText(verifyCode);
                        codeInput.setSelection(verifyCode.length());
                        audioText.setText("已帮你自动读写并填入验证码");
                        audioText.setEnabled(false);
                        // Marks the message read so the read=0 filter skips it on the next change.
                        // Failures are ignored because the code is already filled in.
                        ContentValues values = new ContentValues();
                        values.put("read", "1");
                        try {
                            getContentResolver().update(Uri.parse("content://sms/inbox"), values, " _id=?", new String[]{"" + cursor.getInt(0)});

                        } catch (Throwable e) {
                        }
                    }

                }
                // Cursors from managedQuery are closed here only below API 14.
                if ((Build.VERSION.SDK_INT < 14) && cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * 验证短信验证码请求回调
     */
    class VerifyCallback extends GenericVolleyListener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A null obj is reported by handleVerifyResponse as a failed verification.
            Message message = new Message();
            message.what = MSG_VERIFY_RESULT;
            message.obj = null;
            handler.sendMessage(message);
        }

        @Override
        public void onResponse(String response) {
            Message message = new Message();
            message.what = MSG_VERIFY_RESULT;
            message.obj = response;
            handler.sendMessage(message);
        }
    }

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * 请求验证码回调
     */
    class SendCodeCallback extends GenericVolleyListener<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            Message message = new Message();
            message.obj = null;
            message.what = MSG_SMS_RESULT;
            handler.sendMessage(message);
        }

        @Override
        public void onResponse(String response) {
            Message message = new Message();
            message.obj = response;
            message.what = MSG_SMS_RESULT;
            handler.sendMessage(message);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the password page closes this one. Only RESULT_OK is passed back to the
        // caller.
        if (resultCode == RESULT_OK) {// 传递给上一个界面
            setResult(RESULT_OK);
            finish();
        } else {
            finish();
        }

    }

    /**
     * 对验证码获取进行计时
     */
    class CodeCountDownTimer extends CountDownTimer {
        long remaining = COUNTDOWN_SECONDS;

        public CodeCountDownTimer(long millisInFuture,
                                  long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the count ends, resending and the voice option unlock.
            audioText.setText(Html.fromHtml("收不到短信，尝试<u><font color='#0099dd'>语音验证</font></u>"));
            audioText.setEnabled(true);
            showCodeText.setText("重新获取");
            getCodeLayout.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 29999 ms shows as 29s.
            showCodeText.setText("重新获取" + millisUntilFinished / 1000 + "s");
            setRemaining(millisUntilFinished / 1000);
        }

        private void setRemaining(long remaining) {
            this.remaining = remaining;
        }
    }

    /**
     * 语音验证提示对话框
     */
    class VoiceDialogClickListener implements View.OnClickListener {
        private AlertDialog dialog;

        @Override
        public void onClick(View v) {
            // A new dialog is built on every click.
            AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
            View view = getLayoutInflater().inflate(R.layout.dialog_voice_register, null);
            builder.setView(view);
            dialog = builder.create();
            ((TextView) view.findViewById(R.id.tvCancle)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
            ((TextView) view.findViewById(R.id.tvOk)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending a voice code restarts the countdown before the dialog closes.
                    sendVerificationCode(SEND_TYPE_VOICE);
                    dismissDialog();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            // Taps outside do not close the dialog. The back key still cancels it, and cancelling
            // does nothing.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        private void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private void scrollDelayed(long delay, int scrollToDistance) {
        // Posted after the delay so the scroll runs after the current layout pass.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, scrollToDistance);
            }
        }, delay);
    }
}
