/*
 * Exercises the local database helper under Robolectric. One test checks which tables exist once a
 * user id is set, and that the loading-page DAO accessor hands back the very same helper object.
 * The other checks that notifications with a repeated id are merged, and how loading pages rotate
 * and expire. The UserInfo singleton carries the user id from one test to the next, so signOut
 * clears it after each test. Tables are probed directly in sqlite_master rather than through
 * helper methods.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.obtezo.zuoyeshenqi.afanti.entity.LoadingPage;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local database: shared tables, the signed-in user's own tables, and what the screens store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDatabaseHelperTest {

    /**
     * Robolectric's application context, passed to every getInstance call as the database's
     * Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        UserInfo.getInstance().clearAll();
    }

    /**
     * Matches the exact table name in sqlite_master, so a count of 1 means the table exists and 0
     * means it does not. The finally block closes the cursor even when getCount throws.
     */
    private static boolean hasTable(AppDatabaseHelper db, String table) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return c.getCount() == 1;
        } finally {
            c.close();
        }
    }

    @Test
    public void createsSharedTablesAndTheSignedInUsersTables() {
        // The id is set before the helper is built, which is why the expected list holds the
        // per-user tables v2_user7_qa, msg, post and reply.
        UserInfo.getInstance().setUserId(7);
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, "video_storage", 7);
        // The same context, name and id give one object from both accessors, so the DAO works on
        // this very database.
        assertSame(db, LoadingPageDao.getInstance(context, "video_storage", 7));
        for (String table : new String[]{"v2_collection", "v2_synchronize", "v2_exercise", "notification",
                "loading_page", "homework", "wb_practice", "v2_user7_qa", "v2_user7_msg", "v2_user7_post", "v2_user7_reply"}) {
            assertTrue(table, hasTable(db, table));
        }
        assertTrue(db.tableExists());
        // A helper opened for user 8 does not report tables, so the per-user check depends on the
        // id passed in.
        assertFalse(AppDatabaseHelper.getInstance(context, "video_storage", 8).tableExists());
    }

    @Test
    public void repeatedNotificationIsCountedAndTheNextLoadingPageIsTheLeastShownOfTheTopPriority() {
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(context, "video_storage", 0);
        // Both calls use notification id 3. The query below shows one row whose count is 2 and
        // whose message is the later one.
        db.saveNotification(3, -1, -1, "", "Study", "Time to practise", 19);
        db.saveNotification(3, -1, -1, "", "Study", "Time to practise again", 19);
        Cursor c = db.rawQuery("SELECT notification_num, message FROM notification WHERE notification_id = 3", null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        assertEquals("Time to practise again", c.getString(1));
        c.close();
        db.deleteNotificationById(3);
        // Once id 3 is deleted, no unread system message remains.
        assertEquals(0, db.countUnreadSystemMessages());

        LoadingPage low = page(1, 1);
        LoadingPage high = page(2, 5);
        LoadingPage highToo = page(3, 5);
        db.insertLoadingPage(low);
        db.insertLoadingPage(high);
        db.insertLoadingPage(highToo);
        // With no previous page, the pick comes from the priority-5 pages (ids 2 and 3). Passing
        // the first page back gives the other one, so the two ids add up to 5: if first is 2,
        // second is 3.
        long first = db.getNextLoadingPage(null);
        long second = db.getNextLoadingPage(db.findLoadingPage(first));
        assertTrue(first == 2 || first == 3);
        assertEquals(5 - first, second);
        // With a cutoff of 2000, page 1 (expiry 1000) is dropped and pages 2 and 3 (expiry 5000)
        // stay, leaving two ids.
        db.deleteExpiredLoadingPages(2000);
        assertEquals(2, db.loadLoadingPageIds().size());
    }

    private static LoadingPage page(long id, int priority) {
        LoadingPage page = new LoadingPage();
        page.setId(id);
        page.setPriority(priority);
        // Only page 1 expires before the cutoff used in the test.
        page.setExpiry(id == 1 ? 1000 : 5000);
        return page;
    }
}
