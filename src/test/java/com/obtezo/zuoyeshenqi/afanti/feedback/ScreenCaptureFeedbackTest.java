/*
 * Runs ScreenCaptureFeedback from picking an album image to a stored submission. setUp registers
 * an activity that resolves ACTION_PICK on the external image URI, so the pick request has a
 * target. The test writes a real 60×40 PNG to a temp file and returns its file URI as the pick
 * result. A submit without text is refused with a toast; with text, the test waits until the
 * server holds the entry and the screen is finishing.
 */
package com.obtezo.zuoyeshenqi.afanti.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.ScreenCaptureFeedback;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.BrowserPaths;
import stubserver.StubServer;

/** Feedback with album pictures: text and a picked image reach the server; no text is refused. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureFeedbackTest {
    /**
     * The BrowserPaths area holding posted feedback, read once the submit has gone through.
     */
    private BrowserPaths server;

    @Before
    public void setUp() {
        StubServer.start().reset();
        server = StubServer.get().area(BrowserPaths.class);
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // an album app that answers ACTION_PICK
        ResolveInfo album = new ResolveInfo();
        album.activityInfo = new ActivityInfo();
        album.activityInfo.packageName = "album.example";
        album.activityInfo.name = "album.example.Pick";
        // Lets the package manager resolve this pick Intent to an activity, as it would on a
        // device with an album app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), album);
    }

    @Test
    public void pictureAndTextAreSentAndEmptyTextRefused() throws Exception {
        ScreenCaptureFeedback screen = Robolectric.buildActivity(ScreenCaptureFeedback.class).setup().get();
        screen.findViewById(R.id.iv_screen_capture).performClick();
        // The recorded request keeps its Intent and request code. receiveResult needs the same
        // Intent to route the result back to the screen.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        File picture = File.createTempFile("album", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real encoded image that the screen can decode. PNG is lossless, so the quality
            // value 100 has no effect.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        screen.findViewById(R.id.bt_feedback_submit).performClick();
        // The picked image alone isn't enough: empty text is refused before anything is sent.
        assertEquals("请填写问题描述", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_feedback_content)).setText("截图里的答案不对");
        screen.findViewById(R.id.bt_feedback_submit).performClick();
        long deadline = System.currentTimeMillis() + 5000;
        // Keeps idling until both the entry is stored and finish() has been called, or until five
        // seconds pass. The assertions below then show which of the two did not happen.
        while ((server.feedback().isEmpty() || !screen.isFinishing()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Map<String, Object> stored = server.feedback().get(0);
        assertEquals("截图里的答案不对", stored.get("feedback"));
        // feedback_type is stored as the string "7" and image_count as the integer 1, so each
        // comparison uses the matching type. A count of 1 means the picked picture was sent.
        assertEquals("7", stored.get("feedback_type"));
        assertEquals(1, stored.get("image_count"));
        assertTrue(screen.isFinishing());
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }
}
