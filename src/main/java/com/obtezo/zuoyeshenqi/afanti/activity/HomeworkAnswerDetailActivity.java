/*
 * Shows a homework entity's answer pages in a swipeable pager with a matching tab strip, and keeps
 * tabs and swipes past the first few pages behind a share. onCreate reads the entity from the
 * launching intent, builds the adapter and tabs, hands the entity to the database helper, then
 * wires listeners and the share manager, in that order. A persisted HOMEWORK_LOCK preference, true
 * until written, is checked on each tab touch and page change to decide whether to open the share
 * prompt and limit sliding. A successful share clears the lock, lifts the slide limit and
 * refreshes the adapter.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindString;
import butterknife.ButterKnife;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.entity.HomeworkEntity;
import com.obtezo.zuoyeshenqi.afanti.view.CustomViewPage;

import java.util.List;

import unnamed.Analytics;
import unnamed.AppDatabaseHelper;
import unnamed.AppPreferences;
import unnamed.HomeworkAnswerPagerAdapter;
import unnamed.ShareInfo;
import unnamed.ShareManager;
import unnamed.Subscribe;
import unnamed.ToastUtils2;
import unnamed.WxResultEvent;

public class HomeworkAnswerDetailActivity extends BackActionBarActivity {
 /**
     * 分享标题, 在构造有参函数中初始化.
     */
    @BindString(R.string.homework_share_title)
    String shareTitle;
    /**
     * 分享内容, 在构造有参函数中初始化.
     */
    @BindString(R.string.homework_share_content)
    String shareContent;
    /**
     * 分享链接, 取自作业实体.
     */
    String shareUrl;

    private CustomViewPage viewPager;
    private TabLayout tabLayout;
    private LinearLayout bottomLayout;
    private Button shareButton;
    /**
     * Number of answer pages, and so of tabs; stays 0 when the entity has no answer list.
     */
    private int pageCount;

    private HomeworkAnswerPagerAdapter pagerAdapter;
    private List<String> answers;
    private HomeworkEntity homeworkEntity;
    private long bookId;

    private Dialog shareDialog;
    private Button dialogShareButton;
    private ImageView dialogCloseButton;

    private ShareManager shareHelper;
    /**
     * Code of the control that last asked for a share: 5 for the bottom button, 4 for the action
     * bar item, 7 for a blocked swipe.
     */
    private int shareSource;
    /**
     * Index of the selected page, kept so that a blocked tab touch can move the selection back to
     * it.
     */
    private int currentPage;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before setupShare reads shareTitle and shareContent, which the binding fills
        // from string resources.
        ButterKnife.bind(this);
        initViews();
        Intent intent = getIntent();
        // No null check follows, so launching this screen needs a HOMEWORK_ENTITY parcelable
        // extra.
        homeworkEntity = intent.getParcelableExtra("HOMEWORK_ENTITY");
        answers = homeworkEntity.getAnswers();
        bookId = homeworkEntity.getBookId();
        setActionBarAsBack(homeworkEntity.getBookName());
        setActionBarRightResId(R.drawable.feed_detail_share_white);
        // Runs after initViews because it needs the pager and tab layout, and before bindListeners
        // because that walks the tab views created here.
        initTabs();

        // Hands the entity to the default database helper's saveHomework each time the screen is
        // created.
        AppDatabaseHelper.getDefaultInstance().saveHomework(homeworkEntity);

        bindListeners();
        setupShare();
    }

    private void initViews() {
        viewPager = (CustomViewPage) findViewById(R.id.vp_answer_page);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom_layout);
        tabLayout = (TabLayout) findViewById(R.id.tl_answer_index);
        shareButton = (Button) findViewById(R.id.bt_homework_share);
    }

    private void initTabs() {
        // With a null answer list pageCount stays 0 and no tabs are added, but the adapter still
        // receives the null list.
        if (null != answers) {
            pageCount = answers.size();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        pagerAdapter = new HomeworkAnswerPagerAdapter(fragmentManager, HomeworkAnswerDetailActivity.this, answers);
        viewPager.setAdapter(pagerAdapter);

        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < pageCount; i++) {
            TabLayout.Tab indexTab = tabLayout.newTab();
            View view = inflater.inflate(R.layout.item_homework_index_layout, null);
            indexTab.setCustomView(view);
            Button indexButton = (Button) view.findViewById(R.id.bt_homework_index);
            // Tab labels are plain indexes, and tab 0 is relabeled as the cover with its own
            // background: four answers give 封面, 1, 2, 3.
            indexButton.setText("" + i);
            if (i == 0) {
                indexButton.setBackgroundResource(R.drawable.selector_homework_index_cover);
                indexButton.setText("封面");
            }
            tabLayout.addTab(indexTab);
        }
    }

    private void bindListeners() {
        // The cast takes child 0 of the TabLayout as the strip holding one view per tab, so child
        // i matches tab i and the loop below starts at the fourth tab.
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        //未解锁时拦截第3个之后的标签点击, 弹出分享提示并退回当前页标签
        for (int i = 3; i < linearLayout.getChildCount(); i++) {
            linearLayout.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean intercepted = false;
                    // The lock is read on every touch, so after a share clears it these listeners
                    // let touches through. Every event of a gesture reaches this point, and the
                    // showing check in showShareDialog keeps them from stacking dialogs.
                    if(AppPreferences.getInstance().getBoolean("HOMEWORK_LOCK", true)) {
                        showShareDialog();
                        intercepted = true;
                        try {
                            // getTabAt can return null, and the catch lets that case pass without
                            // reselecting anything.
                            tabLayout.getTabAt(currentPage).select();
                        } catch (NullPointerException e) {

                        }
                    }
                    // Returning true consumes the touch, so the tab view never gets the click that
                    // would select it.
                    return intercepted;
                }
                
            });
        }

        // These two support-library listeners keep the pager and the tab strip on the same index,
        // whichever one changes first.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.startPageByName("share_click_2", null);
                shareSource = 5;
                share();
            }
        });

        //记录当前页, 未解锁时从第2页起限制滑动
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                currentPage = position;
                if(AppPreferences.getInstance().getBoolean("HOMEWORK_LOCK", true)) {

                    // Pages 0 and 1 slide freely; from page 2 on the pager gets
                    // DISABLE_LEFT_SLIDE. Once unlocked, this branch is skipped and the mode keeps
                    // its last value until onShareSucceeded sets it to 0.
                    if(position >= 2) {
                        viewPager.setDisableSlide(CustomViewPage.DISABLE_LEFT_SLIDE);
                    } else {
                        viewPager.setDisableSlide(0);
                    }
                }


            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // The pager calls this through its slide-block listener; it records source 7 and opens the
        // share prompt.
        viewPager.setOnSlideBlockListener(new CustomViewPage.OnSwipeListener() {
            @Override
            public void onSwipe() {
                shareSource = 7;
                showShareDialog();
            }
        });
    }

    private void setupShare() {
        //从作业实体获取分享链接
        shareUrl = homeworkEntity.getShareUrl();
        //初始化ShareEntity
        ShareInfo shareEntity = new ShareInfo.ShareInfoBuilder(shareUrl, shareTitle, shareContent)
                .setImageUrl("https://static.homework-app.example/search/static/images/activity/2017/07/27/summer/homework_share_icon.png")
                .setHomeworkBookId(this.bookId)
                .setShareFrom(this.shareSource)
                .setScene(8)
                .build();

        // shareSource is read once, in the builder call above, while it still holds its default 0.
        // The values the click handlers assign later are not passed into this ShareInfo.
        shareHelper = new ShareManager(this, shareEntity, new ShareManager.ShareListener() {
            @Override
            public void onShareStarted(int platform) {

            }

            @Override
            public void onShareSucceeded(int platform) {
                // Success writes the unlock to preferences so it lasts across launches, resets the
                // pager's slide mode and asks the adapter to refresh its pages.
                ToastUtils2.showShort("分享成功");
                AppPreferences.getInstance().putBoolean("HOMEWORK_LOCK", false).applyChanges();
                viewPager.setDisableSlide(0);
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onShareFailed() {

            }

            @Override
            public void onShareCancelled() {

            }
        });
        shareHelper.setShareFlags(9);
    }

    private void share() {
        // Every share entry point comes through here, so it needs shareHelper, which setupShare
        // creates during onCreate.
        shareHelper.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onActionBarRightItemClick(View view) {
        // The right action bar item is the share icon set in onCreate; tapping it records source 4
        // before sharing.
        shareSource = 4;
        share();
    }

    public void showShareDialog() {

        // A new dialog is built only when none is showing, so repeated touch events in one gesture
        // open just one prompt.
        if (shareDialog == null || !shareDialog.isShowing()) {
            //创建分享提示
            shareDialog = new Dialog(this, R.style.CustomDialog);
            LayoutInflater inflater = LayoutInflater.from(this);
            View shareDialogView = inflater.inflate(R.layout.dialog_homework_share, null);
            shareDialog.setContentView(shareDialogView);

            dialogShareButton = (Button) shareDialogView.findViewById(R.id.bt_homework_dialog_share);
            dialogShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissShareDialog();
                    // share() is posted to bottomLayout's message queue with a 100 ms delay, so it
                    // runs after this handler returns and the dismiss has been issued.
                    bottomLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            share();
                        }
                    }, 100);
                    Analytics.startPageByName("share_click_1", null);
                }
            });

            shareDialog.show();
            dialogCloseButton = (ImageView) shareDialogView.findViewById(R.id.iv_homework_share_close);
            dialogCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissShareDialog();
                }
            });

            // Whichever way the dialog closes, the action bar and bottom bar come back if they
            // were hidden.
            shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showBottomLayout();
                }
            });

        }
    }

    private void dismissShareDialog() {
        // The guard allows calls when no dialog was ever built or it has already closed.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_homework_answer_detail_layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only once the share manager exists; it is created at the end of
        // onCreate.
        if (null != shareHelper) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 接收WxResultEvent事件.
     */
    @Subscribe
    public void onEvent(WxResultEvent event) {
        if (shareHelper != null) {
            shareHelper.onEvent(event);
        }
    }

    public void hideBottomLayout() {
        // Acts only while the bar is VISIBLE, so repeated calls do not hide the action bar again.
        if(bottomLayout.getVisibility() == View.VISIBLE) {
            hideActionBar();
            bottomLayout.setVisibility(View.GONE);
        }

    }

    public void showBottomLayout() {
        // Reacts only to GONE, the state hideBottomLayout leaves; an INVISIBLE bar is left as it
        // is.
        if(bottomLayout.getVisibility() == View.GONE) {
            showActionBar();
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 计算使内容视图恰好位于锚点视图上方的坐标
     * return int[0] = x int[1] = y
     */
    private int[] calculateLocation(View viewPager, View guideContent) {
        int[] xy = new int[2];
        //获取Anchor在窗口中的坐标
        viewPager.getLocationInWindow(xy);
        //获取contentView的高度
        guideContent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int guideHeight = guideContent.getMeasuredHeight();
        // x is forced to 0 and y becomes the anchor's top minus the content height: an anchor at y
        // 800 with content 120 tall gives 680.
        xy[0] = 0;
        //让y值为Anchor的上方
        xy[1] -= guideHeight;
        return xy;
    }
}
