/*
 * Opens the homework answer screen for a five-page book built from JSON and touches its answer
 * tabs to check the HOMEWORK_LOCK preference. While the lock holds, a touch on a tab past index 2
 * raises a share dialog and leaves the first tab selected. With the preference set to false, the
 * same touch raises no dialog.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.entity.HomeworkEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppPreferences;

/** HOMEWORK_LOCK: answer pages past index 2 stay locked until the user has shared the book. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkLockTest {

    /**
     * tags and book_detail are JSON arrays stored as strings inside the JSON, hence the doubled
     * escaping; the five book_detail entries give the five tabs.
     */
    private static final String BOOK = "{\"book_id\":7,\"cover_url\":\"\",\"book_name\":\"数学 三年级上\","
            + "\"publish_name\":\"人教版\",\"share_url\":\"http://127.0.0.1:18000/share/7\",\"cover_thumbnail_url\":\"\","
            + "\"tags\":\"[\\\"三年级\\\"]\",\"book_detail\":\"[\\\"a0\\\",\\\"a1\\\",\\\"a2\\\",\\\"a3\\\",\\\"a4\\\"]\"}";

    private HomeworkAnswerDetailActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeworkAnswerDetailActivity.class)
                .putExtra("HOMEWORK_ENTITY", new HomeworkEntity(BOOK));
        return Robolectric.buildActivity(HomeworkAnswerDetailActivity.class, intent).setup().get();
    }

    /**
     * Only a down event is sent, so the test relies on the tab reacting to the press itself.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void lockedBookBlocksFourthPageAndAsksToShare() {
        HomeworkAnswerDetailActivity activity = open();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tl_answer_index);
        assertEquals(5, tabs.getTabCount());
        // The TabLayout's first child is the strip that holds one view per tab, so child 3 is the
        // fourth tab.
        touch(((LinearLayout) tabs.getChildAt(0)).getChildAt(3));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, tabs.getSelectedTabPosition());
        touch(((LinearLayout) tabs.getChildAt(0)).getChildAt(2));
        // Touching the allowed third tab adds no dialog, so the count stays at the one raised by
        // the locked tab.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void sharedBookOpensEveryPage() {
        // Set before the screen opens, so it is in place when the screen is built and its tabs are
        // touched.
        AppPreferences.getInstance().putBoolean("HOMEWORK_LOCK", false).applyChanges();
        HomeworkAnswerDetailActivity activity = open();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tl_answer_index);
        touch(((LinearLayout) tabs.getChildAt(0)).getChildAt(3));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
