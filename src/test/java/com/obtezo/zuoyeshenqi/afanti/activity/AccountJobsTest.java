/*
 * Runs the account flows end to end against the stub server. Each test builds activities in
 * sequence from the intents the previous screen started, then asserts on the server's stored
 * users, the latest toast and the next intent. setUp resets the server and checks the install id
 * before every test. waitFor and nextStarted poll the main looper, because replies from the server
 * arrive after performClick returns and not during it.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.User;
import stubserver.Users;
import unnamed.AppPreferences;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.TokenManager;

/** Password reset, invite code, Huawei sign-in (never signed in here) and the silent re-login. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The intent extra key for the register screen's mode. The reset tests pass 2 and expect the
     * password screen to receive 2 as well.
     */
    private static final String MODE = "com.leshangxue.login.REGISTER_OR_FORGOTPASS";
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        // The reset runs before each test, so checks on stored users and called paths see only
        // this test's work.
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // An 8000 ms cap: on timeout the loop just stops, and the caller's next assertion reports
        // the failure.
        long deadline = System.currentTimeMillis() + 8000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background work time to post its result before the next idle.
            Thread.sleep(20);
        }
    }

    static Intent nextStarted(android.app.Activity a) throws Exception {
        // A one-element array lets the lambda store the intent, because a lambda may only read
        // effectively final locals.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is captured in the
        // same call that tests it for null.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The code of the SMS that the verification screen asks for when it opens (reset mode), read once
     * the screen holds that request's code id, as a user types the last SMS that came.
     */
    private String smsCode(VerificationActivity verify, Intent opened) throws Exception {
        // The code id the register screen passed in, or 0 if it is absent. The verification screen
        // replaces it once its own SMS request is answered, so waiting for a change means the
        // server has issued the code that smsCode reads next.
        String registerCodeId = String.valueOf(opened.getLongExtra("VERIFICATION_CODE_ID", 0));
        waitFor(() -> !registerCodeId.equals(ReflectionHelpers.getField(verify, "verificationCodeId")));
        return server.verificationCode(opened.getStringExtra("PHONE_NUM"));
    }

    @Test
    public void resetPasswordThroughSmsCodeThenSignsInWithTheNewOne() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra(MODE, 2)).setup().get();
        ((CheckBox) register.findViewById(R.id.register_agreement_cbk)).setChecked(true);
        // This number gets the error tip in reset mode instead of a verification screen, and the
        // assertion below checks the tip's text.
        register.phoneInput.setText("13900000000");
        register.findViewById(R.id.rlRegisterNextProcess).performClick();
        TextView tips = register.findViewById(R.id.tvRegisterErrorTips);
        waitFor(() -> tips.getText().length() > 0);
        assertTrue(tips.getText().toString().contains("未注册"));

        // The same register screen is reused with the registered number. The first attempt must
        // not have started an activity, or nextStarted would return that intent instead.
        register.phoneInput.setText("13800000001");
        register.findViewById(R.id.rlRegisterNextProcess).performClick();
        Intent toVerify = nextStarted(register);
        assertEquals(VerificationActivity.class.getName(), toVerify.getComponent().getClassName());
        VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class, toVerify).setup().get();
        ((EditText) verify.findViewById(R.id.etInputVerification)).setText(smsCode(verify, toVerify));
        verify.findViewById(R.id.rlVerificationNextProcess).performClick();
        Intent toPassword = nextStarted(verify);
        // Mode 2 must be carried through verification to the password screen.
        assertEquals(2, toPassword.getIntExtra(MODE, 0));

        PasswordSettingActivity reset = Robolectric.buildActivity(PasswordSettingActivity.class, toPassword).setup().get();
        ((EditText) reset.findViewById(R.id.etPasswordSet)).setText("newpass1");
        // UserTaps.tap is used here instead of a plain performClick, so the button must also be
        // shown and laid out.
        UserTaps.tap(reset.findViewById(R.id.rlPasswordSetting));
        Intent toMain = nextStarted(reset);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The server stores Users.md5 of the password, so comparing the digests shows the new
        // password reached it.
        assertEquals(Users.md5("newpass1"), server.users().byPhone("13800000001").password);
        // 100001 is the id the server holds for 13800000001 (checked again in the re-login test),
        // so this shows the app signed in as that user.
        assertEquals(100001, UserInfo.getInstance().userID);
    }

    @Test
    public void resetPasswordTypedWithATrailingSpaceSignsInWithTheTrimmedOne() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra(MODE, 2)).setup().get();
        ((CheckBox) register.findViewById(R.id.register_agreement_cbk)).setChecked(true);
        register.phoneInput.setText("13800000001");
        register.findViewById(R.id.rlRegisterNextProcess).performClick();
        Intent toVerify = nextStarted(register);
        VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class, toVerify).setup().get();
        ((EditText) verify.findViewById(R.id.etInputVerification)).setText(smsCode(verify, toVerify));
        verify.findViewById(R.id.rlVerificationNextProcess).performClick();

        PasswordSettingActivity reset = Robolectric.buildActivity(PasswordSettingActivity.class, nextStarted(verify)).setup().get();
        ((EditText) reset.findViewById(R.id.etPasswordSet)).setText("newpass1 ");
        UserTaps.tap(reset.findViewById(R.id.rlPasswordSetting));
        Intent toMain = nextStarted(reset);
        assertEquals(Users.md5("newpass1"), server.users().byPhone("13800000001").password);
        assertNotNull("signed in after the reset", toMain);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    }

    @Test
    public void inviteCodeRefusesUnknownAndOwnCodesAndRewardsAFriendsCode() throws Exception {
        User me = server.users().byPhone("13800000002");
        // The token is saved before the screen is built, so its requests run as this user.
        TokenManager.saveToken(server.users().signIn(me));
        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        EditText code = invite.findViewById(R.id.etInputInviteNum);
        assertEquals("发送", ((TextView) invite.findViewById(R.id.btInviteFriend)).getText().toString());
        // Three tries in order on the same screen: an unknown code, the user's own code, then
        // another user's code, each paired with the toast it must produce.
        String[][] tries = {{"NOSUCH", "邀请码无效"}, {me.inviteCode, "不能使用自己的邀请码"},
                {server.users().byPhone("13800000001").inviteCode, "提交成功, 学币+5"}};
        for (String[] t : tries) {
            code.setText(t[0]);
            invite.findViewById(R.id.btInviteFriend).performClick();
            // Waiting for the exact text rather than for any toast keeps an earlier try's toast
            // from ending the wait.
            waitFor(() -> t[1].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
        }
        // After the successful try, the used-code label ends with the friend's code.
        assertTrue(((TextView) invite.findViewById(R.id.tvUsedInviteCode)).getText().toString()
                .endsWith(server.users().byPhone("13800000001").inviteCode));
        // Checked on the User object the server handed out, so the balance reflects the reward the
        // server applied.
        assertTrue(me.coins > 0);
    }

    @Test
    public void invitationCodeScreenGoesOnToRegistration() throws Exception {
        InvitationCodeActivity screen = Robolectric.buildActivity(InvitationCodeActivity.class).setup().get();
        Button next = screen.findViewById(R.id.btInvitationCodeNext);
        assertEquals("下一步", next.getText().toString());
        next.performClick();
        Intent register = nextStarted(screen);
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // Masking with the flag checks only that CLEAR_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, register.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void huaweiSignInNeedsTheAgreementAndFailsWithoutHuaweiServices() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ViewGroup otherLogin = register.findViewById(R.id.other_login_layout);
        assertEquals(View.VISIBLE, otherLogin.getVisibility());
        // The first child of the other-login row is tapped before the agreement box is checked, so
        // the toast must be the agreement prompt.
        otherLogin.getChildAt(0).performClick();
        assertEquals("请先同意相关协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) register.findViewById(R.id.register_agreement_cbk)).setChecked(true);
        otherLogin.getChildAt(0).performClick();
        // The failure toast is posted, so the looper must run before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
        // The failure happens before any request, so the server never sees the login path.
        assertTrue(!server.called("/api/hw/login/"));
    }

    @Test
    public void aStaleTokenIsReplacedBySilentReLoginWithTheStoredPassword() throws Exception {
        // An account id, a password digest and a source are stored for the re-login to use;
        // "stale" is a token the server doesn't recognise.
        AppPreferences.getInstance().putString("USER_ID", "13800000001")
                .putString("PASSWORD", Users.md5("secret1")).putString("SOURCE", "aishangxue").applyChanges();
        TokenManager.saveToken("stale");
        // Any authenticated request can serve as the trigger; the empty listener ignores the
        // result.
        NetworkManager2.getInstance().getUserInfo(new GenericVolleyListener<String>() { });
        // Done once the stored token belongs to a server user, which means the stale one was
        // replaced.
        waitFor(() -> server.users().byToken(TokenManager.getToken()) != null);
        assertNotNull(server.users().byToken(TokenManager.getToken()));
        assertEquals(100001L, server.users().byToken(TokenManager.getToken()).id);
    }
}
