/*
 * Drives the two feedback screens under Robolectric against the local StubServer. A filled form is
 * stored and leads to the result screen, empty text is refused with a toast and a disabled button,
 * plain feedback is tagged with the search channel, and the phone number opens the dialer. setUp
 * resets the server before each test. Tests then idle the main looper in polling loops, capped at
 * five seconds, until the server's feedback list or Robolectric's started-activity queue shows the
 * expected effect.
 */
package com.obtezo.zuoyeshenqi.afanti.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.FeedbackActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BrowserPaths;
import stubserver.StubServer;

/** Feedback: the form reaches the server stand-in and the result screen; empty input is refused. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFlowTest {
    /**
     * Feedback area of the shared StubServer, looked up again after each reset;
     * emptyFeedbackIsNotSent relies on it holding no entries from an earlier test.
     */
    private BrowserPaths server;

    @Before
    public void setUp() {
        StubServer.start().reset();
        server = StubServer.get().area(BrowserPaths.class);
    }

    /**
     * Polls until at least count entries are stored or 5000 ms pass. Each round idles the main
     * looper, so callbacks posted by the request's handling run, then sleeps 20 ms so the network
     * thread can progress. The list is returned either way, so a timeout shows up as a failure at
     * the caller's get(0) rather than as a clear assertion.
     */
    private List<Map<String, Object>> waitForFeedback(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (server.feedback().size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return server.feedback();
    }

    @Test
    public void feedbackIsStoredAndResultScreenShown() throws Exception {
        WBFeedBackActivity form = Robolectric.buildActivity(WBFeedBackActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.feedback_content)).setText("老师讲得很清楚");
        ((EditText) form.findViewById(R.id.feedback_telephone)).setText("13800000001");
        form.onClickSubmit(null);

        // The form's typed text is stored under the key feedback and the telephone field under
        // contact_info.
        Map<String, Object> stored = waitForFeedback(1).get(0);
        assertEquals("老师讲得很清楚", stored.get("feedback"));
        assertEquals("13800000001", stored.get("contact_info"));
        // The result screen is started only after the server's reply is handled on the main
        // looper, so the queue is polled with idling rather than read once.
        Intent next = null;
        long deadline = System.currentTimeMillis() + 5000;
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(form).getNextStartedActivity();
        }
        // If nothing was started within five seconds, next is still null and this line fails with
        // a NullPointerException.
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric only records started intents, so the recorded intent is used to build the
        // ResultActivity by hand.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        // The leading spaces are part of the expected status text.
        assertEquals("     提交成功！", ((TextView) result.findViewById(R.id.result_status)).getText().toString());
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        WBFeedBackActivity form = Robolectric.buildActivity(WBFeedBackActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.feedback_telephone)).setText("13800000001");
        form.onClickSubmit(null);
        // ToastUtils shows its text in a custom view (view_toast), not through Toast.setText
        assertEquals("请填写内容", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.title_tv)).getText().toString());

        // A fresh FeedbackActivity with nothing typed keeps its submit button disabled. The last
        // check confirms that neither screen sent anything.
        FeedbackActivity plain = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertFalse(plain.findViewById(R.id.btFeedbackSubmit).isEnabled());
        assertTrue(server.feedback().isEmpty());
    }

    @Test
    public void plainFeedbackGoesToImageSearchFeedback() throws Exception {
        FeedbackActivity plain = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) plain.findViewById(R.id.etFeedbackFeedback)).setText("搜不到题");
        // Typing enables the button, so the click below follows the user's path instead of calling
        // the handler directly.
        assertTrue(plain.findViewById(R.id.btFeedbackSubmit).isEnabled());
        plain.findViewById(R.id.btFeedbackSubmit).performClick();

        Map<String, Object> stored = waitForFeedback(1).get(0);
        // This screen's feedback is stored with channel search.
        assertEquals("search", stored.get("channel"));
        assertEquals("搜不到题", stored.get("feedback"));
    }

    /** The feedback screen's phone number, then 拨打: the dialer opens with the number (a direct call needs a permission the app has not got). */
    @Test
    public void phoneNumberOpensTheDialer() {
        FeedbackActivity plain = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        plain.findViewById(R.id.tv_phone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ACTION_DIAL is expected, not ACTION_CALL, and the number must match the
        // customer_service_tel string resource.
        Intent dial = shadowOf(plain).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + plain.getString(R.string.customer_service_tel), dial.getDataString());
    }
}
