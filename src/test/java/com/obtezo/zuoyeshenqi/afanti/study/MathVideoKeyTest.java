/*
 * Drives a math video from a help page in BrowserNewActivity into MathVideoPlayerActivity, then
 * checks the player's local key server on port 8011. The test calls the page's JavaScript bridge
 * on its own thread and idles the main looper so the start request is recorded. It then builds the
 * player from the captured Intent. keyServerAnswer requests the key from a background thread while
 * waitFor keeps idling the main looper, because the key server's reply waits on work done on the
 * main thread. Each test starts from a reset stub server, a checked install id and a granted
 * storage permission.
 */
package com.obtezo.zuoyeshenqi.afanti.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MathVideoPlayerActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.widget.FullscreenVideoLayout;
import com.obtezo.zuoyeshenqi.afanti.widget.FullscreenVideoView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import unnamed.WebJsBridge;

/**
 * Math videos: a page in the in-app browser opens the player through the page bridge; the player
 * shows the title and length, asks before playing over mobile data, and its local key server
 * answers the player with the key it fetches from the page's KEY_URL while the screen is open.
 */
@RunWith(RobolectricTestRunner.class)
public class MathVideoKeyTest {

    @Before
    public void setUp() {
        // Resetting clears the stub server's call log, so the called(...) check later sees only
        // this test's requests.
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // Granted before the player is built, so Robolectric reports the permission as held to any
        // check the player makes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns the HTTP status the key server gives for localhost:8011/key. The request runs off
     * the main thread because waitFor must keep idling the main looper while it is pending. If
     * nothing is listening, the connection error surfaces from read.get() wrapped in an
     * ExecutionException, which the end of the test relies on.
     */
    private static int keyServerAnswer() throws Exception {
        // The key server waits for the key's download, which the main thread delivers.
        FutureTask<Integer> read = new FutureTask<Integer>(() -> {
            HttpURLConnection key = (HttpURLConnection) new URL("http://localhost:8011/key").openConnection();
            // Bounds the blocked read to 5 seconds, the same span waitFor allows, so the thread
            // cannot hang past the assertion.
            key.setReadTimeout(5000);
            return key.getResponseCode();
        });
        new Thread(read).start();
        assertTrue(TextbookAnswerFlowTest.waitFor(read::isDone));
        return read.get();
    }

    @Test
    public void pageOpensThePlayerWhichAsksOnMobileDataAndServesTheKey() throws Exception {
        BrowserNewActivity browser = Robolectric.buildActivity(BrowserNewActivity.class,
                new Intent().putExtra("TARGET_URL", "http://127.0.0.1:18000/web/help/")).setup().get();
        // The bridge is read from the shadow WebView under the name "obtezo", the same object the
        // page's script would call.
        WebJsBridge page = (WebJsBridge) shadowOf((WebView) browser.findViewById(R.id.wvHelp)).getJavascriptInterface("obtezo");
        // Called on a separate thread, as a WebView calls a JavaScript interface. join waits for
        // the call, and idling the main looper then runs anything it posted, so the started Intent
        // exists before it is read.
        Thread js = new Thread(() -> page.gotoMathVideoActivity("分数的加减法", "03:20",
                "http://127.0.0.1:18000/math_video/v1.m3u8", "http://127.0.0.1:18000/math_video/keys/v1"));
        js.start();
        js.join();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(browser).getNextStartedActivity();
        ActivityController<MathVideoPlayerActivity> player = Robolectric.buildActivity(MathVideoPlayerActivity.class, open).setup();

        FullscreenVideoLayout video = (FullscreenVideoLayout) player.get().findViewById(R.id.videoview);
        TextView title = null;
        // Keeps the last TextView child of the video layout; if there is none, title stays null
        // and the next assertion throws NullPointerException.
        for (int i = 0; i < video.getChildCount(); i++) {
            if (video.getChildAt(i) instanceof TextView) title = (TextView) video.getChildAt(i);
        }
        // Title and length are joined with two spaces.
        assertEquals("分数的加减法  03:20", title.getText().toString());

        // Over mobile data nothing plays until the user agrees.
        Dialog ask = ShadowDialog.getLatestDialog();
        // Before the user agrees, the video stays IDLE; the tv_agree click alone moves it to
        // PREPARING.
        assertTrue(ask.isShowing());
        assertEquals(FullscreenVideoView.State.IDLE, video.getCurrentState());
        ask.findViewById(R.id.tv_agree).performClick();
        assertEquals(FullscreenVideoView.State.PREPARING, video.getCurrentState());

        // A 200 here comes after the server fetched the key, which the stub log confirms by
        // showing a request for the page's KEY_URL path.
        assertEquals(200, keyServerAnswer());
        assertTrue(StubServer.get().called("/math_video/keys/v1"));

        // Leaving the screen stops the key server.
        player.pause();
        // After pause the same request must fail to connect: an ExecutionException is the expected
        // path, and a normal return reaches the AssertionError.
        try {
            keyServerAnswer();
            throw new AssertionError("key server still running");
        } catch (java.util.concurrent.ExecutionException expected) {
        }
    }
}
