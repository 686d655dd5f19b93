/*
 * Two-tab screen that keeps its tab labels and a ViewPager in sync: tab 0 pages to CourseFragment
 * and tab 1 to HistoryCourseFragment. initViews runs once through initContent. It clears pending
 * orders in OrderRegistry, creates both child fragments, attaches the pager adapter under the
 * child fragment manager and wires the listeners. A swipe reports the page through onPageSelected,
 * and a tab tap calls selectTab and then moves the pager. Either way selectTab records the index
 * in selectedTab and restyles the labels.
 */
package com.obtezo.zuoyeshenqi.afanti.course;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.fragment.TabHostBaseFragment;

import unnamed.CourseFragment;
import unnamed.HistoryCourseFragment;
import unnamed.OrderRegistry;
import unnamed.EventDispatcher;

public class NewBookingCoursesFragment extends TabHostBaseFragment {
    private TextView tab0, tab1;
    private ViewPager contentPager;

    private TabPagerAdapter pagerAdapter;

    /**
     * Index of the styled tab. It starts at 0 and guards the tab taps, so a tap on the current tab
     * does nothing.
     */
    private int selectedTab;
    private CourseFragment courseFragment;
    private HistoryCourseFragment historyCourseFragment;

    @Override
    public void inflateContent(int resId, LayoutInflater inflater, ViewGroup container) {
        // The content is inflated and initContent runs only while rootView is null. Later calls
        // reuse the first view and the fragments created in initViews.
        if (null == rootView) {
            rootView = inflater.inflate(resId, container, false);
            initContent(rootView);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_new_booking_course;
    }

    @Override
    protected void initViews(View view) {
        // Pending orders are cleared when the view is built, before any child fragment exists.
        OrderRegistry.clearAllPending();
        tab0 = (TextView) view.findViewById(R.id.tab_course);
        tab1 = (TextView) view.findViewById(R.id.tab_history_course);
        contentPager = (ViewPager) view.findViewById(R.id.content_viewpager);
        ((BackActionBarActivity) getActivity()).setStatusBarHoldView(view.findViewById(R.id.statusbar_teachers_main));

        // The adapter hands out these two instances, so they must exist before setAdapter.
        courseFragment = new CourseFragment();
        historyCourseFragment = new HistoryCourseFragment();
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        contentPager.setAdapter(pagerAdapter);
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tab0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCurrentItem fires onPageSelected, which calls selectTab again with the same
                // index and the same result.
                if (selectedTab != 0) {
                    selectTab(0);
                    contentPager.setCurrentItem(0);
                }

            }
        });
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTab != 1) {
                    selectTab(1);
                    contentPager.setCurrentItem(1);
                }

            }
        });
        // selectTab(0) is called directly, so the tab styling does not depend on the pager
        // reporting its first page.
        contentPager.setCurrentItem(0);
        selectTab(0);
    }

    @Override
    protected void bindListeners() {
        return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the EventDispatcher singleton after the base teardown.
        EventDispatcher.getInstance().unregister(this);
    }

    /**
     * The selected tab gets 16sp text and the selected state, and the other gets 14sp. An index
     * other than 0 or 1 is stored in selectedTab but changes no styling.
     */
    private void selectTab(int index) {
        selectedTab = index;
        if (index == 0) {
            tab0.setSelected(true);
            tab1.setSelected(false);
            tab0.setTextSize(16);
            tab1.setTextSize(14);
        } else if (index == 1) {
            tab0.setSelected(false);
            tab1.setSelected(true);
            tab0.setTextSize(14);
            tab1.setTextSize(16);
        }
    }

    /**
     * Returns the fragments built in initViews rather than new ones. The page count and titles
     * come from pageTitles, so its two entries fix the count at two.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private String[] pageTitles = {"待上课程", "课程回放"};

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields the history fragment.
            return position == 0 ? courseFragment : historyCourseFragment;
        }

        public String getTabTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }
    }

}
