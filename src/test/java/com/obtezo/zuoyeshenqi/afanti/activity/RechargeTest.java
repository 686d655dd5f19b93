/*
 * Robolectric tests cover the recharge screens against a stub server whose pay channels never
 * confirm payment. The channel test checks the amount-first rule, the preview of the new balance,
 * the missing-WeChat case, and a bank-card order that is created but stays unpaid, as the wallet's
 * pending count shows. The prompt test builds the coin-recharge dialog directly and checks that
 * paying by Alipay prepares an order and closes it. The success test checks the order details
 * shown and that the screen refreshes the cash balance from the server. await and toast are shared
 * with LiveClassroomTest.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static com.obtezo.zuoyeshenqi.afanti.activity.LiveClassroomTest.await;
import static com.obtezo.zuoyeshenqi.afanti.activity.LiveClassroomTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.Indent;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.User;
import unnamed.DialogFactory;
import unnamed.TokenManager;

/** Recharge: amounts and channels (all answer unpaid here), success page. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    private User me;

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        me = server.users().byPhone("13800000001");
        // With a 120.5 balance, topping up 30 should preview as 150.50.
        me.cash = 120.5;
        TokenManager.saveToken(server.users().signIn(me));
    }

    private static void pick(GridView grid, int position) {
        // The position is also passed as the row id; the view handed over is a new one built for
        // that position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void chargeScreenChannelsStayUnpaid() throws Exception {
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        UserTaps.tap(charge.findViewById(R.id.llThirdPartChargeAlipay));
        // With no amount picked the channel only warns, and no order request is sent.
        assertEquals("请先选择金额", toast());
        assertFalse(StubServer.get().called("/pay_interface/ali_prepare_pay/"));

        GridView amounts = (GridView) charge.findViewById(R.id.grvWPay);
        // Position 1 is the 30-yuan amount, as the preview text below shows.
        pick(amounts, 1);
        TextView tip = (TextView) charge.findViewById(R.id.tvSelectedTips);
        await(() -> tip.getText().toString().startsWith("充值30元"));
        // 120.50 + 30 = 150.50, formatted with two decimals.
        assertEquals("充值30元，到账后余额150.50元", tip.getText().toString());

        // no WeChat app on this device
        UserTaps.tap(charge.findViewById(R.id.llThirdPartChargeWechat));
        // Robolectric's package manager has no WeChat app installed, so this channel stops here.
        assertEquals("您还没有安装微信哦", toast());
        assertFalse(StubServer.get().called("/pay_interface/wx_prepare_pay/"));

        // bank card: the order is made, and no channel pays it
        UserTaps.tap(charge.findViewById(R.id.llThirdPartChargeBankCard));
        // The bank-card channel opens its own screen with its own amount grid.
        Intent bank = shadowOf(charge).getNextStartedActivity();
        WPayChargeActivity wpay = Robolectric.buildActivity(WPayChargeActivity.class, bank).setup().get();
        wpay.findViewById(R.id.btnWPayNext).performClick();
        // This screen checks for a chosen amount separately from the first one.
        assertEquals("请先选择金额", toast());
        pick((GridView) wpay.findViewById(R.id.grvWPay), 2);
        wpay.findViewById(R.id.btnWPayNext).performClick();
        await(() -> StubServer.get().called("/pay_interface/wpay_prepare_pay/"));
        // Idling runs the reply callbacks, so a payment screen started from the reply would
        // already be recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(wpay).getNextStartedActivity());
        // No payment was made, so the balance is still 120.5.
        assertEquals(120.5, me.cash, 0.001);

        Activity wallet = Robolectric.buildActivity(MyNewWalletActivity.class).setup().get();
        TextView unpaid = (TextView) wallet.findViewById(R.id.tvunPaidAmount);
        await(() -> unpaid.getText().length() > 0);
        // The bank-card order above is the single unpaid order the wallet counts.
        assertEquals("1个待支付", unpaid.getText().toString());
    }

    @Test
    public void tutoringRechargePromptOrdersByTheChosenChannel() throws Exception {
        // TrainingApplier opens this prompt over the teacher list on a 212 reply (coins short),
        // which the server stand-in never sends, so it is opened here as showCoinRecharge does
        TeachersSubActivity teachers = Robolectric.buildActivity(TeachersSubActivity.class).setup().get();
        // The prompt is built over the teacher list, which serves as its pay listener and stat
        // tracker.
        DialogFactory.RechargeDialog prompt = new DialogFactory.RechargeDialog(teachers);
        prompt.setPayListener(teachers);
        prompt.setStatTracker(teachers);
        // The amounts are in hundredths of a yuan: 50 shows as 0.5元.
        prompt.setWechatAmount(50);
        prompt.setAlipayAmount(50);
        prompt.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("0.5元", ((TextView) shown.findViewById(R.id.dialog_recharge_alipay_price)).getText().toString());
        UserTaps.tap(shown.findViewById(R.id.dialog_recharge_alipay));
        await(() -> StubServer.get().called("/pay_interface/ali_prepare_pay/"));
        assertTrue(StubServer.get().called("/pay_interface/ali_prepare_pay/"));
        // After the order is prepared the prompt has closed.
        assertFalse(shown.isShowing());
    }

    @Test
    public void successPageShowsTheOrderAndRefreshesTheBalance() throws Exception {
        // Starting at 0.00 shows that the 120.50 seen later comes from a refresh rather than stale
        // data.
        UserInfo.getInstance().setCashBalance("0.00");
        Indent paid = new Indent();
        paid.setChargeNo("20261214000001");
        // The amount is set but not checked here; only the order number and pay type are read
        // back.
        paid.setChargeAmount(5000);
        paid.setChargeType("银行卡支付");
        Bundle extras = new Bundle();
        extras.putParcelable("INDENT", paid);
        Activity done = Robolectric.buildActivity(ChargeSuccessfulActivity.class, new Intent().putExtras(extras)).setup().get();
        assertEquals("20261214000001", ((TextView) done.findViewById(R.id.tvOrderNum)).getText().toString());
        assertEquals("银行卡支付", ((TextView) done.findViewById(R.id.tvWay)).getText().toString());
        // The server's 120.5 balance comes back formatted as "120.50".
        await(() -> "120.50".equals(UserInfo.getInstance().getCashBalance()));
        assertEquals("120.50", UserInfo.getInstance().getCashBalance());
    }
}
