/*
 * Hands the base browser's web view a JS bridge object, so that scripts in loaded pages can call
 * it by that name.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import unnamed.WebJsBridge;

/**
 * The in-app browser screen: BaseBrowserActivity reads the page extras (TARGET_URL, BROWSER_TITLE,
 * SHARE_*, PAGE_ID, ...), loads the page and handles the web pay flows; pages get the JS bridge
 * under the name "obtezo".
 */
public class BrowserNewActivity extends BaseBrowserActivity {

    @Override
    public void setupWebView() {
        webController.addJavascriptInterface(new WebJsBridge(this, webView), "obtezo");
    }
}
