/*
 * Builds one equal-width TextView per adapter page in a horizontal LinearLayout, marks the current
 * page's tab as selected and draws a thin underline that slides with the swipe. setViewPager hooks
 * a listener into the pager that stores the scroll position and offset (read by onDraw), updates
 * the selection on page changes and forwards every event to the delegate listener. refreshTabs
 * does the building and needs a pager with an adapter. It must be called again whenever the page
 * count, titles or badge numbers change, since nothing rebuilds the tabs by itself.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Tabs for the pages of a ViewPager with an underline under the current one. A tab shows the
 * "title" of its page (from TabInfoProvider, else the page title) and its "num" badge when above 0.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Optional interface for the adapter: its map may hold "title" (any object, used via toString)
     * and "num" (a Number). Other keys are ignored, and a null map keeps the page title.
     */
    public interface TabInfoProvider {
        Map getTabInfo(int position);
    }

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    /**
     * Only one delegate is kept; a later call replaces it, and it hears each event after the strip
     * has handled it.
     */
    private ViewPager.OnPageChangeListener delegatePageListener;
    private int currentPosition;
    /**
     * Fraction from 0 to 1 of the way from currentPosition toward the next page, as reported by
     * onPageScrolled.
     */
    private float currentPositionOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        // ViewGroups skip onDraw by default, so without this the underline would never be painted.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(Color.parseColor("#4fbe00"));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentPositionOffset = positionOffset;
                invalidate();
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateSelection(position);
                if (delegatePageListener != null) {
                    delegatePageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrollStateChanged(state);
                }
            }
        });
        // Does nothing when the pager has no adapter yet; refreshTabs must then be called once it
        // has one.
        refreshTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /** Rebuilds the tabs from the adapter, e.g. after the badge numbers changed. */
    public void refreshTabs() {
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = pager.getAdapter();
        tabsContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            int num = 0;
            if (adapter instanceof TabInfoProvider) {
                Map info = ((TabInfoProvider) adapter).getTabInfo(i);
                if (info != null) {
                    Object titleValue = info.get("title");
                    if (titleValue != null) {
                        title = titleValue.toString();
                    }
                    Object numValue = info.get("num");
                    if (numValue instanceof Number) {
                        num = ((Number) numValue).intValue();
                    }
                }
            }
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            // Example: title "Math" with num 3 shows "Math(3)"; num 0 or below shows the title
            // alone.
            tab.setText(num > 0 ? title + "(" + num + ")" : title);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the container width evenly between all tabs.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // The rebuilt tabs carry no selection, so both the underline position and the selected tab
        // are re-synced to the pager.
        currentPosition = pager.getCurrentItem();
        updateSelection(currentPosition);
    }

    private void updateSelection(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // No tabs, or a position left over from before the adapter shrank, means no underline.
        if (count == 0 || currentPosition >= count) {
            return;
        }
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (currentPositionOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            // Linear blend toward the next tab: offset 0.25 with tabs at 0–100 and 100–200 gives
            // 25–125.
            left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
        }
        // A 2dp-high bar at the bottom edge, converted to pixels with the screen density.
        float height = getResources().getDisplayMetrics().density * 2;
        canvas.drawRect(left, getHeight() - height, right, getHeight(), indicatorPaint);
    }
}
