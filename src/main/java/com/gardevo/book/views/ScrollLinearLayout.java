/*
 * Lays out children vertically with a leading block, children 0 through mScrollChildIndex, that a
 * swipe up scrolls out of view and a swipe down brings back. The layout measures itself taller by
 * that block's height, so the remaining children still fill the view once it is hidden. Every
 * touch gesture is sent to the child hit on ACTION_DOWN. On ACTION_UP a long enough vertical swipe
 * starts a Scroller animation, which computeScroll drives frame by frame. Scrolling back down also
 * needs the view given to setMotionView to be at its top, and resetScroll returns to scroll 0 and
 * clears that view.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.gardevo.book.R;

public class ScrollLinearLayout extends LinearLayout {

	/**
	 * custom attributes
	 */
	private int mScrollChildIndex;
	private int mScrollChildHeight;

	private Scroller mScroller;
	private float mLastMotionY;
	private int mTouchSlop;

	private View mMotionTarget;
	private View mMotionView;

	public ScrollLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NovelShelfView);
		// The index marks the last child of the block that scrolls away; it defaults to 0, the
		// first child.
		mScrollChildIndex = a.getInt(0, 0);
		a.recycle();

		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	public void resetScroll() {
		this.scrollTo(0, 0);
		mMotionView = null;
	}

	public void setMotionView(View motionView) {
		mMotionView = motionView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mScrollChildHeight = 0;

		// An index past the end is clamped to the last child; with no children it becomes -1 and
		// the loop adds nothing.
		if (mScrollChildIndex >= this.getChildCount()) mScrollChildIndex = this.getChildCount() - 1;
		for (int i = 0; i <= mScrollChildIndex; i++) {
			View child = this.getChildAt(i);
			if (child != null && child.getVisibility() != View.GONE) {
				mScrollChildHeight += child.getMeasuredHeight();
			}
		}

		// Example: a first pass of 1000 px with 200 px of header children gives an exact 1200 px,
		// so once scrolled by 200 the remaining children still fill the visible 1000.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredHeight() + mScrollChildHeight, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float x = ev.getX();
		float y = ev.getY();
		int scrollY = this.getScrollY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mMotionTarget = getChildFromPoint(x, y);
			break;

		case MotionEvent.ACTION_MOVE:
			break;

		case MotionEvent.ACTION_UP:
			// yDiff is positive when the finger moved up: a press at 500 released at 300 gives
			// 200, which beyond the touch slop starts a 500 ms scroll from 0 to the header height,
			// hiding it.
			float yDiff = mLastMotionY - y;
			if (mScroller.isFinished() && Math.abs(yDiff) > mTouchSlop) {
				if (yDiff > 0.0f && scrollY != mScrollChildHeight) {
					mScroller.startScroll(0, 0, 0, mScrollChildHeight, 500);
					invalidate();
				} else if (isMotionViewScrolledOnTop() && yDiff < 0.0f && scrollY != 0) {
					mScroller.startScroll(0, mScrollChildHeight, 0, mScrollChildHeight * (-1), 500);
					invalidate();
				}
			}

			break;

		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			break;
		}

		if (mMotionTarget != null) {
			// The event is moved into the target's own coordinates, adding the scroll offset
			// because child bounds are in content space.
			ev.setLocation(getScrollX() + x - mMotionTarget.getLeft(), getScrollY() + y - mMotionTarget.getTop());
			mMotionTarget.dispatchTouchEvent(ev);
		}
		// Returning true claims the whole gesture for this layout even when no child was hit.
		return true;
	}

	public void computeScroll() {
		// Each frame advances the Scroller, scrolls to its current y and requests another frame
		// until the animation ends.
		if (mScroller.computeScrollOffset()) {
			// Only vertical scrolling; x stays 0
			this.scrollTo(0, mScroller.getCurrY());
			postInvalidate();
		}
	}

	private View getChildFromPoint(float x, float y) {
		View targetView = null;
		Rect frame = new Rect();

		// Touch coordinates are in view space while hit rects are in content space, so the current
		// scroll is added first.
		x += getScrollX();
		y += getScrollY();

		final int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child != null && child.getVisibility() != View.GONE) {
				child.getHitRect(frame);
				if (frame.contains((int) x, (int) y)) {
					targetView = child;
					break;
				}
			}
		}

		return targetView;
	}

	/**
	 * Check if the view slided on Top
	 */
	private boolean isMotionViewScrolledOnTop() {
		// Returns true only for an empty ViewGroup, a ListView showing position 0 with its first
		// child's top at or below the list top, or a ScrollView at scroll 0; a null or
		// non-ViewGroup motion view gives false.
		boolean scrolledOnTop = true;

		if (mMotionView != null) {
			if (mMotionView instanceof ViewGroup) {
				ViewGroup motionView = (ViewGroup) mMotionView;
				if (motionView.getChildCount() == 0) return scrolledOnTop;

				// Check if the scrolled view reaches the top.
				if (mMotionView instanceof ListView) {
					ListView listView = (ListView) mMotionView;
					View listChildView = listView.getChildAt(0);
					int firstVisiblePosition = listView.getFirstVisiblePosition();
					if (firstVisiblePosition == 0 && listChildView.getTop() >= 0) {
						return scrolledOnTop;
					}
				} else if (mMotionView instanceof ScrollView) {
					ScrollView scrollView = (ScrollView) mMotionView;
					if (scrollView.getScrollY() <= 0) { return scrolledOnTop; }

				}

				return false;

			}
		}

		return false;
	}
}
