/*
 * Drives one boot of the app under Robolectric. The screen comes either from a system property or
 * from whatever the launcher starts, and it is then built with that intent and its visible texts
 * are dumped to standard output. putExtras turns the semicolon-separated extras property into
 * typed intent extras, and printTexts walks the decor view depth-first. The stub server and any
 * token are set up before the first activity is built, so that the activity's first requests and
 * its token check see them.
 */
package com.obtezo.toptutor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtezo.zuoyeshenqi.afanti.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.TokenManager;

/**
 * The start command (README): boots the app as Android does, in Robolectric. It starts the server
 * stand-in, lets Robolectric create the Application of the manifest, builds the launcher
 * SplashActivity, lets 1.5 s pass so it opens its next screen, builds that screen and prints its
 * class and visible texts.
 *
 * Run: mvn -B test -Dtest=StartApp [-Dstart.token=T] [-Dstart.screen=CLASS [-Dstart.extras=K=V;K=i:1]]
 * start.token stores a login token first (the launcher then opens the main screen); start.screen
 * skips the launcher and opens that screen with the given extras (values are strings, or i:/l:/b:
 * for int, long and boolean).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        String token = System.getProperty("start.token");
        if (token != null && !token.isEmpty()) {
            // Only a non-empty token is stored; an empty property counts as absent.
            TokenManager.saveToken(token);
        }
        Intent next;
        String screen = System.getProperty("start.screen");
        if (screen != null && !screen.isEmpty()) {
            // An unknown class name makes Class.forName throw ClassNotFoundException, which fails
            // the run.
            next = new Intent(RuntimeEnvironment.getApplication(), Class.forName(screen));
            putExtras(next, System.getProperty("start.extras", ""));
        } else {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // idleFor advances the paused looper's clock by 1500 ms and runs every message due
            // within that time, so a delayed start from the launcher fires here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            next = shadowOf(splash).getNextStartedActivity();
            // A null here means nothing was started within the 1.5 s.
            assertNotNull("the launcher opened no screen", next);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, next).setup().get();
        // idle runs the messages posted during setup, so texts set by them are included in what
        // gets printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCREEN " + cls.getName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void putExtras(Intent intent, String extras) {
        // The default empty property splits into one empty pair, which the eq check below then
        // skips.
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            // eq is -1 when there is no '=' and 0 for an empty key such as "=v"; both pairs are
            // skipped silently. Example: "grade=i:7" gives eq 5, key "grade" and value "i:7",
            // which becomes the int 7.
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (value.startsWith("i:")) {
                // Bad digits make parseInt throw NumberFormatException, which fails the run; the
                // l: branch behaves the same way.
                intent.putExtra(key, Integer.parseInt(value.substring(2)));
            } else if (value.startsWith("l:")) {
                intent.putExtra(key, Long.parseLong(value.substring(2)));
            } else if (value.startsWith("b:")) {
                // parseBoolean never throws: anything other than "true" in any letter case gives
                // false.
                intent.putExtra(key, Boolean.parseBoolean(value.substring(2)));
            } else {
                // A value without one of the three prefixes, including something like "x:1", stays
                // a string.
                intent.putExtra(key, value);
            }
        }
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree, so returning here skips its children
        // too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out of the output.
            if (text != null && text.length() > 0) {
                System.out.println("  TEXT " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
