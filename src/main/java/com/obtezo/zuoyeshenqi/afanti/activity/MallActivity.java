/*
 * Hosts mall web pages in the shared browser activity, exposing two JavaScript bridges and passing
 * the task red-point state into the page. All instances share the static activityStack, which the
 * push, pop, count and lookup overrides work on, so entry 0 is the root mall page. The red-point
 * state is sent to the page on create, on each matching local broadcast, and whenever the progress
 * bar is hidden.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.payment.PayChannel;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.Stack;

import unnamed.ChargeRequest;
import unnamed.GetUserInfoTask;
import unnamed.MallJsInterface;
import unnamed.RedPointRegistry;
import unnamed.WebJsBridge;

public class MallActivity extends BaseBrowserActivity {

    /**
     * Shared by all instances and created lazily by the first constructor; entry 0 is the oldest
     * mall page still on the stack.
     */
    public static Stack<MallActivity> activityStack;

    private int progressValue = 0;
    private int maxProgress = 100;

    ImageView loadingView;
    private boolean hasLoaded = false;
    private String pageUrl;

    private String defaultMallUrl = ObtezoUtils.apiBaseUrl + "/get_mall_index/";
    MallRedPointReceiver redPointReceiver;

    public MallActivity() {
        if (activityStack == null) {
            activityStack = new Stack<>();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("商城");
        registerRedPointReceiver();
        refreshTaskRedPoint();
        progressBar.setVisibility(View.VISIBLE);
        // Retry replaces the page body with loading text through a javascript: URL before
        // reloading, so the page shows that text while it reloads.
        networkErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkErrorButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                String prefix = "javascript:document.body.innerHTML=\"";
                String suffix = "\"";
                webView.loadUrl(prefix + "加载中..." + suffix);
                webView.reload();
            }
        });
    }

    @Override
    public void setupWebView() {
        webController.addJavascriptInterface(new WebJsBridge(this, webView), "obtezo");
        webController.addJavascriptInterface(new MallJsInterface(this, webView), "mall");
    }

    @Override
    public void readIntentExtras() {
        // The default mall index URL is used unless the intent carries TARGET_URL.
        targetUrl = defaultMallUrl;
        if (getIntent().hasExtra("TARGET_URL")) {
            targetUrl = getIntent().getStringExtra("TARGET_URL");
        }
        setRightAction("我的物品", ObtezoUtils.apiBaseUrl + "/get_mall_record/");
    }

    @Override
    public void pushActivity() {
        activityStack.push(this);
    }

    @Override
    public Activity popActivity() {
        return activityStack.pop();
    }

    @Override
    public int getActivityCount() {
        return activityStack.size();
    }

    @Override
    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    @Override
    public BaseBrowserActivity getRootActivity() {
        return activityStack.get(0);
    }

    /**
     * True only when this is the sole stacked mall page and its URL contains the default index
     * URL. For example, the index URL with query text appended still counts.
     */
    public boolean isRootMallPage() {
        return activityStack.size() == 1 && targetUrl.contains(defaultMallUrl);
    }

    @Override
    public BaseBrowserActivity getActivityAt(int index) {
        // An index past the top of the stack gives null instead of throwing.
        return index < getActivityCount() ? activityStack.get(index) : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        GetUserInfoTask task = new GetUserInfoTask();
        task.load();
    }

    @Override
    protected void onActionBarRightItemClick() {
        // On the root mall page, a user who is not logged in is sent to registration; every other
        // case goes to the base class.
        if (isRootMallPage() && LeshangxueApplication.getGlobalContext()
                .getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else {
            super.onActionBarRightItemClick();
        }
    }

    class MallRedPointReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTaskRedPoint();
        }
    }

    private void registerRedPointReceiver() {

        IntentFilter redPointFilter = new IntentFilter("com.obtezo.zuoyeshenqi.afanti.utils.redpoint");
        redPointFilter.addAction("MESSAGEUTIL_HAS_NEW_MESSAGE");
        redPointReceiver = new MallRedPointReceiver();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(redPointReceiver, redPointFilter);
    }

    /**
     * Calls the page function hasTaskRedPoint with 1 when the task red point is visible and 0
     * otherwise; nothing is sent while webView is null.
     */
    public void refreshTaskRedPoint() {
        boolean isShown = RedPointRegistry.getInstance()
                .getPoint("LITTLE_POINT_TASK")
                .isVisible();
        if (webView != null) {
            int flag = isShown ? 1 : 0;
            webView.loadUrl("javascript:hasTaskRedPoint(" + flag + ")");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(redPointReceiver);
    }

    @Override
    protected int getLayoutResId() {
        return super.getLayoutResId();
    }

    @Override
    public void hideProgress() {
        // Sends the red-point state to the page again each time the progress bar is hidden.
        progressBar.setVisibility(View.GONE);
        refreshTaskRedPoint();
    }

    /**
     * The amount field receives num, the description receives the order id string, and payMode is
     * fixed at 1.
     */
    private ChargeRequest buildPaymentRequest(PayChannel channel, int num, String orderId) {
        ChargeRequest req = new ChargeRequest();
        req.setChannel(channel);
        req.setAmount(num);
        req.setPayMode(1);
        req.setDescription(orderId);
        return req;
    }

    @Override
    public void onPayUnsupported(int payChannel, int sellProductId, String description,
            String payCallback) {
        // The integer channel is mapped to a PayChannel, the product id is passed as the amount,
        // and the description is passed as the order id. payCallback is stored on the instance
        // before the order is submitted.
        PayChannel channel = PayChannel.mapIntValue2PayChannel(payChannel);
        ChargeRequest req = buildPaymentRequest(channel, sellProductId, description);
        this.payCallback = payCallback;
        if (req != null) {
            submitOrder(req);
        }
    }
}
