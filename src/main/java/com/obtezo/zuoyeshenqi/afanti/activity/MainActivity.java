/*
 * Hosts the app's bottom-tab home screen on a fragment tab host, with tabs built from three
 * parallel arrays (fragment class, icon, title) indexed 0 to 4. When AppStartupManager reports the
 * whiteboard hidden, the second entry is skipped, so array indexes above 0 map to widget positions
 * one lower; getTabIndex, getTabTitle and setupTabs all apply this shift. onCreate launches any
 * saved pending activity, builds the tabs and helpers, and selects a tab named in the intent.
 * onResume rebuilds the tabs when their count no longer fits the whiteboard state. Subscribed
 * events reload the visible fragment or rebuild the tabs, and targetTabName remembers the selected
 * title so a rebuild restores it.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.course.NewBookingCoursesFragment;
import com.obtezo.zuoyeshenqi.afanti.fragment.CustomizationFragment;
import com.obtezo.zuoyeshenqi.afanti.fragment.LiveMainFragment;
import com.obtezo.zuoyeshenqi.afanti.fragment.PersonalityFragment;
import com.obtezo.zuoyeshenqi.afanti.fragment.TabHostBaseFragment;
import com.obtezo.zuoyeshenqi.afanti.fragment.TeachersMainFragment;
import com.obtezo.zuoyeshenqi.afanti.index.IndexFragment;
import com.obtezo.zuoyeshenqi.afanti.pojo.ActivityPojo;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeMainFragment;
import com.obtezo.zuoyeshenqi.afanti.skin.entity.SkinAttrType;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.ObtezoFragmentTabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Analytics;
import unnamed.AppDatabaseHelper;
import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.AppStartupManager;
import unnamed.CollectionChangedEvent;
import unnamed.ActivityPrefs;
import unnamed.ActivityRouter;
import unnamed.ChannelChecker;
import unnamed.DeleteHintDialog;
import unnamed.DuoMengUtil;
import unnamed.LocationHelper;
import unnamed.MainPageInfo;
import unnamed.MessageItemStore;
import unnamed.MessageSystem;
import unnamed.PersonalityRefreshEvent;
import unnamed.PopupMessageDialog;
import unnamed.RefreshEvent;
import unnamed.RedPointRegistry;
import unnamed.SkinAttr;
import unnamed.SkinManager;
import unnamed.StatisticsReporter;
import unnamed.Subscribe;
import unnamed.TabStateManager;
import unnamed.UpdateManager;
import unnamed.UserCallbackScheduler;
import unnamed.ViewSkin;

public class MainActivity extends ChargeBaseActivity {
    private static final String TAG = "MainActivity";
    private static final int TAB_COUNT = 5;
    private static final int DEFAULT_TAB_INDEX = 1;

    MainRedPointReceiver redPointReceiver;
    private ObtezoFragmentTabHost tabHost;

    /**
     * These three arrays must keep the same length and order, TAB_COUNT entries each, because
     * setupTabs reads all of them with one index.
     */
    private Class<?>[] tabFragmentClasses = new Class[]{
            IndexFragment.class,
            TeachersMainFragment.class,
            PracticeMainFragment.class,
            NewBookingCoursesFragment.class,
            PersonalityFragment.class
    };

    private int[] tabIconResIds = new int[]{
            R.drawable.skin_normal_bottom_tab_home_selector,
            R.drawable.skin_normal_bottom_tab_tutor_selector,
            R.drawable.skin_normal_bottom_tab_practice_selector,
            R.drawable.skin_normal_bottom_tab_booking_course_selector,
            R.drawable.skin_normal_bottom_tab_personality_selector,
    };

    private final String titleHome = "首页";
    private final String titleTutor = "辅导";
    private final String titlePractice = "练习";
    private final String titleCourse = "课程";
    private final String titleMine = "我的";

    /**
     * Titles also serve as tab tags, so getCurrentFragment finds the visible fragment by the
     * current tab's title.
     */
    private String[] tabTitles = new String[]{
            titleHome,
            titleTutor,
            titlePractice,
            titleCourse,
            titleMine
    };

    private LayoutInflater inflater;
    private UpdateManager startupHelper;
    private TabStateManager tabStateManager;
    private MessageItemStore popupQueue;
    /**
     * Holds the last tab index seen by tabReselectListener, which uses it to tell a reselect from
     * a switch.
     */
    private int currentTabIndex = 0;
    /**
     * The initial value matches no tab title, so getTabIndex falls to its default and the first
     * setupTabs selects position 0.
     */
    private String targetTabName = "搜题";
    /**
     * True from onSaveInstanceState until onResume or onRestoreInstanceState; the
     * CollectionChangedEvent handler checks it before rebuilding tabs.
     */
    private boolean stateSaved = false;

    private View.OnClickListener tabReselectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLog.logDebug("MainActivity", "current tab " + currentTabIndex);
            // A click on the tab that is already current asks its fragment to refresh; any click
            // then records the current index.
            if (currentTabIndex == tabHost.getCurrentTab()) {
                TabHostBaseFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.refreshOnTabClick();
                }
            }
            currentTabIndex = tabHost.getCurrentTab();
        }
    };

    /**
     * Returns a tab-widget position, not an array index. With the whiteboard shown it returns the
     * array index; without it, positions above 0 move down one. For example, titleCourse gives 3
     * with the whiteboard and 2 without. Unknown titles give 0.
     */
    public int getTabIndex(String tabTitle) {
        int res = 0;
        switch (tabTitle) {
            case titleHome:
                res = 0;
                break;
            case titleTutor:
                res = 1;
                break;
            case titlePractice:
                res = 2;
                break;
            case titleCourse:
                res = 3;
                break;

            case titleMine:
                res = 4;
                break;
            default:
                res = 0;
                break;
        }
        return AppStartupManager.getInstance().isWhiteboardShown() || res == 0 ? res : res - 1;
    }

    /**
     * This is the inverse of getTabIndex: without the whiteboard, position 2 reads tabTitles[3],
     * which is titleCourse. Callers must pass at most 3 while the whiteboard is hidden, because
     * tabTitles has five entries.
     */
    public String getTabTitle(int index) {
        if (AppStartupManager.getInstance().isWhiteboardShown() || index == 0) {
            return tabTitles[index];
        }
        return tabTitles[index + 1];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved pending activity with a target URL is started at once. Its record is cleared
        // unless it needs login and the user is not logged in; in that case it stays saved for the
        // RefreshEvent handler to launch later.
        ActivityPojo activityPojo = ActivityPrefs.load(this);
        if (!TextUtils.isEmpty(activityPojo.targetUrl)) {
            Bundle bundle = ActivityPrefs.toBundle(activityPojo);
            ActivityRouter.startTarget(this,
                    activityPojo.activityId,
                    bundle);
            if (!activityPojo.needLogin || LeshangxueApplication.getGlobalContext()
                    .getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                ActivityPrefs.clear(this);
            }
        }

        if (getIntent()
                .getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
            int id = getIntent()
                    .getIntExtra("NOTIFICATION_ID",
                            0);
            // The notification id picks the analytics page suffix: 3 gives user_callback, 4 gives
            // update_hint, and anything else gives default. The same two ids are deleted from the
            // notification table at the end of onCreate.
            String type = "default";
            if (id == 3) {
                type = "user_callback";
            } else if (id == 4) {
                type = "update_hint";
            }
            Analytics.startPageByName("enter_MainActivity_from_notification_" + type,
                    this);
        }
        // The tabs must exist before the TARGET_TAB extra is applied, because selectTabByName does
        // nothing while tabHost is null.
        initTabHost();
        tabStateManager = new TabStateManager();
        tabStateManager.initialize();
        startupHelper = new UpdateManager(this);
        popupQueue = new MessageItemStore();
        // Every creation of this screen writes false under FIRST_INSTALL in preferences.
        saveFirstInstallFlag(false);


        if (getIntent().hasExtra("TARGET_TAB")) {
            selectTabByName(getIntent().getStringExtra("TARGET_TAB"));
        }

        //检查用户回访状态并开启定时检查
        UserCallbackScheduler.getInstance()
                .scheduleAlarm();
        UserCallbackScheduler.getInstance()
                .resetCallbackCount();
        AppDatabaseHelper.getDefaultInstance()
                .deleteNotificationById(4);
        AppDatabaseHelper.getDefaultInstance()
                .deleteNotificationById(3);
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    /**
     * For either of the two channels ChannelChecker tests here, the default target becomes the
     * tutor title, which setupTabs then selects.
     */
    private void applyTabDefaults() {
        if (ChannelChecker.isXinghuoChannel() || ChannelChecker.isZhedaChannel())
            targetTabName = "辅导";
    }

    @Override
    protected void onStart() {
        super.onStart();
        UserInfo.getInstance()
                .checkInstallId(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
        startupHelper.checkUpdate();
        // The widget was disabled in onPause and is re-enabled here.
        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget()
                    .setEnabled(true);
            // The XOR is true when there are five tabs but no whiteboard, or fewer than five with
            // the whiteboard shown. For example, five tabs with the whiteboard hidden gives true ^
            // false, so setupTabs runs.
            if ((tabHost.getTabWidget()
                    .getTabCount() == TAB_COUNT) ^ AppStartupManager.getInstance()
                    .isWhiteboardShown()) {
                setupTabs();
            }
        }
        // When the message red point is visible but the database holds no unread received
        // messages, the point is flagged.
        if (RedPointRegistry.getInstance()
                .getPoint("LITTLE_POINT_MESSAGE")
                .isVisible()) {
            AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(getApplicationContext(),
                    getResources().getString(R.string.db_name),
                    UserInfo.getInstance().userID);
            if (dbHelper.countUnreadReceivedMessages() == 0) {
                RedPointRegistry.getInstance()
                        .getPoint("LITTLE_POINT_MESSAGE")
                        .setFlagged(true);
            }
        }
        refreshRedPoint();
        DeleteHintDialog.showDeleteHint(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // IndexFragment is told of the restart only when it is the visible tab.
        if (getCurrentFragment() instanceof IndexFragment) {
            ((IndexFragment) getCurrentFragment()).notifyRestart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the widget is disabled, the CollectionChangedEvent handler does not rebuild tabs,
        // because it requires an enabled widget.
        if (tabHost != null && tabHost.getTabWidget() != null) {
            tabHost.getTabWidget()
                    .setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static flag that the RefreshEvent handler raises.
        CustomizationFragment.needsReload = false;
        Analytics.stopSession();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(redPointReceiver);
        LeshangxueApplication.getGlobalContext()
                .releaseVodSdk();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stateSaved = false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_home;
    }

    /**
     * Must run before setupTabs, because it creates the inflater used by createTabIndicator and
     * attaches the tab host to the fragment manager and the realTabContent container.
     */
    private void initTabHost() {
        hideActionBar();
        inflater = LayoutInflater.from(this);
        tabHost = (ObtezoFragmentTabHost) findViewById(R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realTabContent);
        setupTabs();
    }

    /**
     * Builds the icon-and-text view for array entry index and registers both views with
     * SkinManager, the icon by its SRC drawable name and the text by its color selector name, so a
     * skin change can restyle them. If a skin is already loaded, the views are refreshed at once.
     * Any error in skin setup is printed, and the plain indicator is still returned.
     */
    private View createTabIndicator(int index) {
        View customItemView = inflater.inflate(R.layout.item_tab_content, null);
        ImageView iv = (ImageView) customItemView.findViewById(R.id.ivItemTabContent);
        TextView tv = (TextView) customItemView.findViewById(R.id.tvItemTabContent);
        iv.setImageResource(tabIconResIds[index]);
        tv.setText(tabTitles[index]);
        try {
            List<ViewSkin> views = SkinManager.getInstance()
                    .getViews(this);
            // SkinManager may hold no list for this activity yet; if so, a new list is registered
            // and then filled.
            if (views == null) {
                views = new ArrayList<>();
                SkinManager.getInstance()
                        .registerViews(this, views);
            }
            Map<SkinAttrType, SkinAttr> viewSkinAttrs = new HashMap<>();
            String resName = iv.getResources()
                    .getResourceEntryName(tabIconResIds[index]);
            viewSkinAttrs.put(SkinAttrType.SRC,
                    new SkinAttr(SkinAttrType.SRC,
                            resName));
            views.add(new ViewSkin(iv, viewSkinAttrs));

            Map<SkinAttrType, SkinAttr> tvSkinAttrs = new HashMap<>();
            String tvName = tv.getResources()
                    .getResourceEntryName(R.drawable.skin_normal_bottom_tab_text_color_selector);
            tvSkinAttrs.put(SkinAttrType.TEXT_COLOR,
                    new SkinAttr(SkinAttrType.TEXT_COLOR,
                            tvName));
            views.add(new ViewSkin(tv, tvSkinAttrs));
            if (SkinManager.getInstance()
                    .isLoaded()) {
                SkinManager.getInstance()
                        .refreshViews(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return customItemView;
    }

    /**
     * Rebuilds every tab from scratch, then reselects the tab named by targetTabName.
     */
    private void setupTabs() {
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();
        boolean whiteboardShown = AppStartupManager.getInstance()
                .isWhiteboardShown();
        // The loop advances i itself. Without the whiteboard, i goes 0, 2, 3, 4, giving four tabs
        // at widget positions 0 to 3; with it, i goes 0 to 4 for five tabs. Each tab view gets a
        // transparent background and a TabClickListener holding its widget position.
        for (int i = 0; i < TAB_COUNT; ) {
            try {
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitles[i])
                        .setIndicator(createTabIndicator(i));
                tabHost.addTab(tabSpec, tabFragmentClasses[i], null);
                View tabView = tabHost.getTabWidget()
                        .getChildAt(!whiteboardShown && i >= 1 ? i - 1 : i);
                tabView.setBackgroundColor(Color.TRANSPARENT);
                tabView.setOnClickListener(
                        new TabClickListener(!whiteboardShown &&
                                i >= 1 ? i - 1 : i));
                // without the whiteboard the tutor tab is skipped
                i += !whiteboardShown && i == 0 ? 2 : 1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                break;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tabHost.getTabWidget()
                    .setDividerDrawable(null);
        // Reselects by the remembered title, resolved through getTabIndex, so a rebuild returns to
        // the same page when that title still has a tab.
        tabHost.setCurrentTab(getTabIndex(targetTabName));
    }

    @Subscribe
    public void onEvent(CollectionChangedEvent event) {
        // Tabs are rebuilt only while state is unsaved and the widget is enabled, which excludes
        // the span from onPause to onResume.
        if (tabHost != null && !stateSaved &&
                tabHost.getTabWidget() != null && tabHost.getTabWidget()
                .isEnabled()) {
            setupTabs();
            refreshRedPoint();
        }
    }

    @Override
    @Subscribe
    public void onEvent(RefreshEvent refreshEvent) {
        // A pending activity that needs login is launched and cleared here.
        ActivityPojo activityPojo = ActivityPrefs.load(this);
        if (!TextUtils.isEmpty(activityPojo.targetUrl) && activityPojo.needLogin) {
            Bundle bundle = ActivityPrefs.toBundle(activityPojo);
            ActivityRouter.startTarget(this,
                    activityPojo.activityId,
                    bundle);
            ActivityPrefs.clear(this);
        }
        if (tabHost != null) {
            // Both static flags are raised for fragments that are not on screen; if one of them is
            // visible, it reloads now and lowers its own flag.
            IndexFragment.needsReload = true;
            CustomizationFragment.needsReload = true;
            if (getCurrentFragment() instanceof PersonalityFragment) {
                StatisticsReporter.log("main_tab_me_click");
                ((PersonalityFragment) getCurrentFragment()).resumePendingNavigation();
            } else if (getCurrentFragment() instanceof TeachersMainFragment) {
                // The TeachersMainFragment static flag is consumed: one refresh is scheduled and
                // the flag is reset.
                if (TeachersMainFragment.loadingGrades) {
                    ((TeachersMainFragment) getCurrentFragment()).scheduleRefresh();
                    TeachersMainFragment.loadingGrades = false;
                }
            } else if (getCurrentFragment() instanceof IndexFragment) {
                IndexFragment.needsReload = false;
                ((IndexFragment) getCurrentFragment()).reloadPage();
            } else if (getCurrentFragment() instanceof CustomizationFragment) {
                CustomizationFragment.needsReload = false;
                ((CustomizationFragment) getCurrentFragment()).reloadContent();
            }
            // The live fragment is looked up by its own tag, whichever tab is visible, and retried
            // whenever it exists.
            Fragment liveFragment = getSupportFragmentManager().findFragmentByTag("直播");
            if (liveFragment != null) {
                ((LiveMainFragment) liveFragment).retryLoad();
            }
        }
    }

    @Subscribe
    public void onEvent(PersonalityRefreshEvent event) {
        if (tabHost != null && getCurrentFragment() instanceof PersonalityFragment) {
            ((PersonalityFragment) getCurrentFragment()).needReload = true;
            ((PersonalityFragment) getCurrentFragment()).reloadPersonalityList();
        }
    }

    /**
     * index is a widget position, as returned by getTabIndex; if there is no child view at that
     * position, nothing changes.
     */
    public void setTabRedPoint(int index, boolean show, String content) {
        View view = tabHost.getTabWidget()
                .getChildTabViewAt(index);
        ImageView iv;
        if (view != null) {
            iv = (ImageView) view.findViewById(R.id.tab_content_redpoint);
            iv.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void saveFirstInstallFlag(boolean firstInstall) {
        AppPreferences.getInstance()
                .putBoolean("FIRST_INSTALL", firstInstall)
                .applyChanges();
    }

    /**
     * Errors from the location request are logged at verbose level and not rethrown.
     */
    private void startLocationService() {
        try {
            LocationHelper.getInstance()
                    .requestLocation();
        } catch (Exception e) {
            AppLog.logVerbose(TAG,
                    "StaringBaiduLocationService, error: " + e.toString());
        }
    }

    private void refreshRedPoint() {
    }

    private void registerRedPointReceiver() {
        // Listens through the local broadcast manager for the red-point action and the new-message
        // action; onDestroy unregisters the receiver.
        IntentFilter broadcastFilter = new IntentFilter("com.obtezo.zuoyeshenqi.afanti.utils.redpoint");
        broadcastFilter.addAction("MESSAGEUTIL_HAS_NEW_MESSAGE");
        redPointReceiver = new MainRedPointReceiver();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(redPointReceiver, broadcastFilter);
    }

    class MainRedPointReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshRedPoint();
            if (getCurrentFragment() instanceof PersonalityFragment) {
                ((PersonalityFragment) getCurrentFragment()).onDataRefreshed();
            }
        }
    }

    /**
     * Returns null until onCreate has created the tab state manager.
     */
    public MainPageInfo getMainPageInfo() {
        return tabStateManager == null ? null : tabStateManager.getPageInfo();
    }

    /**
     * Tabs are tagged by title, and the fragment manager keeps each tab's fragment under that tag.
     * This returns null until the current tab's fragment has been added.
     */
    private TabHostBaseFragment getCurrentFragment() {
        return (TabHostBaseFragment) getSupportFragmentManager().findFragmentByTag(
                tabHost.getCurrentTabTag());
    }

    /**
     * -1 is treated as position 0. The title is recorded only when the tab actually changes, so
     * setupTabs restores this selection after a rebuild.
     */
    public void selectTab(int index) {
        if (index == -1) {
            index = 0;
        }
        if (tabHost.getCurrentTab() != index) {
            tabHost.setCurrentTab(index);
            targetTabName = getTabTitle(index);
        }
    }

    /**
     * Unlike selectTab, this sets the tab and records the name even when the tab is already
     * current.
     */
    public void selectTabByName(String name) {
        if (tabHost != null) {
            tabHost.setCurrentTab(getTabIndex(name));
            targetTabName = name;
        }
    }

    class TabClickListener implements View.OnClickListener {

        /**
         * Holds the widget position of this tab, not its array index.
         */
        int tabIndex = 0;

        public TabClickListener(int index) {
            tabIndex = index;
        }

        @Override
        public void onClick(View v) {
            AppLog.logDebug("MainActivity", "current tab " + currentTabIndex);
            // Clicking the current tab refreshes its fragment. Otherwise the tab is selected, and
            // the mine tab (position 4 with the whiteboard, 3 without) also refreshes its tutor
            // info.
            if (tabHost.getCurrentTab() == tabIndex) {
                TabHostBaseFragment targetFragment = getCurrentFragment();
                if (targetFragment != null) {
                    targetFragment.refreshOnTabClick();
                }
            } else {
                selectTab(tabIndex);
                if (tabIndex == getTabIndex(titleMine)) {
                    TabHostBaseFragment targetFragment = getCurrentFragment();
                    if (targetFragment != null && targetFragment instanceof PersonalityFragment) {
                        ((PersonalityFragment) targetFragment).refreshTutorInfo();
                    }
                }
            }
            // The mine-tab click event is logged on both paths.
            if (tabIndex == getTabIndex(titleMine)) {
                StatisticsReporter.log("main_tab_me_click");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TabHostBaseFragment fragment = getCurrentFragment();
        // The visible fragment gets the key first; the activity's default handling runs only if
        // the fragment does not consume it.
        return fragment != null && fragment.onKeyEvent(keyCode, event) ? true : super.onKeyDown(
                keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1000 only raises the static grade-sync flag of TeachersMainFragment.
            case 1000:
                TeachersMainFragment.pendingGradeSync = true;
                break;

        }
    }

    /**
     * Each queued message is shown once: it is removed after display, so a second call with the
     * same id finds nothing.
     */
    public void showPopup(int messageId) {
        MessageSystem item = popupQueue.getItem(messageId);
        if (item != null) {
            PopupMessageDialog dialog = new PopupMessageDialog(this);
            dialog.bindMessage(item);
            dialog.show();
            popupQueue.removeItem(messageId);
        }
    }

    public void initPlugins(Context context) {
        DuoMengUtil.initAndSetUserId(context);
    }
}
