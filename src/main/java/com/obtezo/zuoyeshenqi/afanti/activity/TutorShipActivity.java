/*
 * Shows the tutoring screen: a ViewPager with a recommendation tab, a "my teachers" tab for
 * account logins only, and a subject filter label that opens a TeacherFilterPopup. An incoming
 * WhiteBoardExtraData can seed the stored grade and the saved subject. setupViewPager then calls
 * syncSubjectTabs, which reconciles those values with the TeachersFilter held in subjectPicker and
 * writes the label. Choosing a filter in the popup saves the subject under "tutor_ship_subject"
 * and refreshes the fragments. onCreate must run loadExtras before setupViewPager, because
 * setupViewPager reads extraData's fields directly.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.fragment.TutorShipRecomFragment;
import com.obtezo.zuoyeshenqi.afanti.fragment.TutorShipTeachersFragment;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.PagerSlidingTabStrip;

import java.util.List;

import unnamed.FilterCallback;
import unnamed.TeachersFilter;
import unnamed.SubjectLists;
import unnamed.PreferenceStore;
import unnamed.TeacherFilterPopup;

public class TutorShipActivity extends BackActionBarActivity implements View.OnClickListener {
    private View tutorShipLayout;
    private RelativeLayout actionBarLayout;
    private PagerSlidingTabStrip tabStrip;
    private ImageView backButton;
    private TextView backTitle;
    private TextView filterView;
    private ViewPager viewPager;
    /**
     * Shared filter state: the popup edits it, refreshFragments reads its subject string, and
     * getSubjectPicker exposes it to other code.
     */
    private TeachersFilter subjectPicker;
    private TutorShipPagerAdapter pagerAdapter;
    private TeacherFilterPopup filterMenu;
    /**
     * Non-null once loadExtras has run, because an empty instance is created when the intent
     * carries no "wbExtraData", so later reads of its fields need no null check.
     */
    public WhiteBoardExtraData extraData = null;
    /**
     * Created eagerly, but instantiateItem swaps these references for the fragments the
     * FragmentManager actually attaches, so refresh calls reach the instances on screen even when
     * the manager reuses existing fragments.
     */
    private TutorShipRecomFragment recommendFragment = new TutorShipRecomFragment();
    private TutorShipTeachersFragment teachersFragment = new TutorShipTeachersFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subjectPicker = new TeachersFilter(false);
        loadExtras();
        // The layout supplies its own back arrow and title, wired up in initViews.
        hideActionBar();
        initViews();
        setupViewPager();
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    /**
     * A non-empty image URL field in the extra is stored as the user's grade, and a non-empty
     * extra-info field as the saved subject; syncSubjectTabs reads both back through getValidGrade
     * and getSavedSubject.
     */
    private void loadExtras() {
        extraData = getIntent().getParcelableExtra("wbExtraData");
        if (extraData != null) {
            if (!TextUtils.isEmpty(extraData.getImageUrl())) {
                UserInfo.getInstance().setGrade(extraData.getImageUrl());
            }

            if (!TextUtils.isEmpty(extraData.getExtraInfo())) {
                PreferenceStore.getInstance().putString("tutor_ship_subject", extraData.getExtraInfo()).applyChanges();
            }
        }

        if (extraData == null) {
            extraData = new WhiteBoardExtraData();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_tutor_ship;
    }

    /**
     * Binds the custom back arrow, title and filter label to onClick and sizes the status bar
     * placeholder view.
     */
    public void initViews() {
        loadExtras();
        tutorShipLayout = findViewById(R.id.tutor_ship_layout);
        actionBarLayout = (RelativeLayout) findViewById(R.id.tutor_ship_actionbar_layout);
        backButton = (ImageView) findViewById(R.id.tutor_ship_back);
        backTitle = (TextView) findViewById(R.id.tutor_ship_back_title);
        backTitle.setText("辅导");
        filterView = (TextView) findViewById(R.id.act_teachers_label_tv_filter);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tutor_ship_viewpager_tab);
        viewPager = (ViewPager) findViewById(R.id.tutor_ship_viewpager);

        backButton.setOnClickListener(this);
        backTitle.setOnClickListener(this);
        filterView.setOnClickListener(this);
        setStatusBarHoldView(findViewById(R.id.statusbar_tutor_ship));
    }

    public void setupViewPager() {
        LeshangxueApplication app = LeshangxueApplication.getGlobalContext();
        // Only ACCOUNT_LOGIN_SUCCESS_S counts as logged in; any other status gives a one-page
        // adapter.
        boolean myTeachersTabVisible = app.getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S;
        pagerAdapter = new TutorShipPagerAdapter(getSupportFragmentManager(), myTeachersTabVisible);
        viewPager.setAdapter(pagerAdapter);
        // Logged out, getCount is 1 and the strip is GONE; refreshFragments later uses this
        // visibility to decide whether the teachers fragment needs refreshing.
        tabStrip.setVisibility(pagerAdapter.getCount() == 1 ? View.GONE : View.VISIBLE);
        tabStrip.setViewPager(viewPager);
        syncSubjectTabs();

        // With neither a grade nor a subject handed in, the filter popup opens by itself; post
        // defers the simulated click until onCreate has returned and the label is attached.
        if (TextUtils.isEmpty(extraData.getImageUrl()) && TextUtils.isEmpty(extraData.getExtraInfo())) {
            filterView.post(new Runnable() {
                @Override
                public void run() {
                    clickFilter();
                }
            });
        }
    }

    public TeachersFilter getSubjectPicker() {
        return subjectPicker;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first Back press (repeat count 0) while the popup is showing is consumed, by
        // dismissing it; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (filterMenu != null && filterMenu.isShowing()) {
                filterMenu.dismiss();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setStatusBarHoldView(View status_holder) {
        // Before KITKAT the placeholder keeps its layout height; from KITKAT on its height is set
        // to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            ViewGroup.LayoutParams params = status_holder.getLayoutParams();

            params.height = getStatusBarHeight();

            status_holder.requestLayout();
        }
    }

    @Override
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; if it is absent the identifier is 0, the result
        // stays 0 and the placeholder collapses.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_teachers_label_tv_filter:
                // The label's selected state tracks the popup: it is set only after the popup
                // exists, so filterMenu is non-null here, and the popup's onDismiss clears it when
                // the popup closes some other way.
                if (filterView.isSelected()) {
                    filterView.setSelected(false);
                    filterMenu.dismiss();
                } else {
                    filterView.setSelected(true);

                    // Built once on the first tap and reused; the callback is attached again
                    // before each show.
                    if (filterMenu == null) {
                        filterMenu = new TeacherFilterPopup(this, subjectPicker,
                                actionBarLayout, filterView, null, null, false, false, true);
                    }

                    filterMenu.setFilterCallback(filterListener);
                    filterMenu.showStageFilter();
                }
                break;
            case R.id.tutor_ship_back:
                finish();
                break;
            case R.id.tutor_ship_back_title:
                finish();
                break;
        }

    }

    /**
     * Links popup events back to the screen: a dismiss deselects the label, and a changed filter
     * saves the subject and refreshes the fragments.
     */
    private FilterCallback filterListener = new FilterCallback() {

        @Override
        public void onDismiss() {
            filterView.setSelected(false);
        }

        @Override
        public void onFilterChanged() {
            refreshFragments();
        }
    };

    /**
     * Saves the chosen subject so the next visit restores it through getSavedSubject, then
     * refreshes the recommendation fragment, and the teachers fragment only when the strip is
     * visible, meaning the adapter has two pages.
     */
    private void refreshFragments() {
        String subjectStr = subjectPicker.getSubjectStr();
        PreferenceStore.getInstance().putString("tutor_ship_subject", subjectStr).applyChanges();

        // 刷新导师界面
        if(tabStrip.getVisibility() == View.VISIBLE) {
            recommendFragment.refresh();
            teachersFragment.refresh();
        } else {
            recommendFragment.refresh();
        }
    }

    /**
     * Returns the stored grade only when it appears in TeachersFilter.gradeDetailOptions; an empty
     * or unknown grade gives null.
     */
    private String getValidGrade() {
        String grade = UserInfo.getInstance().getGrade();
        boolean validGrade = !TextUtils.isEmpty(grade) && TeachersFilter.gradeDetailOptions.indexOf(grade) >= 0;

        if (!validGrade) {
            grade = null;
        }

        return grade;
    }

    /**
     * Applies the valid grade and the saved subject to subjectPicker, then checks the picker's
     * subject against SubjectLists for that grade. For example, a saved subject missing from that
     * grade's list gives index -1, which falls back to index 0. During onCreate filterMenu is
     * still null, so setStage only runs once the popup exists.
     */
    private void syncSubjectTabs() {
        String grade = getValidGrade();
        String savedSubject = getSavedSubject();
        subjectPicker.applySelection(grade, savedSubject);

        if (filterMenu != null) {
            filterMenu.setStage(grade);
        }

        String subjectStr = subjectPicker.getSubjectStr();
        List<String> subjects = SubjectLists.getSubjects(grade, true);
        int subjectIndex = subjects.indexOf(subjectStr);
        if (subjectIndex == -1) {
            subjectPicker.setSubjectIndex(0);
        } else {
            subjectPicker.setSubjectIndex(subjectIndex);
        }
        filterView.setText(subjectPicker.getFilterStr());
    }

    private void clickFilter() {
        filterView.performClick();
    }

    /**
     * Pages are the two fields recommendFragment and teachersFragment rather than new instances,
     * so the activity's refresh calls and the pager share the same objects.
     */
    class TutorShipPagerAdapter extends FragmentPagerAdapter {
        private String[] titles = {"为你推荐", "我的老师"};
        private boolean loggedIn;

        public TutorShipPagerAdapter(FragmentManager fm, boolean loggedIn) {
            super(fm);
            this.loggedIn = loggedIn;
        }

        @Override
        public Fragment getItem(int index) {
            // Logged out, getCount is 1, so only index 0 is asked for; the guard returns the
            // recommendation fragment whatever the index.
            if(!loggedIn) {
                return recommendFragment;
            }

            switch (index) {
                case 0: {
                    return recommendFragment;
                }
                default:
                    return teachersFragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the FragmentManager already holds instead of
            // calling getItem, so the activity's fields are pointed at whatever is actually
            // returned.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof TutorShipRecomFragment) {
                recommendFragment = (TutorShipRecomFragment) fragment;
            } else if (fragment instanceof TutorShipTeachersFragment) {
                teachersFragment = (TutorShipTeachersFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitleAt(position);
        }

        public String getTitleAt(int index) {
            return this.titles[index];
        }

        @Override
        public int getCount() {
            return loggedIn?titles.length:1;
        }
    }

    private String getSavedSubject() {
        // Gives "" when no subject has been saved.
        return PreferenceStore.getInstance().getString("tutor_ship_subject", "");
    }
}
