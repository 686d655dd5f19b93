/*
 * Receives WeChat callbacks through the application's shared API object, handles them and closes
 * itself. A login response with a matching state has its code passed to a static callback
 * registered earlier with setCallback. Every other response type is posted as an event. Incoming
 * requests are ignored, and the activity finishes in both cases.
 */
package com.obtezo.toptutor.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import unnamed.AppLog;
import unnamed.EventPoster;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    private IWXAPI api;

    /**
     * Static and never cleared here, so a registered callback outlives the screen that set it
     * until the next setCallback replaces it.
     */
    public static AuthCallback callback = null;

    public static void setCallback(AuthCallback cb) {
        callback = cb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = LeshangxueApplication.wxApi;
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        AppLog.logDebug("share", "wx on response. " + baseResp.getType());
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp response = (SendAuth.Resp) baseResp;
            final String code = response.code;
            final String state = response.state;
            if (null != callback) {
                // A null or non-matching state drops the code without notice, as does a missing
                // callback.
                if (state != null && state.equals("c02ca6137012e86c39effc")) {
                    callback.onAuthCode(code);
                }
            }
        } else {
            EventPoster.postWxResponse(baseResp);
        }

        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    public interface AuthCallback {
        void onAuthCode(String code);
    }
}
