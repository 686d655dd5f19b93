/*
 * Collects a password after phone verification and, depending on the mode passed in the launching
 * intent, registers an account, resets or binds a password, or logs in directly. readIntentExtras
 * fills the phone number, openId, mode and verification data, and initViews configures the screen
 * from them. A submit click either logs in right away or goes through registerAccount. That method
 * sends a register or reset request carrying the MD5 of the trimmed password. Network listeners
 * only store their outcome in the resultCode or responseData fields and then post a message to
 * messageHandler. The handler reads those fields, chains a successful register or reset into
 * loginAccount, and finishes with saving the session and opening MainActivity.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import unnamed.AppStartupManager;
import unnamed.AppBootstrap;
import unnamed.LoginApi;
import unnamed.DuoMengUtil;
import unnamed.EventDispatcher;
import unnamed.EventTracker;
import unnamed.LoadingPageDao;
import unnamed.Logger;
import unnamed.NetworkCallbacks;
import unnamed.PayResponseUtils;
import unnamed.PreferenceStore;
import unnamed.RedPointRegistry;
import unnamed.RefreshEvent;
import unnamed.NetworkManager2;
import unnamed.ResponseListener;
import unnamed.ToastUtil;

public class PasswordSettingActivity extends BackActionBarActivity {

    /**
     * Used only as msg.what keys. PasswordRequestCallback carries the first or third code so the
     * handler knows which request finished, and loginAccount's listeners always send MSG_LOGIN.
     */
    private static final int MSG_SET_PASSWORD = 29047;
    private static final int MSG_LOGIN = 29048;
    private static final int MSG_RESET_PASSWORD = 464776;
    /**
     * Read from the intent and forwarded only in the reset request parameters.
     */
    private String verificationCodeId;
    private CheckBox passwordToggle;
    public EditText passwordInput = null;
    private TextView forgotPasswordView;
    private TextView tipsView;
    private TextView errorMessageView = null;
    private RelativeLayout submitLayout;
    private ImageView backView;
    public ScrollView scrollView = null;
    private TextView descriptionView;
    private TextView titleView;
    /**
     * Account number from the "TEL_NUM" extra. It is used for register, reset and login, and is
     * handed to VerificationActivity under "PHONE_NUM".
     */
    public String telephone = null;
    private String openId;
    /**
     * Written by PasswordRequestCallback just before it posts its message, then read by the
     * handler. 0 means the request succeeded, and every network error sets 1001, which the handler
     * treats as failure.
     */
    public int resultCode = -1;
    /**
     * Raw login response, set to null by the login error listener. The handler parses it as a
     * JSONArray whose first element holds the status meta.
     */
    public String responseData = null;
    /**
     * MD5 of the trimmed password, recomputed before every request and saved with the user info
     * after a successful login.
     */
    public String encryptedPassword = null;
    /**
     * Selects the flow: 1 registers, 2, 3 and 5 reset, and 4 logs in directly. It stays -1 only
     * until readIntentExtras, which defaults it to 1 when the extra is missing.
     */
    private int fromType = -1;
    private String password;
    private String verificationCode = null;


    /**
     * Built with the no-argument Handler, so it is bound to the looper of the thread that
     * constructs the activity. The view and toast calls below therefore run there, whichever
     * thread the network listeners post from.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Result of the register request. Binding the openId is fire-and-forget and runs
                // before resultCode is checked, so it is attempted even when registration failed.
                case MSG_SET_PASSWORD:
                    if (!TextUtils.isEmpty(openId)){
                        if (fromType == 1 || fromType == 4){
                            NetworkManager2.getInstance().bindOpenId(openId, new ResponseListener() {
                                @Override
                                public void onSuccess(Object data) {

                                }

                                @Override
                                public void onError(VolleyError error) {

                                }
                            });
                        }

                    }
                    // On success the new account is logged in with the same password, and the
                    // progress dialog stays up until MSG_LOGIN dismisses it. Every failure path
                    // re-enables the submit button that the click disabled.
                    if (resultCode == 0) {
                        loginAccount();
                    } else {
                        dismissProgress();
                        submitLayout.setEnabled(true);
                        ToastUtil.showShort("\u8bbe\u7f6e\u5931\u8d25,\u8bf7\u68c0\u67e5\u7f51\u7edc");
                        return;
                    }
                    break;
                // A null responseData from the login error listener cannot be parsed, so that case
                // falls into the catch block, which only logs and re-enables the button.
                case MSG_LOGIN:
                    dismissProgress();
                    try {
                        JSONArray result = new JSONArray(responseData);
                        String meta = result.getString(0);
                        // A status of 0 means success. Any other status shows the server message
                        // taken from the meta and lets the user retry.
                        int status = PayResponseUtils.getStatus(meta);
                        if (status == 0) {
                            if (responseData != null && responseData.length() > 0) {
                                if (fromType == 1) {
                                    ToastUtil.showLong(PasswordSettingActivity.this.getResources().getString(R.string.login_register_success));
                                } else if (fromType == 2 || fromType == 3) {
                                    ToastUtil.showLong(PasswordSettingActivity.this.getResources().getString(R.string.login_reset_password_success));
                                } else if (fromType == 4) {
                                    ToastUtil.showLong(PasswordSettingActivity.this.getResources().getString(R.string.login_login_success));
                                }

                                // The steps below key preferences and the DAO on
                                // UserInfo.getInstance().userID, so they follow the save and
                                // login-success calls.
                                LeshangxueApplication.getGlobalContext().saveUserInfo(responseData, encryptedPassword, "aishangxue");
                                LeshangxueApplication.getGlobalContext().onLoginSuccess();
                                AppBootstrap.initDatabase(PasswordSettingActivity.this);
                                LoadingPageDao loadingPageDao = LoadingPageDao.getInstance(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
                                // Marks a first pull when this user's "video_storage" table does
                                // not exist yet, and stores the result under "is_first_log_pull".
                                boolean isFirstLog = !loadingPageDao.tableExists();
                                PreferenceStore.getInstance().putBoolean("is_first_log_pull", isFirstLog).applyChanges();
                                // The per-user "<userID>_receive_message" flag raises the message
                                // red point once and is then cleared to false, so a later login
                                // does not raise it again.
                                if (PreferenceStore.getInstance().getBoolean(UserInfo.getInstance().userID + "_receive_message", false)) {
                                    RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(true);
                                }
                                PreferenceStore.getInstance().putBoolean(UserInfo.getInstance().userID + "_receive_message", false).applyChanges();
                                AppStartupManager.getInstance().fetchGlobalParams();
                                EventDispatcher.getInstance().post(new RefreshEvent());
                                DuoMengUtil.initDuoMeng(PasswordSettingActivity.this);

                                // Binding after login is the only bind path for mode 4, since
                                // login never goes through MSG_SET_PASSWORD. Mode 1 reaches this
                                // point after the bind in MSG_SET_PASSWORD, so the openId is sent
                                // twice in that flow.
                                if (!TextUtils.isEmpty(openId)){
                                    if (fromType == 1 || fromType == 4){
                                        NetworkManager2.getInstance().bindOpenId(openId, new ResponseListener() {
                                            @Override
                                            public void onSuccess(Object data) {

                                            }

                                            @Override
                                            public void onError(VolleyError error) {

                                            }
                                        });
                                    }

                                }
                                goToMain();
                            } else {
                                submitLayout.setEnabled(true);
                            }
                        } else {
                            ToastUtil.showShort(PayResponseUtils.getMsg(meta));
                            submitLayout.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Logger.logError("PasswordSettingActivity", "Error " + e);
                        submitLayout.setEnabled(true);
                    }
                    break;
                // Mode 5 only records the phone number on UserInfo and returns to the main screen
                // without logging in. The other reset modes log in with the new password.
                case MSG_RESET_PASSWORD:
                    if (resultCode == 0) {
                        if (fromType == 5) {
                            UserInfo.getInstance().setTelephone(telephone);
                            goToMain();
                        } else {
                            loginAccount();
                        }
                    } else {
                        dismissProgress();
                        submitLayout.setEnabled(true);
                        ToastUtil.showShort("\u8bbe\u7f6e\u5931\u8d25,\u8bf7\u68c0\u6d4b\u7f51\u7edc");
                    }
                    break;
            }
        }
    };
    /**
     * Full height of the scroll view from its first layout pass. It is -1 until that pass, and the
     * keyboard check compares later heights against it.
     */
    private int initialHeight = -1;

    /**
     * Must run before initViews, because initViews branches on fromType.
     */
    public void readIntentExtras() {
        Intent intent = getIntent();
        telephone = intent.getStringExtra("TEL_NUM");
        openId = intent.getStringExtra("bind_open_id");
        fromType = intent.getIntExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 1);
        verificationCodeId = intent.getStringExtra("VERIFICATION_CODE_ID");
        verificationCode = intent.getStringExtra("VERIFICATION_CODE");
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.tvPasswordTitle);
        passwordInput = (EditText) findViewById(R.id.etPasswordSet);
        passwordToggle = (CheckBox) findViewById(R.id.cbPasswordState);
        forgotPasswordView = (TextView) findViewById(R.id.tvForgotPassword);
        submitLayout = (RelativeLayout) findViewById(R.id.rlPasswordSetting);
        descriptionView = (TextView) findViewById(R.id.tvDescription);
        scrollView = (ScrollView) findViewById(R.id.scPasswordSet);
        errorMessageView = (TextView) findViewById(R.id.tvPasswordErrorMessage);
        tipsView = (TextView) findViewById(R.id.tvPasswordTips);
        backView = (ImageView) findViewById(R.id.ivPasswordBack);

        // The submit button starts disabled, and only the text watcher enables it.
        errorMessageView.setText("");
        submitLayout.setEnabled(false);

        setStatusBarHoldView(findViewById(R.id.statusbar_password));

        // Only login mode shows the forgot-password link and hides the tips text.
        if (fromType == 4) {
            titleView.setText("\u767b\u5f55");
            forgotPasswordView.setVisibility(View.VISIBLE);
            tipsView.setVisibility(View.GONE);
            descriptionView.setText("\u767b\u5f55");
        } else if (fromType == 1) {
            titleView.setText("\u6ce8\u518c");
        } else if (fromType == 2 || fromType == 3) {
            titleView.setText("\u91cd\u7f6e\u5bc6\u7801");
        } else if (fromType == 5) {
            titleView.setText("\u7ed1\u5b9a\u624b\u673a\u53f7");
        }

        passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Login accepts any non-empty text, while the other modes need at least 6
                // characters: five characters keep the button disabled, and six enable it. The
                // length counts spaces, but submit trims them.
                if (fromType == 4) {
                    if (editable.length() > 0) {
                        submitLayout.setEnabled(true);
                        descriptionView.setEnabled(true);
                    } else {
                        submitLayout.setEnabled(false);
                        descriptionView.setEnabled(false);
                    }
                } else {
                    if (editable.length() >= 6) {
                        submitLayout.setEnabled(true);
                        descriptionView.setEnabled(true);
                    } else {
                        submitLayout.setEnabled(false);
                        descriptionView.setEnabled(false);
                    }
                }
            }
        });

        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input made only of spaces trims to empty and shows an error without any request.
                // Disabling the button blocks double submits until a result re-enables it.
                password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    errorMessageView.setText("\u8bf7\u8f93\u5165\u5bc6\u7801");
                } else {
                    submitLayout.setEnabled(false);
                    if (fromType == 4) {
                        loginAccount();
                    } else {
                        registerAccount(v);
                    }
                }
            }
        });

        passwordInput.requestFocus();
        // The keyboard is requested 500 ms after focus is requested, rather than in the same step.
        passwordInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                manager.showSoftInput(passwordInput, 0);
            }
        }, 500);
        // Restarts verification in mode 2 with CLEAR_TOP, carrying the phone number and openId.
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PasswordSettingActivity.this, VerificationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PHONE_NUM", telephone);
                intent.putExtra("bind_open_id", openId);
                intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 2);
                startActivity(intent);
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Scrolls the submit button into view when the soft keyboard shrinks the layout
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A shrink of more than 100 px is taken as the keyboard opening. For example, with
                // an initial height of 1600, a cut height of 900 and a submit area at top 850 with
                // height 120, the bottom is 970, so the view scrolls to 970 − 900 + 10 = 80.
                if (initialHeight == -1) {
                    initialHeight = scrollView.getMeasuredHeight();
                } else {
                    int cutHeight = scrollView.getMeasuredHeight();
                    if (initialHeight - cutHeight > 100) {
                        int currentBottom = submitLayout.getTop() + submitLayout.getMeasuredHeight();
                        if (currentBottom > cutHeight) {
                            scrollToOffset(5, currentBottom - cutHeight + 10);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts a smoothScrollTo to the absolute y offset after delay milliseconds, so the scroll
     * happens after the current layout pass.
     */
    private void scrollToOffset(long delay, final int offset) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, offset);
            }
        }, delay);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        // Extras are read before initViews, which depends on fromType.
        readIntentExtras();
        initViews();
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_password;
    }

    /**
     * Reports RESULT_OK to the caller, brings MainActivity forward and closes this screen.
     */
    public void goToMain() {
        setResult(RESULT_OK);
        Intent intent = new Intent(PasswordSettingActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Same result handling as goToMain, but opens InviteFriendActivity with a flag marking this
     * activity as the source.
     */
    public void goToInvite() {
        setResult(RESULT_OK);
        Intent intent = new Intent();
        intent.setClass(PasswordSettingActivity.this, InviteFriendActivity.class);
        intent.putExtra("FROM_PASSWORDACTIVITY", true);
        startActivity(intent);
        finish();
    }

    /**
     * Shows a progress dialog that only the handler dismisses. Mode 1 registers, while modes 2, 3
     * and 5 send a reset whose reset_type is 2 for mode 5 and 1 otherwise. install_id is null when
     * no "INSTALL_ID" preference was stored.
     */
    public void registerAccount(View view) {
        showProgressDialog("\u6b63\u5728\u8bbe\u7f6e..");
        if (fromType == 1) {
            //注册
            encryptedPassword = ObtezoUtils.md5(password);
            NetworkManager2.getInstance().register(telephone, encryptedPassword, new PasswordRequestCallback(MSG_SET_PASSWORD));
        } else if (fromType == 3 || fromType == 2 || fromType == 5) {
            //重置密码
            String installId = PreferenceStore.getInstance().getString("INSTALL_ID", null);
            encryptedPassword = ObtezoUtils.md5(password);
            int resetType = 1;
            if (fromType == 5) {
                resetType = 2;
            }
            Map<String, String> params = new HashMap<>();
            params.put("telephone_num", telephone);
            params.put("new_password", encryptedPassword);
            params.put("verification_code_id", verificationCodeId);
            params.put("verification_code", verificationCode);
            params.put("install_id", installId);
            params.put("reset_type", String.valueOf(resetType));
            NetworkManager2.getInstance().resetPassword(params, new PasswordRequestCallback(MSG_RESET_PASSWORD));
        } else {
            EventTracker.report("In an exception state. fromType " + fromType, this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitLayout.setEnabled(true);
                }
            });
        }

    }

    /**
     * Hashes the password field, so the submit click must have set password first. Both the
     * success and error listeners end in MSG_LOGIN, with the error listener clearing responseData
     * to null.
     */
    public void loginAccount() {
        encryptedPassword = ObtezoUtils.md5(password);
        LoginApi.getInstance().login(telephone, encryptedPassword, new NetworkCallbacks.SuccessListener<String>() {
            @Override
            public void onSuccess(String jsonArray) {
                responseData = jsonArray;
                messageHandler.sendEmptyMessage(MSG_LOGIN);
            }
        }, new NetworkCallbacks.ErrorListener() {
            @Override
            public void onError(VolleyError error) {
                Logger.logError("PasswordSettingActivity", "Error " + error);

                responseData = null;
                messageHandler.sendEmptyMessage(MSG_LOGIN);
            }
        });
    }

    /**
     * Any child activity that returns RESULT_OK closes this screen with RESULT_OK too, passing the
     * success back down the stack. The parameter shadows the resultCode field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Ties a request to the message code the handler should receive. Each listener sets resultCode
     * before sending, so the handler always reads the value for the request that just finished.
     */
    class PasswordRequestCallback extends ResponseListener<String> {

        private int statusCode = 0;

        public PasswordRequestCallback(int statusCode) {
            this.statusCode = statusCode;
        }

        @Override
        public void onError(VolleyError error) {
            Logger.logError("PasswordSettingActivity", "Error: " + error);
            // 1001 is non-zero, so the handler's failure branch runs.
            resultCode = 1001;
            messageHandler.sendEmptyMessage(statusCode);
        }

        @Override
        public void onSuccess(String response) {
            // The first status in the response becomes resultCode, and the handler treats 0 as
            // success.
            resultCode = PayResponseUtils.getFirstStatus(response);
            messageHandler.sendEmptyMessage(statusCode);
        }
    }

}
