/*
 * Covers booking the first teacher, from the list screen or from the tutoring tab and the teacher
 * page, and each answer the server can give on the way. setUp signs in a user with 300 coins and
 * opens the list. applyToFirstTeacher taps the first teacher's apply button and confirms the
 * mobile-data warning if it shows. It then waits until either a screen starts or a known dialog
 * answers. Each test first changes the user's coins, the signed-in user or the server's open
 * sessions, then checks the whiteboard intent or the dialog and where its buttons lead. Static
 * switches, preferences and extra sessions are set back in finally blocks.
 */
package com.obtezo.zuoyeshenqi.afanti.tutor;

import static com.obtezo.zuoyeshenqi.afanti.tutor.FindTutorTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.activity.AFTWhiteBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersSubActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WiseRecomActivtiy;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Sessions;
import stubserver.StubServer;
import stubserver.User;
import unnamed.AppPreferences;
import unnamed.AppStartupManager;
import unnamed.TokenManager;

/** Booking a teacher from the list: a free one opens the whiteboard, the checks on the way refuse. */
@RunWith(RobolectricTestRunner.class)
public class StartSessionTest {

    private StubServer server;
    private User user;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        user = server.users().byPhone("13800000001");
        user.coins = 300; // a session needs coins for its first minutes
        TokenManager.saveToken(server.users().signIn(user));
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        // Every test starts on the teacher list as this user; the tests for the tutoring tab
        // replace activity with their own screens.
        activity = Robolectric.buildActivity(TeachersSubActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeachersSubActivity.class)).setup().get();
    }

    /** Presses the list's apply button of the first teacher, confirms the mobile-data warning. */
    private Intent applyToFirstTeacher() throws Exception {
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        // Position 2 is the first teacher, after the header and tab rows; the name check makes
        // sure the right row is tapped.
        View row = FindTutorTest.shownRow(list, 2);
        assertEquals("张老师", ((TextView) row.findViewById(R.id.item_teachers_tv_name)).getText().toString());
        UserTaps.tap(row.findViewById(R.id.item_teachers_btn_traing));
        // Called right after the tap with no wait, so only a warning already showing after the tap
        // is confirmed.
        confirmMobileData();
        // the whiteboard opens, or a dialog answers (a status dialog, or the busy teacher's recommendation)
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && (ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null
                                || ShadowDialog.getLatestDialog().findViewById(R.id.btnWhiteBoardChangePwd) != null
                                || ShadowDialog.getLatestDialog().findViewById(R.id.teachers_busy_tv_change) != null
                                || ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive) != null)) && server.called("/white_board/wb_prepare_connect/"));
        // In the wait above, && binds tighter than ||, so a started screen ends it at once, while
        // a dialog ends it only after wb_prepare_connect has been called. The four ids pick out
        // the status, self-busy, busy-teacher and recommendation dialogs. getNextStartedActivity
        // also consumes the intent; null means a dialog answered.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Confirms the mobile-data warning when it shows. */
    private void confirmMobileData() {
        // Does nothing unless the latest dialog is showing and its message equals wifi_toast, so
        // the tests run the same whether or not the warning appears.
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.dialog_message) != null
                && activity.getString(R.string.wifi_toast).equals(((TextView) warning.findViewById(R.id.dialog_message)).getText().toString())) {
            warning.findViewById(R.id.dialog_positive).performClick();
        }
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> zhang() {
        // The first teacher in teachers.json, used to open sessions on the server directly.
        return (java.util.Map<String, Object>) ((java.util.List<Object>) stubserver.Data.object("teachers.json").get("teachers")).get(0);
    }

    @Test
    public void freeTeacherOpensTheWhiteboard() throws Exception {
        Intent next = applyToFirstTeacher();
        assertEquals(AFTWhiteBoardActivity.class.getName(), next.getComponent().getClassName());
        // The whiteboard screen is opened with this parcelable connect info, which must be
        // complete.
        WhiteBoardConnectInfo info = next.getParcelableExtra("connectInfo");
        assertTrue(info.isComplete());
        assertEquals(18001, info.socketInfo.socketPort);
        assertTrue(server.sessions().activeOf(user.id) != null);
    }

    @Test
    public void teacherRowOnTheTutoringTabOpensThePageWhoseApplyOpensTheWhiteboard() throws Exception {
        // The tab test needs both switches on; whiteboardSupported is static, so its old value is
        // kept and put back in finally.
        AppPreferences.getInstance().putBoolean(ObtezoUtils.KEY_SHOW_WHITEBOARD, true).applyChanges();
        boolean supported = AppStartupManager.whiteboardSupported;
        AppStartupManager.whiteboardSupported = true;
        try {
            activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("TARGET_TAB", "辅导")).setup().get();
            final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv);
            // Also waits for refreshing to end, so the tap does not land on a list about to be
            // replaced.
            waitFor(() -> list.getRefreshableView().getAdapter() != null && list.getRefreshableView().getAdapter().getCount() > 3 && !list.isRefreshing());
            UserTaps.tap(FindTutorTest.shownRow(list.getRefreshableView(), 2).findViewById(R.id.item_teachers_rl_main));
            // Read with no wait, so the tap must start the teacher page synchronously.
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(TeacherInfoActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(200001, page.getIntExtra("user_id", 0));

            // 张老师's page: 申请辅导 opens the whiteboard
            activity = Robolectric.buildActivity(TeacherInfoActivity.class, page).setup().get();
            final ListView info = (ListView) activity.findViewById(R.id.lvWhiteBoardTeacherInfo);
            // The page's details load asynchronously into this list.
            waitFor(() -> info.getAdapter() != null);
            // the first number under the name is the students tutored, with its label under it
            final View page1 = activity.getWindow().getDecorView();
            // The wait treats a null from UserTaps.shown as not yet on screen.
            waitFor(() -> UserTaps.shown(page1, R.id.tvTutorCount1) != null);
            assertEquals("1520", ((TextView) UserTaps.shown(page1, R.id.tvTutorCount)).getText().toString());
            assertEquals("辅导人数", ((TextView) UserTaps.shown(page1, R.id.tvTutorCount1)).getText().toString());
            UserTaps.tap(activity.findViewById(R.id.btnWBTeacherSubmit));
            confirmMobileData();
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(AFTWhiteBoardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(server.sessions().activeOf(user.id) != null);
        } finally {
            AppStartupManager.whiteboardSupported = supported;
        }
    }

    @Test
    public void shortCoinsAskToRechargeAndBusyTeacherOffersRecommendation() throws Exception {
        // 3 coins × 5 minutes = 15 coins needed; 10 is short, so the charge dialog asks for 15 and
        // no session starts.
        user.coins = 10; // 张老师: 3 coins a minute, at least 5 minutes
        assertEquals(null, applyToFirstTeacher());
        Dialog charge = ShadowDialog.getLatestDialog();
        assertEquals("学币不足，至少需要15学币", ((TextView) charge.findViewById(R.id.dialog_title)).getText().toString());
        // The positive button leads to recharging on the browser screen.
        charge.findViewById(R.id.dialog_positive).performClick();
        Intent recharge = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), recharge.getComponent().getClassName());
        assertTrue(server.sessions().activeOf(user.id) == null);

        // another student takes 张老师 meanwhile: busy (204), the student picks the recommendation
        user.coins = 300;
        // A second user's session is opened on the server only, so this screen's list still offers
        // the teacher while the server answers busy.
        server.sessions().open(server.users().byPhone("13800000002"), zhang(), null);
        assertEquals(null, applyToFirstTeacher());
        // tv_positive accepts the recommendation, which opens the recommendation screen with the
        // busy status.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        Intent wise = shadowOf(activity).getNextStartedActivity();
        assertEquals(WiseRecomActivtiy.class.getName(), wise.getComponent().getClassName());
        assertEquals(204, wise.getIntExtra("status", 0));
    }

    @Test
    public void tutoringTabsBusyTeacherSaysSoAndOffersAnother() throws Exception {
        // the user answered the first busy teacher's question before and has 自动推荐 off
        AppPreferences.getInstance().putBoolean("SHOW_AUTO_RECOMMAND_DIALOG", false)
                .putBoolean("SETTING_AUTO_RECOMMAND", false).putBoolean(ObtezoUtils.KEY_SHOW_WHITEBOARD, true).applyChanges();
        // The static switch is saved here and restored in finally, as in the tab test above.
        boolean supported = AppStartupManager.whiteboardSupported;
        AppStartupManager.whiteboardSupported = true;
        // Starts null so finally ends a session only if one was opened.
        Sessions.Record taken = null;
        try {
            activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("TARGET_TAB", "辅导")).setup().get();
            // the tab's own list answer is in (not just the cached one) before 张老师 is taken
            final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv);
            waitFor(() -> list.getRefreshableView().getAdapter() != null && !list.isRefreshing());
            // another student takes 张老师 meanwhile
            taken = server.sessions().open(server.users().byPhone("13800000002"), zhang(), null);
            assertEquals(null, applyToFirstTeacher());
            Dialog busy = ShadowDialog.getLatestDialog();
            TextView toast1 = (TextView) busy.findViewById(R.id.tv_teachers_busy_toast1);
            TextView toast2 = (TextView) busy.findViewById(R.id.tv_teachers_busy_toast2);
            TextView change = (TextView) busy.findViewById(R.id.teachers_busy_tv_change);
            assertEquals(activity.getString(R.string.teachers_busy_toast1), toast1.getText().toString());
            assertEquals(activity.getString(R.string.teachers_busy_toast2), toast2.getText().toString());
            assertEquals(activity.getString(R.string.teachers_busy_change), change.getText().toString());
            // isShown also needs every ancestor visible, so the dialog really displays these
            // views.
            assertTrue(toast1.isShown() && toast2.isShown() && change.isShown());
            ImageView head = (ImageView) busy.findViewById(R.id.teachers_busy_iv_head);
            assertTrue(head.isShown() && head.getDrawable() != null);
            // 换个老师 closes the dialog, back to the list
            change.performClick();
            // Checked with no wait: the click closes the dialog at once.
            assertTrue(!busy.isShowing());
        } finally {
            AppStartupManager.whiteboardSupported = supported;
            // Ends the other student's session however the test ends.
            if (taken != null) server.sessions().end(taken.id);
        }
    }

    @Test
    public void packageWaitingToBeActivatedOffersActivationAndRetryGoesOn() throws Exception {
        // 小红's only package waits to be activated (300): 去激活 opens the packages, 重试 confirms
        User red = server.users().byPhone("13800000002");
        // The list built in setUp is kept; only the saved token changes, so the apply is made with
        // the second user's token.
        red.coins = 300;
        TokenManager.saveToken(server.users().signIn(red));
        assertEquals(null, applyToFirstTeacher());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("你有未激活的辅导套餐，激活后即可使用", ((TextView) ask.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.apply_training_dialog_activation),
                ((TextView) ask.findViewById(R.id.dialog_positive)).getText().toString());
        assertTrue(server.sessions().activeOf(red.id) == null);

        // The negative button is the retry; it goes on with the booking despite the waiting
        // package, opening the whiteboard and a session.
        ask.findViewById(R.id.dialog_negative).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(AFTWhiteBoardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.sessions().activeOf(red.id) != null);
    }

    @Test
    public void aUserAlreadyInASessionIsToldSoAndMayChangeThePassword() throws Exception {
        // the account is in a session elsewhere (201)
        Sessions.Record elsewhere = server.sessions().open(user, zhang(), null);
        try {
            assertEquals(null, applyToFirstTeacher());
            Dialog busy = ShadowDialog.getLatestDialog();
            // The message is the first child of the button's parent; it is reached through the
            // button.
            TextView message = (TextView) ((ViewGroup) busy.findViewById(R.id.btnWhiteBoardChangePwd).getParent()).getChildAt(0);
            assertEquals(activity.getString(R.string.screens_self_busy_message), message.getText().toString());
            busy.findViewById(R.id.btnWhiteBoardChangePwd).performClick();
            Intent register = shadowOf(activity).getNextStartedActivity();
            assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
            // The register screen is opened with mode extra 3.
            assertEquals(3, register.getIntExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 0));
        } finally {
            // Ends the session even when an assertion fails.
            server.sessions().end(elsewhere.id);
        }
    }
}
