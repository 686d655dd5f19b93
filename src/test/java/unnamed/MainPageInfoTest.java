/*
 * Checks MainPageInfo.parseJson on two inputs. A JSON object carrying all the keys the first test
 * sends parses, fills the getters and leaves isParsed true, and optional keys that are absent fall
 * back to an empty string or zero. An object without some of those keys, or an empty string, makes
 * parseJson return false and leaves isParsed false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's page info (the activity saved with the loading pages): required and optional keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainPageInfoTest {

    @Test
    public void parsesRequiredKeysAndDefaultsOptionalOnes() {
        MainPageInfo info = new MainPageInfo();
        assertTrue(info.parseJson("{\"activity_id\":27,\"title\":\"活动\",\"title_display\":1,"
                + "\"content_type\":2,\"share\":1,\"web_url\":\"http://127.0.0.1/a\",\"need_login\":1}"));
        assertTrue(info.isParsed());
        assertEquals(27, info.getActivityId());
        assertEquals("http://127.0.0.1/a", info.getWebUrl());
        assertEquals(1, info.getNeedLogin());
        assertEquals("", info.getShareTitle());
        assertEquals(0L, info.getPostId());
    }

    @Test
    public void missingRequiredKeyIsNotParsed() {
        MainPageInfo info = new MainPageInfo();
        // This object leaves out title_display, web_url and need_login, which the first test
        // supplies, so parseJson must return false.
        assertFalse(info.parseJson("{\"activity_id\":27,\"title\":\"活动\",\"content_type\":2,\"share\":1}"));
        assertFalse(info.isParsed());
        assertFalse(info.parseJson(""));
    }
}
