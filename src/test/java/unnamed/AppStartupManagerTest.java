/*
 * Checks that the whiteboard entry flag on the AppStartupManager singleton starts off and turns on
 * only after fetchGlobalParams has received the stub server's switches. The answer arrives
 * asynchronously and is posted back to the main thread, so the test polls while draining the main
 * looper.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The tutoring entries show only once the server's global switches turn them on. */
@RunWith(RobolectricTestRunner.class)
public class AppStartupManagerTest {

    @Test
    public void whiteboardShowsAfterServerSwitchesItOn() throws Exception {
        StubServer.start();
        // Requests carry the install id, which the app has made before it asks for the switches.
        com.obtezo.zuoyeshenqi.afanti.utils.UserInfo.getInstance().checkInstallId(org.robolectric.RuntimeEnvironment.getApplication());
        AppStartupManager manager = AppStartupManager.getInstance();
        assertFalse(manager.isWhiteboardShown());

        manager.fetchGlobalParams();
        // Polls for up to 5 s. Each pass idles the main looper so posted callbacks run, then
        // sleeps to give the request thread time.
        long deadline = System.currentTimeMillis() + 5000;
        while (!manager.isWhiteboardShown() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(manager.isWhiteboardShown());
    }
}
