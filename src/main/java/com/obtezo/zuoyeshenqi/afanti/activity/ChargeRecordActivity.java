/*
 * Shows a wallet screen with a pull-to-refresh charge list and a footer button that opens a
 * recharge page in the in-app browser. The recharge URL is read from stored preferences on each
 * click.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;

import unnamed.AppPreferences;

public class ChargeRecordActivity extends BackActionBarActivity {

    private Button rechargeFooterButton;
    private PullToRefreshListView chargeListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first, because setupListeners dereferences the view fields it
        // assigns.
        initViews();
        setupListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_wallet;
    }

    private void initViews() {
        rechargeFooterButton = (Button) findViewById(R.id.btnMyWalletFooter);
        chargeListView = (PullToRefreshListView) findViewById(R.id.lvChargeList);
    }

    private void setupListeners() {
        rechargeFooterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is looked up at click time, so a preference updated while the screen is
                // open takes effect. If the key is absent, ChargeActivity's default URL constant
                // is used.
                String payUrl = AppPreferences.getInstance().getString("whiteborad_recharge_url", ChargeActivity.HUAWEI_PAY_URL);
                Intent intent = new Intent(ChargeRecordActivity.this, BrowserNewActivity.class);
                Bundle bundle = new Bundle();
                // The URL is passed under "TARGET_URL", the same key ChargeSuccessfulActivity uses
                // when it opens BrowserNewActivity.
                bundle.putString("TARGET_URL", payUrl);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        setupPullToRefresh();
    }

    private void setupPullToRefresh() {
        chargeListView.setMode(PullToRefreshBase.Mode.BOTH);
        chargeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

        });
    }
}
