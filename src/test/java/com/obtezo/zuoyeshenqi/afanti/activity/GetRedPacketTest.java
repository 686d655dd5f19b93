package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;
import com.obtezo.zuoyeshenqi.afanti.pojo.RedPacketPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.User;
import unnamed.TokenManager;

/** A red packet is claimed once, by a signed-in user; a guest is sent to sign in first. */
@RunWith(RobolectricTestRunner.class)
public class GetRedPacketTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static GetRedPacketActivity open() {
        RedPacketPojo pojo = new RedPacketPojo();
        pojo.id = "31";
        pojo.title = "新春辅导红包";
        pojo.content = "领取红包，一对一辅导立减";
        pojo.whereBy = 1;
        Intent intent = new Intent().putExtra("red_packet_activity", pojo);
        return Robolectric.buildActivity(GetRedPacketActivity.class, intent).setup().get();
    }

    @Test
    public void guestIsGatedThenPacketIsClaimedOnce() throws Exception {
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ANONYMOUS_USER_S);
        GetRedPacketActivity guest = open();
        guest.findViewById(R.id.red_packet_submit).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!server.called("/white_board/31/red_packets/"));

        User me = server.users().byPhone("13800000001");
        int coins = me.coins;
        TokenManager.saveToken(server.users().signIn(me));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        final GetRedPacketActivity first = open();
        first.findViewById(R.id.red_packet_submit).performClick();
        final ListView list = (ListView) first.findViewById(R.id.red_packet_list);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("领取红包，一对一辅导立减", ((TextView) first.findViewById(R.id.get_red_packet_content)).getText().toString());
        assertEquals(coins + 10, me.coins);

        final GetRedPacketActivity again = open();
        again.findViewById(R.id.red_packet_submit).performClick();
        await(again::isFinishing);
        assertTrue(again.isFinishing());
        assertEquals("红包已经领取过了", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString());
        assertEquals(coins + 10, me.coins);

        // "my red packets" lists the claimed coin packet, its amount shown as text
        final ListView mine = (ListView) Robolectric.buildActivity(BonusActivity.class).setup().get().findViewById(R.id.bonus_list);
        await(() -> mine.getAdapter().getCount() > 0);
        View row = mine.getAdapter().getView(0, null, mine);
        assertEquals("10学币", ((TextView) row.findViewById(R.id.red_packet_ticket_amount_integer)).getText().toString());
    }

    @Test
    public void shownPacketsOfferRechargeOnlyForAWhiteboardTicket() {
        Bonus cash = new Bonus("1", 1, 0, "1250", "3", "2017-03-08", "现金券", null, null);
        Bonus minutes = new Bonus("2", 4, 0, "3000", "3", "2017-03-08", "辅导券", null, null);
        Intent only = new Intent().putExtra("title", "红包").putExtra("bonus_list", new ArrayList<>(Arrays.asList(cash)));
        ShowRedPacketDialog plain = Robolectric.buildActivity(ShowRedPacketDialog.class, only).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.red_packet_submit).getVisibility());

        Intent both = new Intent().putExtra("title", "红包").putExtra("bonus_list", new ArrayList<>(Arrays.asList(cash, minutes)));
        ShowRedPacketDialog dialog = Robolectric.buildActivity(ShowRedPacketDialog.class, both).setup().get();
        assertEquals(2, ((ListView) dialog.findViewById(R.id.red_packet_list)).getAdapter().getCount());
        dialog.findViewById(R.id.red_packet_submit).performClick();
        assertEquals(BrowserNewActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }
}
