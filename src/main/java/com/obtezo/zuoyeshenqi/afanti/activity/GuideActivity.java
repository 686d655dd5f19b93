/*
 * Shows a first-run guide: a ViewPager over three drawables with a row of dot indicators under it,
 * plus a login button. The button opens RegisterActivity with extra 4 under the
 * REGISTER_OR_FORGOTPASS key. onCreate builds one ImageView dot per image, sized from dp, and
 * keeps the dots in pointViews. The page-change listener calls selectPoint so that the selected
 * page's dot uses the current drawable. The activity registers with EventBus in onCreate,
 * unregisters in onDestroy, and closes itself on a RefreshEvent.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.GuidePagerAdapter;
import unnamed.RefreshEvent;
import unnamed.ScreenOrientation;
import unnamed.EventBus;
import unnamed.Subscribe;

public class GuideActivity extends Activity {

    private ArrayList<ImageView> pointViews;
    private int currentPage = 0;
    private ArrayList<View> pageViews;
    /**
     * The length of this array sets both the number of dots and the number of pages, so the two
     * stay in step.
     */
    private final int[] guideImages = {R.drawable.guide_image_0,
            R.drawable.guide_image_1,
            R.drawable.guide_image_2
    };
    private Button loginButton;
    /**
     * Request code passed to startActivityForResult in markInstalledAndStart.
     */
    private static final int REQUEST_CODE = 0x37;
    private GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientation.lockOrientationBySize(this);
        // requestWindowFeature has to come before setContentView, which Android requires before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);
        gestureDetector = new GestureDetector(this, new GestureListener());
        final ViewPager pager = (ViewPager) findViewById(R.id.guideViewPager);
        loginButton = (Button) findViewById(R.id.tvGuideLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideActivity.this, RegisterActivity.class);
                intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 4);
                startActivity(intent);
            }
        });

        //Points

        ViewGroup pointsLayout = (ViewGroup) findViewById(R.id.guidePoints);
        pointsLayout.setVisibility(View.VISIBLE);
        pointViews = new ArrayList<ImageView>();
        //Convert dp into px
        int pointMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        // The 5 dp side padding and the 18 by 11 dp dot size scale with screen density. At density
        // 2.0 a dot is 36 by 22 px with 10 px padding on each side.
        int pointWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        int pointHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());

        for (int i = 0; i < guideImages.length; ++i) {
            ImageView pointView = new ImageView(this);
            FrameLayout.LayoutParams pointViewParams = new FrameLayout.LayoutParams(pointWidth, pointHeight);
            pointView.setLayoutParams(pointViewParams);
            // Alpha 0 gives a transparent background, so only the dot image shows.
            pointView.setBackgroundColor(Color.argb(0, 255, 255, 255));
            pointView.setPadding(pointMargin, 0, pointMargin, 0);
            pointViews.add(pointView);
            // The first dot starts as current to match setCurrentItem(0). selectPoint(0) below
            // sets the same state again.
            if (i == 0) {
                pointViews.get(i).setImageResource(R.drawable.point_current);
            } else {
                pointViews.get(i).setImageResource(R.drawable.point_unselected);
            }
            pointsLayout.addView(pointViews.get(i));
        }

        //Pages

        pager.setAdapter(new GuidePagerAdapter(this, guideImages));
        pager.setCurrentItem(0);
        selectPoint(0);
        pager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.e("CLICKING PAGER", pager.getCurrentItem() + "");
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // This is the only callback that acts: it moves the highlighted dot to the
                // selected page.
                selectPoint(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Needed for onEvent to receive RefreshEvent. It is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    private void onPageIndexChanged(int index) {

    }

    /**
     * Records the index, then resets every dot, so exactly one dot shows point_current when the
     * index is between 0 and 2.
     */
    private void selectPoint(int index) {
        currentPage = index;
        onPageIndexChanged(currentPage);
        for (int i = 0; i < guideImages.length; ++i) {
            if (index == i) {
                pointViews.get(i).setImageResource(R.drawable.point_current);
            } else {
                pointViews.get(i).setImageResource(R.drawable.point_unselected);
            }
        }
    }

    private void startActivityOf(Class<?> activityClass) {
        startActivityOf(activityClass, false);
    }

    /**
     * When hasMarker is true, FROM_WHERE is set to 14 before launching.
     */
    private void startActivityOf(Class<?> activityClass, boolean hasMarker) {
        Intent intent = new Intent(this, activityClass);
        if (hasMarker)
            intent.putExtra("FROM_WHERE", 14);
        markInstalledAndStart(intent);
    }

    /**
     * Clears the FIRST_INSTALL preference before starting the target activity for a result.
     */
    private void markInstalledAndStart(Intent intent) {
        AppPreferences.getInstance().putBoolean("FIRST_INSTALL", false).commit();
        this.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports the event as handled, the event is turned into ACTION_CANCEL
        // before normal dispatch, so child views receive a cancel instead.
        if (gestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Subscribe
    public void onEvent(RefreshEvent refreshEvent) {
        finish();
    }

    /**
     * Opens MainActivity through startActivityOf, which clears FIRST_INSTALL and adds no
     * FROM_WHERE extra, then closes the guide.
     */
    private void gotoMain() {
        startActivityOf(MainActivity.class);
        finish();
    }
}
