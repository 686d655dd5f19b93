/*
 * Writes JSON under the "live_version" preference and checks AppUpdateHelper.hasNewVersion.
 * Nothing stored, or an app_version of 1, asks for no update, while an app_version of 2 does.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live version gate: only a stored minimum above this build's internal version asks for an update. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateHelperTest {

    private static void storeMinimum(String json) {
        // applyChanges is called at once so the next hasNewVersion reads the value just written.
        AppPreferences.getInstance().putString("live_version", json).applyChanges();
    }

    @Test
    public void updateNeededOnlyBelowTheMinimum() {
        assertFalse(AppUpdateHelper.hasNewVersion());

        // By these assertions, a minimum of 1 does not exceed this build's internal version, while
        // 2 does.
        storeMinimum("{\"app_version\":1,\"download_url\":\"http://127.0.0.1:18000/static/apk/a.apk\"}");
        assertFalse(AppUpdateHelper.hasNewVersion());

        storeMinimum("{\"app_version\":2,\"download_url\":\"http://127.0.0.1:18000/static/apk/a.apk\"}");
        assertTrue(AppUpdateHelper.hasNewVersion());
    }
}
