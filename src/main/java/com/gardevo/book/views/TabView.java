/*
 * Draws a horizontal row of tabs over an optional background bitmap and turns taps into tab
 * switches reported to an OnTabSwitchListener. Tabs are TabItem entries in mItems, added by
 * appendTab. onMeasure splits the width into mItemWidth per tab, plus a centring margin mHorOffset
 * in compact mode, and onDraw uses those values to paint each cell's state image, icon and title,
 * with an optional arrow under the current tab. onTouchEvent marks the pressed tab on ACTION_DOWN
 * and decides the switch on ACTION_UP or ACTION_CANCEL, so mCurIndex, mSelected, mPrevIndex and
 * each TabItem's status are shared between touch handling and drawing.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.gardevo.utils.Logger;

import java.util.Vector;

/**
 * Horizontal strip of equal-width tabs, each showing an icon pair and/or a text title. A tab index
 * is the touch x divided by the item width (in compact mode, x past the centring margin divided by
 * the icon width), so tabs are laid out left to right with no gaps in that calculation.
 */
public class TabView extends View
{

	// resources
	private Context mContext;

	/**
	 * Stretched over the whole view except the arrow strip; its height also becomes the measured
	 * height.
	 */
	private Bitmap mBackground;
	/**
	 * State images drawn behind a cell: the on image for mCurIndex, the sel image for the pressed
	 * tab, the off image for the rest.
	 */
	private Bitmap mImageOn;
	private Bitmap mImageOff;
	private Bitmap mImageSel;
	/**
	 * Optional marker under the current tab; its height is reserved below the tab row.
	 */
	private Bitmap mArrow;

	private Vector<TabItem> mItems;

	/**
	 * Tab drawn as on, or -1 for none, which is how a non-stackable view shows no lasting
	 * selection.
	 */
	private int mCurIndex;
	/**
	 * Tab pressed during the current touch and marked KStatusSelect, or -1.
	 */
	private int mSelected;
	/**
	 * mCurIndex as it was before the current press, restored when the press ends without a switch.
	 */
	private int mPrevIndex;
	/**
	 * Set on ACTION_DOWN and cleared once a lift is handled.
	 */
	private boolean mCapture;
	/**
	 * View width divided by the tab count, set in onMeasure; while it is 0, indexAt returns -1 and
	 * a lift is ignored.
	 */
	private int mItemWidth;
	/**
	 * Left margin that centres the tabs in compact mode, 0 otherwise.
	 */
	private int mHorOffset;
	private int mArrowHeight;
	/**
	 * Background height minus the taller of the on and off images, never negative; cells end this
	 * far above the arrow strip.
	 */
	private int mBottomGap;

	private OnTabSwitchListener mListener;

	/**
	 * When false, mCurIndex returns to -1 after each switch so no tab stays on.
	 */
	private boolean mStackable;
	/**
	 * When true, a tab with an on icon takes that icon's width instead of mItemWidth, and the row
	 * is centred.
	 */
	private boolean mCompactible;

	// Drawing area
	private int mFontClrOff;
	private int mFontClrOn;
	private Paint mPaint;
	/**
	 * Downward shift of the title below the image's half-height, derived from the font descent in
	 * initialize.
	 */
	private int mFontOffset;
	/**
	 * x is half a cell (plus mHorOffset in compact mode), y is half the on, off or background
	 * image height; drawing reads only y.
	 */
	private Point mOffset;
	private Rect mRect;
	/**
	 * Reused cell rectangle; drawItem narrows it, so onDraw sets left and right again for each
	 * tab.
	 */
	private Rect mItem;
	private Rect mIcon;
	/**
	 * Divisor for moving icons down: a ratio of 4 moves a 40-pixel icon by 10 pixels, and values
	 * of 1 or less give no shift.
	 */
	private int mVerRatio;

	/**
	 * Lets the first of ACTION_UP and ACTION_CANCEL end a press and makes the other do nothing
	 * until the next ACTION_DOWN.
	 */
	private boolean mUpOrCancel;

	/**
	 * Constructs an instance of the class with specified parameters
	 * 
	 * @param aContext
	 *            The context available to the <code>TabView</code>
	 */
	public TabView(Context aContext)
	{
		super(aContext);
		initialize(aContext);
	}

	/**
	 * Constructs an instance with specified parameters
	 * 
	 * @param aContext
	 *            The context available to the <code>TabView</code>
	 * @param aSet
	 *            The attribute set to the <code>TabView</code>
	 */
	public TabView(Context aContext, AttributeSet aSet)
	{
		super(aContext, aSet);

		initialize(aContext);
	}

	/**
	 * Constructs an instance with specified parameters
	 * 
	 * @param aContext
	 *            The context available to the <code>TabView</code>
	 * @param aSet
	 *            The attribute set to the <code>TabView</code>
	 * @param aDefStyle
	 *            The defined style of the control
	 */
	public TabView(Context aContext, AttributeSet aSet, int aDefStyle)
	{
		super(aContext, aSet, aDefStyle);

		initialize(aContext);
	}

	/**
	 * Replaces only the background; the zero ids keep any state images loaded earlier.
	 */
	public void setBackground(int nBackground)
	{
		setImages(nBackground, 0, 0, 0);
	}

	public void setImages(
		int nBackground, int nImageOn, int nImageOff, int nImageSel)
	{
		setImages(
			nBackground, nImageOn, nImageOff, nImageSel, 0);
	}

	public void setImages(
		int nBackground
		, int nImageOn, int nImageOff
		, int nImageSel, int nArrowId)
	{
		// Resources
		Resources pResources = getResources();

		// The background is decoded on every call, whereas the other images are replaced only for
		// positive ids.
		mBackground = BitmapFactory.decodeResource(pResources, nBackground);
		if (nImageOn > 0)
			mImageOn = BitmapFactory.decodeResource(pResources, nImageOn);

		if (nImageOff > 0)
			mImageOff = BitmapFactory.decodeResource(pResources, nImageOff);
		if (nImageSel > 0)
			mImageSel = BitmapFactory.decodeResource(pResources, nImageSel);

		// Example: a 100-pixel background with 90- and 86-pixel on and off images gives a 10-pixel
		// gap.
		if ((null != mImageOn) && (null != mImageOff))
		{
			mBottomGap = mBackground.getHeight()
					- Math.max(mImageOn.getHeight(), mImageOff.getHeight());
			if (mBottomGap < 0)
				mBottomGap = 0;
		}

		// Cleared first so that a call without an arrow id removes an earlier arrow.
		mArrow = null;
		mArrowHeight = 0;
		if (nArrowId > 0)
		{
			mArrow = BitmapFactory.decodeResource(pResources, nArrowId);
			mArrowHeight = mArrow.getHeight();
		}

	}

	public void setFontColor(int nColorOn, int nColorOff)
	{
		mFontClrOn = nColorOn;
		mFontClrOff = nColorOff;
	}

	/**
	 * Turning stickiness off clears the current tab; turning it on picks tab 0 when none is
	 * current.
	 */
	public void setStickable(boolean bStickable)
	{
		mStackable = bStickable;
		if (!mStackable)
			mCurIndex = -1;
		else if (mCurIndex < 0)
			mCurIndex = 0;
	}

	public void setCompactible(boolean bCompactible)
	{
		mCompactible = bCompactible;
	}

	public void setVerRatio(int nVerRatio)
	{
		mVerRatio = nVerRatio;
	}

	// please call me in UI thread.
	public void setActiveTab(int nIndex)
	{
		int nCount = 0;

		if (null != mItems)
			nCount = mItems.size();

		// Out-of-range indexes, including every index while there are no tabs, leave the view
		// unchanged.
		if ((nIndex >= 0) && (nIndex < nCount))
		{
			mCurIndex = nIndex;

			// redraw
			invalidate();
		}
	}

	public int getCurIndex()
	{
		return mCurIndex;
	}

	public int getCount()
	{
		return (null != mItems) ? mItems.size() : 0;
	}

	public void setOnTabSwitchListener(OnTabSwitchListener aListener)
	{
		mListener = aListener;
	}

	/**
	 * Drops every tab and clears the current index; the next appendTab requests a new layout.
	 */
	public void reset()
	{
		if (null != mItems)
			mItems.clear();

		mCurIndex = -1;
	}

	/**
	 * Needs both the on and off icons and returns false otherwise; the sel icon may be null, and
	 * then a pressed tab draws no icon. A layout is requested because mItemWidth depends on the
	 * tab count.
	 */
	public boolean appendTab(Bitmap aIconOn, Bitmap aIconOff, Bitmap aIconSel)
	{
		boolean bAppend = false;

		if ((null != aIconOn) && (null != aIconOff))
		{
			TabItem pItem = new TabItem();

			pItem.setIcons(aIconOn, aIconOff, aIconSel);
			if (null == mItems)
				mItems = new Vector<TabItem>();

			bAppend = mItems.add(pItem);

			// remeasure and redraw
			requestLayout();
			invalidate();
		}

		return bAppend;
	}

	/**
	 * Ids of 0 or less for the on or off icon skip the append; a non-positive sel id leaves that
	 * icon null.
	 */
	public boolean appendTab(int nIconOn, int nIconOff, int nIconSel)
	{
		boolean bAppend = false;

		if ((nIconOn > 0) && (nIconOff > 0))
		{
			// Resources
			Resources pResources = getResources();

			// Decode bitmap images
			Bitmap pIconOn = BitmapFactory.decodeResource(pResources, nIconOn);
			Bitmap pIconOff = 
				BitmapFactory.decodeResource(pResources, nIconOff);

			Bitmap pIconSel = (nIconSel > 0)
					? BitmapFactory.decodeResource(pResources, nIconSel)
					: null;

			// append bitmap
			bAppend = appendTab(pIconOn, pIconOff, pIconSel);
		}

		return bAppend;
	}

	/**
	 * Adds a text-only tab; null or empty text is refused.
	 */
	public boolean appendTab(String strText)
	{
		boolean bAppend = false;
		if ((null != strText) && (strText.length() > 0))
		{
			if (null == mItems)
				mItems = new Vector<TabItem>();

			TabItem pItem = new TabItem();
			pItem.setText(strText);
			bAppend = mItems.add(pItem);

			// remeasure and redraw
			requestLayout();
			invalidate();
		}
		return bAppend;
	}

	/**
	 * Returns true only when the status changes; the item keeps the old status as its previous
	 * one.
	 */
	public boolean setEnable(int nIndex, boolean bEnable)
	{
		boolean bUpdated = false;
		int nSize = (null != mItems) ? mItems.size() : 0;

		if ((nIndex >= 0) && (nIndex < nSize))
		{
			TabItem pItem = mItems.elementAt(nIndex);

			if (null != pItem)
			{
				int nCurStatus = pItem.getStatus();
				int nNewStatus = (bEnable) 
						? TabItem.KStatusEnable : TabItem.KStatusDisable;

				bUpdated = (nCurStatus != nNewStatus);
				if (bUpdated)
					pItem.setStatus(nNewStatus);
			}
		}
		
		return bUpdated;
	}

	/**
	 * Swaps the icons without changing the tab's status; the sel icon may be null.
	 */
	public void setIcon(
		int nIndex, Bitmap aIconOn, Bitmap aIconOff, Bitmap aIconSel)
	{
		int nSize = (null != mItems) ? mItems.size() : 0;

		if ((nIndex >= 0) && (nIndex < nSize) && 
			(aIconOn != null) && (aIconOff != null))
		{
			TabItem pItem = mItems.elementAt(nIndex);

			if (null != pItem)
				pItem.setIcons(aIconOn, aIconOff, aIconSel);
		}
	}

	public void setIcon(int nIndex, int nIconOn, int nIconOff, int nIconSel)
	{
		int nSize = (null != mItems) ? mItems.size() : 0;
		if ((nIndex >= 0) && (nIndex < nSize) && 
			(nIconOn > 0) && (nIconOff > 0))
		{
			// Resources
			Resources pResources = getResources();

			// Decode bitmap images
			Bitmap pIconOn = BitmapFactory.decodeResource(pResources, nIconOn);
			Bitmap pIconOff = 
				BitmapFactory.decodeResource(pResources, nIconOff);

			Bitmap pIconSel = (nIconSel > 0)
					? BitmapFactory.decodeResource(pResources, nIconSel)
					: null;

			// update bitmap
			setIcon(nIndex, pIconOn, pIconOff, pIconSel);
		}
	}

	/**
	 * Loads the string through the context given to the constructor.
	 */
	public void setText(int nIndex, int nResId)
	{
		int nSize = (null != mItems) ? mItems.size() : 0;

		if ((nIndex >= 0) && (nIndex < nSize) && (nResId > 0))
		{
			TabItem pItem = mItems.elementAt(nIndex);
			if (null != pItem)
			{
				String strText = mContext.getString(nResId);
				pItem.setText(strText);
			}
		}
	}

	/**
	 * A press picks a tab on ACTION_DOWN, and the lift settles it. Lifting inside the view on the
	 * same tab switches to it; lifting elsewhere restores the pressed tab and the previous current
	 * index, then switches to the tab under the finger if that tab exists, is inside the view and
	 * is not disabled. In both cases the listener gets the new index before a non-stackable view
	 * resets mCurIndex to -1.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent aEvent)
	{
		// Flag indicating whether event is processed
		boolean bProcessed = false;

		int nAction = aEvent.getAction();
		switch (nAction)
		{
			case MotionEvent.ACTION_DOWN:
			{
				mUpOrCancel = false;
				mCapture = true;
				// Returning true for ACTION_DOWN is what makes Android send the following move and
				// up events to this view.
				bProcessed = true;

				final int nOffsetX = (int) aEvent.getX();
				final int nSelected = indexAt(nOffsetX);
				// Saved before mCurIndex changes so that a lift elsewhere can put it back.
				mPrevIndex = mCurIndex;
				
				// A disabled tab, or a point left of the tabs, leaves mSelected and mCurIndex
				// unchanged, though the press is still captured.
				if (isEnabled(nSelected, true))
				{
					mSelected = nSelected;
					mCurIndex = nSelected;
	
					// redraw
					invalidate();
				}
				
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				if (!mUpOrCancel)
				{
					mUpOrCancel = true;

					// Before the first measure mItemWidth is 0, so the lift is ignored.
					if ((mCapture) && (mItemWidth > 0))
					{
						final int nOffsetX = (int) aEvent.getX();
						final int nOffsetY = (int) aEvent.getY();
						// A cancel ends the press as a lift outside the view does.
						final boolean bInside = (MotionEvent.ACTION_UP == nAction)
							&& ((nOffsetX >= 0) && (nOffsetX < getWidth()));
	
						Logger.log("Offset X = " + nOffsetX 
								+ ", Offset Y = " + nOffsetY 
								+ ", inside =" + bInside);

						// indexAt can return an index past the last tab, for x in leftover pixels
						// at the right; isEnabled and the range check below reject it.
						final int nCurIndex = indexAt(nOffsetX);
	
						// mSelected below 0 covers presses that began on a disabled tab or outside
						// the tabs. Example: 480 pixels and 4 tabs; a press at x 130 and a lift at
						// x 200 both give index 1, so tab 1 is switched to.
						if (bInside && ((mSelected < 0) || (mSelected == nCurIndex)))
						{
							// Puts the tab's previous status back (Select returns to Enable) and
							// confirms that the tab is not disabled.
							if (isEnabled(nCurIndex, false))
							{
								mCurIndex = nCurIndex;
	
								mSelected = -1;
	
								if (null != mListener)
									mListener.onTabSwitch(this, mCurIndex);
	
								bProcessed = true;
								// restore capture
								mCapture = false;
	
								// restore status
								if (!mStackable)
									mCurIndex = -1;
	
								// update
								invalidate();
							}
						}
						else // event capture has been changed...
						{
							// Lifting on a different tab or outside the view restores the pressed
							// tab's previous status and the tab drawn "on" before the press. The
							// switch still goes to the tab under the finger when it is inside the
							// view and that tab exists and is not disabled.
							isEnabled(mSelected, false);

							mSelected = -1;
	
							bProcessed = true;
	
							// restore capture
							mCapture = false;
	
							mCurIndex = mPrevIndex;

							// Reads the status directly instead of through isEnabled, so no other
							// tab's status is restored here.
							if (bInside && (nCurIndex >= 0) && (nCurIndex < getCount())
								&& (TabItem.KStatusDisable != mItems.elementAt(nCurIndex).getStatus()))
							{
								mCurIndex = nCurIndex;
	
								if (null != mListener)
									mListener.onTabSwitch(this, mCurIndex);
	
								if (!mStackable)
									mCurIndex = -1;
							}
	
							// update
							invalidate();
						}
					}
				}

				break;

			// Moves are consumed without effect; the decision waits for the lift.
			case MotionEvent.ACTION_MOVE:
				bProcessed = true;
				break;

			default:
				bProcessed = super.onTouchEvent(aEvent);
				break;
		}

		return bProcessed;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// With a background set, the height is the background height plus the arrow height;
		// otherwise the spec size plus the arrow height.
		int nHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (null != mBackground)
			nHeight = mBackground.getHeight();

		if (null != mArrow)
			nHeight += mArrow.getHeight();

		int nWidth = MeasureSpec.getSize(widthMeasureSpec);
		int nCount = getCount();

		if (nCount > 0)
		{
			// Example: 480 pixels and 4 tabs give 120-pixel cells and mOffset.x 60; integer
			// division leaves the remainder unused at the right.
			mItemWidth = nWidth / nCount;
			mOffset.x = mItemWidth >> 1;

			Bitmap pBitmap = (null != mImageOn) ? mImageOn : mImageOff;
			if (null != pBitmap)
				mOffset.y = pBitmap.getHeight() >> 1;

			else if (null != mBackground)
				mOffset.y = mBackground.getHeight() >> 1;

			int nItems = (null != mItems) ? mItems.size() : 0;
			// Example: four 80-pixel on icons in 480 pixels add up to 320, so mHorOffset is 80 and
			// the row spans 80 to 400. A tab with no on icon counts as mItemWidth.
			if ((mCompactible) && (nItems > 0))
			{
				int nTabsWidth = 0;

				for (int nIdx = 0; nIdx < nItems; nIdx++)
				{
					TabItem pItem = mItems.elementAt(nIdx);
					nTabsWidth += (null != pItem.mIconOn) ? pItem.mIconOn.getWidth() : mItemWidth;
				}

				mHorOffset = (nWidth > nTabsWidth) ? 
						((nWidth - nTabsWidth) >> 1) : 0;
				mOffset.x += mHorOffset;
			}
		}

		/* The measured size. */
		setMeasuredDimension(nWidth, nHeight);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas aCanvas)
	{
		super.onDraw(aCanvas);

		int nWidth = getWidth();
		// The bottom mArrowHeight pixels are kept for the arrow.
		int nHeight = getHeight() - mArrowHeight;

		if (null != mRect)
		{
			mRect.top = 0;
			mRect.left = 0;
			mRect.right = nWidth;
			mRect.bottom = nHeight;

			if (null != mBackground)
				aCanvas.drawBitmap(mBackground, null, mRect, null);

			int nCount = getCount();
			if (nCount > 0)
			{
				if (null == mItem)
					mItem = new Rect(mRect.left, mRect.top, 
							mRect.left + mItemWidth, 
							mRect.bottom - mBottomGap);
				else
				{
					mItem.left = mRect.left;
					mItem.top = mRect.top;
					mItem.right = mRect.left + mItemWidth;
					mItem.bottom = mRect.bottom - mBottomGap;
				}

				for (int nIdx = 0; nIdx < nCount; nIdx++)
				{
					int nIconWidth = mItemWidth;

					if (mCompactible)
					{
						TabItem pItem = mItems.elementAt(nIdx);
						if (null != pItem.mIconOn)
							nIconWidth = pItem.mIconOn.getWidth();
					}
					// In compact mode tabs are placed by icon width, as indexAt hit-tests them.
					mItem.left = mRect.left + nIdx * nIconWidth + mHorOffset;
					mItem.right = mItem.left + nIconWidth;

					drawItem(aCanvas, mItem, nIdx);
				}

				// draw arrow
				if (null != mArrow)
				{
					mItem.left = mRect.left + (mCurIndex * mItemWidth);
					mItem.right = mItem.left + mItemWidth;
					// Adding the gap back brings the bottom to mRect.bottom, so the arrow starts
					// at the top of the reserved strip.
					mItem.bottom += mBottomGap;
					mItem.top = mItem.bottom;
					mItem.bottom += mArrow.getHeight();

					int nArrowWidth = mArrow.getWidth();
					// Example: a 120-pixel cell and a 20-pixel arrow leave 50 pixels on each side;
					// an arrow wider than the cell is scaled into the cell.
					int nOffset = (mItem.width() - nArrowWidth) >> 1;

					nOffset = (nOffset < 0) ? 0 : nOffset;

					mItem.left += nOffset;
					mItem.right -= nOffset;

					aCanvas.drawBitmap(mArrow, null, mItem, null);
				}
			}
		}
	}

	/**
	 * Returns whether nIndex is an existing tab that is not disabled. For such a tab it also marks
	 * it selected when bSetSelected is true and otherwise restores its previous status; other
	 * indexes change nothing.
	 */
	private boolean isEnabled(int nIndex, boolean bSetSelected)
	{
		boolean bEnabled = false;
		int nCount = (null != mItems) ? mItems.size() : 0;

		if ((0 <= nIndex) && (nIndex < nCount))
		{
			TabItem pItem = mItems.elementAt(nIndex);
			if (null != pItem)
			{
				final int nStatus = pItem.getStatus();
				if (TabItem.KStatusDisable != nStatus)
					bEnabled = true;
				
				if (bEnabled)
				{
					if (bSetSelected)
						pItem.setStatus(TabItem.KStatusSelect);
					else
						pItem.restore();
				}
			}
		}
		
		return bEnabled;
	}
	
	/**
	 * The tab drawn under x, or -1 left of the first one or before measuring: compact mode places
	 * tabs by the icon width after mHorOffset, otherwise by mItemWidth from 0.
	 */
	private int indexAt(int nOffsetX)
	{
		int nWidth = mItemWidth;
		if (mCompactible && (getCount() > 0) && (null != mItems.elementAt(0).mIconOn))
			nWidth = mItems.elementAt(0).mIconOn.getWidth();
		if (mCompactible)
			nOffsetX -= mHorOffset;

		return ((mItemWidth > 0) && (nWidth > 0) && (nOffsetX >= 0)) ? (nOffsetX / nWidth) : -1;
	}

	/**
	 * The pressed tab uses mImageSel, the current tab mImageOn and the rest mImageOff, and a
	 * missing image is skipped. A cell wider than the image is narrowed to it, centred, and the
	 * icon and title are then centred in that narrower rectangle.
	 */
	private void drawItem(Canvas aCanvas, Rect aRect, int nIndex)
	{
		final boolean bImageOn = (nIndex == mCurIndex);
		final boolean bImageSel = ((mSelected >= 0) && (mSelected == nIndex));

		// Background
		Bitmap pBitmap = (bImageSel)
				? mImageSel : ((bImageOn) ? mImageOn : mImageOff);

		if (null != pBitmap)
		{
			int nWidth = pBitmap.getWidth();
			int nOffset = (aRect.right - aRect.left) - nWidth;

			if (nOffset > 0)
			{
				// Example: a 120-pixel cell and a 100-pixel image take 10 pixels off each side.
				aRect.left += nOffset >> 1;
				aRect.right -= nOffset >> 1;
			}
			
			aCanvas.drawBitmap(pBitmap, null, aRect, null);
		}
		
		TabItem pItem = mItems.elementAt(nIndex);
		if (null != pItem)
		{
			// Icon
			Bitmap pIcon = pItem.getIcon(bImageOn);
			if (null != pIcon)
			{
				int nWidth = pIcon.getWidth();
				int nHeight = pIcon.getHeight();
				int nOffset = (mVerRatio > 1) ? nHeight / mVerRatio : 0;

				if (null == mIcon)
					mIcon = new Rect();

				mIcon.left = aRect.left + ((aRect.width() - nWidth) >> 1);
				mIcon.top = aRect.top 
						+ ((aRect.height() - nHeight) >> 1) + nOffset;
				mIcon.right = mIcon.left + nWidth;
				mIcon.bottom = mIcon.top + nHeight;

				aCanvas.drawBitmap(pIcon, null, mIcon, null);
			}

			// title
			if (null != mPaint)
			{
				final String strText = pItem.getText();
				if ((null != strText) && (strText.length() > 0))
				{
					mPaint.setColor(
						((bImageOn) || (bImageSel)) ? mFontClrOn : mFontClrOff); 
					// Text is centred horizontally on the drawn cell with the paint's CENTER
					// alignment. It sits vertically at the image's half-height plus mFontOffset.
					aCanvas.drawText(strText, aRect.centerX(), 
							mOffset.y + aRect.top + mFontOffset, mPaint);
				}
			}
		}
	}

	/**
	 * Initializes the object
	 * 
	 * @param aContext
	 *            The context available to the <code>TabView</code>
	 */
	private void initialize(Context aContext)
	{

		// Defaults: stackable with tab 0 current, not compact, black text for off and white for
		// on, and centred text 18 times the display density (36 pixels at density 2).
		mContext = aContext;

		mBackground = null;
		mImageOn = null;
		mImageOff = null;
		mImageSel = null;
		mArrow = null;

		mItems = null;
		mCurIndex = 0;
		mSelected = -1;
		mCapture = false;
		mItemWidth = 0;
		mHorOffset = 0;
		mVerRatio = 0;
		mArrowHeight = 0;
		mBottomGap = 0;
		mListener = null;

		mStackable = true;
		mCompactible = false;
		mFontClrOff = Color.BLACK;
		mFontClrOn = Color.WHITE;

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		final DisplayMetrics metric = 
			getContext().getResources().getDisplayMetrics();
		float fFontSize = 18.0f * metric.density;

		mPaint.setTextSize(fFontSize);
		mPaint.setTextAlign(Paint.Align.CENTER);

		mOffset = new Point(0, 0);
		mRect = new Rect(0, 0, 0, 0);
		mItem = null;
		mIcon = null;

		FontMetricsInt pMetrics = mPaint.getFontMetricsInt();
		// Example: a descent of 8 gives 4 + 8 = 12.
		mFontOffset = (pMetrics.descent >> 1) + pMetrics.descent;

		setFocusable(true);
	}

	/**
	 * Called after a switch with the new index, before a non-stackable view resets mCurIndex.
	 */
	public interface OnTabSwitchListener
	{
		public void onTabSwitch(TabView aView, int nCurIndex);
	}

	/**
	 * Text, icons and status of one tab; mPrev holds the status before the last change so that
	 * restore can undo one setStatus.
	 */
	private final class TabItem
	{

		// constant definitions
		public static final int KStatusEnable = 0;
		public static final int KStatusDisable = 1;
		public static final int KStatusSelect = 2;

		private int mStatus;
		private int mPrev;

		private String mText;

		private Bitmap mIconOn;
		private Bitmap mIconOff;
		private Bitmap mIconSel;

		public TabItem()
		{
			mStatus = KStatusEnable;
			mPrev = KStatusEnable;

			mText = "";

			mIconOn = null;
			mIconOff = null;
			mIconSel = null;
		}

		public void setText(String strText)
		{
			mText = strText;
		}

		public String getText()
		{
			return mText;
		}

		public void setIcons(Bitmap aIconOn, Bitmap aIconOff, Bitmap aIconSel)
		{
			// bitmaps
			mIconOn = null;
			mIconOn = aIconOn;

			mIconOff = null;
			mIconOff = aIconOff;

			mIconSel = null;
			mIconSel = aIconSel;
		}

		/**
		 * An enabled tab shows its on or off icon depending on bActive, a disabled tab always
		 * shows off, and a selected tab shows sel, which may be null.
		 */
		Bitmap getIcon(boolean bActive)
		{
			Bitmap bitmap = null;

			switch (mStatus)
			{
				case KStatusEnable:
					bitmap = bActive ? mIconOn : mIconOff;
					break;

				case KStatusDisable:
					bitmap = mIconOff;
					break;

				case KStatusSelect:
					bitmap = mIconSel;
					break;

				default:
					break;
			}

			return bitmap;
		}

		public int getStatus()
		{
			return mStatus;
		}

		public void restore()
		{
			mStatus = mPrev;
		}

		public void setStatus(int nStatus)
		{
			// Setting the same status again keeps mPrev. Example: Enable, then Select, then Select
			// again; restore still returns Enable.
			if (mStatus != nStatus)
			{
				mPrev = mStatus;
				mStatus = nStatus;
			}
		}
	}

}
