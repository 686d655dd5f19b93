/*
 * Drives the app's screens under Robolectric against the StubServer and checks that each web page
 * opened from them loads with the expected title and text. setUp signs a user in and grants
 * storage permission before any activity is built. The helpers then follow a click to the next
 * started Intent, build that activity, wait until its WebView (R.id.wvHelp) has a loaded address,
 * and fetch that address over HTTP to read the page body. waitFor pumps the main looper so work
 * posted to it actually runs, and it gives up after ten seconds.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.DiagnosisActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.User;
import unnamed.AppPreferences;
import unnamed.TokenManager;

/** The web pages the app opens on its web host, each from where the user opens it: the page loads and shows its text. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The user signed in by setUp. It is kept so a test can raise its counts on the server and
     * read its cash afterwards.
     */
    private User me;

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        // Reset before each test so users, counts or settings changed by an earlier test don't
        // carry over.
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        me = server.users().byPhone("13800000001");
        // The token from signing this user in is saved for the app, and the login status is set to
        // success, so screens build as they do for a logged-in account.
        TokenManager.saveToken(server.users().signIn(me));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        // the browser asks for storage at start (BaseBrowserActivity); granted, no permission screen is queued
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Polls done, idling the main looper and sleeping 20 ms between checks, until it returns true
     * or ten seconds pass. It returns quietly on timeout, so the step after it is what fails.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The page the screen's WebView loaded (once its loader has handed the address over), as the server sent it. */
    private static String shown(Activity screen) throws Exception {
        WebView web = screen.findViewById(R.id.wvHelp);
        // The address reaches the WebView only after the screen's loader has run, so this polls
        // until the shadow records one. If none arrives, the null address makes the fetch below
        // fail.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            // The delimiter \A (start of input) makes next() return the whole stream as one token,
            // so this is the full page. An empty body would make next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The page of the browser the screen opened last. */
    private static String browsed(Activity from) throws Exception {
        // Takes the next queued launch off the shadow's list, so each call consumes one. It fails
        // if the screen started nothing or started something other than the browser.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), next.getComponent().getClassName());
        // The browser is built with that Intent, so it loads whatever address the clicked screen
        // put in it.
        return shown(Robolectric.buildActivity(BrowserNewActivity.class, next).setup().get());
    }

    @Test
    public void helpFromTheMeTabShowsTheHelpPageOrTheConfiguredOne() throws Exception {
        // The TARGET_TAB extra picks the tab the main screen opens on. The help row belongs to
        // that tab's layout and may not exist right after setup, hence the wait.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("TARGET_TAB", "我的")).setup().get();
        waitFor(() -> main.findViewById(R.id.personaility_help_layout) != null);
        main.findViewById(R.id.personaility_help_layout).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Page body from the built-in help address. The same help Intent is reused below.
        String page = shown(Robolectric.buildActivity(HelpActivity.class, help).setup().get());
        assertTrue(page, page.contains("<title>帮助</title>") && page.contains("拍照搜题"));

        // the address the global config gave (SplashActivity saves it)
        AppPreferences.getInstance().putString("configure_help_url", ObtezoUtils.webBaseUrl + "/web/agreement/").applyChanges();
        // A new HelpActivity is built from the same Intent after the preference is saved, so it
        // reads the saved address and shows the agreement page instead.
        page = shown(Robolectric.buildActivity(HelpActivity.class, help).setup().get());
        assertTrue(page, page.contains("<title>官方声明</title>"));
    }

    @Test
    public void homeTabTutorialBannerAndDiagnosisOpenTheirPages() throws Exception {
        // Without an extra, the main screen opens on its default tab, where the guide entry and
        // the banners are.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.index_guide).performClick();
        assertTrue(browsed(main).contains("<title>使用教程</title>"));

        // a banner opens the screen its target names: the browser on its page
        ViewPager banners = main.findViewById(R.id.banner_viewpager);
        // Banner pages come from server data, so this waits for the adapter and at least one page
        // view before clicking the first one.
        waitFor(() -> banners.getAdapter() != null && banners.getChildCount() > 0);
        banners.getChildAt(0).findViewById(R.id.banner_view).performClick();
        assertTrue(browsed(main).contains("<title>帮助</title>"));

        // no money charged yet: diagnosis is the page that says what it is for
        main.findViewById(R.id.tab_diagnosis).performClick();
        // The user has no charged amount yet, so the diagnosis tab opens the browser on the
        // introduction page rather than DiagnosisActivity.
        String page = browsed(main);
        assertTrue(page, page.contains("<title>错题诊断</title>") && page.contains("充值后即可使用"));

        // once charged: the diagnosis screen, whose header explains it
        me.addCount("charged_fen", 3000);
        // A fresh MainActivity is built after the count is raised, so what it loads from the
        // server includes the new amount.
        MainActivity paid = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager loaded = paid.findViewById(R.id.banner_viewpager);
        // Waits until the screen's server data has got as far as the banner adapter before the
        // diagnosis tab is clicked.
        waitFor(() -> loaded.getAdapter() != null);
        paid.findViewById(R.id.tab_diagnosis).performClick();
        Intent open = shadowOf(paid).getNextStartedActivity();
        assertEquals(DiagnosisActivity.class.getName(), open.getComponent().getClassName());
        DiagnosisActivity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class, open).setup().get();
        // The first grid cell is built straight from the adapter. Clicking that cell's first child
        // opens the browser on the diagnosis explanation.
        GridView grid = diagnosis.findViewById(R.id.diagnosis_upload_imgs);
        ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0).performClick();
        assertTrue(browsed(diagnosis).contains("<title>错题诊断说明</title>"));
    }

    @Test
    public void walletTopUpOpensTheWebRechargePageWhichPaysNothing() throws Exception {
        Activity wallet = Robolectric.buildActivity(MyNewWalletActivity.class).setup().get();
        wallet.findViewById(R.id.btnMyWalletCharge).performClick();
        String page = browsed(wallet);
        assertTrue(page, page.contains("<title>充值</title>") && page.contains("不发起支付"));
        // Cash stays at 0 (within 0.001): opening the recharge page makes no charge on the server.
        assertEquals(0, me.cash, 0.001);
    }

    @Test
    public void aboutOpensAgreementWhichShowsTheStatement() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView rows = about.findViewById(R.id.lvAbout);
        // Exactly two rows. The first row's text must begin with the customer-service phone label.
        assertEquals(2, rows.getAdapter().getCount());
        TextView phone = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvSimpleCornerItem);
        assertTrue(phone.getText().toString().startsWith("客服电话："));
        about.findViewById(R.id.tv_agreement).performClick();
        // The agreement link starts AgreementActivity, whose WebView shows the same statement page
        // that the configured help address pointed to above.
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shown(Robolectric.buildActivity(AgreementActivity.class, next).setup().get()).contains("<title>官方声明</title>"));
    }
}
