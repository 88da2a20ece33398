/*
 * Lays out each child as a page exactly as wide as the view, and moves between pages by horizontal
 * scrolling through the scroller and velocity threshold inherited from BaseHorizontalScrollView.
 * mCurPage holds the target page. On release, onRelease picks a page and scrollToPage clamps it
 * and animates there. The indicator listener is given the page count in setIndicator and the
 * settled page through onScrollFinished.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Each child is one page as wide as this view. A drag settles on the nearest page, or on the
 * next one in the direction of a fling.
 */
public class ScrollPageLayout extends BaseHorizontalScrollView {

	private int mCurPage;

	public ScrollPageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getTotalPage() {
		return getChildCount();
	}

	/**
	 * Reports the page count and the current page, which is kept within the pages there are.
	 */
	public void setIndicator(OnIndicatorUpdateListener aListener) {
		mIndicator = aListener;
		// With no children the min gives -1 and the max lifts it to 0.
		mCurPage = Math.max(0, Math.min(mCurPage, getTotalPage() - 1));
		mScroller.abortAnimation();
		scrollTo(mCurPage * getWidth(), 0);
		if (mIndicator != null) {
			mIndicator.onIndicatorInit(getTotalPage());
			mIndicator.onIndicatorFull(mCurPage);
		}
	}

	public void scrollToPage(int nPage) {
		mCurPage = Math.max(0, Math.min(nPage, getTotalPage() - 1));
		int dx = mCurPage * getWidth() - getScrollX();
		if (dx == 0) {
			// Nothing will scroll, so no scroll will finish; the page is reported here instead.
			onScrollFinished();
		} else {
			// The duration in milliseconds equals the distance in pixels, capped at 600: a 300 px
			// move takes 300 ms.
			mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 600));
			invalidate();
		}
	}

	@Override
	protected void onRelease(int nVelocityX) {
		int nWidth = Math.max(getWidth(), 1);
		// Rounds to the nearest page: width 1000 and scrollX 1600 give (1600+500)/1000 = 2. A
		// width of at least 1 avoids dividing by zero before layout.
		int nPage = (getScrollX() + nWidth / 2) / nWidth;
		// A fling past the threshold moves at least one page from mCurPage, back for positive
		// velocity and forward for negative; scrollToPage clamps the result.
		if (nVelocityX > mMinFlingVelocity) {
			nPage = Math.min(nPage, mCurPage - 1);
		} else if (nVelocityX < -mMinFlingVelocity) {
			nPage = Math.max(nPage, mCurPage + 1);
		}
		scrollToPage(nPage);
	}

	@Override
	protected void onScrollFinished() {
		if (mIndicator != null) {
			mIndicator.onIndicatorFull(mCurPage);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nWidth = MeasureSpec.getSize(widthMeasureSpec);
		int nChildWidthSpec = MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY);
		int nHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View aChild = getChildAt(i);
			aChild.measure(nChildWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0,
					aChild.getLayoutParams().height));
			nHeight = Math.max(nHeight, aChild.getMeasuredHeight());
		}
		setMeasuredDimension(nWidth, resolveSize(nHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mScroller.abortAnimation();
		// Keeps the same page after a resize by snapping to its new offset without animation.
		scrollTo(mCurPage * w, 0);
	}
}
