/*
 * Shows one user's posts in a ViewPager whose pages are ViewPostsOfACertainUserFragment instances
 * built by PostsPagerAdapter. When FROM is "teacher_info" or OFFICIAL_POST is true there is one
 * page and the tab strip is hidden. Otherwise there are two tabs, asked and answered, and
 * switching tabs retitles the action bar. In both cases a broadcast receiver listens for
 * ANSWER_GOT_ACTION and forwards each solved post to the listeners that fragments register through
 * addPostStatusListener. The receiver is removed in onDestroy.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.fragment.ViewPostsOfACertainUserFragment;
import com.obtezo.zuoyeshenqi.afanti.view.PagerSlidingTabStrip;

import java.util.ArrayList;

import unnamed.AppLog;

public class ViewPostsOfACertainUserActivity extends BackActionBarActivity {

    private User user;
    private ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;

    /**
     * Read once in onCreate and also consulted by the adapter's getItem and getCount, so it
     * decides both page count and page type.
     */
    private boolean official = false;
    /**
     * Set only for official posts and stays 0 otherwise; fragments read it through getHeaderColor.
     */
    private int headerColor;

    private static final String ANSWER_GOT_ACTION = "com.obtezo.zuoyeshenqi.afanti.ANSWER_GOT";
    private AnswerGotReceiver answerGotReceiver;
    /**
     * Overwritten by the FROM extra, which may be null; TextUtils.equals treats null as unequal to
     * "teacher_info", so a missing extra falls into the two-tab branch.
     */
    private String from = "";
    private ArrayList<ViewPostsOfACertainUserFragment.PostSolvedListener>
            postStatusListeners;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default title, replaced below in the single-page branch by either the official or the
        // statistics title.
        setActionBarAsBack("TA的动态");

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.viewPostTab);
        user = getIntent().getParcelableExtra("USER");
        from = getIntent().getStringExtra("FROM");
        official=getIntent().getBooleanExtra("OFFICIAL_POST",false);
        // Single-page case: teacher_info shows only answered posts, official shows one compact
        // list.
        if (TextUtils.equals(from, "teacher_info") || official) {
            if (official) {
                headerColor = 1184404;
                setActionBarAsBack("官方公告");
            }
            tabStrip.setVisibility(View.GONE);
            // Created in both branches before the adapter is set, because notifyPostStatusChanged
            // throws while this list is null.
            postStatusListeners =
                    new ArrayList<>();
            viewPager = (ViewPager) findViewById(R.id.pagerViewPostsOfACertainUser);
            PostsPagerAdapter adapter = new PostsPagerAdapter(getSupportFragmentManager());
            // Only this branch passes the source to the adapter; in the two-tab branch fromType
            // stays "" and getItem falls through to the position switch.
            adapter.setFromType(from);
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                }
            });
            if (!official) {
                setActionBarAsBack("答疑统计");
            }
            registerAnswerReceiver();
        } else {
            postStatusListeners =
                    new ArrayList<>();
            viewPager = (ViewPager) findViewById(R.id.pagerViewPostsOfACertainUser);
            viewPager.setAdapter(new PostsPagerAdapter(getSupportFragmentManager()));
            // Binding the strip to the pager lets its page listener below receive the tab changes.
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {

                    // User can be null when the caller sent only user_id, in which case the title
                    // is left as it is.
                    if (user != null) {
                        // Position 0 is the asked list and 1 the answered list, matching getItem.
                        if (position == 0) {
                            setActionBarAsBack(user.getUserName() + "问的题");
                        } else {
                            setActionBarAsBack(user.getUserName() + "回答的题");
                        }
                    }
                }
            });
            registerAnswerReceiver();
        }
    }

    public User getGivenUser() {
        return this.user;
    }

    /** The user whose posts are shown when no USER came in (extra user_id). */
    public int getGivenUserId() {
        // Returns 0 when the extra is absent.
        return getIntent().getIntExtra("user_id", 0);
    }

    public int getHeaderColor() {
        return this.headerColor;
    }


    /**
     * Called once from each onCreate branch, so one receiver instance is registered per activity.
     */
    private void registerAnswerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ANSWER_GOT_ACTION);
        answerGotReceiver = new AnswerGotReceiver();
        registerReceiver(answerGotReceiver, filter);
    }


    /**
     * Listeners are never removed here; adding the same listener twice makes it be notified twice.
     */
    public void addPostStatusListener(ViewPostsOfACertainUserFragment.PostSolvedListener listener) {
        postStatusListeners.add(listener);
    }

    private void notifyPostStatusChanged(Post post) {
        if (postStatusListeners == null) {
            throw new IllegalStateException("onPostStatusChangeListeners should be initiallized.");
        }

        // Listeners are called in the order they were added, on the thread that delivered the
        // broadcast.
        for (ViewPostsOfACertainUserFragment.PostSolvedListener listener : postStatusListeners) {
            listener.notifyPostStatusChanged(post);
        }
    }

    class PostsPagerAdapter extends FragmentPagerAdapter {

        private String fromType = "";

        public PostsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        public void setFromType(String title) {
            this.fromType = title;
        }

        @Override
        public Fragment getItem(int i) {
            ViewPostsOfACertainUserFragment fragment = new ViewPostsOfACertainUserFragment();
            // Checks run in order: teacher_info wins, then official, then position; so an official
            // screen gets compact mode with no mode set.
            if (TextUtils.equals(this.fromType, "teacher_info")) {
                fragment.setMode(ViewPostsOfACertainUserFragment.Mode.ANSWERED);
            } else if (official) {
                fragment.setCompactMode(true);
            } else {
                switch (i) {
                    case 0:
                        fragment.setMode(ViewPostsOfACertainUserFragment.Mode.ASKED);
                        break;
                    case 1:
                        fragment.setMode(ViewPostsOfACertainUserFragment.Mode.ANSWERED);
                        break;
                    default:
                        break;
                }
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        @Override
        public int getCount() {
            // Example: from "teacher_info" gives 1; from "" with official false gives 2.
            return (TextUtils.equals(fromType, "teacher_info")||official) ? 1 : 2;
        }

        String[] titles = {"TA求助的题", "TA答的题"};

        public String getTitle(int pos) {
            // Only indexes 0 and 1 exist, which covers the two-page case.
            return titles[pos];
        }
    }

    class AnswerGotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers only this action, so the action here is non-null.
            if (action.equals(ANSWER_GOT_ACTION)) {
                Post post = intent.getParcelableExtra("POST");
                if (post != null) {
                    AppLog.logDebug("ViewPostsOfACertainUser", "postId is " + post.getPostId());
                    // Only posts whose solve status is 1 reach the listeners; any other status is
                    // just logged.
                    if (post.getPostStatus().getSolveStatus() == 1) {
                        notifyPostStatusChanged(post);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (answerGotReceiver != null) {
            unregisterReceiver(answerGotReceiver);
            // Cleared so a later onDestroy does not unregister the same receiver twice.
            answerGotReceiver = null;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_view_posts_of_a_certain_user;
    }

    @Override
    public String getAnalyticsName() {
        // Official screens report under a separate name, e.g.
        // "ViewPostsOfACertainUserActivity_OFFICIAL".
        return official?getClass().getSimpleName()+"_OFFICIAL":getClass().getSimpleName();
    }
}
