/*
 * Covers the wallet screen and the screens it opens, for a user whose server record holds 120.5 in
 * cash. The waiting helper and toast reader come from LiveClassroomTest. The tests check that an
 * anonymous user is sent to register. They then check the balance and package summary, activating
 * a waiting package, consume records built from ended sessions, and charge records before and
 * after two cards are redeemed through the app's network call. Each test sets the login status
 * itself, because the first one needs an anonymous user before it signs in.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static com.obtezo.zuoyeshenqi.afanti.activity.LiveClassroomTest.await;
import static com.obtezo.zuoyeshenqi.afanti.activity.LiveClassroomTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.Data;
import stubserver.PayPaths;
import stubserver.Sessions;
import stubserver.StubServer;
import unnamed.GenericVolleyListener;
import unnamed.TokenManager;
import unnamed.WBNetWorkManager;

/** The wallet: sign-in gate, balance and packages, the package list with activation, and records. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // Cash is set before signing in, so the wallet request returns 120.5, shown as 120.50.
        server.users().byPhone("13800000001").cash = 120.5;
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Shown means visible up through its parents and laid out with a nonzero size, so a view
     * collapsed to zero fails the check.
     */
    private static void assertShown(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
    }

    @Test
    public void walletNeedsSignInThenShowsBalanceAndPackages() throws Exception {
        // An anonymous user opening the wallet is sent to register at once.
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ANONYMOUS_USER_S);
        Activity gate = Robolectric.buildActivity(MyNewWalletActivity.class).setup().get();
        assertEquals(RegisterActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        Activity wallet = Robolectric.buildActivity(MyNewWalletActivity.class).setup().get();
        // The wait holds until the amount text has a decimal point, the sign that the server's
        // balance has arrived.
        await(() -> text(wallet, R.id.mywallet_head1_tv_money).contains("."));
        assertEquals("120.50", text(wallet, R.id.mywallet_head1_tv_money));
        assertShown(wallet, R.id.mywallet_head1_tv_money);
        assertShown(wallet, R.id.mywallet_consume_entry);
        assertShown(wallet, R.id.mywallet_charge_his_entry);
        // The server's data has two packages, one of them waiting to be activated.
        assertEquals("2个套餐，1个待激活", text(wallet, R.id.tvPackageStatus));
        assertEquals("", text(wallet, R.id.tvunPaidAmount));

        UserTaps.tap(wallet.findViewById(R.id.my_wallet_cards_layout));
        Intent cards = shadowOf(wallet).getNextStartedActivity();
        assertEquals(RechargeCardsActivity.class.getName(), cards.getComponent().getClassName());
        Activity packages = Robolectric.buildActivity(RechargeCardsActivity.class, cards).setup().get();
        ListView list = ((PullToRefreshListView) packages.findViewById(R.id.rechargeCardsLstView)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        // Rows minus headers and footers gives the number of packages.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // below the list, the server's prompt to buy more opens its page
        assertEquals("套餐用完后可继续购买", text(packages, R.id.recharge_card_bottom_tip));
        UserTaps.tap(packages.findViewById(R.id.rechard_card_bottom_submit));
        assertEquals(BrowserNewActivity.class.getName(), shadowOf(packages).getNextStartedActivity().getComponent().getClassName());

        // the active package can't be activated again; the waiting one is, after the user confirms
        View active = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // The first package is the active one, and its button is disabled.
        assertEquals(false, active.findViewById(R.id.recharge_card_use).isEnabled());
        View waiting = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        Button use = (Button) waiting.findViewById(R.id.recharge_card_use);
        assertEquals("激活", use.getText().toString());
        use.performClick();
        // Activation runs only after the confirm dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // A new row view is built from the adapter each round, because the view built before
        // activation keeps its old label.
        await(() -> "使用中".equals(((Button) list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list)
                .findViewById(R.id.recharge_card_use)).getText().toString()));
        View now = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals("使用中", ((Button) now.findViewById(R.id.recharge_card_use)).getText().toString());
        assertEquals(false, now.findViewById(R.id.recharge_card_use).isEnabled());

        // A new wallet fetches the summary again; with nothing left waiting, only the package
        // count remains.
        Activity again = Robolectric.buildActivity(MyNewWalletActivity.class).setup().get();
        await(() -> text(again, R.id.tvPackageStatus).length() > 0);
        assertEquals("2个套餐", text(again, R.id.tvPackageStatus));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void consumeRecordsListEndedSessions() throws Exception {
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        StubServer server = StubServer.get();
        // two tutoring sessions with teachers of the server's data, both over
        List<Object> teachers = (List<Object>) Data.object("teachers.json").get("teachers");
        // Two sessions for the signed-in user with the first two teachers, each ended so that it
        // counts as a consume record.
        for (int i = 0; i < 2; i++) {
            Sessions.Record r = server.sessions().open(server.users().byPhone("13800000001"), (Map<String, Object>) teachers.get(i), null);
            server.sessions().end(r.id);
        }
        MyNewWalletActivity wallet = Robolectric.buildActivity(MyNewWalletActivity.class).setup().get();
        UserTaps.tap(wallet.findViewById(R.id.mywallet_consume_entry));
        Intent open = shadowOf(wallet).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(ConsumeHistoryActivity.class, open).setup().get();
        ListView list = ((PullToRefreshListView) history.findViewById(R.id.consumehistory)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // a tutoring row opens its details
        await(() -> list.getChildCount() > list.getHeaderViewsCount());
        // With the list at its top, the first data row's child comes right after the headers.
        UserTaps.tap(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.rlConsumeItem));
        assertEquals(ConsumptionDetailsActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rechargeRecordsShowTheEmptyTipOnlyWithoutRecords() throws Exception {
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        Activity none = chargeRecords();
        // With no records, the tip replaces the list.
        await(() -> "暂无充值记录".equals(text(none, R.id.tvTipsText)));
        assertEquals(View.VISIBLE, none.findViewById(R.id.llTipsImage).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.tvTipsText).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.lvChargeList).getVisibility());

        // two prepaid cards this test registers with the server, used through the app's own call
        StubServer.get().area(PayPaths.class).chargeCode("T1", 100, "1元充值卡");
        StubServer.get().area(PayPaths.class).chargeCode("T2", 200, "2元充值卡");
        // An array, so the anonymous listener can raise a count the loop can read.
        final int[] used = {0};
        for (String code : new String[]{"T1", "T2"}) {
            WBNetWorkManager.getInstance().useChargeCode(code, new GenericVolleyListener<String>() {
                @Override
                public void onResponse(String response) {
                    used[0]++;
                }
            });
            // The count is read before each wait, so each code's reply is awaited before the next
            // code is sent; only a successful response raises the count.
            final int before = used[0];
            await(() -> used[0] > before);
        }

        // A new records screen fetches again after both redemptions.
        Activity records = chargeRecords();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.lvChargeList)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals(View.VISIBLE, records.findViewById(R.id.lvChargeList).getVisibility());
        assertEquals(View.GONE, records.findViewById(R.id.llTipsImage).getVisibility());
        // The tip text is not on screen once records exist, whether it or a parent is hidden.
        assertEquals(false, records.findViewById(R.id.tvTipsText).isShown());
    }

    /** The wallet's 充值记录 entry. */
    private static Activity chargeRecords() {
        // Opens a wallet, taps its charge records entry and builds that screen from the intent the
        // tap started, so each call fetches records again.
        MyNewWalletActivity wallet = Robolectric.buildActivity(MyNewWalletActivity.class).setup().get();
        UserTaps.tap(wallet.findViewById(R.id.mywallet_charge_his_entry));
        return Robolectric.buildActivity(ChargeListActivity.class, shadowOf(wallet).getNextStartedActivity()).setup().get();
    }
}
