package com.obtezo.zuoyeshenqi.afanti.activity;

import static com.obtezo.zuoyeshenqi.afanti.activity.LiveClassroomTest.await;
import static com.obtezo.zuoyeshenqi.afanti.activity.LiveClassroomTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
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

import stubserver.StubServer;
import stubserver.User;
import unnamed.CodeChargeFragment;
import unnamed.TokenManager;

/** Recharge: amounts and channels (all answer unpaid here), prepaid card codes, records, success page. */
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
        TokenManager.saveToken(server.users().signIn(me));
    }

    private static void pick(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void chargeScreenChannelsStayUnpaid() throws Exception {
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        charge.findViewById(R.id.llThirdPartChargeAlipay).performClick();
        assertEquals("请先选择金额", toast());
        assertFalse(StubServer.get().called("/pay_interface/ali_prepare_pay/"));

        GridView amounts = (GridView) charge.findViewById(R.id.grvWPay);
        pick(amounts, 1);
        TextView tip = (TextView) charge.findViewById(R.id.tvSelectedTips);
        await(() -> tip.getText().toString().startsWith("充值30元"));
        assertEquals("充值30元，到账后余额150.50元", tip.getText().toString());

        // no WeChat app on this device
        charge.findViewById(R.id.llThirdPartChargeWechat).performClick();
        assertEquals("您还没有安装微信哦", toast());
        assertFalse(StubServer.get().called("/pay_interface/wx_prepare_pay/"));

        // bank card: the order is made, and no channel pays it
        charge.findViewById(R.id.llThirdPartChargeBankCard).performClick();
        Intent bank = shadowOf(charge).getNextStartedActivity();
        WPayChargeActivity wpay = Robolectric.buildActivity(WPayChargeActivity.class, bank).setup().get();
        wpay.findViewById(R.id.btnWPayNext).performClick();
        assertEquals("请先选择金额", toast());
        pick((GridView) wpay.findViewById(R.id.grvWPay), 2);
        wpay.findViewById(R.id.btnWPayNext).performClick();
        await(() -> StubServer.get().called("/pay_interface/wpay_prepare_pay/"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(wpay).getNextStartedActivity());
        assertEquals(120.5, me.cash, 0.001);

        Activity wallet = Robolectric.buildActivity(MyNewWalletActivity.class).setup().get();
        TextView unpaid = (TextView) wallet.findViewById(R.id.tvunPaidAmount);
        await(() -> unpaid.getText().length() > 0);
        assertEquals("1个待支付", unpaid.getText().toString());
    }

    @Test
    public void prepaidCardCodesAreCheckedAndUsedOnce() throws Exception {
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        CodeChargeFragment cards = new CodeChargeFragment();
        charge.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cards).commitNow();
        EditText code = (EditText) cards.getView().findViewById(R.id.editInputCarNum);
        TextView confirm = (TextView) cards.getView().findViewById(R.id.btConfirm);

        code.setText("AFT999999");
        confirm.performClick();
        await(() -> "充值卡号无效".equals(toast()));
        assertEquals("充值卡号无效", toast());

        code.setText("AFT100002");
        confirm.performClick();
        await(() -> me.cash > 150);
        assertEquals(170.5, me.cash, 0.001);
        await(() -> confirm.isEnabled());
        confirm.performClick();
        await(() -> "该充值卡已被使用".equals(toast()));
        assertEquals("该充值卡已被使用", toast());
        assertEquals(170.5, me.cash, 0.001);

        // the wallet's recharge records list the card
        Activity records = Robolectric.buildActivity(ChargeListActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.lvChargeList)).getRefreshableView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("50元充值卡", ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.tvOrderNum)).getText().toString());

        cards.getView().findViewById(R.id.llTips).performClick();
        assertEquals(HowToBuyPrepaidCardActivity.class.getName(),
                shadowOf(charge).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void successPageShowsTheOrderAndRefreshesTheBalance() throws Exception {
        UserInfo.getInstance().setCashBalance("0.00");
        Indent paid = new Indent();
        paid.setChargeNo("20261214000001");
        paid.setChargeAmount(5000);
        paid.setChargeType("银行卡支付");
        Bundle extras = new Bundle();
        extras.putParcelable("INDENT", paid);
        Activity done = Robolectric.buildActivity(ChargeSuccessfulActivity.class, new Intent().putExtras(extras)).setup().get();
        assertEquals("20261214000001", ((TextView) done.findViewById(R.id.tvOrderNum)).getText().toString());
        assertEquals("银行卡支付", ((TextView) done.findViewById(R.id.tvWay)).getText().toString());
        await(() -> "120.50".equals(UserInfo.getInstance().getCashBalance()));
        assertEquals("120.50", UserInfo.getInstance().getCashBalance());
    }
}
