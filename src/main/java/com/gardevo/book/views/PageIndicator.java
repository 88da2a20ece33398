/*
 * Draws one filled circle per item in a horizontal row, sized from the screen density, and colours
 * the circle at the current index differently from the rest. setTotalItems asks for a new layout
 * as well as a redraw, because the row width depends on the count, while setCurrentItem only
 * redraws. onMeasure and onDraw use the same row-width formula, so the measured size fits the
 * drawn row.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per item, with the current item's dot highlighted.
 */
public class PageIndicator extends View {

	private static final int NORMAL_COLOR = 0xFFBBBBBB;
	private static final int SELECTED_COLOR = 0xFF2E7BD6;

	private int mTotalItems;
	private int mCurrentItem;
	private final float mRadius;
	private final float mGap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float fDensity = getResources().getDisplayMetrics().density;
		// Radius and gap are 3 and 8 density-independent pixels: at density 2 they become 6 px and
		// 16 px.
		mRadius = 3 * fDensity;
		mGap = 8 * fDensity;
	}

	public void setTotalItems(int nTotal) {
		mTotalItems = nTotal;
		requestLayout();
		invalidate();
	}

	public int getTotalItems() {
		return mTotalItems;
	}

	public void setCurrentItem(int nItem) {
		mCurrentItem = nItem;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For 3 items at density 2 this is 3*12 + 2*16 = 68 px plus padding; Math.max keeps zero
		// items from giving a negative gap total.
		int nWidth = (int) (mTotalItems * 2 * mRadius + Math.max(mTotalItems - 1, 0) * mGap)
				+ getPaddingLeft() + getPaddingRight();
		int nHeight = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(nWidth, widthMeasureSpec),
				resolveSize(nHeight, heightMeasureSpec));
	}

	/**
	 * The dots are centred in the view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float fRowWidth = mTotalItems * 2 * mRadius + Math.max(mTotalItems - 1, 0) * mGap;
		// Centres the row on the full view width, not the padded area, and steps to the first
		// circle's centre.
		float fX = (getWidth() - fRowWidth) / 2 + mRadius;
		float fY = getHeight() / 2f;
		for (int i = 0; i < mTotalItems; i++) {
			// An mCurrentItem outside 0..mTotalItems-1 highlights no circle.
			mPaint.setColor((i == mCurrentItem) ? SELECTED_COLOR : NORMAL_COLOR);
			canvas.drawCircle(fX, fY, mRadius, mPaint);
			fX += 2 * mRadius + mGap;
		}
	}
}
