package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.ActivityPojo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pending deep link that the launcher keeps for the main screen to replay. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityPrefsTest {

    @Test
    public void deepLinkIsKeptUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("http", context.getString(R.string.api_scheme));
        ActivityPojo link = new ActivityPojo();
        link.setActivityId(27);
        link.setTargetUrl("http://127.0.0.1/page");
        link.setShare(1);
        link.setNeedLogin(true);
        ActivityPrefs.save(context, link);

        ActivityPojo kept = ActivityPrefs.load(context);
        assertEquals(27, kept.getActivityId());
        assertEquals("http://127.0.0.1/page", kept.getTargetUrl());
        Bundle extras = ActivityPrefs.toBundle(kept);
        assertTrue(extras.getBoolean("SHARE_ABLE"));
        assertTrue(extras.getBoolean("NEED_LOGIN"));

        ActivityPrefs.clear(context);
        assertEquals(0, ActivityPrefs.load(context).getActivityId());
        assertFalse(ActivityPrefs.load(context).isNeedLogin());
    }
}
