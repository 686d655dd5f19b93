/*
 * Receives WeChat payment results through the application's shared API object, logs the error code
 * and message, then finishes. onNewIntent stores the new intent and hands it to the same handler,
 * so a reused instance still processes the latest result. consumePayRecord shows a long toast.
 * Given a non-empty order id, it then queues a form request against that order's consume_records
 * URL and posts a PaySuccessEvent.
 */
package com.obtezo.toptutor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import unnamed.AppLog;
import unnamed.EventDispatcher;
import unnamed.FormRequest;
import unnamed.NetworkManager;
import unnamed.PaySuccessEvent;
import unnamed.ToastUtils2;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {


    private static final String TAG = "WXPayEntryActivity";
    private IWXAPI api;

    public static String payResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = LeshangxueApplication.wxApi;
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updating the stored intent keeps later getIntent calls consistent with the intent just
        // handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        AppLog.logDebug(TAG, "onPayFinish, errCode = " + resp.errCode + ", errStr = " + resp.errStr);
        finish();
    }

    private void consumePayRecord(String orderId) {
        ToastUtils2.showLong("\u652f\u4ed8\u5931\u8d25");

        // A null or empty order id stops after the toast, with no request and no event.
        if (TextUtils.isEmpty(orderId)) {
            return;
        }

        String url = ObtezoUtils.apiBaseUrl + "/pay_interface/consume_records/" + orderId + "/";
        Request request = (new FormRequest.Builder()).setUrl(url).setMethod(3).addCommonParams().build();

        NetworkManager.getInstance().addRequest(request);
        EventDispatcher.getInstance().post(new PaySuccessEvent());
    }

}
