/*
 * Runs the recharge screen. onCreate sets up a one-page ViewPager and asks the server for the
 * remaining balance. The reply is parsed, written to the shared UserInfo cache and shown in the
 * balance fragment. Order submission and payment handling come from ChargeBaseActivity, and its
 * onCreate must run first because init() registers the wxApi created there. When a child started
 * with REQUEST_CODE_RECHARGE returns RESULT_OK, this screen closes.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.payment.PayUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CodeChargeFragment;
import unnamed.ThirdPartChargeFragment;
import unnamed.PayResponseUtils;
import unnamed.PayRequester;
import unnamed.ResponseListener;

public class ChargeActivity extends ChargeBaseActivity {

    /**
     * onActivityResult matches this code and finishes the activity when the child returns
     * RESULT_OK.
     */
    public static final int REQUEST_CODE_RECHARGE = 0xA5;

    public static final int CODE_1 = 0x01;
    public static final int CODE_2 = 0x02;
    public static final int CODE_3 = 0x03;
    public static final int CODE_4 = 0x04;
    public static final int CODE_5 = 0x05;
    public static final int CODE_6 = 0x06;
    public static final int CODE_7 = 0x07;
    public static final int CODE_8 = 0x08;
    public static final int CODE_9 = 0x09;
    public static final int CODE_10 = 0x0a;
    public static final int CODE_11 = 0x0b;
    public static final int CODE_12 = 0x0c;
    public static final int CODE_13 = 0x0d;
    public static final int CODE_14 = 0x0e;
    public static final int CODE_15 = 0x0f;

    public static final int CODE_16 = 0x10;
    public static final int CODE_17 = 0x11;
    public static final int CODE_18 = 0x12;
    public static final int CODE_19 = 0x13;
    public static final int CODE_20 = 0x14;
    public static final int CODE_21 = 0x15;
    public static final int CODE_22 = 0x16;

    /**
     * Non-final and static, so it is built once at class load from ObtezoUtils.webBaseUrl; a later
     * change to webBaseUrl is not reflected here.
     */
    public static String HUAWEI_PAY_URL = ObtezoUtils.webBaseUrl + "/web/recharge/HuaWeiPay/m/pay.html?web_source=recharge";
    /**
     * Static, so every instance shares it; onDestroy sets it straight back to 0.
     */
    public static int activeInstances = 0;
    private ViewPager pager;

    /**
     * Both fragments are built in field initializers, so the adapter hands out these same
     * instances and onBalanceLoaded can reach balanceFragment directly.
     */
    private ThirdPartChargeFragment onlinePayFragment = new ThirdPartChargeFragment();

    private CodeChargeFragment balanceFragment = new CodeChargeFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarAsBack("账户充值");
        pager = (ViewPager) findViewById(R.id.pagerCharge);
        init();

        requestBalance();
    }

    private void requestBalance() {
        // Both outcomes go to onBalanceLoaded; an error passes null, which leaves the balance text
        // as it was.
        PayRequester.getInstance().getRemainBalance(new ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                onBalanceLoaded(response);
            }

            @Override
            public void onError(VolleyError error) {
                onBalanceLoaded(null);
            }
        });
    }

    /**
     * Expects a JSON array with a status string at index 0 and an object holding integer
     * remain_balance at index 1. Anything else, such as a non-zero status, a missing index or a
     * missing key, leaves the UI unchanged, because any exception is swallowed.
     */
    private void onBalanceLoaded(String responseStr) {
        if (!TextUtils.isEmpty(responseStr)) {
            try {
                JSONArray responseArray = new JSONArray(responseStr);
                if (PayResponseUtils.getStatus(responseArray.getString(0)) == 0) {
                    JSONObject dataJson = responseArray.getJSONObject(1);
                    String serverBalance = PayUtils.formatFenToYuan(dataJson.getInt("remain_balance"));
                    // The cache is written only when formatting gives a non-null value that
                    // differs from the cached one.
                    if (serverBalance != null && !TextUtils.equals(serverBalance, UserInfo.getInstance().getCashBalance())) {
                        UserInfo.getInstance().setCashBalance(serverBalance);
                    }

                    // Shows the cached balance, not serverBalance, so a null format result still
                    // displays the earlier cached value plus the 元 suffix; an empty cache shows
                    // "".
                    balanceFragment.setBalanceText(TextUtils.isEmpty(UserInfo.getInstance().getCashBalance()) ? "" : UserInfo.getInstance().getCashBalance() + "元");
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_charge;
    }

    private void init() {
        // wxApi is created in ChargeBaseActivity.onCreate, so this must run after super.onCreate.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        initViewPager();
    }

    private void initViewPager() {
        // Same view as the lookup in onCreate; the adapter is set here, after the fragment fields
        // exist.
        pager = (ViewPager) findViewById(R.id.pagerCharge);
        pager.setAdapter(new ChargePagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(0);
    }

    void onPageSelected(int pageNumber) {
        // Page 0 hides the soft keyboard using the pager's window token; case 0 falls through to
        // default, which only breaks.
        switch (pageNumber) {
            case 0:
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(pager.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            default:
                break;
        }
    }

    class ChargePagerAdapter extends FragmentPagerAdapter {

        /**
         * One title, matching getCount; getTitle with any position other than 0 throws
         * ArrayIndexOutOfBoundsException.
         */
        String[] titles = new String[]{"在线支付"};

        public ChargePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter keeps the fragment it gets for a position in the
            // FragmentManager, so these field instances are the ones attached; any position other
            // than 0 gets balanceFragment.
            if (position == 0) {
                return onlinePayFragment;
            }
            return balanceFragment;
        }

        public String getTitle(int position) {
            return titles[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        @Override
        public int getCount() {
            // Fixed at one page, so ViewPager only asks getItem for position 0.
            return 1;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, such as the base class's CMB_PAY_REQUEST_CODE, get only the super
        // call.
        switch (requestCode) {
            case REQUEST_CODE_RECHARGE:
                if (resultCode == RESULT_OK) {
                    finish();
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activeInstances = 0;
    }
}
