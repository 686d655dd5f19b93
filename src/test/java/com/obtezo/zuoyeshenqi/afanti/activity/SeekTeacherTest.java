/*
 * Checks the paid ask-a-teacher screen: the price shown after the coupon, the refusal while the
 * balance is short, and the successful post once the balance covers the price. setUp signs in a
 * server user with a cash of 1, loads that user into UserInfo and presets the grade and subject
 * preferences. It then runs a real photo search through NetworkManager2, so the tests get a
 * Question as the answer screen would pass one. Each test builds SeekTeacherActivity with that
 * question and an isFree flag, drives it with UserTaps, and reads the server-side user.cash to see
 * what was charged. await gives up after 10 seconds without failing and leaves the verdict to the
 * assertion that follows.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.Callable;

import stubserver.Json;
import stubserver.StubServer;
import stubserver.User;
import unnamed.NetworkManager2;
import unnamed.PreferenceStore;
import unnamed.ResponseListener;
import unnamed.TokenManager;

/**
 * Asking a teacher is paid: the screen shows the price less the new-user coupon, refuses to send
 * while the balance is short, and posts the searched question once the balance covers it.
 */
@RunWith(RobolectricTestRunner.class)
public class SeekTeacherTest {

    /**
     * The server-side record of the user. Its cash is what the server charges, and the tests set
     * it directly to simulate a recharge.
     */
    private User user;
    private Question question;

    @Before
    public void setUp() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        user = server.users().byPhone("13800000001");
        user.cash = 1;
        TokenManager.saveToken(server.users().signIn(user));
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // Copies the server user's JSON into UserInfo, so the app's own view of the account
        // matches the server from the start.
        UserInfo.getInstance().initWithJSONObject(new JSONObject(Json.write(user.toJson())));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        // The grade 七年级 stored here decides which subjects the subject grid offers in
        // withoutTheCouponTheFullPriceIsAsked.
        PreferenceStore.getInstance().putBoolean("IS_SHOW_SEEK_HELP_GUIDE", true)
                .putString("GRADE", "七年级").putString("FILTERED_SUBJECT", "数学").applyChanges();
        question = searchedQuestion();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A photo search, as the answer screen that offers "ask a teacher" has done before. */
    private Question searchedQuestion() throws Exception {
        // A one-slot array lets the anonymous listener write the reply. Null means no answer yet,
        // and an error is stored as an empty string so the wait still ends.
        final String[] reply = new String[1];
        NetworkManager2.getInstance().submitImageAndGetResult(new HashMap<String, String>(),
                new java.io.File("stubs/server/data/question_images/q1.png").getAbsolutePath(),
                new ResponseListener<String>() {
                    @Override
                    public void onResponse(String s) {
                        reply[0] = s;
                    }

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        reply[0] = "";
                    }
                }, null, null, null);
        // An error reply is empty, so the parsing below throws and setUp fails.
        await(() -> reply[0] != null);
        // The reply is parsed as a JSON array starting from its second character, and the array's
        // third element is used as the question record.
        return new Question().updateFromJson(new JSONArray(reply[0].substring(1)).getJSONObject(2));
    }

    @Test
    public void shortBalanceIsRefusedThenARechargedBalancePays() throws Exception {
        // The controller is kept so the test can pause and resume the same activity later.
        ActivityController<SeekTeacherActivity> controller = Robolectric.buildActivity(SeekTeacherActivity.class,
                new Intent().putExtra("question", question).putExtra("isFree", 0)).setup();
        final SeekTeacherActivity activity = controller.get();
        final Button submit = (Button) activity.findViewById(R.id.seek_help_submit);
        // The price is filled into the button label after a server reply, so the test waits until
        // the label contains 元.
        await(() -> submit.getText().toString().contains("元"));
        // 3 yuan less the 1 yuan coupon, checked by default
        assertEquals("求助(2.0元)", submit.getText().toString());
        assertEquals("新用户代金券1元", ((TextView) activity.findViewById(R.id.coupon_title)).getText().toString());
        // A balance of 1 is below the 2.0 price, so the insufficient-balance link is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.insufficient_balance_txt).getVisibility());

        com.obtezo.toptutor.UserTaps.tap(submit);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("余额不足,请及时充值", toast());
        // The refusal happens on the device: no submit_post request reached the server.
        assertFalse(StubServer.get().called("/image_search/submit_post/"));
        com.obtezo.toptutor.UserTaps.tap(activity.findViewById(R.id.insufficient_balance_txt));
        // The insufficient-balance link opens BrowserNewActivity.
        assertEquals(BrowserNewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        user.cash = 5; // recharged in the browser; the price is read again on return
        // Only the resume path runs; the activity is not recreated, so activity and submit still
        // refer to the live screen.
        controller.pause().resume();
        await(() -> activity.findViewById(R.id.insufficient_balance_txt).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.insufficient_balance_txt).getVisibility());
        com.obtezo.toptutor.UserTaps.tap(submit);
        await(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals("问题提交成功啦", toast());
        // 5 less the 2.0 paid leaves 3.0.
        assertEquals(3.0, user.cash, 0.001);
    }

    @Test
    public void withoutTheCouponTheFullPriceIsAsked() throws Exception {
        // Enough cash for the full 3.0 price.
        user.cash = 10;
        SeekTeacherActivity activity = Robolectric.buildActivity(SeekTeacherActivity.class,
                new Intent().putExtra("question", question).putExtra("isFree", 0)).setup().get();
        final Button submit = (Button) activity.findViewById(R.id.seek_help_submit);
        await(() -> submit.getText().toString().contains("元"));
        // the stored grade 七年级 offers the first 7 subjects: no 物理 or 化学
        android.widget.Adapter subjects = ((android.widget.GridView) activity.findViewById(R.id.filter_gv_subject)).getAdapter();
        assertEquals(7, subjects.getCount());
        // subjects is read only once. The assertions after the grade change use this same adapter,
        // so they rely on it being updated in place.
        assertEquals("地理", subjects.getItem(6));
        // picking 八年级 adds 物理, which is then picked
        tapCell(activity, R.id.filter_gv_grade, "八年级");
        assertEquals("物理", subjects.getItem(7));
        tapCell(activity, R.id.filter_gv_subject, "物理");
        assertEquals("物理", PreferenceStore.getInstance().getString("FILTERED_SUBJECT", ""));
        // Unticking the coupon, which is ticked by default, brings back the full 3.0 price.
        com.obtezo.toptutor.UserTaps.tap(activity.findViewById(R.id.coupon_ckbox));
        assertEquals("求助(3.0元)", submit.getText().toString());
        com.obtezo.toptutor.UserTaps.tap(submit);
        await(() -> activity.isFinishing());
        // 10 less 3.0 leaves 7.0.
        assertEquals(7.0, user.cash, 0.001);
    }

    /** Taps the grade or subject cell showing this name, as laid out in its grid. */
    private static void tapCell(SeekTeacherActivity activity, int grid, String name) {
        // Only the grid's laid-out children are searched, and a name with no matching cell fails
        // the test with an AssertionError.
        android.view.ViewGroup cells = (android.view.ViewGroup) activity.findViewById(grid);
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (name.equals(((TextView) cells.getChildAt(i).findViewById(R.id.item_teachers_filter_tv)).getText().toString())) {
                com.obtezo.toptutor.UserTaps.tap(cells.getChildAt(i).findViewById(R.id.filter_item_main));
                return;
            }
        }
        throw new AssertionError("no cell " + name);
    }

    @Test
    public void aFreeQuestionIsSentWithTheFreeButton() throws Exception {
        SeekTeacherActivity activity = Robolectric.buildActivity(SeekTeacherActivity.class,
                new Intent().putExtra("question", question).putExtra("isFree", 1)).setup().get();
        com.obtezo.toptutor.UserTaps.tap(activity.findViewById(R.id.seek_help_free_submit));
        await(() -> activity.isFinishing());
        assertEquals("问题提交成功啦", toast());
        // The cash stays at the 1 set in setUp, so the free question cost nothing.
        assertEquals(1.0, user.cash, 0.001);
    }

    /**
     * Reads the text from title_tv in the latest toast's custom view. This throws if no toast has
     * been shown.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString();
    }
}
