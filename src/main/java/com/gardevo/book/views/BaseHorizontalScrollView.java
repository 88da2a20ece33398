package com.gardevo.book.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal row of children moved by finger drags. Subclasses measure the children and decide
 * where a released drag settles; the scroll position is reported to the indicator as a 0..1
 * fraction of the scroll range.
 */
public abstract class BaseHorizontalScrollView extends ViewGroup {

	public interface OnIndicatorUpdateListener {
		void onIndicatorChange(float percent);

		void onIndicatorFull(int index);

		void onIndicatorInit(int total);
	}

	protected Scroller mScroller;
	protected OnIndicatorUpdateListener mIndicator;
	protected int mMinFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mBeingDragged;

	public BaseHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration aConfig = ViewConfiguration.get(context);
		mTouchSlop = aConfig.getScaledTouchSlop();
		mMinFlingVelocity = aConfig.getScaledMinimumFlingVelocity() * 4;
	}

	/**
	 * Called when a drag ends, with the horizontal speed in pixels per second.
	 */
	protected abstract void onRelease(int nVelocityX);

	/**
	 * Called when a scroll started by the scroller has reached its end.
	 */
	protected abstract void onScrollFinished();

	protected int getScrollRange() {
		int nCount = getChildCount();
		return (nCount > 0) ? Math.max(0, getChildAt(nCount - 1).getRight() - getWidth()) : 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int nLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View aChild = getChildAt(i);
			int nWidth = aChild.getMeasuredWidth();
			aChild.layout(nLeft, 0, nLeft + nWidth, aChild.getMeasuredHeight());
			nLeft += nWidth;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int nRange = getScrollRange();
		if ((mIndicator != null) && (nRange > 0)) {
			mIndicator.onIndicatorChange(Math.min(1f, Math.max(0f, (float) l / nRange)));
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			if (mScroller.isFinished()) {
				onScrollFinished();
			} else {
				postInvalidate();
			}
		}
	}

	/**
	 * Takes the gesture once it moves sideways more than the touch slop, and keeps the parent
	 * (for example a ListView holding this view) from taking it back.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			if ((dx > mTouchSlop) && (dx > Math.abs(ev.getY() - mDownY))) {
				startDrag(ev.getX());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		default:
			break;
		}
		return mBeingDragged;
	}

	private void startDrag(float x) {
		mBeingDragged = true;
		mLastX = x;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged && (Math.abs(ev.getX() - mDownX) > mTouchSlop)) {
				startDrag(ev.getX());
			}
			if (mBeingDragged) {
				int nX = getScrollX() + (int) (mLastX - ev.getX());
				scrollTo(Math.max(0, Math.min(nX, getScrollRange())), 0);
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int nVelocity = (ev.getAction() == MotionEvent.ACTION_UP)
					? (int) mVelocityTracker.getXVelocity() : 0;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mBeingDragged = false;
			onRelease(nVelocity);
			break;
		default:
			break;
		}
		return true;
	}
}
