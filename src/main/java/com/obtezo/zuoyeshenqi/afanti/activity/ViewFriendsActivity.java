package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.fragment.ViewFriendsFragment;
import com.obtezo.zuoyeshenqi.afanti.view.PagerSlidingTabStrip;

/**
 * 查看关注与粉丝
 */
public class ViewFriendsActivity extends BackActionBarActivity{
    PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private User user;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActionBarAsBack("好友");
        // From a notification, the page opens on the fans tab.
        boolean isFromNotification = getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false);
        user = getIntent().getParcelableExtra("USER");
		
		viewPager = (ViewPager) findViewById(R.id.pagerViewFriends);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.viewFriendTab);
		viewPager.setAdapter(new FriendsPagerAdapter(getSupportFragmentManager()));
		// The tab strip forwards page changes. The title names the user's following on page 0 and
		// fans otherwise. Without a USER extra, the title stays "好友".
		tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
		    @Override
		    public void onPageSelected(int position) {
		        if (user != null) {
		            if (position == 0) {
		                setActionBarAsBack(user.getUserName() + "的关注");
		            }
		            else {
		                setActionBarAsBack(user.getUserName() + "的粉丝");
		            }
		        }
		    }
		});
		tabStrip.setViewPager(viewPager);
        // Index 1 is the fans page, matching titles and getItem.
        if (isFromNotification) {
            if (user != null) {
                setActionBarAsBack(user.getUserName() + "的粉丝");
            }
            viewPager.setCurrentItem(1);
        }
		if (user != null && !isFromNotification) {
		    setActionBarAsBack(user.getUserName() + "的关注");
		}
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_view_friends;
	}
	
	public User getViewedUser() {
	    return user;
	}
	
	class FriendsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order must match getItem: 0 is following, 1 is fans. getCount fixes the size at 2.
         */
        String[] titles = new String[]{"关注", "粉丝"};
        
        public FriendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
        
        /**
         * Called only when the pager has no fragment for the position yet. The mode must be set
         * before the fragment is returned.
         */
        @Override
        public Fragment getItem(int position) {
            ViewFriendsFragment viewFriendsFragment = new ViewFriendsFragment();
            if (position == 0) {
                viewFriendsFragment.setMode(ViewFriendsFragment.Mode.LIKE);
            }
            else if (position == 1) {
                viewFriendsFragment.setMode(ViewFriendsFragment.Mode.FUNS);
            }
            return viewFriendsFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    };
}
