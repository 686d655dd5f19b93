/*
 * Opens the main screen with and without whiteboard support and checks its bottom tabs. When the
 * whiteboard is shown there are five tabs, with tutoring second; without it there are four, with
 * practice second. Each tab title is read from the tab's own view, and the selected tab is chosen
 * by its tag through the TARGET_TAB extra. The whiteboard flag is static, so it is captured once
 * at class load and restored after every test.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.course.NewBookingCoursesFragment;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppPreferences;
import unnamed.AppStartupManager;

/** The main screen: its bottom tabs, with the tutoring tab only when the whiteboard is shown. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read when the class loads, before any test changes the flag, so this holds the device's own
     * value.
     */
    private static final boolean SUPPORTED = AppStartupManager.whiteboardSupported;

    @After
    public void restoreDevice() {
        // The flag is static and outlives the test, so without this restore one test's choice
        // would leak into the next.
        AppStartupManager.whiteboardSupported = SUPPORTED;
    }

    private static MainActivity open(boolean whiteboard, String targetTab) {
        AppStartupManager.whiteboardSupported = whiteboard;
        // Both the static flag and the stored preference are set, and the preference is applied
        // before the activity is built, so both already agree while the tabs are created during
        // setup.
        AppPreferences.getInstance().putBoolean(ObtezoUtils.KEY_SHOW_WHITEBOARD, whiteboard).applyChanges();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (targetTab != null) {
            intent.putExtra("TARGET_TAB", targetTab);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String tabTitle(TabHost tabHost, int index) {
        // Each tab's label lives in a TextView with id tvItemTabContent inside that tab's view.
        return ((TextView) tabHost.getTabWidget().getChildTabViewAt(index)
                .findViewById(R.id.tvItemTabContent)).getText().toString();
    }

    @Test
    public void withWhiteboardShowsFiveTabsAndOpensTargetTab() {
        MainActivity main = open(true, "课程");
        TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);

        assertEquals(5, tabHost.getTabWidget().getTabCount());
        assertEquals("首页", tabTitle(tabHost, 0));
        assertEquals("辅导", tabTitle(tabHost, 1));
        // With five tabs, "我的" is at index 4. Without the whiteboard it moves to index 3, as the
        // next test checks.
        assertEquals("我的", tabTitle(tabHost, 4));
        assertEquals("课程", tabHost.getCurrentTabTag());
        // The fragment is registered under the same tag as its tab, so the tab tag also finds the
        // fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("课程") instanceof NewBookingCoursesFragment);
    }

    @Test
    public void withoutWhiteboardDropsTutoringTab() {
        MainActivity main = open(false, null);
        TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);

        assertEquals(4, tabHost.getTabWidget().getTabCount());
        assertEquals("练习", tabTitle(tabHost, 1));
        assertEquals("我的", tabTitle(tabHost, 3));
        // No tutoring fragment exists when the tab is left out, not merely a hidden one.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("辅导"));
    }
}
