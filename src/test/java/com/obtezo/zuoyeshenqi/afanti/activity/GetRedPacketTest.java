/*
 * Tests the red packet flow against the stub server: a signed-in user's tutoring tab offers the
 * packet in its list header, opening it claims it, and claimed packets appear in the bonus list
 * and lead to a recharge page. The tutoring tab shows only when the whiteboard is supported, so
 * tutoringTab sets the static whiteboardSupported flag and a preference. The supported field
 * records the flag's starting value so restoreDevice can put it back after every test. tabHeader
 * waits for the tab's own server answer before reading the header, and coin counts are compared on
 * the server's user object before and after claiming.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;
import com.obtezo.zuoyeshenqi.afanti.pojo.RedPacketPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.User;
import unnamed.AppPreferences;
import unnamed.AppStartupManager;
import unnamed.TokenManager;

/** The tutoring tab offers a red packet the user has to get; it is claimed once; shown packets offer a recharge. */
@RunWith(RobolectricTestRunner.class)
public class GetRedPacketTest {

    private StubServer server;
    /**
     * Captured when the test instance is created, before any test changes the flag.
     */
    private final boolean supported = AppStartupManager.whiteboardSupported;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreDevice() {
        // The flag is static, so without this restore it would leak into later tests in the same
        // process.
        AppStartupManager.whiteboardSupported = supported;
    }

    /** The main screen on its 辅导 tab, which stands only with the whiteboard shown. */
    private static MainActivity tutoringTab() {
        AppStartupManager.whiteboardSupported = true;
        // Both the device flag and the preference are needed for the tutoring tab to appear.
        AppPreferences.getInstance().putBoolean(ObtezoUtils.KEY_SHOW_WHITEBOARD, true).applyChanges();
        // The TARGET_TAB extra opens the main screen directly on the tutoring tab.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("TARGET_TAB", "辅导")).setup().get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            // idleFor moves the clock 50 ms on each try, so delayed posts run too, not just work
            // that is already due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The header row the tutoring tab's list shows, once its own answer (not a cached one) is in. */
    private static View tabHeader(Activity tab) throws Exception {
        final PullToRefreshListView refresh = (PullToRefreshListView) tab.findViewById(R.id.teachers_main_lv);
        final ListView list = refresh.getRefreshableView();
        // More than three items with no refresh running means the tab's own answer has replaced a
        // cached list. The header's child index is the header count minus the first visible
        // position, so two headers with the first visible position at 1 give child 1. The child
        // must exist, meaning it has been laid out, before it is read.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3 && !refresh.isRefreshing()
                && list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** 13800000001, signed in as after a login. */
    private User signedIn() {
        User me = server.users().byPhone("13800000001");
        // Saves the token from the server's sign-in and marks the app as logged in, as a real
        // login would.
        TokenManager.saveToken(server.users().signIn(me));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        return me;
    }

    /**
     * Returns null when the view has no child with that id, so a missing text shows up in the
     * assertion instead of as an exception.
     */
    private static String text(View v, int id) {
        TextView t = (TextView) v.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void tutoringTabOffersThePacketUntilItIsClaimed() throws Exception {
        User me = signedIn();
        // me is the server's own user object, so its coins field read after the claim shows the
        // server-side change.
        int coins = me.coins;
        MainActivity tab = tutoringTab();
        // the tip, its sub-tip and button sit in the tip layout, which shows and takes the click
        View tip = tabHeader(tab).findViewById(R.id.teachers_label_tip_layout);
        assertTrue(tip.isShown() && tip.getHeight() > 0);
        assertEquals("新春辅导红包", text(tip, R.id.teachers_label_tip_txt));
        assertEquals("领取红包，一对一辅导立减", text(tip, R.id.teachers_label_sub_tip_txt));
        assertEquals("领取", text(tip, R.id.teachers_label_btn));
        UserTaps.tap(tip);
        // The tip layout's own tap opens the packet screen; consuming that intent here means the
        // next read sees the intent started by the button.
        assertEquals(GetRedPacketActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        UserTaps.tap(tip.findViewById(R.id.teachers_label_btn));
        Intent claim = shadowOf(tab).getNextStartedActivity();
        assertEquals(GetRedPacketActivity.class.getName(), claim.getComponent().getClassName());

        // the packet is claimed at once and shown
        final GetRedPacketActivity first = Robolectric.buildActivity(GetRedPacketActivity.class, claim).setup().get();
        final ListView packets = (ListView) first.findViewById(R.id.red_packet_list);
        // The packet screen fills its list asynchronously after it opens.
        await(() -> packets.getAdapter() != null);
        assertEquals(1, packets.getAdapter().getCount());
        assertEquals(View.VISIBLE, packets.getVisibility());
        assertEquals("领取红包，一对一辅导立减", ((TextView) first.findViewById(R.id.get_red_packet_content)).getText().toString());
        // Opening the screen from the tab is enough to claim the packet, with no further tap: the
        // user gains 10 coins.
        assertEquals(coins + 10, me.coins);

        // claimed: the tab no longer offers it
        assertEquals(View.GONE, tabHeader(tutoringTab()).findViewById(R.id.teachers_label_tip_layout).getVisibility());

        // "my red packets" lists the claimed coin packet, its amount shown as text
        final ListView mine = (ListView) Robolectric.buildActivity(BonusActivity.class).setup().get().findViewById(R.id.bonus_list);
        // The bonus list loads from the server, so the test waits for its first row.
        await(() -> mine.getAdapter().getCount() > 0);
        View row = mine.getAdapter().getView(0, null, mine);
        assertEquals("10学币", ((TextView) row.findViewById(R.id.red_packet_ticket_amount_integer)).getText().toString());
    }

    @Test
    public void claimButtonClaimsThePacketThenLeadsToRecharge() throws Exception {
        User me = signedIn();
        int coins = me.coins;
        // the running activity's packet as the tutoring tab's red_packet_activity answer opens it
        // (TeachersMainFragment): from the tab (whereBy 1), claimed on a tap (autoRequest 0)
        RedPacketPojo packet = new RedPacketPojo();
        packet.id = "31";
        packet.title = "新春辅导红包";
        packet.content = "领取红包，一对一辅导立减";
        packet.whereBy = 1;
        packet.autoRequest = 0;
        GetRedPacketActivity screen = Robolectric.buildActivity(GetRedPacketActivity.class,
                new Intent().putExtra("red_packet_activity", packet)).setup().get();
        final TextView label = (TextView) screen.findViewById(R.id.red_packet_submit_txt);
        assertEquals("领取", label.getText().toString());
        UserTaps.tap(screen.findViewById(R.id.red_packet_submit));
        // The claim is asynchronous; the label changing to 已领取 marks the server's answer.
        await(() -> "已领取".equals(label.getText().toString()));
        assertEquals(coins + 10, me.coins);
        // After the claim, the screen lists the one packet.
        assertEquals(1, ((ListView) screen.findViewById(R.id.red_packet_list)).getAdapter().getCount());

        // claimed, the button leads to the recharge page
        UserTaps.tap(screen.findViewById(R.id.red_packet_submit));
        assertEquals(BrowserNewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shownPacketsOfferRechargeOnlyForAWhiteboardTicket() {
        Bonus cash = new Bonus("1", 1, 0, "1250", "3", "2017-03-08", "现金券", null, null);
        Bonus minutes = new Bonus("2", 4, 0, "3000", "3", "2017-03-08", "辅导券", null, null);
        // An ArrayList goes through the Serializable overload of putExtra, so the Bonus objects
        // travel inside it.
        Intent only = new Intent().putExtra("title", "红包").putExtra("bonus_list", new ArrayList<>(Arrays.asList(cash)));
        ShowRedPacketDialog plain = Robolectric.buildActivity(ShowRedPacketDialog.class, only).setup().get();
        // With only the cash ticket, the submit button is gone.
        assertEquals(View.GONE, plain.findViewById(R.id.red_packet_submit).getVisibility());

        Intent both = new Intent().putExtra("title", "红包").putExtra("bonus_list", new ArrayList<>(Arrays.asList(cash, minutes)));
        ShowRedPacketDialog dialog = Robolectric.buildActivity(ShowRedPacketDialog.class, both).setup().get();
        assertEquals(2, ((ListView) dialog.findViewById(R.id.red_packet_list)).getAdapter().getCount());
        // Once the 辅导券 ticket is in the list, the button shows and opens the browser page.
        dialog.findViewById(R.id.red_packet_submit).performClick();
        assertEquals(BrowserNewActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }
}
