package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import unnamed.AppPreferences;

/** Help, About and Agreement: each loads its page, and the server stand-in serves it. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Before
    public void setUp() {
        StubServer.start().reset();
    }

    /** The address the screen's WebView loaded, once its loader thread has handed it over. */
    private static String loaded(Activity screen) throws InterruptedException {
        WebView web = screen.findViewById(R.id.wvHelp);
        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(web).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void helpLoadsTheConfiguredOrDefaultPage() throws Exception {
        // no configure_help_url yet: the web host's help page
        String url = loaded(Robolectric.buildActivity(HelpActivity.class).setup().get());
        assertTrue(url, url.endsWith("/web/others/subscribe-course/m/170420/help.html"));

        // the address the global config gave (SplashActivity saves it)
        String configured = "http://127.0.0.1:18000/web/others/subscribe-course/m/170420/help.html";
        AppPreferences.getInstance().putString("configure_help_url", configured).applyChanges();
        assertEquals(configured, loaded(Robolectric.buildActivity(HelpActivity.class).setup().get()));
        assertTrue(fetch(configured).contains("<title>帮助</title>"));
    }

    @Test
    public void aboutOpensAgreementWhichShowsTheStatement() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView rows = about.findViewById(R.id.lvAbout);
        assertEquals(2, rows.getAdapter().getCount());
        TextView phone = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvSimpleCornerItem);
        assertTrue(phone.getText().toString().startsWith("客服电话："));
        about.findViewById(R.id.tv_agreement).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());

        String url = loaded(Robolectric.buildActivity(AgreementActivity.class, next).setup().get());
        assertTrue(fetch(url).contains("<title>官方声明</title>"));
    }
}
