/*
 * Exercises the reward screens (the lottery board, the task centre, the share panel and the skin
 * shop) against StubServer while signed in as one fixed user. setUp signs that user in, saves the
 * token and marks the app as logged in. It keeps the server-side User in me, so tests can set its
 * coins directly and then check what the server charged or credited. Screens load asynchronously,
 * so every check first goes through waitFor. adapterRow and hasText find list rows by their
 * displayed text, asking the adapter for fresh views so the search works whether or not the rows
 * are laid out.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.AnimDownloadProgressButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;
import stubserver.User;
import unnamed.SkinConfig;
import unnamed.SkinDownloader;
import unnamed.SkinManager;
import unnamed.TokenManager;

/** Rewards: the lottery leaderboard, the task centre's bonus, buying a skin with coins and using it. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /**
     * The server's own record of the signed-in user. Its coins are what the server checks and
     * changes, separately from the balance cached in UserInfo.
     */
    private User me;

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        me = server.users().byPhone("13800000001");
        TokenManager.saveToken(server.users().signIn(me));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
    }

    @Test
    public void lotteryBoardListsTheLargestPrizeTotals() throws Exception {
        LotteryDynamicActivity activity = Robolectric.buildActivity(LotteryDynamicActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lvLotteryDynamic);
        waitFor(() -> list.getAdapter() != null);
        // Ten rows are expected for the lottery data the server is seeded with.
        assertEquals(10, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("韩梅梅", text(first, R.id.tvItemLotteryDynamicUserName));
        assertEquals("30.0", text(first, R.id.tvItemLotteryDynamicDetail));
        // 8.25 + 2.0 is shown to one decimal, rounded half down
        View fourth = list.getAdapter().getView(3, null, list);
        assertEquals("李雷", text(fourth, R.id.tvItemLotteryDynamicUserName));
        assertEquals("10.2", text(fourth, R.id.tvItemLotteryDynamicDetail));
    }

    @Test
    public void taskBonusIsAddedToTheShownBalance() throws Exception {
        // Sets the starting balance on the server. The 每日签到 bonus takes it from 10 to 12, and both
        // the on-screen label and me.coins are checked.
        me.coins = 10;
        UserTaskActivity activity = Robolectric.buildActivity(UserTaskActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lvUserTask);
        // Waits until more than one task row is present, so the row lookups below run against the
        // loaded list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // tasks are listed: no 暂无任务 above them
        assertFalse(activity.findViewById(R.id.tvUserTaskEmpty).isShown());
        View signIn = adapterRow(list, "每日签到");
        signIn.findViewById(R.id.imbItemUserTaskBonus).performClick();
        final TextView balance = (TextView) activity.findViewById(R.id.tvUserTaskAccountBalance);
        waitFor(() -> "12".equals(balance.getText().toString()));
        // The server's coin count moved as well, so the label was not only changed locally.
        assertEquals(12, me.coins);
    }

    /** Sharing the invitation from the task centre: no QQ here, so the share is reported failed. */
    @Test
    public void inviteShareWithoutQqIsReportedFailed() throws Exception {
        UserTaskActivity activity = Robolectric.buildActivity(UserTaskActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lvUserTask);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        adapterRow(list, "邀请好友").findViewById(R.id.imbItemUserTaskAbout).performClick();
        // The latest dialog is the share panel that the row's about button just opened.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertEquals("邀请好友", ((TextView) panel.findViewById(R.id.tvSharePannelTitle)).getText().toString());
        UserTaps.tap(panel.findViewById(R.id.llSharePannelQQ));
        // The panel is already closed right after a channel is tapped, before any share result
        // comes back.
        assertTrue(!panel.isShowing());
        // reported twice: started (share_state 0), then failed (3)
        waitFor(() -> shares() == 2);
    }

    /** The row the list's adapter makes for the item showing this text (laid out or not). */
    private static View adapterRow(AbsListView list, String text) {
        // Each getView call with a null convertView returns a view that is not attached to the
        // list. The loop returns the first row that shows text anywhere in its tree, or null if no
        // row does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) return row;
        }
        return null;
    }

    /**
     * Counts the do_share requests in StubServer's log; each reported share state is one request.
     */
    private static int shares() {
        int n = 0;
        for (String call : StubServer.get().log()) if (call.contains("/image_search/do_share/")) n++;
        return n;
    }

    @Test
    public void skinIsBoughtOnlyWithEnoughCoinsThenDownloadedAndUsed() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // skins are kept on the SD card
        // the app's own balance (100) is short of the price (200): no exchange offered
        UserInfo.getInstance().setAccount_balance(100);
        // skinButton builds a new SkinActivity on every call, so the button reflects the balance
        // set just before it.
        AnimDownloadProgressButton button = skinButton("樱花粉");
        assertEquals(SkinDownloader.DownloadState.STATE_INSUFFICIENT_COINS, button.getState());

        // the app's balance is stale: the server still refuses when the user's coins are short
        UserInfo.getInstance().setAccount_balance(300);
        me.coins = 100;
        button = skinButton("樱花粉");
        // With the app's balance now at 300 the button offers a purchase, even though the
        // server-side coins (100) are still short of the 200 price.
        assertEquals(SkinDownloader.DownloadState.STATE_PURCHASE, button.getState());
        button.performClick();
        // Confirms the purchase in the dialog that the button's click opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("余额不足！", ShadowToast.getTextOfLatestToast());
        // The coins are unchanged, so the refused purchase charged nothing.
        assertEquals(100, me.coins);

        me.coins = 300;
        // Clears the earlier 余额不足！ toast so that the wait below only ends on a new toast.
        ShadowToast.reset();
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("购买成功！", ShadowToast.getTextOfLatestToast());
        // 300 less the 200 price leaves 100.
        assertEquals(100, me.coins);
        // the bought skin's package downloads and is put to use: the skin list shows it in use, its colours apply
        waitFor(() -> "pink".equals(SkinConfig.getSkinName()));
        assertEquals(SkinDownloader.DownloadState.STATE_USING, skinButton("樱花粉").getState());
        // The colour is read through the skin wrapper, so the downloaded package's resources must
        // be in effect.
        assertEquals(0xFFEC407A, SkinManager.getInstance().getSkinWrapper().getColor2("skin_normal_main_color"));
    }

    /**
     * Opens a new SkinActivity, waits until the grid's adapter has a row showing name, and returns
     * that row's progress button.
     */
    private AnimDownloadProgressButton skinButton(String name) throws Exception {
        SkinActivity activity = Robolectric.buildActivity(SkinActivity.class).setup().get();
        final AbsListView grid = activity.skinGrid.getRefreshableView();
        waitFor(() -> grid.getAdapter() != null && adapterRow(grid, name) != null);
        return (AnimDownloadProgressButton) adapterRow(grid, name).findViewById(R.id.pbSkin);
    }

    /**
     * Idles the main looper and sleeps 20 ms per pass for up to 30 seconds. It ends with an
     * assertion, so a condition that is still false fails the test here with "timed out" rather
     * than at a later check.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals text exactly. Subclasses
     * of TextView, such as Button, also match.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
