/*
 * Lets the user submit an invitation code, and shows a code that was already used in place of the
 * input form. On creation it reads a flag from the intent extras, binds the views, and picks the
 * entry UI or the used-code UI from the stored "USED_INVITE_CODE" preference. The send button
 * posts the trimmed input through NetworkManager2. The first status of the reply selects a toast,
 * and statuses 0, 5 and 16 also store a code and switch to the used-code view. The
 * fromPasswordActivity flag decides which controls are hidden and whether accepting a code closes
 * the screen.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.ConnectionManager;
import unnamed.CurrentNetworkState;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;

/**
 * Title: InviteFriendActivity
 * Description: 填写邀请码界面
 **/
@Deprecated
public class InviteFriendActivity extends BackActionBarActivity {
    private ImageView inviteCodeImage;                 //已发送邀请码图片
    private TextView sentTips;                  //未发送邀请码状态提示
    private EditText inviteCodeInput;                   //邀请码输入框
    private String inputCode;                          //邀请码的具体内容
    private TextView ignoreView;                          //暂时忽略
    private Button inviteButton;                        //发送
    /**
     * Stays false when the activity is started without extras or without this key, because
     * getBoolean defaults to false. That gives the normal in-app layout.
     */
    private boolean fromPasswordActivity = false;       //是否是从密码设置界面进入
    private LinearLayout inviteLayout;                  //是否显示输入框和发送按钮
    private TextView usedCodeView;                        //已使用邀请码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() returns null when the intent carries no extras, so the flag is only read
        // when a bundle exists.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            fromPasswordActivity = bundle.getBoolean("FROM_PASSWORDACTIVITY");
        setActionBarAsBack("填写邀请码");
        initViews();
        // Must follow initViews(), because both UI branches write to the view fields that
        // initViews() assigns.
        refreshViewState();
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in a field so the asynchronous callback stores and shows the same text that
                // was sent.
                inputCode = inviteCodeInput.getText().toString().trim();
                if (isValidCode(inputCode)) {
                    // The request is sent only when this returns true. Otherwise the click has no
                    // further effect.
                    if (CurrentNetworkState.checkNetworkOrToast()) {
                        showProgressDialog(" 提交中......");
                        NetworkManager2.getInstance().sendInviteCode(inputCode, new GenericVolleyListener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Dismissed first in both callbacks, so the progress dialog closes
                                // whichever branch follows.
                                dismissProgress();
                                // An empty reply is only logged. No toast is shown and the UI
                                // stays unchanged.
                                if (TextUtils.isEmpty(response))
                                    AppLog.logVerbose("send ivite code return: ", "server return null");
                                else {
                                    // Statuses 1, 4 and 6 only toast, and 3 only logs. Any status
                                    // not listed falls to the generic retry toast.
                                    switch (ResponseDecoder.getFirstStatus(response)) {
                                        case 0:
                                            ToastUtils2.showLong("提交成功, 学币+5");
                                            // Persisting the code lets refreshViewState() show the
                                            // used-code view the next time the screen opens.
                                            AppPreferences.getInstance().putString("USED_INVITE_CODE", inputCode).applyChanges();
                                            showUsedCode(inputCode);
                                            break;
                                        case 1:
                                            ToastUtils2.showLong("用户未登录");
                                            break;
                                        case 3:
                                            AppLog.logVerbose("send invite code return: ", "server error");
                                            break;
                                        case 4:
                                            ToastUtils2.showLong("邀请码无效");
                                            break;
                                        case 5:
                                            ToastUtils2.showLong("你已使用过一次邀请码");
                                            try {
                                                // For status 5 the reply is read as a JSON array
                                                // whose second element is a JSON string holding
                                                // "invite_code". The displayed code comes from the
                                                // server, while the stored one is the typed input.
                                                // If parsing throws, nothing is stored or shown.
                                                JSONArray array = new JSONArray(response);
                                                JSONObject object = new JSONObject(array.getString(1));
                                                String code = object.getString("invite_code");
                                                AppPreferences.getInstance().putString("USED_INVITE_CODE", inputCode).applyChanges();
                                                showUsedCode(code);
                                            } catch (JSONException e) {
                                            }
                                            break;
                                        case 6:
                                            ToastUtils2.showLong("不能使用自己的邀请码");
                                            break;
                                        case 16:
                                            ToastUtils2.showLong("成功加入卓越群组");
                                            // User type and code are written in one chained edit
                                            // and applied together, before the user agent is
                                            // refreshed.
                                            AppPreferences.getInstance().putInt("USER_TYPE", 16)
                                                    .putString("USED_INVITE_CODE", inputCode).applyChanges();
                                            ConnectionManager.getInstance().refreshUserAgent();
                                            showUsedCode(inputCode);
                                            break;
                                        default:
                                            ToastUtils2.showLong("提交失败，请重试");
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgress();
                                ToastUtils2.showLong("提交失败，请重试");
                            }
                        });
                    }
                } else
                    ToastUtils2.showLong("无效邀请码");
            }
        });
        // The ignore link is only visible in the password-setup flow, because showUnsentCodeUI()
        // and showUsedCode() hide it otherwise. It simply closes the screen.
        ignoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        checkLogin();
    }

    /**
     * A null or empty stored code both mean no code has been accepted yet, so the entry UI is
     * shown.
     */
    private void refreshViewState() {
        String usedCode = AppPreferences.getInstance().getString("USED_INVITE_CODE", null);
        if (usedCode == null || usedCode.equals(""))
            showUnsentCodeUI();
        else
            showUsedCode(usedCode);
    }

    /**
     * In the password-setup flow the input layout is hidden and the ignore link stays. In the
     * normal flow the ignore link is hidden instead.
     */
    private void showUnsentCodeUI() {
        sentTips.setText("填写来自小伙伴的邀请码，可获取5学币!");
        inviteCodeImage.setVisibility(View.GONE);
        if (fromPasswordActivity)
            inviteLayout.setVisibility(View.GONE);
        else
            ignoreView.setVisibility(View.GONE);
    }

    private boolean isValidCode(String inviteCode) {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void initViews() {
        inviteCodeImage = (ImageView) findViewById(R.id.ivInviteCode);
        sentTips = (TextView) findViewById(R.id.tvSendedTips);
        ignoreView = (TextView) findViewById(R.id.tvIgnore);
        inviteButton = (Button) findViewById(R.id.btInviteFriend);
        inviteCodeInput = (EditText) findViewById(R.id.etInputInviteNum);
        usedCodeView = (TextView) findViewById(R.id.tvUsedInviteCode);
        inviteLayout = (LinearLayout) findViewById(R.id.linearLayout1);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_invite_friend;
    }

    /**
     * In the password-setup flow, accepting a code calls finish(). The views are still updated
     * afterwards, because finish() does not stop the method. Otherwise the link is hidden and the
     * sent image is shown. Both paths then replace the input with "已填写邀请码  <code>".
     */
    private void showUsedCode(String code) {
        if (fromPasswordActivity) {
            finish();
            inviteLayout.setVisibility(View.GONE);
        } else {
            ignoreView.setVisibility(View.GONE);
            inviteCodeImage.setVisibility(View.VISIBLE);
        }
        inviteCodeInput.setVisibility(View.GONE);
        String usedCode = "已填写邀请码  " + code;
        SpannableString builder = new SpannableString(usedCode);
        // The prefix "已填写邀请码  " is six characters plus two spaces, so offset 8 is the code's first
        // character and 8–14 colours its first six. setSpan needs end ≤ length, so the end is
        // capped at the text length.
        builder.setSpan(new ForegroundColorSpan(Color.RED), 8, Math.min(14, usedCode.length()), 0);
        usedCodeView.setText(builder);
        sentTips.setText("");
        // The button is disabled as well as hidden, so a second submission cannot start from this
        // screen.
        inviteButton.setEnabled(false);
        inviteButton.setVisibility(View.GONE);
    }
}
