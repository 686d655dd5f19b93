/*
 * Shows received messages on three tabbed list pages ("回答我的", "追问我的", "系统消息") in a ViewPager, with
 * a tab strip that takes each tab's title and badge number from the adapter's tabData maps. On
 * create it clears every status-bar notification and stored notification record, logs an event
 * when opened from a notification, builds the pager, picks the first tab and registers a local
 * broadcast receiver. Resuming, any activity result and the "MESSAGEUTIL_HAS_NEW_MESSAGE"
 * broadcast all lead to refreshCounts, which rewrites the per-tab unread badges and reloads every
 * page. The action-bar menu offers mark-all-read and delete-all; each is checked against a count,
 * confirmed in a dialog and then run on a background AsyncTask that updates the pages when it
 * finishes. The back key, the back button and the title click all leave through exitToMain.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.DialogBuilder;
import unnamed.EventTracker;
import unnamed.LoadingPageDao;
import unnamed.Logger;
import unnamed.MenuPopup;
import unnamed.MessageItem;
import unnamed.MessageListFragment;
import unnamed.MessageUtil;
import unnamed.RedPointRegistry;
import unnamed.PushHelper;
import unnamed.ToastUtil;

/**
 * Filename:    MessageActivity
 * Description: 消息，包含“回答我的”、“追问我的”、“系统消息”多个标签分页
 */
public class MessageActivity extends BackActionBarActivity {

    private static final int REQUEST_CODE_MESSAGE = 0x6790;
    /**
     * Number of pages. It sizes the fragment array, the offscreen limit and every per-tab loop, so
     * it must stay equal to the three fragments and three tabData maps built in
     * MessagePagerAdapter.
     */
    private static final int TAB_COUNT = 3;
    /**
     * Draws tabs from the adapter's getTabInfo; a changed badge count only shows after refreshTabs
     * is called.
     */
    PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private MessagePagerAdapter pagerAdapter;
    private MessageUtil helper;
    private NewMessageReceiver newMessageReceiver;
    private PopupWindow popupWindow;
    private ArrayList<Integer> pendingIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("消息");
        setActionBarRightResId(R.drawable.message_more);
        // Every notification this app has posted is cleared on entry, whichever tab it belongs to.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.cancelAll();
        } catch (Throwable e) {
            // 忽略取消通知时的异常
        }

        // 进入来源统计
        if (getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
            // A missing extra gives id 0. Ids of 100 or more are tagged "post" and all lower ids
            // "default", so id 105 logs enter_MessageActivity_from_notification_post and id 3 logs
            // ..._default.
            int notificationId = getIntent().getIntExtra("NOTIFICATION_ID", 0);
            String source = "default";
            if (notificationId >= 100) {
                source = "post";
            }
            // The record for this one notification is removed first; all stored notification
            // records are then removed below, whatever the entry path.
            LoadingPageDao.getDefaultInstance().deleteNotificationById(notificationId);
            EventTracker.trackEvent("enter_MessageActivity_from_notification_" + source, this);
        }

        LoadingPageDao.getDefaultInstance().deleteAllNotifications();

        // Order matters: initViewPager finds the views, setupPager creates pagerAdapter and binds
        // the strip, and selectInitialTab reads pagerAdapter.pages, which would be null if it ran
        // earlier.
        initViewPager();
        setupPager();
        selectInitialTab();

        // Registered after the pager exists, because the receiver calls refreshCounts, which
        // dereferences pagerAdapter.
        registerMessageReceiver();

        PushHelper.init(MessageActivity.this);
    }

    @Override
    protected void onActionBarRightItemClick() {
        // The filter menu drops down from the view with id tv_message_square_filter.
        TextView rightView = (TextView) findViewById(R.id.tv_message_square_filter);
        showFilterMenu(rightView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Badge counts and lists are recomputed each time the screen comes back to the foreground,
        // which also corrects the partial counts left by selectInitialTab.
        refreshCounts();

        // Sets the flag on the registry's LITTLE_POINT_MESSAGE point, as onDestroy and the
        // new-message receiver also do.
        RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Tabs are re-rendered on every focus change so they show the latest num values in
        // tabData.
        tabStrip.refreshTabs();
    }

    /**
     * Opens MainActivity if this is the task root, then finishes
     */
    public void exitToMain() {
        // When this is the only activity in its task, for example when it was started straight
        // from a notification, MainActivity is started first so that finishing does not leave the
        // task empty.
        if (isTaskRoot()) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key's ACTION_DOWN is consumed and sent to exitToMain; every other key goes
        // to the default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            exitToMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActionBarBackClick() {
        exitToMain();
    }

    @Override
    protected void onActionBarTitleClick() {
        exitToMain();
    }

    /**
     * 显示筛选列表
     *
     * @param targetView 对应筛选view
     */
    private void showFilterMenu(View targetView) {
        // The listener below selects by position, so the order matters: index 0 is mark-all-read
        // and index 1 is delete-all.
        ArrayList<MenuPopup.MenuItem2> filters = new ArrayList<>();
        MenuPopup.MenuItem2 filterReadAll = new MenuPopup.MenuItem2();
        filterReadAll.setId(R.drawable.message_all_read);
        filterReadAll.setLabel("全部已读");
        filters.add(filterReadAll);

        MenuPopup.MenuItem2 filterDeleteAll = new MenuPopup.MenuItem2();
        filterDeleteAll.setId(R.drawable.message_all_delete);
        filterDeleteAll.setLabel("全部删除");
        filters.add(filterDeleteAll);

        MenuPopup menuModel = new MenuPopup(this);
        menuModel.setItems(filters);
        menuModel.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, MenuPopup.MenuItem2 menuEntry) {
                if (position == 0) {
                    // The mark-read check asks the database for unread received messages; with
                    // zero it shows a toast and opens no dialog.
                    LoadingPageDao dao = LoadingPageDao.getInstance(getApplicationContext(), getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId());
                    int count = dao.countUnreadReceivedMessages();
                    if (count == 0) {
                        ToastUtil.showLong("暂无未读消息");
                        return;
                    }
                    confirmAction("将消息全部标为已读", 1);
                } else if (position == 1) {
                    // allRead is true only when every page currently holds zero list items, so
                    // delete is checked against the loaded lists rather than the database.
                    if (pagerAdapter.allRead()) {
                        ToastUtil.showLong("暂无消息");
                        return;
                    }
                    confirmAction("将消息全部删除", 2);
                }
            }
        });
        menuModel.showAsDropDown(targetView);
    }

    public void markAllRead() {
        // Called from MarkMessagesTask.doInBackground, so this DAO write runs off the UI thread.
        LoadingPageDao.getInstance(getApplicationContext(), "video_storage", UserInfo.getInstance().userID).markAllMessagesRead();
    }

    public void deleteAll() {
        LoadingPageDao.getInstance(getApplicationContext(), "video_storage", UserInfo.getInstance().userID).markAllMessagesDeleted();
    }

    /**
     * The action code (1 = mark read, 2 = delete) is passed unchanged to MarkMessagesTask, which
     * returns it so the UI update after the task can choose the matching branch.
     */
    public void confirmAction(String actionTitle, final int action) {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle("  " + actionTitle + "，包括：");
        builder.setMessage("回答我的、追问我的、系统消息");
        AlertDialog confirmDialog = builder.createDialog();
        // Touching outside does not close the dialog; only its two buttons do.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.show();
        builder.setNegativeButton("取消", new DialogBuilder.DialogClickListener() {
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogBuilder.DialogClickListener() {
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                // The DAO work runs in the background; onPreExecute shows the progress dialog
                // first.
                new MarkMessagesTask().execute(action);
            }
        });
    }

    private void registerMessageReceiver() {
        // Uses the same action string as MessageHostActivity, so one broadcast updates whichever
        // message screen is open; the receiver lives from onCreate to onDestroy.
        IntentFilter filter = new IntentFilter("MESSAGEUTIL_HAS_NEW_MESSAGE");
        newMessageReceiver = new NewMessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it LocalBroadcastManager would keep a
        // reference to this finished activity and keep calling refreshCounts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_message;
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.pagerMessage);
        // A limit of TAB_COUNT keeps all three fragments attached while swiping, so reloadAll and
        // refreshCounts can update pages that are off screen.
        viewPager.setOffscreenPageLimit(TAB_COUNT);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.messageTab);
    }

    /**
     * 从通知进入时显示第三个tab，否则显示第一个有未读消息的tab
     */
    private void selectInitialTab() {
        // -1 means no tab has been chosen yet.
        int selectPageIndex = -1;
        if (getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
            // Index 2 is the system-message tab.
            selectPageIndex = 2;
        }

        if (selectPageIndex == -1) {
            // 找第一个有未读消息的页
            int[] unreads = new int[TAB_COUNT];
            // Scans the tabs in order and writes each unread count into tabData, but stops at the
            // first non-zero one. With unread counts {0, 3, 5}, tab 0 gets 0, tab 1 gets 3 and is
            // selected, and tab 2 keeps 0 until refreshCounts runs on resume. When entering from a
            // notification the scan is skipped and every badge stays 0 until then.
            for (int i = 0; i < TAB_COUNT; i++) {
                unreads[i] = pagerAdapter.pages[i].getUnreadCount();
                pagerAdapter.setCount(i, unreads[i]);
                if (unreads[i] > 0) {
                    selectPageIndex = i;
                    break;
                }
            }
        }
        tabStrip.refreshTabs();
        // No unread messages on any tab selects the first tab.
        if (selectPageIndex == -1) {
            selectPageIndex = 0;
        }
        viewPager.setCurrentItem(selectPageIndex);
    }

    /**
     * For each tab it stores the page's unread count as the badge and passes the page an empty
     * list; it then redraws the tabs once and notifies every page that its list changed.
     */
    public void refreshCounts() {
        for (int i = 0; i < TAB_COUNT; i++) {
            pagerAdapter.setCount(i, pagerAdapter.pages[i].getUnreadCount());
            pagerAdapter.pages[i].insertNewItems(this, new ArrayList<MessageItem>());
        }
        tabStrip.refreshTabs();
        pagerAdapter.reloadAll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("MessageActivity", "on activity result: arg0:" + requestCode + ",arg1:" + resultCode);
        // Any returning child activity triggers a recount, whatever its request or result code.
        refreshCounts();
    }

    private void setupPager() {
        // The adapter creates all three fragments at construction, so pages[] is filled before the
        // pager asks for items.
        pagerAdapter = new MessagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
    }

    /**
     * Serves a fixed set of fragment instances from pages[] and tab title and badge maps from
     * tabData; index i of each array belongs to the same tab.
     */
    class MessagePagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.TabInfoProvider {
        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
            // The fragment order must match the title order in buildTabData, because the tab strip
            // pairs them by index.
            pages[0] = new MessageListFragment.QuestionMessageFragment();
            pages[1] = new MessageListFragment.AnswerMessageFragment();
            pages[2] = new MessageListFragment.SystemMessageFragment();
            buildTabData();
        }

        ArrayList<Map<String, Object>> tabData;
        /**
         * Field initializers run before the rest of the constructor body, so this array already
         * exists when the constructor fills it.
         */
        MessageListFragment[] pages = new MessageListFragment[TAB_COUNT];

        public void buildTabData() {
            // Each tab map holds a "title" and a "num" badge count starting at 0; setCount later
            // overwrites num in place.
            tabData = new ArrayList<Map<String, Object>>();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("title", "回答我的");
            params.put("num", 0);
            tabData.add(params);

            params = new HashMap<String, Object>();
            params.put("title", "追问我的");
            params.put("num", 0);
            tabData.add(params);

            params = new HashMap<String, Object>();
            params.put("title", "系统消息");
            params.put("num", 0);
            tabData.add(params);
        }

        public void reloadAll() {
            for (int i = 0; i < pages.length; i++) {
                pages[i].notifyListChanged();
            }
        }

        @Override
        public Fragment getItem(int position) {
            Logger.logDebug("MessageActivity", "getItem:" + position);
            // Positions outside 0 to TAB_COUNT - 1 are logged and give null.
            if (position >= 0 && position <= TAB_COUNT - 1) {
                return pages[position];
            }
            Logger.logVerbose("MessageActivity", "imporsible:" + position);
            return null;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        public void clearAllItems() {
            for (int i = 0; i < pages.length; i++) {
                pages[i].clearItems();
            }
        }

        public void refreshAllItems() {
            for (int i = 0; i < pages.length; i++) {
                pages[i].refreshItems();
            }
        }

        /**
         * The &= goes through every page without stopping early. Item counts {0, 2, 0} give false,
         * and only all zeros give true.
         */
        public boolean allRead() {
            boolean result = true;
            for (int i = 0; i < pages.length; i++) {
                result &= (pages[i].getItemCount() == 0);
            }
            return result;
        }

        public void setCount(int pos, int count) {
            // The change shows only after tabStrip.refreshTabs redraws the tabs.
            tabData.get(pos).put("num", count);
        }

        @Override
        public Map getTabInfo(int position) {
            // Returns the same map that setCount changes, so the strip reads current values when
            // it redraws.
            return tabData.get(position);
        }
    }

    class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("MessageActivity", "has new message");

            // A new-message broadcast refreshes the badges and reloads every page.
            MessageActivity.this.refreshCounts();

            RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(true);
        }
    }

    /**
     * 对消息进行已读或删除的异步任务
     */
    class MarkMessagesTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            // params[0] is the action code from confirmAction; any code other than 1 or 2 touches
            // nothing and is returned unchanged.
            int action = params[0];
            if (action == 1) {
                MessageActivity.this.markAllRead();
            } else if (action == 2) {
                MessageActivity.this.deleteAll();
            }
            return action;
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            // Closes the progress dialog opened in onPreExecute before the lists change.
            MessageActivity.this.dismissProgress();
            // Code 1 has every page refresh its items and code 2 has every page clear its items;
            // refreshCounts then recomputes the badges in both cases.
            if (result == 1) {
                MessageActivity.this.pagerAdapter.refreshAllItems();
            } else if (result == 2) {
                MessageActivity.this.pagerAdapter.clearAllItems();
            }
            MessageActivity.this.refreshCounts();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts.
            MessageActivity.this.showProgressDialog("处理中...");
        }
    }
}
