/*
 * A horizontal LinearLayout that lets its first child (the content) and second child (the action
 * view) be dragged left together to reveal the action view, then settles fully open or closed on
 * release. Touches are intercepted once ViewDragHelper sees a drag, and every later event is fed
 * to it. The callback clamps both children, keeps them moving in step and records the content's
 * left edge. On release, that edge or the fling speed picks the open or closed target,
 * computeScroll runs the slide, and the listener hears the outcome. The drag distance is the
 * action view's measured width.
 */
package app.zenverio.com.ttcf.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 左滑显示隐藏删除的LinearLayout
 *
 */
public class SwipeLayoutDelete extends LinearLayout {

	/**
	 * Content's left edge after the last move: 0 when closed, -dragDistance when fully open; read
	 * on release to choose the target.
	 */
	private int draggedX;

	private ViewDragHelper viewDragHelper;

	/**
	 * Refreshed on every measure; the clamp, the drag range and the release threshold all scale
	 * with it, and it is 0 until the first measure.
	 */
	private int dragDistance;

	private View contentView;

	private View actionView;

	private OnItemReleasedListener onItemReleasedListener;

	private DragHelperCallback dragHelperCallback;

	/**
	 * 判断是否于自动打开时的速度限制
	 */
	private final double AUTO_OPEN_SPEED_LIMIT = 800.0;

	public SwipeLayoutDelete(Context context) {
		this(context, null);
	}

	public SwipeLayoutDelete(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public SwipeLayoutDelete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (dragHelperCallback == null) {
			dragHelperCallback = new DragHelperCallback();
		}
		viewDragHelper = ViewDragHelper.create(this, dragHelperCallback);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		/**
		 * 获取子控件
		 */
		contentView = getChildAt(0);
		// Needs at least two children: index 0 is the content and index 1 the action view; with
		// fewer, getChildAt returns null and the next line throws.
		actionView = getChildAt(1);
		// Hidden until the first drag; onViewPositionChanged makes it visible.
		actionView.setVisibility(View.GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Read after super.onMeasure so it reflects this measure pass.
		dragDistance = actionView.getMeasuredWidth();
	}

	public void setOnItemReleasedListener(OnItemReleasedListener onItemReleasedListener) {
		this.onItemReleasedListener = onItemReleasedListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepts only once the helper detects a drag, so plain taps still reach the children.
		return viewDragHelper.shouldInterceptTouchEvent(ev) ? true
				: super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		viewDragHelper.processTouchEvent(event);
		// Returning true keeps the rest of the gesture after ACTION_DOWN coming here for the
		// helper.
		return true;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Each call advances the smoothSlideViewTo animation by one frame; posting again keeps it
		// going until settling ends.
		if (viewDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// 全部拖动
			return child == contentView || child == actionView;
		}

		/**
		 * The helper moves only the captured child, so the other is offset by the same dx to keep
		 * both in step.
		 */
		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			// The content's left edge, whichever child is dragged.
			draggedX = changedView == contentView ? left : contentView.getLeft() + dx;

			// 手动移动剩余的子view
			if (changedView == contentView) {
				actionView.offsetLeftAndRight(dx);
			} else {
				contentView.offsetLeftAndRight(dx);
			}

			if (actionView.getVisibility() == GONE) {
				// The first drag reveals the action view that onFinishInflate hid.
				actionView.setVisibility(VISIBLE);
			}
			invalidate();
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			final int newLeft;
			// Example with padding 0 and dragDistance 200: content left is clamped to [-200, 0],
			// so -250 becomes -200 and 30 becomes 0.
			if (child == contentView) {
                int leftBound = getPaddingLeft();
                int minLeftBound = -leftBound-dragDistance;
                newLeft = Math.min(Math.max(minLeftBound, left), 0);
			} else {
                // Example with padding 0, content width 1080 and dragDistance 200: action left is
                // clamped to [880, 1080], from just beyond the content's right edge to fully
                // revealed.
                int minLeftBound = getPaddingLeft() + contentView.getMeasuredWidth() - dragDistance;
                int maxLeftBound = getPaddingLeft() + contentView.getMeasuredWidth() + getPaddingRight();
                newLeft = Math.min(Math.max(left, minLeftBound), maxLeftBound);
			}
			return newLeft;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			// A nonzero range lets the helper start horizontal drags; before the first measure it
			// is 0.
			return dragDistance;
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			super.onViewReleased(releasedChild, xvel, yvel);
			boolean isReleaseWithOpen = false;
			/**
			 * 根据速度自动打开
			 */
			if (xvel > AUTO_OPEN_SPEED_LIMIT) {
				isReleaseWithOpen = false;
			} else if (xvel < -AUTO_OPEN_SPEED_LIMIT) {
				isReleaseWithOpen = true;
				/**
				 * 根据关闭面板距离打开
				 */
			}else if (draggedX <= -dragDistance/2){
				isReleaseWithOpen = true;
			} else if (draggedX > -dragDistance/2){
				isReleaseWithOpen = false;
			}

			int finalDragX = isReleaseWithOpen ? -dragDistance : 0;
			// Always slides the content; the action view follows through onViewPositionChanged.
			viewDragHelper.smoothSlideViewTo(contentView, finalDragX, 0);
			// Starts the frame loop that computeScroll continues.
			ViewCompat.postInvalidateOnAnimation(SwipeLayoutDelete.this);
			if (onItemReleasedListener != null) {
				// Called at release, before the slide finishes.
				onItemReleasedListener.onItemReleased(isReleaseWithOpen);
			}
		}

	}

	/**
	 * item 释放时打开的监听
	 */
	public interface OnItemReleasedListener {
		/**
		 * isOpen is true when the layout is sliding to the open position.
		 */
		void onItemReleased(boolean isOpen);
	}
}
