// Stand-in for the pull-to-refresh library's PullToRefreshBase: a vertical layout around a
// scrollable view. Dragging that view on past its top (or its end, as the mode allows) shows a
// label; letting go far enough starts a refresh and tells the listener, until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /**
         * This stub has only these three modes. The real library also has BOTH, which lets one
         * view pull from either end, and MANUAL_REFRESH_ONLY.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END;
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** A pull counts half the finger's travel. */
    private static final float FRICTION = 2f;

    private final T mRefreshableView;
    private final Labels mStart;
    private final Labels mEnd;
    private final int mTouchSlop;
    private final float mRefreshDistance;
    private boolean mBuilt;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mListener;
    private OnRefreshListener2<T> mListener2;
    private float mInitialY;
    private Labels mDragging;
    private boolean mRefreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The stub uses a fixed 48dp threshold for a refresh. The real library measures the pull
        // against the size of the header or footer layout.
        mRefreshDistance = 48 * context.getResources().getDisplayMetrics().density;
        mStart = new Labels(context, "下拉刷新", "松开刷新", "正在刷新...");
        mEnd = new Labels(context, "上拉加载更多", "松开加载更多", "正在加载...");
        mRefreshableView = createRefreshableView(context, attrs);
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addLabelViews(mStart.view, mEnd.view);
        mBuilt = true;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Puts the start label above the refreshable view and the end label below it.
     */
    protected void addLabelViews(View start, View end) {
        super.addView(start, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(end, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Children given from XML go into the refreshable view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mBuilt && mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
        mListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener2 = listener;
        mListener = null;
    }

    /**
     * start / end choose which end's labels the returned object sets.
     */
    public final ILoadingLayout getLoadingLayoutProxy(final boolean start, final boolean end) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence label) {
                if (start) mStart.pull = label;
                if (end) mEnd.pull = label;
            }

            @Override
            public void setRefreshingLabel(CharSequence label) {
                if (start) mStart.refreshing = label;
                if (end) mEnd.refreshing = label;
            }

            @Override
            public void setReleaseLabel(CharSequence label) {
                if (start) mStart.release = label;
                if (end) mEnd.release = label;
            }
        };
    }

    /**
     * The labels are hidden at once. The real library scrolls its header or footer back out of
     * sight.
     */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mStart.view.setVisibility(GONE);
        mEnd.view.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mInitialY = ev.getY();
            mDragging = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDragging == null) {
            startDragIfPulled(ev.getY());
        }
        return mDragging != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mDragging = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging == null) {
                    startDragIfPulled(ev.getY());
                }
                if (mDragging != null) {
                    // Only the label text and its visibility change here, and the content stays
                    // where it is. In the real library, the header or footer follows the finger's
                    // pull.
                    mDragging.show(pulled(ev) ? mDragging.release : mDragging.pull);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Labels dragged = mDragging;
                mDragging = null;
                if (dragged != null && ev.getActionMasked() == MotionEvent.ACTION_UP && pulled(ev)) {
                    refresh(dragged);
                } else if (dragged != null) {
                    dragged.view.setVisibility(GONE);
                }
                return dragged != null;
        }
        return false;
    }

    /**
     * A drag past the slop counts as a pull when it goes toward an end that the mode allows and
     * the view can scroll no further that way.
     */
    private void startDragIfPulled(float y) {
        float dy = y - mInitialY;
        if (dy > mTouchSlop && mMode == Mode.PULL_FROM_START && !mRefreshableView.canScrollVertically(-1)) {
            mDragging = mStart;
        } else if (-dy > mTouchSlop && mMode == Mode.PULL_FROM_END && !mRefreshableView.canScrollVertically(1)) {
            mDragging = mEnd;
        }
    }

    private boolean pulled(MotionEvent ev) {
        return Math.abs(ev.getY() - mInitialY) / FRICTION >= mRefreshDistance;
    }

    private void refresh(Labels end) {
        mRefreshing = true;
        end.show(end.refreshing);
        if (mListener != null) {
            mListener.onRefresh(this);
        } else if (mListener2 != null) {
            if (end == mStart) {
                mListener2.onPullDownToRefresh(this);
            } else {
                mListener2.onPullUpToRefresh(this);
            }
        }
    }

    private static class Labels {
        final TextView view;
        CharSequence pull;
        CharSequence release;
        CharSequence refreshing;

        Labels(Context context, CharSequence pull, CharSequence release, CharSequence refreshing) {
            this.pull = pull;
            this.release = release;
            this.refreshing = refreshing;
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(0, pad, 0, pad);
            view.setVisibility(GONE);
        }

        void show(CharSequence label) {
            view.setText(label);
            view.setVisibility(VISIBLE);
        }
    }
}
