/*
 * Lays out RecyclerView items in one horizontal row, with the item at the middle of the view as
 * the selected one, and scales, fades or greys the others by their distance from it. Every item
 * takes the size of position 0, measured in onLayoutChildren, and sits one spacing of itemWidth ×
 * intervalRatio after the previous one, so position p is centred at scroll offset p × spacing.
 * Both scrollHorizontallyBy and a ValueAnimator change scrollOffset and call layoutItems, which
 * recycles children off screen and attaches newly visible ones. When scrolling goes idle the
 * offset is animated to the nearest item, and the listener hears of selection changes.
 */
package com.obtezo.zuoyeshenqi.afanti.pad.widget.coverview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class CoverFlowLayoutManger extends RecyclerView.LayoutManager {
    /**
     * Direction decides where layoutItems inserts new children: backward puts them first in the
     * child list, so they draw beneath the others.
     */
    private static int DIRECTION_FORWARD = 2;
    private static int DIRECTION_BACKWARD = 1;
    /**
     * Only the first 100 positions get precomputed rects; getItemRect computes later positions on
     * demand.
     */
    private final int maxLayoutCount = 100;
    private int extraCount;
    //Modes
    private boolean flatMode = false;
    private boolean grayEnabled = false;
    private boolean alphaEnabled = false;
    /**
     * Horizontal scroll in content pixels; 0 centres position 0 and getMaxScrollOffset centres the
     * last item.
     */
    private int scrollOffset = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Spacing between item left edges as a fraction of itemWidth; at 0.5, neighbours overlap by
     * half a width.
     */
    private float intervalRatio = 0.5f;
    /**
     * Left edge that centres an item: with 1000 px available and 400 px items this is (1000 − 400)
     * / 2 = 300.
     */
    private int startOffset = 0;
    private int topOffset = 0;
    /**
     * Item rects in content coordinates, before scrollOffset is subtracted.
     */
    private SparseArray<Rect> itemRects = new SparseArray<>();
    /**
     * Positions that currently have a child attached and laid out.
     */
    private SparseBooleanArray attachedItems = new SparseBooleanArray();
    /**
     * Non-null once a real layout has run; scrollToPosition, smoothScrollToPosition and the
     * animator depend on them, and onAdapterChanged clears them.
     */
    private RecyclerView.Recycler recycler;
    private RecyclerView.State recyclerState;
    /**
     * Before the first layout this holds a pending target that onLayoutChildren turns into
     * scrollOffset.
     */
    private int selectedPosition = 0;
    private OnPageSelectedListener listener;
    /**
     * Last position reported to the listener, so the same position is not reported twice in a row.
     */
    private int lastNotifiedPosition = 0;
    private ValueAnimator scrollAnimator;

    public CoverFlowLayoutManger(boolean flatMode, boolean grayEnabled, boolean enableAlpha, float interval) {
        this.flatMode = flatMode;
        this.grayEnabled = grayEnabled;
        this.alphaEnabled = enableAlpha;
        // A negative interval keeps the default 0.5, or 1.1 in flat mode, which leaves a gap
        // between items instead of overlap; the builder's −1 selects this default.
        if (interval >= 0) {
            this.intervalRatio = interval;
        } else if (this.flatMode) {
            this.intervalRatio = 1.1f;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        //empty or pre-layout
        if (getItemCount() <= 0 || state.isPreLayout()) {
            // Empty adapters and pre-layout do no work; the offset is reset so the next real
            // layout starts at position 0.
            scrollOffset = 0;
            return;
        }

        //Clear all
        itemRects.clear();
        attachedItems.clear();

        //Get data for initialisation
        View scrap = recycler.getViewForPosition(0);
        // Position 0 is attached and measured only to learn the shared item size; it is scrapped
        // again below with every other child.
        addView(scrap);
        measureChildWithMargins(scrap, 0, 0);
        itemWidth = getDecoratedMeasuredWidth(scrap);
        itemHeight = getDecoratedMeasuredHeight(scrap);
        // Centring offsets: at scrollOffset 0, position 0 sits in the middle of the padded area.
        startOffset = Math.round((getAvailableWidth() - itemWidth) * 1.0f / 2);
        topOffset = Math.round((getAvailableHeight() - itemHeight) * 1.0f / 2);

        //Calculate rects ahead of time
        float rectOffset = startOffset;
        // Rects are rebuilt for up to maxLayoutCount positions and marked unattached, since every
        // child is scrapped next.
        for (int i = 0; i < getItemCount() && i < maxLayoutCount; i++) {
            Rect rect = itemRects.get(i);
            if (rect == null) {
                rect = new Rect();
            }
            rect.set(Math.round(rectOffset), topOffset, Math.round(rectOffset + itemWidth),
                    topOffset + itemHeight);
            itemRects.put(i, rect);
            attachedItems.put(i, false);
            // With 400 px items, ratio 0.5 and startOffset 300, successive left edges are 300,
            // 500, 700.
            rectOffset += getItemSpacing();
        }

        detachAndScrapAttachedViews(recycler);

        // The offset is recomputed only on a first layout (no stored recycler) with a nonzero
        // pending selectedPosition; an earlier scrollToPosition had no item width and so gave
        // offset 0.
        if (this.recycler != null && this.recyclerState != null || selectedPosition == 0) {
        } else {
            scrollOffset = getOffsetForPosition(selectedPosition);
            updateSelectedPosition();
        }

        layoutItems(recycler, state, DIRECTION_FORWARD);
        // Stored only after layout, so the check above still treats this pass as the first.
        this.recycler = recycler;
        this.recyclerState = state;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A drag takes over from a running settle or smooth-scroll animation.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        int delta = dx;
        // Delta is clamped to keep scrollOffset within 0 to getMaxScrollOffset: at 780 of a
        // maximum 800, dx 50 yields 20, and returning less than dx tells RecyclerView an edge was
        // reached.
        if (scrollOffset + dx < 0) {
            delta = -scrollOffset;
        } else if (scrollOffset + dx > getMaxScrollOffset()) {
            delta = (int) (getMaxScrollOffset() - scrollOffset);
        }
        scrollOffset += delta;
        // Direction follows the requested dx, not the clamped delta.
        layoutItems(recycler, state, dx > 0 ? DIRECTION_FORWARD : DIRECTION_BACKWARD);
        return delta;
    }

    //Items layout logic
    private void layoutItems(RecyclerView.Recycler recycler, RecyclerView.State state, int direction) {
        if (state.isPreLayout()) {
            return;
        }

        //Define range of visible items
        Rect displayFrame = new Rect(scrollOffset, 0, scrollOffset + getAvailableWidth(),
                getAvailableHeight());

        // Ends as the last child's position, which centres the scan window below.
        int position = 0;

        //Recycle off screen items and lay out the visible ones again
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            position = getPosition(child);
            Rect rect = getItemRect(position);
            // Children whose rect no longer overlaps the visible frame are recycled; the rest are
            // moved to the new offset.
            if (!Rect.intersects(displayFrame, rect)) {
                removeAndRecycleView(child, recycler);
                attachedItems.delete(position);
            } else {
                layoutItem(child, rect);
                attachedItems.put(position, true);
            }
        }

        // With no children, or position 0 as the last child, the scan centres on selectedPosition
        // instead.
        if (position == 0) {
            position = selectedPosition;
        }

        // At most 100 positions around position are scanned, clamped to 0 and getItemCount().
        int start = position - 50 >= 0 ? position - 50 : 0;
        int end = position + 50 < getItemCount() ? position + 50 : getItemCount();

        //Attach visible items near the current position that are not attached yet
        for (int i = start; i < end; i++) {
            Rect rect = getItemRect(i);
            if (Rect.intersects(displayFrame, rect) && !attachedItems.get(i)) {
                View child = recycler.getViewForPosition(i);
                measureChildWithMargins(child, 0, 0);
                // Backward scrolling and flat mode insert at the front of the child list so the
                // new item draws beneath existing ones; forward scrolling puts it on top.
                if (direction == DIRECTION_BACKWARD || flatMode) {
                    addView(child, 0);
                } else {
                    addView(child);
                }
                layoutItem(child, rect);
                attachedItems.put(i, true);
            }
        }
    }

    private void layoutItem(View child, Rect rect) {
        // Subtracting scrollOffset turns content-space rects into view coordinates.
        layoutDecorated(child,
                rect.left - scrollOffset,
                rect.top,
                rect.right - scrollOffset,
                rect.bottom);
        // Flat mode applies no scale.
        if (!flatMode) {
            child.setScaleX(getScaleFactor(rect.left - scrollOffset));
            child.setScaleY(getScaleFactor(rect.left - scrollOffset));
        }
        if (alphaEnabled) {
            child.setAlpha(getAlphaFactor(rect.left - scrollOffset));
        }
        if (grayEnabled) {
            applyColorMatrix(child, rect);
        }
    }

    private Rect getItemRect(int position) {
        // Uncached positions, past maxLayoutCount or before the first layout, get a rect from the
        // same formula that is not stored.
        Rect rect = itemRects.get(position);
        if (rect == null) {
            rect = new Rect();
            float rectOffset = startOffset + getItemSpacing() * position;
            rect.set(Math.round(rectOffset), topOffset, Math.round(rectOffset + itemWidth),
                    topOffset + itemHeight);
        }
        return rect;
    }

    private void applyColorMatrix(View view, Rect childRect) {
        // progress is 1 for the centred item and drops with distance, down to 0.1^0.8.
        float progress = getCenterScale(childRect.left - scrollOffset);

        // Each colour channel is scaled by progress and lifted by 120 × (1 − progress), pulling
        // side items toward grey, and alpha gets an offset of 250 × (1 − progress); at progress 1
        // the matrix is the identity.
        ColorMatrix matrix = new ColorMatrix(new float[]{
                progress, 0, 0, 0, 120 * (1 - progress),
                0, progress, 0, 0, 120 * (1 - progress),
                0, 0, progress, 0, 120 * (1 - progress),
                0, 0, 0, 1, 250 * (1 - progress)
        });

        Paint layerPaint = new Paint();
        layerPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // The filter works through a hardware layer paint; at full progress the layer is dropped
        // so the centred item draws normally.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, layerPaint);
        if (progress >= 1) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }


    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        switch (state) {
            // Whenever scrolling stops, the offset snaps to the nearest item.
            case RecyclerView.SCROLL_STATE_IDLE:
                settleToNearestItem();
                break;
        }
    }

    @Override
    public void scrollToPosition(int position) {
        // Out-of-range positions are ignored.
        if (position < 0 || position > getItemCount() - 1) {
            return;
        }
        scrollOffset = getOffsetForPosition(position);
        // Before the first layout itemWidth is still 0, so only selectedPosition is kept and
        // onLayoutChildren derives the offset later.
        if (recycler == null || recyclerState == null) {
            selectedPosition = position;
        } else {
            // Direction compares against the old selection; updateSelectedPosition then notifies
            // the listener.
            layoutItems(recycler, recyclerState, position > selectedPosition
                    ? DIRECTION_FORWARD : DIRECTION_BACKWARD);
            updateSelectedPosition();
        }
    }

    /**
     * Before the first layout this stores the target the way scrollToPosition(position) does; after that it
     * animates from the current offset over 500 ms.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                          int position) {
        // Target offset is position × spacing: position 3 at spacing 200 animates to 600.
        int offset = getOffsetForPosition(position);
        if (this.recycler == null || this.recyclerState == null) {
            selectedPosition = position;
        } else {
            animateScrollTo(scrollOffset, offset);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter,
                                        RecyclerView.Adapter newAdapter) {
        // A new adapter resets all state, so the next onLayoutChildren acts as a first layout.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        removeAllViews();
        recycler = null;
        recyclerState = null;
        scrollOffset = 0;
        selectedPosition = 0;
        lastNotifiedPosition = 0;
        attachedItems.clear();
        itemRects.clear();
    }

    //Layout manager calculations

    private int getAvailableWidth() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    private int getAvailableHeight() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Offset that centres the last item: 5 items at spacing 200 give 800.
     */
    private float getMaxScrollOffset() {
        return (getItemCount() - 1) * getItemSpacing();
    }

    private float getScaleFactor(int childOffset) {
        // Linear fall-off from the centre slot over startOffset + itemWidth / intervalRatio; with
        // 300, 400 and 0.5 that divisor is 1100, so a neighbour 200 px away scales to about 0.82;
        // clamped to 0 to 1.
        float scale = 1 - Math.abs(childOffset - startOffset) * 1.0f
                / Math.abs(startOffset + itemWidth / intervalRatio);
        if (scale < 0) {
            scale = 0;
        }
        if (scale > 1) {
            scale = 1;
        }
        return scale;
    }


    private float getCenterScale(int childOffset) {
        // Compares the item's centre with half the available width: with width 1000, item 400 and
        // startOffset 300, the centred item gives 1 and a neighbour gives 1 − 200/500 = 0.6,
        // raised to 0.8 ≈ 0.66.
        childOffset = (int) (childOffset + itemWidth / 2);
        float scale = 1 - Math.abs(childOffset - getAvailableWidth() / 2) * 1.0f
                / (getAvailableWidth() / 2);
        if (scale < 0.1) {
            scale = 0.1f;
        }
        scale = (float) Math.pow(scale > 1 ? 1 : scale, 0.8);
        return scale;
    }

    private float getAlphaFactor(int childOffset) {
        // Same fall-off as getScaleFactor, but never below 0.3, so far items stay partly visible.
        float alpha = 1 - Math.abs(childOffset - startOffset) * 1.0f
                / Math.abs(startOffset + itemWidth / intervalRatio);
        if (alpha < 0.3) {
            alpha = 0.3f;
        }
        if (alpha > 1) {
            alpha = 1;
        }
        return alpha;
    }

    private int getOffsetForPosition(int position) {
        return Math.round(position * getItemSpacing());
    }

    private void settleToNearestItem() {
        // Rounds to the nearest item: scrollOffset 530 at spacing 200 gives 2 with remainder 130,
        // more than half, so the target is 3 and the offset 600.
        int position = (int) (scrollOffset * 1.0f / getItemSpacing());
        position = (scrollOffset % getItemSpacing() > getItemSpacing() * 0.5)
                ? (position + 1) : position;
        int offset = (int) (position * getItemSpacing());
        animateScrollTo(scrollOffset, offset);
        // selectedPosition changes now, but the listener is only told from updateSelectedPosition
        // when the animation ends.
        selectedPosition = Math.round(offset * 1.0f / getItemSpacing());
    }

    private void animateScrollTo(int from, int to) {
        // A new run replaces any running one; each lasts 500 ms and decelerates.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        // Direction is fixed for the whole run by its start and end points.
        final int layoutDirection = from < to ? DIRECTION_FORWARD : DIRECTION_BACKWARD;
        scrollAnimator = ValueAnimator.ofFloat(from, to);
        scrollAnimator.setDuration(500);
        scrollAnimator.setInterpolator(new DecelerateInterpolator());
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame rounds the animated value into scrollOffset and relays out with the
                // recycler and state saved from the last layout.
                scrollOffset = Math.round((float) animation.getAnimatedValue());
                layoutItems(recycler, recyclerState, layoutDirection);
            }
        });
        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Selection is committed when the run ends; ValueAnimator also calls
                // onAnimationEnd after a cancel.
                updateSelectedPosition();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scrollAnimator.start();
    }

    private float getItemSpacing() {
        // Distance between successive item left edges; 0 before the first layout because itemWidth
        // is 0.
        return itemWidth * intervalRatio;
    }

    private void updateSelectedPosition() {
        // Rounded to the nearest position; the listener only hears a change from the last reported
        // position.
        selectedPosition = Math.round(scrollOffset / getItemSpacing());
        if (listener != null && selectedPosition != lastNotifiedPosition) {
            listener.onPageSelected(selectedPosition);
        }
        lastNotifiedPosition = selectedPosition;
    }

    /*
    * Public methods
    * */

    public int getFirstVisiblePosition() {
        Rect displayRect = new Rect(scrollOffset, 0, scrollOffset + getAvailableWidth(),
                getAvailableHeight());
        // Walks left from the centre item until a rect leaves the frame and returns the one after
        // it, or 0 if none leaves.
        for (int i = getCenterPosition() - 1; i >= 0; i--) {
            if (!Rect.intersects(displayRect, getItemRect(i))) {
                return i + 1;
            }
        }
        return 0;
    }

    public int getLastVisiblePosition() {
        Rect displayRect = new Rect(scrollOffset, 0, scrollOffset + getAvailableWidth(),
                getAvailableHeight());
        // Walks right from the centre item until a rect leaves the frame; if none does, the centre
        // position is returned.
        for (int i = getCenterPosition() + 1; i < getItemCount(); i++) {
            if (!Rect.intersects(displayRect, getItemRect(i))) {
                return i - 1;
            }
        }
        return getCenterPosition();
    }

    public int getVisibleItemCount() {
        // Estimate from spacing: (1000 − 300) / 200 truncates to 3, giving 3 × 2 + 1 = 7.
        return (int) ((getAvailableWidth() - startOffset) / getItemSpacing()) * 2 + 1;
    }

    public int getCenterPosition() {
        int position = (int) (scrollOffset / getItemSpacing());
        // Same nearest-item rounding as settleToNearestItem, with the remainder cast to int first.
        return (int) (scrollOffset % getItemSpacing()) > getItemSpacing() * 0.5f ? position + 1 : position;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 选中回调
     */
    public interface OnPageSelectedListener {
        /**
         * 选中
         *
         * @param position 位置
         */
        void onPageSelected(int position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Collects options for the constructor; intervalRatio starts at −1, which selects the
     * constructor's mode-dependent default.
     */
    public static class CoverFlowBuilder {
        boolean flatMode = false;
        boolean grayEnabled = false;
        boolean alphaEnabled = false;
        float intervalRatio = -1.0f;

        public CoverFlowBuilder setFlatMode(boolean flatMode) {
            this.flatMode = flatMode;
            return this;
        }

        public CoverFlowBuilder setGrayEnabled(boolean grayEnabled) {
            this.grayEnabled = grayEnabled;
            return this;
        }

        public CoverFlowBuilder setAlphaEnabled(boolean alphaEnabled) {
            this.alphaEnabled = alphaEnabled;
            return this;
        }

        public CoverFlowBuilder setIntervalRatio(float intervalRatio) {
            this.intervalRatio = intervalRatio;
            return this;
        }

        public CoverFlowLayoutManger build() {
            return new CoverFlowLayoutManger(flatMode, grayEnabled, alphaEnabled, intervalRatio);
        }
    }
}
