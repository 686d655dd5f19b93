/*
 * Shows one composition as a web page and lets a logged-in user collect or uncollect it from the
 * action bar's right button. onCreate reads the url and id extras, starts a server query for the
 * current collect state, and then loads the url into the WebView. The collected flag and the
 * right-button icon are kept in step by applyCollectState. It runs when the first status query
 * answers and after each change request the server accepts. A tap while logged out opens
 * registration first, and onActivityResult completes that tap once login has succeeded.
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

public class ChineseCompositionDetailActivity extends BackActionBarActivity {
    private WebView webView;
    private String compositionUrl;
    private String compositionId;

    /**
     * Last collect state applied to the button. It stays false until the first status query
     * answers, so a tap before then sends a collect request.
     */
    private boolean collected;

    /**
     * Request code that lets onActivityResult recognise the registration screen's result.
     */
    private int loginRequestCode = 1;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chinese_composition_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setActionBarAsBack("作文详情");
        setActionBarAftBg();

        // readIntentExtras must run before initWebView, because loadUrl reads compositionUrl,
        // which is null until the extras are read.
        readIntentExtras();
        initWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActionBarRightItemClick() {
        super.onActionBarRightItemClick();

        // Logged-out users are sent to registration instead of toggling. Otherwise the opposite of
        // the current state is requested, and the icon changes only after the server reports
        // success.
        if (LeshangxueApplication.getGlobalContext().getLoginStatus()
                != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            startActivityForResult(new Intent(this, RegisterActivity.class), loginRequestCode);
        } else {
            changeCollectStatus(!collected);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login status is checked again here rather than relying on resultCode. The local flag
        // may come from a query made while logged out, so the server state is fetched again and
        // its opposite is requested, which finishes the tap that led to login. Example: the server
        // reports true (already collected), so changeCollectStatus(false) uncollects.
        if (requestCode == loginRequestCode) {
            if (LeshangxueApplication.getGlobalContext().getLoginStatus()
                    == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                fetchCollectStatus(new CollectCallback() {
                    @Override
                    public void onResult(boolean alreadyCollect) {
                        changeCollectStatus(!alreadyCollect);
                    }
                });
            }
        }
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.wv_composition);

        WebSettings settings = webView.getSettings();
        // Any Throwable from enabling JavaScript is swallowed, so the page still loads.
        try {
            settings.setJavaScriptEnabled(true);
        } catch (Throwable e) {

        }
        settings.setDefaultTextEncodingName("utf-8");
        // Appends a comma and the activity's simple class name to the shared user agent, e.g.
        // "<agent>,ChineseCompositionDetailActivity".
        settings.setUserAgentString(UserAgentManager.getUserAgent() +","+ getClass().getSimpleName());
        webView.loadUrl(compositionUrl);
    }

    private void readIntentExtras() {
        compositionUrl = getIntent().getStringExtra("composition_url");
        compositionId = getIntent().getStringExtra("composition_id");

        // The query needs compositionId, so it starts only after both extras are read. Its answer
        // sets the initial flag and icon.
        fetchCollectStatus(new CollectCallback() {
            @Override
            public void onResult(boolean alreadyCollect) {
                applyCollectState(alreadyCollect);
            }
        });
    }

    //==============这部分代码是关于文章收藏的
    private void fetchCollectStatus(final CollectCallback callback) {
        // The callback gets true only when meta.status is 0 and data.collect_status is 1. A
        // nonzero status, a missing status (read as 1000), a JSON parse error or a network error
        // all report false. A null callback is skipped on every path.
        NetworkManager2.getInstance().getCompositionCollectStatus(compositionId,
                new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject meta = json.optJSONObject("meta");
                            int status = meta.optInt("status", 1000);
                            if (status == 0) {
                                JSONObject data = json.optJSONObject("data");
                                if (data.optInt("collect_status", 0) == 1) {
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
                }, new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
        );
    }

    private void changeCollectStatus(final boolean collect) {
        // Collecting sends 1 and uncollecting sends 2. Only a status of 0 updates the flag and
        // icon and shows a success toast. Any other status leaves the state as it was with no
        // message, while parse or network errors show a failure toast.
        NetworkManager2.getInstance().collectComposition(compositionId, collect ? 1 : 2,
                new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String stringRep) {
                        try {
                            JSONObject json = new JSONObject(stringRep);
                            JSONObject meta = json.optJSONObject("meta");
                            int status = meta.optInt("status", 1000);
                            if (status == 0) {
                                applyCollectState(collect);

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
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtils2.showShort("收藏失败,请检查网络");
                    }
                }
        );
    }

    @MainThread
    private void applyCollectState(boolean collected) {
        this.collected = collected;
        // When collected, the button shows the decollect selector, since the next tap removes the
        // item. Otherwise it shows the collect selector.
        if (collected) {
            setActionBarRightResId(R.drawable.selector_decollect);
        } else {
            setActionBarRightResId(R.drawable.selector_collect);
        }
    }

    /**
     * Carries the result of fetchCollectStatus. Each caller decides whether to only update the
     * icon or to request the opposite state.
     */
    interface CollectCallback {
        void onResult(boolean alreadyCollect);
    }
}
