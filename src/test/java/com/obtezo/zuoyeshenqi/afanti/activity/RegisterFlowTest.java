/*
 * Drives the sign-up and password-login screens from start to finish against StubServer under
 * Robolectric, checking the intents each screen starts and the toasts it shows. Each test builds
 * an activity, fills in its views and clicks, then calls waitForStart or waitForToast. Those
 * helpers idle the main looper until the asynchronous server reply has produced an intent or a
 * toast. The intent one screen starts is passed to Robolectric.buildActivity to build the next
 * screen, so every step relies on the extras the step before it wrote. setUp resets the server and
 * creates the install id before any screen runs.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Sign-up: phone number -> SMS code from the server stand-in -> a wrong code is refused, the right one goes on.
 * Password login (Guide -> 登录/注册 -> a registered number -> PasswordSettingActivity, mode 4): a wrong password
 * is refused, the right one signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterFlowTest {
    /**
     * The number the sign-up test types in. The code the server sends for it is read back through
     * StubServer.verificationCode, so no code is hard-coded in the test.
     */
    private static final String PHONE = "13912345678";

    @Before
    public void setUp() {
        // Starts the server and resets it before every test, so each test begins from the same
        // server state.
        StubServer.start().reset();
        // MainActivity makes the install id before any screen can open sign-up.
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls for up to 5 seconds. Each pass runs pending main-looper tasks, takes the next started
     * intent, then sleeps 20 ms so replies arriving off the main thread can land. Returns null if
     * nothing starts before the deadline.
     */
    private static Intent waitForStart(ShadowActivity shadow) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadow.getNextStartedActivity();
            Thread.sleep(20);
        }
        return next;
    }

    /**
     * Uses the same polling as waitForStart, but waits for the latest toast's plain text to equal
     * text. It returns quietly on timeout and leaves the caller's assertEquals to report the
     * mismatch.
     */
    private static void waitForToast(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void codeRequestThenWrongCodeRefusedAndRightCodeAccepted() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 1)).setup().get();
        register.phoneInput.setText(PHONE);
        ((CheckBox) register.findViewById(R.id.register_agreement_cbk)).setChecked(true);
        register.findViewById(R.id.rlRegisterNextProcess).performClick();

        Intent toVerify = waitForStart(shadowOf(register));
        assertEquals(VerificationActivity.class.getName(), toVerify.getComponent().getClassName());
        assertEquals(PHONE, toVerify.getStringExtra("PHONE_NUM"));
        // A positive VERIFICATION_CODE_ID shows the server answered the code request; the default
        // of -1 would mean the extra was never set.
        assertTrue(toVerify.getLongExtra("VERIFICATION_CODE_ID", -1) > 0);

        VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class, toVerify).setup().get();
        EditText code = verify.findViewById(R.id.etInputVerification);
        String sent = StubServer.get().verificationCode(PHONE);
        // Builds a code that always differs from the one sent: if the server happened to send
        // 000000, the test uses 111111 instead.
        String wrong = sent.equals("000000") ? "111111" : "000000";
        code.setText(wrong);
        verify.findViewById(R.id.rlVerificationNextProcess).performClick();
        waitForToast("验证码输入错误");
        assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
        // Nothing was started after the refused code, so the wrong code did not get the user
        // through.
        assertNull(shadowOf(verify).getNextStartedActivity());

        code.setText(sent);
        verify.findViewById(R.id.rlVerificationNextProcess).performClick();
        Intent toPassword = waitForStart(shadowOf(verify));
        assertEquals(PasswordSettingActivity.class.getName(), toPassword.getComponent().getClassName());
        // The accepted code is passed on to PasswordSettingActivity in the VERIFICATION_CODE
        // extra.
        assertEquals(sent, toPassword.getStringExtra("VERIFICATION_CODE"));
    }

    @Test
    public void passwordLoginRefusesWrongPasswordAndSignsInWithRightOne() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The guide's login button starts RegisterActivity, and that same intent is reused below
        // so the register screen opens with whatever extras the guide set.
        guide.findViewById(R.id.tvGuideLogin).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(guide).getNextStartedActivity()).setup().get();
        // This number already belongs to a StubServer user, so the next step leads to password
        // entry instead of SMS verification.
        register.phoneInput.setText("13800000001");
        ((CheckBox) register.findViewById(R.id.register_agreement_cbk)).setChecked(true);
        register.findViewById(R.id.rlRegisterNextProcess).performClick();
        Intent toLogin = waitForStart(shadowOf(register));
        assertEquals(PasswordSettingActivity.class.getName(), toLogin.getComponent().getClassName());
        PasswordSettingActivity login = Robolectric.buildActivity(PasswordSettingActivity.class, toLogin).setup().get();
        // the show-password check box says what it does
        CheckBox show = login.findViewById(R.id.cbPasswordState);
        assertEquals("显示密码", show.getText().toString());
        assertNotNull(show.getButtonDrawable());
        EditText password = login.findViewById(R.id.etPasswordSet);
        password.setText("wrong1");
        UserTaps.tap(login.findViewById(R.id.rlPasswordSetting));
        // This toast carries its text in a custom layout rather than as the plain toast text that
        // waitForToast checks. The loop therefore reads title_tv from the latest toast's view
        // until it shows 密码错误 or 5 seconds pass.
        long deadline = System.currentTimeMillis() + 5000;
        String shown = null;
        while (!"密码错误".equals(shown) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (ShadowToast.getLatestToast() != null) {
                shown = String.valueOf(((TextView) ShadowToast.getLatestToast().getView()
                        .findViewById(R.id.title_tv)).getText());
            }
        }
        assertEquals("密码错误", shown);
        // Nothing was started after the wrong password, so the login was refused.
        assertNull(shadowOf(login).getNextStartedActivity());

        password.setText("secret1");
        UserTaps.tap(login.findViewById(R.id.rlPasswordSetting));
        Intent toMain = waitForStart(shadowOf(login));
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The UserInfo singleton now holds the signed-in user's id. This shows the login reply was
        // applied to the app's state, not just that the screen changed.
        assertEquals(100001, UserInfo.getInstance().userID);
    }
}
