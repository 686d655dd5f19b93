/*
 * Builds PadMainActivity and drives its left navigation list, checking which tab fragment the
 * support FragmentManager shows after each row click. The list is measured and laid out by hand so
 * getChildAt returns row views. After each performItemClick the main looper is idled so the
 * fragment switch has run before visibility is checked. Tabs are found by tag, and each one's
 * child fragment in pad_tab_content is checked against the phone screen's fragment it hosts.
 */
package com.obtezo.zuoyeshenqi.afanti.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.fragment.PersonalityFragment;
import com.obtezo.zuoyeshenqi.afanti.index.IndexFragment;
import com.obtezo.zuoyeshenqi.afanti.pad.main.PadMainActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeMainFragment;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.CourseFragment;
import unnamed.HistoryCourseFragment;
import unnamed.HomeFragment;

/** The pad main screen: a left navigation of five tabs; choosing a row shows that tab's content. */
@RunWith(RobolectricTestRunner.class)
public class PadMainActivityTest {

    @Before
    public void setUp() {
        // No one signs in here, so the screen builds in its logged-out state.
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    /**
     * Label of the i-th row view. It only works after the list has been laid out; before that
     * getChildAt returns null.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_navigation_item)).getText().toString();
    }

    @Test
    public void navigationSwitchesTabs() {
        PadMainActivity pad = Robolectric.buildActivity(PadMainActivity.class).setup().get();
        // Lets work the activity posted during setup run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) pad.findViewById(R.id.lv_navigation);
        // measure(0, 0) means unspecified size both ways; the layout at 200×1000 then creates the
        // row views.
        list.measure(0, 0);
        list.layout(0, 0, 200, 1000);

        assertEquals(5, list.getAdapter().getCount());
        // Row 1 is the home tab, and it starts selected.
        assertEquals("首页", row(list, 1));
        assertTrue(list.getChildAt(1).findViewById(R.id.tv_navigation_item).isSelected());
        assertEquals("未登录", ((TextView) pad.findViewById(R.id.tv_navigation_name)).getText().toString());
        Fragment home = pad.getSupportFragmentManager().findFragmentByTag("home");
        assertTrue(home instanceof HomeFragment);
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.pad_tab_content) instanceof IndexFragment);

        assertEquals("课程", row(list, 2));
        // Position and id are both the row index.
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment course = pad.getSupportFragmentManager().findFragmentByTag("course");
        assertTrue(course instanceof CourseFragment);
        assertTrue(course.isVisible());
        // Switching tabs hides the previous fragment rather than removing it, so the same home
        // instance can be checked again below.
        assertTrue(home.isHidden());

        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isHidden());
        assertTrue(course.isHidden());

        // the other tabs show the phone's matching pages
        Class<?>[] pages = {PersonalityFragment.class, null, null, HistoryCourseFragment.class, PracticeMainFragment.class};
        // pages is indexed by row. Slots 1 and 2 are null because those rows were checked above,
        // so only rows 0, 3 and 4 are looped. tabNames[i] is the fragment tag for row i.
        for (int i : new int[]{0, 3, 4}) {
            list.performItemClick(list.getChildAt(i), i, i);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment tab = pad.getSupportFragmentManager().findFragmentByTag(PadMainActivity.tabNames[i]);
            assertTrue(tab.isVisible());
            assertTrue(pages[i].isInstance(tab.getChildFragmentManager().findFragmentById(R.id.pad_tab_content)));
        }
    }
}
