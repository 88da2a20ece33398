/*
 * Draws a grid of items over a shelf bitmap, taken from the shelfBackground attribute, that is
 * tiled down the view and moves with the first row as the grid scrolls. Children are drawn after
 * the tiles with anti-aliasing and bitmap filtering. A press outside every item is reported to an
 * optional listener before normal touch handling runs.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.gardevo.book.R;

/**
 * 书架View
 *
 */
public class NovelShelfView extends GridView {
	private Bitmap mShelfBackground;
	private PaintFlagsDrawFilter mPaintFlagsDrawFilter;

	private OnHackClickListener mOnHackClickListener;

	public NovelShelfView(Context context) {
		super(context);
	}

	public NovelShelfView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NovelShelfView);
		// A resource id of 0 means the attribute is absent, so no bitmap is decoded and
		// dispatchDraw draws only the children.
		int backgroundId = a.getResourceId(R.styleable.NovelShelfView_shelfBackground, 0);
		if (backgroundId != 0) {
			mShelfBackground = BitmapFactory.decodeResource(this.getResources(), backgroundId);

		}
		a.recycle();

		mPaintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	public void setOnHackClickListener(OnHackClickListener listener) {
		mOnHackClickListener = listener;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Draw child and background
		if (mShelfBackground != null) {
			int offset = 0;
			if (getChildCount() > 0) {
				View firstChild = getChildAt(0);
				// Tiling starts at the first visible child's top, which goes negative as the grid
				// scrolls, so the shelves move with the rows.
				offset = firstChild.getTop();
			}

			int bkgWidth = mShelfBackground.getWidth();
			int bkgHeight = mShelfBackground.getHeight();
			int width = getWidth();
			int height = getHeight();
			if (bkgWidth != width) {
				// The cached bitmap is replaced by one stretched to the view width at its own
				// height, so later draws skip the rescale until the width changes.
				mShelfBackground = Bitmap.createScaledBitmap(mShelfBackground, width, bkgHeight, false);
			}

			float x = 0.0f;
			float y = offset;
			// Example: with a height of 800, a tile height of 200 and an offset of -50, tiles are
			// drawn at -50, 150, 350, 550 and 750.
			while (y < height) {
				canvas.drawBitmap(mShelfBackground, x, y, null);
				y += bkgHeight;
			}
		}

		canvas.setDrawFilter(mPaintFlagsDrawFilter);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int pos = this.pointToPosition((int) ev.getX(), (int) ev.getY());
			// INVALID_POSITION means the press hit no item, such as blank shelf space; the event
			// still goes to super below.
			if (pos == GridView.INVALID_POSITION) {
				if (mOnHackClickListener != null) {
					mOnHackClickListener.onClick(this);
				}
			}
		}

		return super.onTouchEvent(ev);
	}

	public interface OnHackClickListener {
		public void onClick(View v);
	}

}
