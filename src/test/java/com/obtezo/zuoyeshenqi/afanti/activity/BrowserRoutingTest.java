/*
 * Drives BrowserNewActivity under Robolectric against the stub server. Tests call the page's
 * WebViewClient and WebChromeClient directly, then read the started intents, toasts and loaded
 * URLs from the shadows. setUp rebuilds the browser on a help page for every test and keeps its
 * web view and client in shared fields. getNextStartedActivity consumes the intent it returns, so
 * each test reads each started screen exactly once.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtezo.toptutor.R;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.WebJsBridge;

/** The in-app browser: page links and obtezo:// actions open the right screen; the JS bridge opens pages. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRoutingTest {
    /**
     * Rebuilt by setUp for every test. The client is taken from the web view's shadow so tests can
     * hand it URLs without a real page load.
     */
    private BrowserNewActivity browser;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // The stub server is started and reset before the activity is built, so no state from an
        // earlier test carries into this one.
        StubServer.start().reset();
        // the browser asks for storage at start (BaseBrowserActivity); granted, no permission screen is queued
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // TARGET_URL is the same extra the routing tests later read from the browsers this one
        // starts.
        String page = "http://127.0.0.1:18000/web/help/";
        // setup() runs the whole start-up sequence, so the web view and its clients exist before
        // findViewById is called.
        browser = Robolectric.buildActivity(BrowserNewActivity.class,
                new Intent().putExtra("TARGET_URL", page).putExtra("BROWSER_TITLE", "帮助")).setup().get();
        webView = browser.findViewById(R.id.wvHelp);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void webviewOpenActionOpensBrowserWithPageIdAndRunsCallback() throws Exception {
        // The param is URL-encoded JSON carrying both an id and a url. The next test leaves out
        // the id to show it is required.
        String param = URLEncoder.encode("{\"id\":\"p2\",\"url\":\"http://m.mainhost.example/p2\"}", "UTF-8");
        // A true return means the browser handled the obtezo URL itself instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "obtezo://?action=webview.open&param=" + param + "&callback=opened"));

        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://m.mainhost.example/p2", next.getStringExtra("TARGET_URL"));
        assertEquals("p2", next.getStringExtra("PAGE_ID"));
        // After the new page opens, the callback name from the query runs in the current page as a
        // javascript: URL.
        assertEquals("javascript:opened()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void webviewOpenWithoutPageIdIsRefused() throws Exception {
        String param = URLEncoder.encode("{\"url\":\"http://m.mainhost.example/p2\"}", "UTF-8");
        assertTrue(client.shouldOverrideUrlLoading(webView, "obtezo://?action=webview.open&param=" + param));
        // Without a page id nothing is started, and the only feedback is the toast.
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals("没有传递页面ID!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullScreenVideoTakesThePageLayerAndGivesItBack() {
        android.view.ViewGroup layer = browser.findViewById(R.id.fl_help);
        android.view.View video = new android.view.View(browser);
        android.webkit.WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // While shown, the custom view sits on top of fl_help as its last child and the web view
        // is detached. onHideCustomView puts the web view back under the same layer.
        chrome.onShowCustomView(video, () -> { });
        assertEquals(video, layer.getChildAt(layer.getChildCount() - 1));
        assertEquals(null, webView.getParent());
        chrome.onHideCustomView();
        assertEquals(layer, webView.getParent());
    }

    @Test
    public void newPageLinksOpenTheMatchingScreen() {
        // The browser_newPage marker opens another browser. The expected TARGET_URL shows the
        // marker replaced by none=1, not simply dropped.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://m.mainhost.example/a?browser_newPage=1"));
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://m.mainhost.example/a?none=1", next.getStringExtra("TARGET_URL"));

        // With mall_newPage, the same kind of link routes to MallActivity instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://m.mainhost.example/shop?mall_newPage=1"));
        assertEquals(MallActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backToFirstPageLinkClosesTheLaterPage() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://m.mainhost.example/a?browser_newPage=1"));
        // The second browser is built from the intent the first one started, as the system would
        // do. A dbbackpage_1 link in it must finish it, and the activity count it reports must
        // equal one.
        BrowserNewActivity second = Robolectric.buildActivity(BrowserNewActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        WebView secondView = second.findViewById(R.id.wvHelp);
        shadowOf(secondView).getWebViewClient().shouldOverrideUrlLoading(secondView, "http://m.mainhost.example/b?dbbackpage_1");
        assertTrue(second.isFinishing());
        assertEquals(1, second.getActivityCount());
    }

    @Test
    public void cookiesGoOnlyToWhitelistedDomains() {
        CookieManager cookies = CookieManager.getInstance();
        // Cleared first, so the checks see only cookies set by the two loads below.
        cookies.removeAllCookies(null);
        // Passing a URL through the client is what sets cookies. The main host's subdomain gets an
        // AFT_UA cookie that is readable on the parent domain, and the other host gets none.
        client.shouldOverrideUrlLoading(webView, "http://m.mainhost.example/page");
        client.shouldOverrideUrlLoading(webView, "http://other.example/page");

        assertTrue(cookies.getCookie("http://mainhost.example/").contains("AFT_UA="));
        assertNull(cookies.getCookie("http://other.example/"));
    }

    @Test
    public void bridgeOpensSharablePage() {
        // The bridge is called as page JavaScript would call it, with a JSON string. share 1
        // becomes SHARE_ABLE true and share_title becomes SHARE_TITLE.
        new WebJsBridge(browser, webView).gotoBrowserActivityWithShare(
                "{\"target_url\":\"http://m.mainhost.example/s\",\"share\":1,\"share_title\":\"T\"}");
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://m.mainhost.example/s", next.getStringExtra("TARGET_URL"));
        assertTrue(next.getBooleanExtra("SHARE_ABLE", false));
        assertEquals("T", next.getStringExtra("SHARE_TITLE"));
    }
}
