/*
 * Hosts a payment page in a WebView with JavaScript on and this activity exposed to it as
 * "obtezo". The page calls cmbCallback to finish with result -1, and CMBKeyboardFunc gets the
 * first chance to handle each URL.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cmb.pb.util.CMBKeyboardFunc;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

public class CmbPayActivity extends BackActionBarActivity {

    private static WebView webView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_cmb_pay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("招行支付");
        init();
    }

    /**
     * Called from page script; -1 equals Activity.RESULT_OK.
     */
    @JavascriptInterface  //供页面JS调用
    public void cmbCallback() {
        setResult(-1);
        finish();
    }

    public void init() {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings(); //获取WebSettings对象
        try {
            webSettings.setJavaScriptEnabled(true); //支持js
        } catch (Throwable e) {

        }
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(false);
        webView.addJavascriptInterface(this, "obtezo"); //注意这里lejent是JS中要用到的字符串

        LoadUrl();
        webView.setWebViewClient(new WebViewClient() {  //拦截url
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that HandleUrlCall handles are consumed here; all others follow the default
                // loading.
                if (new CMBKeyboardFunc(CmbPayActivity.this).HandleUrlCall(webView, url))
                    return true;
                else
                    return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    private void LoadUrl() {
        ObtezoUtils.loadWebUrl(webView,getUrlFromExtra());
    }

    /**
     * 将get参数拼接到url后
     */

    private String getUrlFromExtra(){
       // Builds cmb_url + "?" + para from two intent extras.
       return getIntent().getStringExtra("cmb_url")+"?"+
               getIntent().getStringExtra("para");
    }

}
