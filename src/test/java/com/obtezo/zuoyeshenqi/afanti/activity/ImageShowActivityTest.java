/*
 * Builds the photo preview for a file path that does not exist and taps its camera button. It
 * checks that the camera is started for a result with the expected request code and FROM_WHERE
 * extra, then feeds back a cancelled result. The cancel and its data must be passed on to the
 * caller unchanged, and the preview must close.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obtezo.toptutor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The photo preview: the camera button retakes, and whatever the camera returns is passed back. */
@RunWith(RobolectricTestRunner.class)
public class ImageShowActivityTest {

    @Test
    public void retakeOpensCameraAndForwardsItsResult() {
        ImageShowActivity activity = Robolectric.buildActivity(ImageShowActivity.class,
                new Intent().putExtra(ImageShowActivity.EXTRA_PIC_PATH, "/no/such/file.jpg")).setup().get();

        activity.findViewById(R.id.imb_camera).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(16, started.intent.getIntExtra("FROM_WHERE", 0));
        assertEquals(17, started.requestCode);

        // a cancelled camera is forwarded as a cancel with its data, and the preview closes
        Intent data = new Intent().putExtra("k", "v");
        // receiveResult delivers the result to the activity's onActivityResult under the request
        // code that was recorded with this intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, data);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("v", shadowOf(activity).getResultIntent().getStringExtra("k"));
        assertTrue(activity.isFinishing());
    }
}
