/*
 * Tests two debug screens: AlterPortActivity, which switches the server the app talks to, and
 * InputWebUrlActivity, which opens a typed address in the browser. switchTo fills scheme, host,
 * port and channel and confirms; waitFinished idles the main looper until the screen finishes,
 * because a switch made while signed in first waits for a logout request. Results are read from
 * ObtezoUtils' static base URLs and from the SharedPreferences file the screen writes.
 */
package com.obtezo.zuoyeshenqi.afanti.testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.TokenManager;

/** The debug screens: the server switch keeps the address it offers, signs out of the old server and saves the chosen scheme and address; any typed address opens in the browser. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    /** Chooses the scheme and types the server on the debug screen, then confirms. */
    private static AlterPortActivity switchTo(int scheme, String host, String port) {
        // A fresh screen each time, so it reads the saved scheme and address anew on setup.
        AlterPortActivity screen = Robolectric.buildActivity(AlterPortActivity.class).setup().get();
        ((RadioGroup) screen.findViewById(R.id.alter_port_scheme_group)).check(scheme);
        ((EditText) screen.findViewById(R.id.alterport_others)).setText(host);
        ((EditText) screen.findViewById(R.id.alterport_port)).setText(port);
        ((EditText) screen.findViewById(R.id.alterport_channel)).setText("debug");
        // The click may leave the screen waiting on a logout; callers either wait with
        // waitFinished or check isFinishing directly.
        screen.findViewById(R.id.alterport_sure).performClick();
        return screen;
    }

    /**
     * Works like waitFor but allows 10 seconds and fails the test itself if the screen never
     * finishes.
     */
    private static void waitFinished(AlterPortActivity screen) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!screen.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alterPortSignsOutOfTheOldServerAndSavesTheChosenSchemeAndAddress() throws Exception {
        // The server reference is kept so its user store can sign a user in and later be checked
        // for the logout.
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());

        // the build's own server (127.0.0.1:18000) is an address typed in, not a named one; confirmed
        // as offered with only a new channel, it stays in use, also after a restart
        AlterPortActivity first = Robolectric.buildActivity(AlterPortActivity.class).setup().get();
        // With nothing saved yet, the typed-address option is checked and the field offers the
        // current host and port.
        assertEquals(R.id.alter_port_input, ((RadioGroup) first.findViewById(R.id.alterport_radiogroup)).getCheckedRadioButtonId());
        assertEquals("127.0.0.1:18000", ((EditText) first.findViewById(R.id.alterport_others)).getText().toString());
        ((EditText) first.findViewById(R.id.alterport_channel)).setText("qa");
        first.findViewById(R.id.alterport_sure).performClick();
        waitFinished(first);
        assertEquals("http://127.0.0.1:18000", ObtezoUtils.apiBaseUrl);
        assertEquals("http://127.0.0.1:18000", ObtezoUtils.webBaseUrl);
        // initApiHost rereads the saved setting, standing for a restart, and the base URLs must
        // stay unchanged.
        ObtezoUtils.initApiHost();
        assertEquals("http://127.0.0.1:18000", ObtezoUtils.apiBaseUrl);
        assertEquals("http://127.0.0.1:18000", ObtezoUtils.webBaseUrl);

        // Signs a stub user in, saves the token and marks the app logged in, so the next switch
        // has to log out of this server first.
        String token = server.users().signIn(server.users().byPhone("13800000001"));
        TokenManager.saveToken(token);
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        // waitFinished is needed here because the screen finishes only after the logout request
        // completes.
        waitFinished(switchTo(R.id.scheme_https, "10.0.2.2", "18001"));
        // the logout went to the server signed in to, the new address is in use from now on
        assertNull(server.users().byToken(token));
        // The toast shows the scheme now in use.
        assertEquals("https", ShadowToast.getTextOfLatestToast());
        assertEquals("https://10.0.2.2:18001", ObtezoUtils.apiBaseUrl);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("FIRST_PREFERENCES_2_0_0", Context.MODE_PRIVATE);
        assertEquals("https", prefs.getString("api_scheme", null));
        // The history lists the newest address first, ahead of the one used before.
        assertEquals("[\"10.0.2.2:18001\",\"127.0.0.1:18000\"]", prefs.getString("alter_port_history", null));
        assertEquals("debug", prefs.getString("channel", null));

        // opened again, it shows what was saved; signed out, the switch back needs no logout
        AlterPortActivity again = Robolectric.buildActivity(AlterPortActivity.class).setup().get();
        assertEquals(R.id.scheme_https, ((RadioGroup) again.findViewById(R.id.alter_port_scheme_group)).getCheckedRadioButtonId());
        assertEquals(R.id.alter_port_input, ((RadioGroup) again.findViewById(R.id.alterport_radiogroup)).getCheckedRadioButtonId());
        assertEquals("10.0.2.2", ((EditText) again.findViewById(R.id.alterport_others)).getText().toString());
        // isFinishing is checked right after the click: with no logout pending, the screen
        // finishes at once.
        assertTrue(switchTo(R.id.scheme_http, "127.0.0.1", "18000").isFinishing());
        assertEquals("http://127.0.0.1:18000", ObtezoUtils.apiBaseUrl);
        assertEquals("http", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inputWebUrlOpensTheBrowserAndIgnoresAnEmptyAddress() {
        InputWebUrlActivity screen = Robolectric.buildActivity(InputWebUrlActivity.class).setup().get();
        // The view argument is null; with the field empty, no activity is started.
        screen.gotoActivity(null);
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.edit_input)).setText(" 127.0.0.1:18000/web/help/ ");
        screen.gotoActivity(null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrowserNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18000/web/help/", next.getStringExtra("TARGET_URL"));
        assertTrue(screen.isFinishing());
    }
}
