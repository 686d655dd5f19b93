// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Chris Banes' Android-PullToRefresh,
// a fork of which the app used; no usable artifact is served). A plain container holding the refreshable
// view: a pull past the threshold at an allowed end, or setRefreshing, calls the refresh listener for that
// end; onRefreshComplete ends the refresh. No header/footer animation.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullToRefresh() {
            return this != DISABLED;
        }

        boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    private final int mTouchSlop;
    private final int mPullThreshold;
    private float mInitialY;
    private boolean mIsBeingDragged;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A fixed 64 dp here; the library instead takes the size of its loading header, which this
        // class never adds.
        mPullThreshold = (int) (64 * context.getResources().getDisplayMetrics().density);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        if (mode != mMode) {
            mMode = mode;
            mCurrentMode = mode == Mode.BOTH ? Mode.PULL_FROM_START : mode;
        }
    }

    public final Mode getCurrentMode() {
        return mCurrentMode;
    }

    public final State getState() {
        return mState;
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
    }

    @SuppressWarnings("unchecked")
    public final void setOnRefreshListener(OnRefreshListener<?> listener) {
        mOnRefreshListener = (OnRefreshListener<T>) listener;
        mOnRefreshListener2 = null;
    }

    @SuppressWarnings("unchecked")
    public final void setOnRefreshListener(OnRefreshListener2<?> listener) {
        mOnRefreshListener2 = (OnRefreshListener2<T>) listener;
        mOnRefreshListener = null;
    }

    /** Starts a refresh from the current end, as if the user had pulled it. */
    public final void setRefreshing() {
        setRefreshing(mCurrentMode);
    }

    /** Starts a refresh from the given end (PULL_FROM_START or PULL_FROM_END). */
    public final void setRefreshing(Mode mode) {
        if (!isRefreshing()) {
            mCurrentMode = mode == Mode.BOTH || mode == Mode.DISABLED ? Mode.PULL_FROM_START : mode;
            setState(State.MANUAL_REFRESHING);
        }
    }

    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    private void setState(State state) {
        mState = state;
        if (state == State.REFRESHING || state == State.MANUAL_REFRESHING) {
            callRefreshListener();
        } else if (state == State.RESET && mMode != Mode.BOTH) {
            mCurrentMode = mMode;
        }
    }

    private void callRefreshListener() {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mCurrentMode == Mode.PULL_FROM_END) {
                mOnRefreshListener2.onPullUpToRefresh(this);
            } else {
                mOnRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mMode.permitsPullToRefresh() || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the vertical distance counts here, while the library by default also needs
                // the move to be more vertical than horizontal, so a diagonal swipe can start a
                // pull here.
                float diff = event.getY() - mInitialY;
                if (diff > mTouchSlop && mMode.showHeaderLoadingLayout() && isReadyForPullStart()) {
                    mCurrentMode = Mode.PULL_FROM_START;
                    mIsBeingDragged = true;
                } else if (diff < -mTouchSlop && mMode.showFooterLoadingLayout() && isReadyForPullEnd()) {
                    mCurrentMode = Mode.PULL_FROM_END;
                    mIsBeingDragged = true;
                }
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!mIsBeingDragged) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mState = Math.abs(event.getY() - mInitialY) >= mPullThreshold
                        ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getY() - mInitialY) >= mPullThreshold) {
                    setState(State.REFRESHING);
                } else {
                    setState(State.RESET);
                }
                return true;
            default:
                return true;
        }
    }
}
