/*
 * Opens the feed-message list. On creation it marks notice messages of types 13 and 14 as read,
 * places a MessageFeedsFragment in the realContent container and deletes the stored notification
 * with id 9.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;

import com.obtezo.toptutor.R;

import unnamed.LoadingPageDao;
import unnamed.MessageListFragment;
import unnamed.MessageUtil;

public class FeedsMessageActivity extends BackActionBarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getResources().getString(R.string.message_feeds_title));
        shouldInputMethodUp();
        MessageUtil.getInstance().markReadByType(MessageUtil.getInstance().getNoticeMessages(), 13);
        MessageUtil.getInstance().markReadByType(MessageUtil.getInstance().getNoticeMessages(), 14);
        MessageListFragment.MessageFeedsFragment fragment = new MessageListFragment.MessageFeedsFragment();
        // commitAllowingStateLoss lets the transaction proceed even after the activity state has
        // been saved; the change is then not kept in that saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.realContent,fragment).commitAllowingStateLoss();
        LoadingPageDao.getDefaultInstance().deleteNotificationById(9);
    }
}
