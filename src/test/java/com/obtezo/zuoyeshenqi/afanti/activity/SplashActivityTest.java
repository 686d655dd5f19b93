/*
 * Checks SplashActivity's timed routing and its hand-off of a deep link to MainActivity. The main
 * looper is advanced by exact amounts with idleFor, so the 1.5 s delay can be tested from both
 * sides. idleUntil waits for the server configuration to land in AppPreferences. The deep-link
 * test builds a new MainActivity through pageOpenedByMain each time and reads what it starts. This
 * makes the kept link visible across separate main screens, before and after the login.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;
import unnamed.AppPreferences;
import unnamed.TokenManager;

/** The start: the launcher waits 1.5 s, then opens the guide (no login token) or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Polls until the preference holds a non-empty value or millis have passed, then returns
     * quietly and leaves the check to the caller. Real sleeps are mixed in because the
     * configuration reply arrives off the main thread.
     */
    private static void idleUntil(String prefKey, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (AppPreferences.getInstance().getString(prefKey, "").isEmpty()
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void withoutTokenOpensGuideAfterDelayAndKeepsServerConfig() throws Exception {
        // The server is started so the configuration request made during startup gets an answer.
        StubServer.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1000 ms nothing has been started yet.
        assertNull(shadow.getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Another 500 ms reaches the 1.5 s delay, and the guide opens.
        Intent next = shadow.getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        idleUntil("configure_contact_number", 5000);
        // The contact number from the server's configuration reply has been stored in
        // AppPreferences.
        assertEquals("400-000-0000", AppPreferences.getInstance().getString("configure_contact_number", ""));
    }

    @Test
    public void withTokenOpensMain() {
        // A saved token, with no server started, is all this test sets up to reach the main
        // screen.
        TokenManager.saveToken("token-1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a new MainActivity and returns what it started during setup, or null if it started
     * nothing.
     */
    private static Intent pageOpenedByMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void deepLinkWaitsForTheLoginThenOpensOnceOnTheMainScreen() {
        String page = "http://127.0.0.1:18000/web/help/";
        // The goto_page params are URL-encoded JSON that carries the target page and need_login 1.
        // need_login 1 makes the main screen ask for a login first.
        Uri link = Uri.parse("obtezo://open?action=goto_page&params=" + Uri.encode(
                "{\"target_activity_id\":27,\"target_url\":\"" + page + "\",\"share\":1,\"need_login\":1}"));
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // Only create() runs, and there is no token. The guide is still started during creation,
        // not after the 1.5 s delay.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).create().get();

        assertEquals(GuideActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The page needs a login: the main screen asks for it first and keeps the link.
        assertEquals(RegisterActivity.class.getName(), pageOpenedByMain().getComponent().getClassName());

        // Logged in, the main screen opens the linked page in the browser, shareable as the link
        // says, and only once.
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        Intent opened = pageOpenedByMain();
        assertEquals(BrowserNewActivity.class.getName(), opened.getComponent().getClassName());
        // The browser receives the page URL taken from the link's target_url.
        assertEquals(page, opened.getStringExtra("TARGET_URL"));
        assertTrue(opened.getBooleanExtra("SHARE_ABLE", false));
        // A third main screen starts nothing, so opening the page once used up the kept link.
        assertNull(pageOpenedByMain());
    }
}
