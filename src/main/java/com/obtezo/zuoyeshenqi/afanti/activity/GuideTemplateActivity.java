/*
 * Shows a pager of images whose drawable ids arrive in the launching Intent's "guide_list" int
 * array. A PageControlView dot strip is shown only when there are two or more pages. onCreate
 * reads the array and calls initViews, which configures the page control and calls setupPages.
 * setupPages builds one ImageView per id and hands the list to the inner ImagePagerAdapter. A
 * page-change listener keeps the page control on the selected page, and onClickCloseGuide finishes
 * the activity.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.widget.PageControlView;

import java.util.ArrayList;

/**
 * 引导页(模板)
 */
public class GuideTemplateActivity extends Activity {
    private RelativeLayout rootLayout;
    private ViewPager viewPager;
    private PageControlView pageControl;
    private int[] guideList;
    protected ArrayList<ImageView> pageViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_template);
        // getExtras() is dereferenced directly, so the Intent must carry extras.
        guideList = getIntent().getExtras().getIntArray("guide_list");
        // finish() only schedules closing, so onCreate goes on to initViews, where setupPages
        // returns early for the same null or empty case.
        if (guideList == null || guideList.length == 0) {
            finish();
        }
        initViews();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.guide_layout);
        // In Android, passing null still marks the view clickable, so the root takes taps without
        // acting on them.
        rootLayout.setOnClickListener(null);
        rootLayout.setVisibility(View.VISIBLE);

        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        pageControl = (PageControlView) findViewById(R.id.guide_pageControl);
        // The first argument is the unselected dot image and the second the selected one.
        pageControl.setImageResources(R.drawable.guide_template_unselect, R.drawable.guide_template_selected);
        setupPages(guideList);
    }

    private void setupPages(int[] guideList) {
        if (guideList == null || guideList.length == 0) {
            return;
        }
        //setup pages;
        pageViews = new ArrayList<>();
        for (int resId : guideList) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView v = new ImageView(this);
            v.setLayoutParams(lp);
            v.setImageResource(resId);
            pageViews.add(v);
        }

        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        // Three ids give a visible control with count 3 at page 0. A single id hides the control.
        if (guideList.length > 1) {
            pageControl.setVisibility(View.VISIBLE);
            pageControl.setCount(guideList.length);
            pageControl.setCurrentPage(0);
        } else {
            pageControl.setVisibility(View.GONE);
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageControl.setCurrentPage(position);
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    public void onClickCloseGuide(View v) {
        finish();
    }

    public class ImagePagerAdapter extends PagerAdapter {
        private ArrayList<ImageView> images;

        public ImagePagerAdapter(ArrayList<ImageView> images) {
            super();
            this.images = images;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Each page view is built ahead of time and kept in images. Returning that same view as
         * the key lets isViewFromObject match by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(images.get(position));
            return images.get(position);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is
            // called.
            return POSITION_NONE;
        }
    }
}
