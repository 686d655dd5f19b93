/*
 * Shows one composition's web page and lets the user add it to or remove it from their collection
 * from the action bar. The page address, id and type come from the launching intent, and a server
 * status query sets the action-bar icon through updateCollectButton, which also keeps the
 * collected field in step. A right-item tap flips that status with sendCollectRequest. If the user
 * is not logged in, the tap opens RegisterActivity for a result, and on return the status is
 * queried afresh and then flipped.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.annotation.MainThread;
import unnamed.NetworkManager2;
import unnamed.ToastUtils2;
import unnamed.UserAgentManager;
import unnamed.VolleyCallbacks;

/**
 * 作文详情页面
 */
public class EnglishCompositionDetailActivity extends BackActionBarActivity {
    /**
     * Value that the main list screen sends as composition_type; if that extra is missing,
     * initData falls back to 0 instead.
     */
    public static final int TYPE_DEFAULT = 1;
    private String compositionUrl;
    private String compositionId;
    private int compositionType;
    private WebView webView;

    /**
     * Request code that lets onActivityResult recognise a return from RegisterActivity.
     */
    private int loginRequestCode = 1;
    /**
     * Last status passed to updateCollectButton; a right-item tap sends its negation, so a tap
     * when it is true uncollects.
     */
    private boolean collected;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chinese_composition_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarAsBack("作文详情");

        setActionBarAftBg();

        initData();
        initWebView();
    }

    @Override
    protected void onActionBarRightItemClick() {
        super.onActionBarRightItemClick();
        // Anyone not fully logged in is sent to register first, so no collect request goes out
        // without an account.
        if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            Intent intent = new Intent(EnglishCompositionDetailActivity.this, RegisterActivity.class);
            startActivityForResult(intent, loginRequestCode);
        } else {
            sendCollectRequest(!collected);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; the login status is read directly, so a login that
        // finished in any way counts. The local flag may not fit this account, so the server is
        // asked first and the reply it gives is flipped.
        if (requestCode == loginRequestCode &&
                LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            queryCollectStatus(new CollectStatusCallback() {
                @Override
                public void onResult(boolean isCollected) {
                    sendCollectRequest(!isCollected);
                }
            });
        }
    }

    private void initData() {
        compositionUrl = getIntent().getStringExtra("composition_url");
        compositionId = getIntent().getStringExtra("composition_id");
        // An absent type extra yields 0 here, not TYPE_DEFAULT.
        compositionType = getIntent().getIntExtra("composition_type", 0);
        // Runs before the web view is set up; until the reply arrives the action bar keeps
        // whatever icon it had.
        queryCollectStatus(new CollectStatusCallback() {
            @Override
            public void onResult(boolean isCollected) {
                updateCollectButton(isCollected);
            }
        });
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.wv_composition);
        WebSettings webSettings = webView.getSettings();

        // Any error while enabling JavaScript is swallowed, and the page still loads without it.
        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Throwable t) {
        }
        webSettings.setDefaultTextEncodingName("utf-8");

        // The activity's simple class name is appended after a comma, e.g. "<global
        // agent>,EnglishCompositionDetailActivity".
        webSettings.setUserAgentString(UserAgentManager.getUserAgent() + "," + getClass().getSimpleName());
        webView.loadUrl(compositionUrl);
    }

    /**
     * Reports true only when meta.status is 0 and data.collect_status is 1. A non-zero or absent
     * status (absent defaults to 1000), a JSON parse error or a network error all report false, so
     * failures look like "not collected".
     */
    private void queryCollectStatus(final CollectStatusCallback callback) {
        NetworkManager2.getInstance().getCompositionCollectStatusEn(
                compositionId,
                compositionType,
                new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject metaJson = json.optJSONObject("meta");
                            if (metaJson.optInt("status", 1000) == 0) {
                                JSONObject dataJson = json.optJSONObject("data");
                                if (dataJson.optInt("collect_status", 0) == 1) {
                                    if (callback != null) {
                                        callback.onResult(true);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onResult(false);
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    }
                },
                new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
    }

    /**
     * Sends action 1 to collect or 2 to cancel. The icon and flag change only after the server
     * returns meta.status 0; a non-zero status shows no message, and any exception while reading
     * the reply shows the network-failure toast.
     */
    private void sendCollectRequest(final boolean collect) {
        NetworkManager2.getInstance().collectCompositionEn(compositionId, compositionType, collect ? 1 : 2,
                new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject metaJson = json.optJSONObject("meta");
                            if (metaJson.optInt("status", 1000) == 0) {
                                updateCollectButton(collect);
                                if (collect) {
                                    ToastUtils2.showShort("收藏成功");
                                } else {
                                    ToastUtils2.showShort("取消收藏成功");
                                }
                            }
                        } catch (Exception e) {
                            ToastUtils2.showShort("收藏失败,请检查网络");
                        }
                    }
                }, new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtils2.showShort("收藏失败,请检查网络");
                    }
                });
    }

    @MainThread
    private void updateCollectButton(boolean collected) {
        this.collected = collected;
        if (collected) {
            setActionBarRightResId(R.drawable.selector_decollect);
        } else {
            setActionBarRightResId(R.drawable.selector_collect);
        }
    }

    /**
     * Lets one status query serve two callers: initData only refreshes the icon, while the
     * post-login path toggles the status.
     */
    interface CollectStatusCallback {
        /**
         * 是否收藏
         *
         * @param isCollected true if collected, otherwise false.
         */
        void onResult(boolean isCollected);
    }
}
