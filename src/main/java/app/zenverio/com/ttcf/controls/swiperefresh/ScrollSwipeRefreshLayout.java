/*
 * Swipe-to-refresh layout with a single orange spinner color. It refuses the pull gesture while an
 * attached scrollable view, set through setViewGroup, is scrolled away from its top. Every touch
 * checks that view's scroll offset before the base layout sees the event. The nested listener
 * instead switches a refresh layout on or off from a list's scroll position and passes onScroll on
 * to an optional wrapped listener.
 */
package app.zenverio.com.ttcf.controls.swiperefresh;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import app.zenverio.com.ttcf.R;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ScrollSwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    /**
     * Read on every touch; null leaves touch handling entirely to the base layout.
     */
    private ViewGroup viewGroup;

    public ScrollSwipeRefreshLayout(Context context) {
        super(context);
        // All four entries are the same color, so the spinner never cycles colors; both
        // constructors set it so layouts built in code and from XML match.
        setColorSchemeResources(R.color.ttorange,
                R.color.ttorange, R.color.ttorange, R.color.ttorange);
    }


    public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeResources(R.color.ttorange,
                R.color.ttorange, R.color.ttorange, R.color.ttorange);
    }

    public ViewGroup getViewGroup() {
        return viewGroup;
    }

    public void setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = true;
        try {
            if (viewGroup != null) {
                // Any positive offset means the content is below its top, so false is returned and
                // the base layout never sees the event.
                if (viewGroup.getScrollY() > 0 ) {
                    ret = false;
                } else {
                    ret = super.onTouchEvent(ev);
                }
            } else {
                ret = super.onTouchEvent(ev);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            ret = true;
        }
        return ret;
    }


    /**
     * True when the target is not at its top. For a list with first visible position 0, padding
     * top 0 and first child top -12, it returns true; with top 0 it returns false. An empty list
     * counts as at its top.
     */
    public boolean canChildScrollUp(ViewGroup mTarget) {

        //检测的目标View 代表ListView
        if (mTarget instanceof AbsListView) {
            final AbsListView absListView = (AbsListView) mTarget;
            return absListView.getChildCount() > 0
                    && (absListView.getFirstVisiblePosition() > 0 || absListView
                    .getChildAt(0).getTop() < absListView.getPaddingTop());
        } else if (mTarget instanceof PullToRefreshListView) {
            final PullToRefreshListView refreshListView = (PullToRefreshListView) mTarget;
            return refreshListView.getChildCount() > 0
                    && (refreshListView.getChildAt(0).getTop() != 0);
        } else {
            return ViewCompat.canScrollVertically(mTarget, -1)
                    || mTarget.getScrollY() > 0;
        }

    }

    /**
     * listView的滚动监听,处理刷新
     */
    public static class SwpipeListViewOnScrollListener implements AbsListView.OnScrollListener {

        private android.support.v4.widget.SwipeRefreshLayout mSwipeView;
        private AbsListView.OnScrollListener mOnScrollListener;

        public SwpipeListViewOnScrollListener(android.support.v4.widget.SwipeRefreshLayout swipeView) {
            mSwipeView = swipeView;
        }

        public SwpipeListViewOnScrollListener(android.support.v4.widget.SwipeRefreshLayout swipeView,
                                              AbsListView.OnScrollListener onScrollListener) {
            mSwipeView = swipeView;
            mOnScrollListener = onScrollListener;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View firstView = absListView.getChildAt(firstVisibleItem);
            // firstView is only consulted when firstVisibleItem is 0, where child index and
            // adapter position agree; a null child (empty list) counts as at the top.
            if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0))
                mSwipeView.setEnabled(true);
            else
                mSwipeView.setEnabled(false);
            if (mOnScrollListener != null)
                mOnScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
