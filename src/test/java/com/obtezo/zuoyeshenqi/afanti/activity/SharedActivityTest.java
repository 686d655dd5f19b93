/*
 * Builds SharedActivity from title, content, share-type and share-title extras and checks it on a
 * device with no share app installed. The test checks the displayed title, and that the content's
 * first colour span covers 100学币. It then checks that tapping the Weixin cell leaves the panel
 * open with no result, and that EventPoster's finish event closes the panel.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.utils.UmengUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.EventPoster;

/** The share panel: shows the texts it is given, shares through the SDK, and closes on the bus's finish event. */
@RunWith(RobolectricTestRunner.class)
public class SharedActivityTest {

    @Test
    public void panelShowsItsTextsAndClosesOnFinishEvent() {
        Intent intent = new Intent()
                .putExtra("TITLE", "邀请好友")
                .putExtra("CONTENT", "分享后您和好友各得100学币奖励")
                .putExtra(SharedActivity.KEY_TYPE, UmengUtil.SHARE_TYPE.INVITING_FRIEND)
                .putExtra(SharedActivity.KEY_TITLE, "作业神器");
        SharedActivity activity = Robolectric.buildActivity(SharedActivity.class, intent).setup().get();

        assertEquals("邀请好友", ((TextView) activity.findViewById(R.id.tvSharePannelTitle)).getText().toString());
        Spanned content = (Spanned) ((TextView) activity.findViewById(R.id.tvSharePannelContent)).getText();
        // Takes the first foreground-colour span in the content; the assertion then requires it to
        // cover exactly the reward text.
        ForegroundColorSpan red = content.getSpans(0, content.length(), ForegroundColorSpan.class)[0];
        assertEquals("100学币", content.subSequence(content.getSpanStart(red), content.getSpanEnd(red)).toString());

        // no share app here: the SDK reports "not shared", so no channel comes back and the panel stays
        UserTaps.tap(activity.findViewById(R.id.llSharePannelWeixin));
        // RESULT_CANCELED is also an Activity's default result, so this passes whenever no channel
        // result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());

        // The looper is not idled before the check, so the test expects the event to be delivered
        // and finish() to run during this call.
        EventPoster.postFinishScreensEvent();
        assertTrue(activity.isFinishing());
    }
}
