/*
 * Draws a rounded vertical track with a rounded thumb inside it. setTotal sets the thumb height as
 * a fraction of the view height, and setPercent places its top as a fraction of the space left
 * above and below it. A touch down reports its height fraction to a FastRepostionListner, and the
 * Handler can hide the view 3 seconds after the last update when mAutoHide is true.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalSliderIndicator extends View
{

	/**
	 * Starting thumb size; setTotal then stretches the thumb to the view width.
	 */
	public static final int INDICATOR_WIDTH = 5;
	public static final int INDICATOR_HEIGHT = 40;
	private static final int RADIUS = 5;
	private static final int INDICATOR_COLOR = 0xFF5E2E13;
	private static final int BACKGROUND_COLOR = 0xFFA1806E;

	private Paint mIndicatorPaint;
	private RectF mIndicatorRect;
	private Paint mBackgroundPaint;
	private RectF mBackgroundRect;
	private int mIndicatorHeight;
	private float mTotal;
	private Handler mHander;
	private Runnable mRunnableAutoHide;
	/**
	 * While false, its initial value, startAutoHide does nothing.
	 */
	private boolean mAutoHide = false;
	private FastRepostionListner mRepostionLister;


	public VerticalSliderIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mIndicatorPaint = new Paint();
		mIndicatorPaint.setColor(INDICATOR_COLOR);
		mIndicatorRect = new RectF(0, 0, INDICATOR_WIDTH, INDICATOR_HEIGHT);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(BACKGROUND_COLOR);

		setVisibility(View.VISIBLE);

		mHander = new Handler();

		mRunnableAutoHide = new Runnable()
		{
			public void run()
			{
				hide();

			}
		};
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Reapplies the stored fraction to the new height; before layout the height is 0, so the
		// thumb would have no height.
		setTotal(mTotal);
		mBackgroundRect = new RectF(0, 0, w, h);
	}

	/**
	 * Overrides draw itself, so only the two rounded rectangles are painted; the track rectangle
	 * is created in onSizeChanged.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		canvas.drawRoundRect(mBackgroundRect, RADIUS, RADIUS, mBackgroundPaint);
		canvas.drawRoundRect(mIndicatorRect, RADIUS, RADIUS, mIndicatorPaint);
	}

	public void setTotal(float percent)
	{

		mTotal = percent;

		int w = getWidth();
		int h = getHeight();

		if (h >= 0)
		{
			// Example: a 400-pixel view with 0.25 gives a 100-pixel thumb, whose top stays where
			// setPercent last put it.
			mIndicatorHeight = (int) (h * percent);
			mIndicatorRect.bottom = mIndicatorRect.top + mIndicatorHeight;
			mIndicatorRect.right = w;
			postInvalidate();
			startAutoHide();
		}

	}
	
	public void setColor(int bgColor, int indicatorColor)
	{
		mIndicatorPaint.setColor(indicatorColor);
		mBackgroundPaint.setColor(bgColor);
		postInvalidate();
	}

	private void startAutoHide()
	{
		if (mAutoHide)
		{
			show();
			mHander.removeCallbacks(mRunnableAutoHide);
			// Each update cancels the pending hide and starts the 3-second delay again.
			mHander.postDelayed(mRunnableAutoHide, 3000);
		}
	}

	public void show()
	{
		setVisibility(View.VISIBLE);
		postInvalidate();
	}

	public void hide()
	{
		setVisibility(View.INVISIBLE);

	}

	public void setPercent(float percent)
	{
		// Example: a 400-pixel view with a 100-pixel thumb and 0.5 puts the top at 150; the
		// multiplication and division by 100 cancel out.
		int range = getHeight() - mIndicatorHeight;

		int offset = (int) ((range * 100.0f * percent) / 100.0f);

		mIndicatorRect.top = offset;
		mIndicatorRect.bottom = mIndicatorRect.top + mIndicatorHeight;
		postInvalidate();
		startAutoHide();
	}
	
	public void setFastRepostionListener(FastRepostionListner aListener)
	{
		mRepostionLister = aListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		boolean bProcess = false;
		switch(me.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (null != mRepostionLister)
			{
				// Example: a touch at y 200 on a 400-pixel track reports 0.5. Without a listener
				// the event is not consumed, so the rest of that touch does not come here.
				float percent = me.getY() / mBackgroundRect.height();
				mRepostionLister.onTouchPos(percent);
				bProcess = true;
			}
			break;
			
		default:
			break;
		}
		return bProcess;
	}

	public static interface FastRepostionListner
	{
		public void onTouchPos(float percent);
	}
}
