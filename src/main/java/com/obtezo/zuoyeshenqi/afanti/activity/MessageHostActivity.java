/*
 * Shows messages in a single MessageHeaderFragment placed in the realContent container, with the
 * same mark-all-read and delete-all menu as the tabbed message screen. onCreate first adds a small
 * anchor view at the container's top right for the menu, then clears notifications through
 * MessageUtil, installs the fragment and registers a local receiver for
 * "MESSAGEUTIL_HAS_NEW_MESSAGE". New-message broadcasts and finished background tasks both end in
 * refreshFragment, which refreshes the header counts and then notifies the list. The
 * LITTLE_POINT_MESSAGE flag is set when a broadcast arrives and when the screen is destroyed.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import unnamed.DialogBuilder;
import unnamed.RedPointRegistry;
import unnamed.LoadingPageDao;
import unnamed.Logger;
import unnamed.MenuPopup;
import unnamed.MessageListFragment;
import unnamed.MessageUtil;
import unnamed.ToastUtil;

/**
 * Filename:    MessageHostActivity
 * Description: 消息列表页，以单个Fragment展示
 */
public class MessageHostActivity extends BackActionBarActivity {
    /**
     * Assigned in onCreate; the null checks elsewhere skip fragment work while it is unset.
     */
    private MessageListFragment.MessageHeaderFragment messageFragment;
    private NewMessageReceiver newMessageReceiver;
    /**
     * Used only as the anchor for the filter dropdown; it shows no text.
     */
    private TextView badgeView;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("消息");
        setActionBarRightResId(R.drawable.message_more);

        addBadgeView(); // 先添加定位view，消息筛选菜单以此为锚点

        MessageUtil.clearNotifications(this);

        messageFragment = new MessageListFragment.MessageHeaderFragment();
        // commitAllowingStateLoss lets the transaction go through even after state has been saved,
        // at the cost that the change may be missing after a restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.realContent, messageFragment).commitAllowingStateLoss();

        registerMessageReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips unregistering when onCreate did not reach registerMessageReceiver.
        if (newMessageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        }
        RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(true);
    }

    /**
     * 右上角的定位view，用于显示筛选菜单
     */
    @SuppressLint("RtlHardcoded")
    private void addBadgeView() {
        badgeView = new TextView(this);

        // A 1 dp by 2 dp view, 4 dp in from the right edge, so the popup drops down from just
        // under the container's top-right corner.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ObtezoUtils.dpToPx(1), ObtezoUtils.dpToPx(2));
        lp.rightMargin = ObtezoUtils.dpToPx(4);
        lp.gravity = Gravity.RIGHT;
        badgeView.setLayoutParams(lp);

        View view = findViewById(R.id.realContent);
        // Added only when the container is a FrameLayout, since the layout params built above are
        // FrameLayout params.
        if (view instanceof FrameLayout) {
            FrameLayout.class.cast(view).addView(badgeView);
        }
    }

    @Override
    protected void onActionBarRightItemClick() {
        showFilterMenu(badgeView);
    }

    /**
     * 显示筛选列表
     *
     * @param targetView 对应筛选view
     */
    private void showFilterMenu(View targetView) {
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
                    // Delete is offered while any message, read or not, is left to delete.
                    if (LoadingPageDao.getDefaultInstance().countReceivedMessages() == 0) {
                        ToastUtil.showLong("暂无消息");
                        return;
                    }
                    confirmAction("将消息全部删除", 2);
                }
            }
        });
        // With no anchor the menu is built but not shown.
        if (targetView != null) {
            menuModel.showAsDropDown(targetView);
        }
    }

    public void confirmAction(String actionTitle, final int action) {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle("  " + actionTitle + "，包括：");
        // The categories listed in this confirmation differ from those of the tabbed message
        // screen.
        builder.setMessage("答题提醒、龙宝评论、新粉丝提醒");
        AlertDialog confirmDialog = builder.createDialog();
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
                // The action code (1 = mark read, 2 = delete) goes to the task and comes back in
                // handleResult to choose the UI update.
                new MarkMessagesTask().execute(action);
            }
        });
    }

    public void markAllRead() {
        // Runs in MarkMessagesTask.doInBackground, off the UI thread.
        LoadingPageDao.getInstance(getApplicationContext(), "video_storage", UserInfo.getInstance().userID).markAllMessagesRead();
    }

    public void deleteAll() {
        LoadingPageDao.getInstance(getApplicationContext(), "video_storage", UserInfo.getInstance().userID).markAllMessagesDeleted();
    }

    /**
     * Refreshes the header counts before redrawing the list; before the fragment exists it does
     * nothing.
     */
    private void refreshFragment() {
        if (messageFragment != null) {
            messageFragment.refreshHeaderCounts();
            messageFragment.notifyListChanged();
        }
    }

    private void registerMessageReceiver() {
        IntentFilter filter = new IntentFilter("MESSAGEUTIL_HAS_NEW_MESSAGE");
        newMessageReceiver = new NewMessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver, filter);
    }

    class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("MessageActivity", "has new message");

            // A new-message broadcast updates the counts and the list in place.
            refreshFragment();

            RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(true);
        }
    }

    /**
     * 对消息进行已读或删除的异步任务
     */
    class MarkMessagesTask extends AsyncTask<Integer, Integer, Integer> {
        private MarkMessagesTask() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // params[0] is the code from confirmAction; any other value does nothing and is
            // returned unchanged.
            int action = params[0];
            if (action == 1) {
                MessageHostActivity.this.markAllRead();
            } else if (action == 2) {
                MessageHostActivity.this.deleteAll();
            }
            return action;
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            // Closes the progress dialog that onPreExecute opened.
            MessageHostActivity.this.dismissProgress();

            // Code 1 refreshes the fragment's items and code 2 clears them; refreshFragment then
            // runs for every code.
            if (messageFragment != null) {
                if (result == 1) {
                    messageFragment.refreshItems();
                } else if (result == 2) {
                    messageFragment.clearItems();
                }
            }
            refreshFragment();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work starts.
            MessageHostActivity.this.showProgressDialog("处理中...");
        }
    }
}
