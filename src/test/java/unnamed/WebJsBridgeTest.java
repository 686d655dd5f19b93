/*
 * Calls WebJsBridge methods as a page would, on a BrowserNewActivity opened at a stub-server help
 * page. Each call runs on its own thread and the main looper is idled afterwards, so UI work the
 * bridge posts takes effect. Answers are read from the last javascript: URL loaded into the
 * WebView, started screens from the activity's next started intent, and refusals from
 * Robolectric's latest toast.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The page's side of the bridge: obtezo.* called from the JavaScript thread, answers through the page's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WebJsBridgeTest {
    private BrowserNewActivity browser;
    private WebView webView;
    private WebJsBridge obtezo;

    @Before
    public void setUp() {
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // TARGET_URL points the browser at the stub's help page. setup() takes the activity
        // through its start-up callbacks, so the WebView exists before the bridge wraps it.
        browser = Robolectric.buildActivity(BrowserNewActivity.class,
                new Intent().putExtra("TARGET_URL", "http://127.0.0.1:18000/web/help/")).setup().get();
        webView = browser.findViewById(R.id.wvHelp);
        // The bridge wraps the same activity and WebView, so its callbacks load into the WebView
        // inspected below.
        obtezo = new WebJsBridge(browser, webView);
    }

    /** Runs a call on another thread, as WebView's JavaBridge thread does, then lets the screen act. */
    private void fromPage(Runnable call) throws InterruptedException {
        Thread js = new Thread(call);
        js.start();
        // join waits for the call to return, and idle then runs what it posted to the main thread.
        // Work that goes on elsewhere may still be pending, which is why the share test polls.
        js.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON the page's callback got: javascript:fn("[{status,msg},{result}]"). */
    private JSONArray callbackArg(String fn) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:" + fn + "("));
        // Strips the javascript:fn( prefix and the closing parenthesis, leaving the quoted JSON
        // string literal.
        String quoted = url.substring(("javascript:" + fn + "(").length(), url.length() - 1);
        // Wrapping the literal in brackets and parsing it as an array unescapes it. For example,
        // javascript:onUser("[{\"status\":0}]") yields element 0 as the text [{"status":0}], which
        // is then parsed as the answer array.
        return new JSONArray(new JSONArray("[" + quoted + "]").getString(0));
    }

    @Test
    public void pageReadsUserSharesAndOpensScreens() throws Exception {
        // The argument array's second element names the success and fail callbacks. With no one
        // logged in, the result's login_state is anonymous.
        fromPage(() -> obtezo.getUserData("[{},{\"success\":\"onUser\",\"fail\":\"onFail\"}]"));
        JSONArray user = callbackArg("onUser");
        assertEquals(0, user.getJSONObject(0).getInt("status"));
        assertEquals("anonymous", user.getJSONObject(1).getJSONObject("result").getString("login_state"));

        JSONObject info = new JSONObject().put("shared_title", "帮助").put("shared_url", "http://127.0.0.1:18000/web/help/")
                .put("shared_content", "常见问题");
        // setShareData takes the share info as a JSON string inside the array, not as a nested
        // object.
        String args = new JSONArray().put(info.toString())
                .put(new JSONObject().put("success", "shared").put("fail", "notShared")).toString();
        fromPage(() -> obtezo.setShareData(args));
        assertEquals(0, callbackArg("shared").getJSONObject(0).getInt("status"));

        // gotoTeacherDetail opens TeacherInfoActivity and passes the id as the user_id int extra.
        fromPage(() -> obtezo.gotoTeacherDetail(7));
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(TeacherInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("user_id", 0));

        // login opens RegisterActivity and passes the source field on as an extra.
        fromPage(() -> obtezo.login("{\"source\":\"coupon\"}"));
        next = shadowOf(browser).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("coupon", next.getStringExtra("source"));
    }

    @Test
    public void payFromAPlainBrowserPageIsRefused() throws Exception {
        // Both pay entry points refuse on a plain browser page: they show the toast, and the
        // stub's log shows no prepare_pay call.
        fromPage(() -> obtezo.doPay(2, 15, "30", "o-1"));
        assertEquals("此页面暂不支持支付哦", ShadowToast.getTextOfLatestToast());
        // The toast is reset so that the second assert can only pass on a new toast.
        ShadowToast.reset();
        fromPage(() -> obtezo.livePayByBrowser(1, 3, 9900, "数学直播课", "o-2", "http://127.0.0.1:18000/pay"));
        assertEquals("此页面暂不支持支付哦", ShadowToast.getTextOfLatestToast());
        assertFalse(StubServer.get().log().toString().contains("prepare_pay"));
    }

    @Test
    public void weixinShareOfAMissingPageImageTellsTheUser() throws Exception {
        String json = new JSONObject().put("share_title", "帮助").put("share_content", "常见问题")
                .put("share_target_url", "http://127.0.0.1:18000/web/help/")
                .put("share_image", "http://127.0.0.1:18000/home/images/gone.png").put("share_type", 3).toString();
        // share_image points at a file the stub does not have. The failure is toasted later rather
        // than during the call, so the loop below polls for it.
        fromPage(() -> obtezo.myShare(json));
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no toast", ShadowToast.getLatestToast() != null);
        // This toast has its own view, so the text is read from its title_tv rather than with
        // getTextOfLatestToast.
        assertEquals("分享失败", ((android.widget.TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.title_tv)).getText().toString());
    }
}
