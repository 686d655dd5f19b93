package com.obtezo.zuoyeshenqi.afanti.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtezo.zuoyeshenqi.afanti.activity.MathVideoPlayerActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

import stubserver.StubServer;

/**
 * Math videos: the player's local key server fetches KEY_URL and hands the player the key the
 * native decoder gives back; the stand-in library decodes nothing, so the key stays empty.
 */
@RunWith(RobolectricTestRunner.class)
public class MathVideoKeyTest {

    @Before
    public void setUp() {
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    @Test
    public void localKeyServerFetchesTheKeyButDecodesNothing() throws Exception {
        Intent intent = new Intent().putExtra("TITLE", "分数的加减法").putExtra("DURATION", "03:20")
                .putExtra("URL", "http://127.0.0.1:18000/math_video/v1.m3u8")
                .putExtra("KEY_URL", "http://127.0.0.1:18000/math_video/keys/v1");
        ActivityController<MathVideoPlayerActivity> player = Robolectric.buildActivity(MathVideoPlayerActivity.class, intent).setup();

        // The key server waits for the key's download, which the main thread delivers.
        FutureTask<byte[]> read = new FutureTask<byte[]>(() -> {
            HttpURLConnection key = (HttpURLConnection) new URL("http://localhost:8011/key").openConnection();
            key.setReadTimeout(5000);
            assertEquals(200, key.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = key.getInputStream()) {
                for (int b; (b = in.read()) != -1; ) body.write(b);
            }
            return body.toByteArray();
        });
        new Thread(read).start();
        assertTrue(TextbookAnswerFlowTest.waitFor(read::isDone));
        assertEquals(0, read.get().length);
        assertTrue(StubServer.get().called("/math_video/keys/v1"));

        // Leaving the screen stops the key server.
        player.pause();
        try {
            new URL("http://localhost:8011/key").openConnection().getInputStream();
            throw new AssertionError("key server still running");
        } catch (java.io.IOException expected) {
        }
    }
}
