/*
 * Checks how ActivityRouter.startTarget maps target ids to screens. route starts a fresh Activity,
 * asks the router to open the target from it, and returns the intent Robolectric recorded. Known
 * ids must open their screens with the expected tab or extras, and an unknown id must open the
 * main screen on a default tab.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push, system messages and deep links open screens by target_activity_id through ActivityRouter. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouterTest {

    /**
     * A new Activity for each call means the recorded intent can only be the router's own start;
     * the result is null if the router started nothing.
     */
    private static Intent route(int targetId, Bundle extras) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityRouter.startTarget(from, targetId, extras);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void targetIdsOpenTheirScreens() {
        assertEquals(MessageActivity.class.getName(), route(26, new Bundle()).getComponent().getClassName());

        Intent tutor = route(30, new Bundle());
        assertEquals(MainActivity.class.getName(), tutor.getComponent().getClassName());
        // Id 30 has no screen of its own: it opens the main screen, and TARGET_TAB names the tab.
        assertEquals("辅导", tutor.getStringExtra("TARGET_TAB"));

        // 17 is routed as the browser and keeps the page extras.
        Bundle page = new Bundle();
        page.putString("TARGET_URL", "http://127.0.0.1/page");
        Intent browser = route(17, page);
        assertEquals(BrowserNewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1/page", browser.getStringExtra("TARGET_URL"));
    }

    @Test
    public void unknownTargetFallsBackToMainScreen() {
        Intent intent = route(999, new Bundle());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The fallback tab differs from the one id 30 asks for, so TARGET_TAB tells the two cases
        // apart.
        assertEquals("搜题", intent.getStringExtra("TARGET_TAB"));
    }
}
