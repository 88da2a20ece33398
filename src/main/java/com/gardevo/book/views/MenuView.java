/*
 * Draws a menu of icon-and-label items grouped into numbered rows, keeps track of one selected
 * item, and reports the chosen item's id to a listener. Callers add items with addMenuItem.
 * onMeasure then rebuilds the per-row RowInfo list from those items, giving each row its item
 * count, an equal item width and its tallest icon height. onDraw splits the view height evenly
 * among the rows and passes each row to drawRow, which draws every cell through drawItem. Key
 * presses and touches move mCurrent, an index into the item list, and a center press or a touch
 * release passes that item's menu id to the listener.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.gardevo.book.R;

import java.util.Vector;

public class MenuView extends View {
    public interface OnMenuClickListener {

        public void onMenuClick(int nMenuId);
    }

    /**
     * One menu item: the row it belongs to, the id handed to the listener, and a label and icon
     * that setProperty can replace later.
     */
    private final class ItemEntity {
        /**
         * Row number; items that share it are drawn side by side in one row.
         */
        private int mRow;

        /**
         * Id passed to OnMenuClickListener.onMenuClick; addMenuItem refuses a second item with the
         * same id.
         */
        private int mMenuId;

        private String mText;

        private Bitmap mBitmap;

        private ItemEntity(int nRow, int nMenuId, String strText, Bitmap pBitmap) {
            this.mRow = nRow;
            this.mMenuId = nMenuId;
            setProperty(strText, pBitmap);
        }

        private void setProperty(String strText, Bitmap pBitmap) {
            this.mText = strText;
            this.mBitmap = null;
            this.mBitmap = pBitmap;
        }
    }

    /**
     * Layout summary of one row, rebuilt by onMeasure: mCount items share the row, each is mWidth
     * pixels wide, and mHeight is the tallest icon among them, which feeds the measured height.
     */
    private final class RowInfo {
        private int mRow;

        private int mCount;

        private int mWidth;

        private int mHeight;

        private RowInfo(int nRow, int nCount, int nItemWidth) {
            mRow = nRow;
            mCount = nCount;
            mWidth = nItemWidth;
            mHeight = 0;
        }
    }

    private OnMenuClickListener mListener;

    /**
     * Items in insertion order; mCurrent and setMenuItem index into this list.
     */
    private Vector<ItemEntity> mEntities;

    /**
     * Null until an item is first measured; after that, the element at index n describes row n
     * (see addInfo).
     */
    private Vector<RowInfo> mRows;

    /**
     * Index of the selected item in mEntities, or -1 when nothing is selected.
     */
    private int mCurrent;

    /**
     * Set when a press starts inside the view, so only the release that ends that press fires the
     * listener.
     */
    private boolean mCapture;

    /**
     * 菜单背景
     */
    private Bitmap mBackground;

    /**
     * 选择了某项时的背景
     */
    private Bitmap mImageOn;

    /**
     * 背景矩形区域
     */
    private Rect mRect;

    /**
     * 选项背绘制区域
     */
    private Rect mItem;

    /**
     * 选项位图、文字绘制区域
     */
    private Rect mCache;

    /**
     * 文字绘制画笔
     */
    private Paint mPaint;

    /**
     * 文字高度
     */
    private int mFontHeight;

    /**
     * 分隔线
     */
    private Paint mLine;

    public MenuView(Context aContext) {
        super(aContext);
        initialize();
    }

    public MenuView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        initialize();
        parseAttrs(aAttrs);
    }

    public MenuView(Context aContext, AttributeSet aAttrs, int nDefStyle) {
        super(aContext, aAttrs, nDefStyle);
        initialize();
        parseAttrs(aAttrs);
    }

    /**
     * 设置菜单选项点击事件监听
     * 
     * @param aListener
     */
    public void setOnMenuClickListener(OnMenuClickListener aListener) {
        mListener = aListener;
    }

    /**
     * 添加一个菜单项
     * 
     * @param nRowIndex
     * @param nItemId
     * @param nTextId
     * @param nIconId
     */
    public boolean addMenuItem(int nRowIndex, int nItemId, int nTextId, int nIconId) {
        boolean bRet = false;
        // A negative row, or a menu id already in use, leaves the list unchanged and returns
        // false.
        if (nRowIndex >= 0) {
            ItemEntity entity;
            int i, nSize = mEntities != null ? mEntities.size() : 0;
            for (i = 0; i < nSize; i++) {
                entity = mEntities.elementAt(i);
                if (entity.mMenuId == nItemId) {
                    return bRet;
                }
            }
            // A zero or negative resource id means no label (an empty string) or no icon (null).
            String strText = nTextId > 0 ? getContext().getString(nTextId) : "";
            Bitmap pBitmap = nIconId > 0 ? BitmapFactory.decodeResource(getResources(),
                    nIconId) : null;
            entity = new ItemEntity(nRowIndex, nItemId, strText, pBitmap);
            bRet = mEntities.add(entity);
            // The rows are counted in onMeasure, so a view already laid out is measured again.
            requestLayout();
        }
        return bRet;
    }

    /**
     * 设置某一的属性（文字、图标）
     * 
     * @param nIndex
     * @param nTextId
     * @param nIconId
     */
    public boolean setMenuItem(int nIndex, int nTextId, int nIconId) {
        boolean bRet = false;
        int nSize = mEntities != null ? mEntities.size() : 0;
        // nIndex is the item's position in insertion order, not its menu id; an index outside the
        // list returns false.
        if (nIndex >= 0 && nIndex < nSize) {
            ItemEntity pEntity = mEntities.elementAt(nIndex);
            if (pEntity != null) {
                String strText = nTextId > 0 ? getContext().getString(nTextId) : "";
                Bitmap pBitmap = nIconId > 0 ? BitmapFactory.decodeResource(getResources(),
                        nIconId) : null;
                pEntity.setProperty(strText, pBitmap);
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Clears the current selection when the view gets hidden.
     * 
     * @see View#setVisibility(int)
     */
    @Override
    public void setVisibility(int nVisibility) {
        if (View.INVISIBLE == nVisibility || View.GONE == nVisibility) {
            mCurrent = -1;
        }
        super.setVisibility(nVisibility);
    }

    /**
     * 删除所有菜单项
     */
    public void deleteAll() {
        if (mEntities != null) {
            mEntities.clear();
        }
        if (mRows != null) {
            mRows.clear();
        }
        // The selection is dropped along with the items, since mCurrent would otherwise point past
        // the emptied list.
        mCurrent = -1;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        boolean bRet = false, bRelayout = false;
        int nSize = mEntities != null ? mEntities.size() : 0;

        switch (aKeyCode) {
        // Reports the selected item, if there is one, and then clears the selection; the key is
        // consumed even when nothing is selected.
        case KeyEvent.KEYCODE_DPAD_CENTER:
            if (mListener != null && mCurrent >= 0) {
                ItemEntity entity = mEntities.elementAt(mCurrent);
                mListener.onMenuClick(entity.mMenuId);
            }
            mCurrent = -1;
            bRelayout = true;
            bRet = true;
            break;

        // Left does nothing without a selection; from the first item it wraps to the last, e.g.
        // with 5 items index 0 becomes 4.
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (mCurrent >= 0) {
                mCurrent--;
                if (mCurrent < 0) {
                    mCurrent = nSize - 1;
                }
                bRelayout = true;
                bRet = true;
            }
            break;

        // Right also starts a selection: from -1 it goes to 0, and the modulo wraps the last item
        // back to the first, e.g. with 5 items index 4 becomes 0.
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (nSize > 0) {
                mCurrent = (mCurrent + 1) % nSize;
                bRelayout = true;
                bRet = true;
            }
            break;

        // Up steps back by the item count of the current row, clamped to 0; with row counts 3 and
        // 2, index 4 (row 1, second item) becomes 2. On row 0 nothing moves, but the key is still
        // consumed.
        case KeyEvent.KEYCODE_DPAD_UP:
            if (mCurrent >= 0 && mCurrent < nSize) {
                ItemEntity pCurrent = mEntities.elementAt(mCurrent);
                if (pCurrent != null && pCurrent.mRow > 0) {
                    int i, nRowCount = mRows != null ? mRows.size() : 0;
                    // mRows is looked up by row number, which works because addInfo keeps row n at
                    // index n.
                    if (pCurrent.mRow >= 0 && pCurrent.mRow < nRowCount) {
                        RowInfo pInfo = mRows.elementAt(pCurrent.mRow);
                        if (pInfo != null) {
                            i = mCurrent;
                            mCurrent -= pInfo.mCount;
                            if (mCurrent < 0) {
                                mCurrent = 0;
                            }
                            if (i != mCurrent) {
                                bRelayout = true;
                            }
                        }
                    }
                }
                bRet = true;
            }
            break;

        // Down with no selection selects the first item. Otherwise it advances by the current
        // row's item count, clamped to the last item, and does nothing on the last row; with row
        // counts 3 and 2, index 1 becomes 4.
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (mCurrent < 0) {
                mCurrent = 0;
                bRelayout = true;
                bRet = true;
                break;
            }
            if (nSize > 0 && mCurrent < nSize) {
                ItemEntity pCurrent = mEntities.elementAt(mCurrent);
                if (pCurrent != null && pCurrent.mRow < mRows.size() - 1) {
                    RowInfo pInfo = mRows.elementAt(pCurrent.mRow);
                    if (pInfo != null) {
                        int i = mCurrent;
                        mCurrent += pInfo.mCount;
                        if (mCurrent >= nSize) {
                            mCurrent = nSize - 1;
                        }
                        if (i != mCurrent) {
                            bRelayout = true;
                        }
                    }
                }
                bRet = true;
            }
            break;

        default:
            bRet = false;
            break;
        }

        // Only a change of selection triggers a redraw; keys not handled here go to the default
        // View handling.
        if (bRet) {
            if (bRelayout) {
                invalidate();
            }
        } else {
            bRet = super.onKeyDown(aKeyCode, aEvent);
        }

        return bRet;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        boolean bRet = false;
        int nAction, nRows, nRowHeight, nX, nY, nRowIndex, nOffset = 0, nIndex = 0;

        nAction = aEvent.getAction();
        switch (nAction) {
        // A press inside the view picks the item under it. The row comes from an equal split of
        // the height, matching onDraw rather than the per-row heights from onMeasure: with height
        // 300 and 2 rows each row is 150 pixels, so y = 200 lands in row 1.
        case MotionEvent.ACTION_DOWN:
            if (!testHit(aEvent)) {
                bRet = false;
                break;
            }

            nRows = mRows.size();
            if (nRows <= 0) {
                bRet = false;
                break;
            }

            mCapture = true;
            nRowHeight = getHeight() / nRows;
            nX = (int) aEvent.getX();
            nY = (int) aEvent.getY();
            nRowIndex = nY / nRowHeight;
            // A y equal to the height passes testHit but divides to one past the last row, so it
            // is clamped.
            if (nRowIndex >= nRows) {
                nRowIndex = nRows - 1;
            }
            // Items in earlier rows are counted to turn (row, column) into an index; this matches
            // the item's place in mEntities only when items were added grouped row by row in
            // order.
            for (int i = 0; i < nRowIndex; i++) {
                RowInfo pInfo = mRows.elementAt(i);
                nIndex += pInfo.mCount;
            }
            RowInfo pCurrent = mRows.elementAt(nRowIndex);
            // The column is x divided by the row's item width, clamped for x at the right edge.
            nOffset = nX / pCurrent.mWidth;
            if (nOffset >= pCurrent.mCount) {
                nOffset = pCurrent.mCount - 1;
            }
            mCurrent = nIndex + nOffset;
            invalidate();
            bRet = true;
            break;

        // A cancelled gesture drops the selection without notifying the listener.
        case MotionEvent.ACTION_CANCEL:
            mCurrent = -1;
            mCapture = false;
            invalidate();
            bRet = true;
            break;

        // Fires the listener only for a gesture whose press began inside the view, using the item
        // chosen at press time.
        case MotionEvent.ACTION_UP:
            if (mCapture) {
                if (mListener != null && mCurrent >= 0) {
                    ItemEntity entity = mEntities.elementAt(mCurrent);
                    mListener.onMenuClick(entity.mMenuId);
                }
                mCurrent = -1;
                invalidate();
                mCapture = false;
            }
            break;

        // Moves are consumed but leave the selection as it was chosen on press.
        case MotionEvent.ACTION_MOVE:
            bRet = true;
            break;

        default:
            bRet = super.onTouchEvent(aEvent);
            break;
        }

        return bRet;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int nWidthMeasureSpec, int nHeightMeasureSpec) {
        // super.onMeasure runs first; setMeasuredDimension below replaces the size it measured.
        super.onMeasure(nWidthMeasureSpec, nHeightMeasureSpec);

        int nItemWidth, nBitmapHeight, nWidth = MeasureSpec.getSize(nWidthMeasureSpec);
        // Rows are rebuilt from scratch on every measure, so added or removed items are picked up
        // by the next layout pass.
        if (mRows != null) {
            mRows.clear();
        }
        for (ItemEntity pEntity : mEntities) {
            nBitmapHeight = pEntity.mBitmap != null ? pEntity.mBitmap.getHeight() : 0;
            addInfo(pEntity.mRow, nBitmapHeight);
        }

        int nRows = mRows != null ? mRows.size() : 0;
        if (nRows > 0) {
            for (RowInfo pInfo : mRows) {
                if (pInfo.mCount > 0) {
                    // Every item in a row gets an equal share of the full width; e.g. 480 pixels
                    // over 3 items gives 160 each, and any remainder is left unused.
                    nItemWidth = nWidth / pInfo.mCount;
                    pInfo.mWidth = nItemWidth;
                }
            }
        }

        nWidth = MeasureSpec.getSize(nWidthMeasureSpec);
        int nHeight = MeasureSpec.getSize(nHeightMeasureSpec);
        // The height is a top margin of half the font height plus, for each row, its tallest icon,
        // one font height and another margin. With a font height of 24 and rows whose tallest
        // icons are 48 and 40, that is 12 + 84 + 76 = 172. The background's height is used only
        // when there are no rows and a background is set; with neither, the height is just the
        // margin.
        if (nRows > 0 || mBackground == null) {
            int i, nMargin = (mFontHeight >> 1);
            nHeight = nMargin;
            for (i = 0; i < nRows; i++) {
                RowInfo pInfo = mRows.elementAt(i);
                nHeight += (pInfo.mHeight + mFontHeight + nMargin);
            }
        } else {
            nHeight = mBackground.getHeight();
        }

        // Width is always the spec's size, whatever its mode.
        setMeasuredDimension(nWidth, nHeight);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);

        int nRows = mRows != null ? mRows.size() : 0;
        // Nothing, not even the background, is drawn while there are no rows.
        if (nRows > 0) {
            int nWidth = getWidth();
            int nHeight = getHeight();

            mRect.top = 0;
            mRect.left = 0;
            mRect.right = nWidth;
            mRect.bottom = nHeight;
            if (mBackground != null) {
                // The background is stretched over the whole view.
                aCanvas.drawBitmap(mBackground, null, mRect, null);
            }

            // Rows share the view height equally, the same split onTouchEvent uses for hit
            // testing.
            nHeight = getHeight() / nRows;
            for (int i = 0; i < nRows; i++) {
                RowInfo pInfo = mRows.elementAt(i);
                mRect.bottom = mRect.top + nHeight;
                drawRow(aCanvas, pInfo, mRect);
                // A separator is drawn along the top edge of each row after the first.
                if (mLine != null && i > 0) {
                    aCanvas.drawLine(mRect.left, mRect.top, mRect.right, mRect.top, mLine);
                }
                mRect.top += nHeight;
            }
        }
    }

    /**
     * 测试该点是否处理控件范围内
     * 
     * @param aEvent
     * @return
     */
    private boolean testHit(MotionEvent aEvent) {
        int nX = (int) aEvent.getX();
        int nY = (int) aEvent.getY();
        // event coordinates are relative to this view
        return (nX >= 0 && nX <= getWidth() && nY >= 0 && nY <= getHeight());
    }

    /**
     * Draws one row's cells left to right, each aRow.mWidth wide and the full row height, with
     * vertical separators between them; mItem is shifted by one cell width per item.
     */
    private void drawRow(Canvas aCanvas, RowInfo aRow, Rect aRect) {
        if (aRow == null) {
            return;
        }

        int nIndex = 0, nSize = mEntities.size();
        ItemEntity entity;
        // This row's item indexes are collected in list order into an array sized by mCount from
        // the last measure.
        int[] aIndexes = new int[aRow.mCount];
        for (int i = 0; i < nSize; i++) {
            entity = mEntities.elementAt(i);
            if (entity.mRow == aRow.mRow) {
                aIndexes[nIndex++] = i;
            }
        }

        int nHeight = aRect.bottom - aRect.top;
        mItem.left = aRect.left;
        mItem.right = mItem.left + aRow.mWidth;
        mItem.top = aRect.top;
        mItem.bottom = mItem.top + nHeight;
        for (int i = 0; i < aRow.mCount; i++) {
            if (i > 0) {
                aCanvas.drawLine(mItem.left, mItem.top, mItem.left, mItem.bottom, mLine);
            }

            nIndex = aIndexes[i];
            entity = mEntities.elementAt(nIndex);
            // An item is highlighted when its list index, not its column, equals mCurrent.
            drawItem(aCanvas, entity, mItem, mCurrent == nIndex);
            mItem.left += aRow.mWidth;
            mItem.right += aRow.mWidth;
        }

        aIndexes = null;
    }

    /**
     * Draws the selection image stretched over the cell, then the icon and the label. The label is
     * drawn only inside the icon branch, so an item without an icon shows only the selection
     * background.
     */
    private void drawItem(Canvas aCanvas, ItemEntity aEntity, Rect aRect, boolean bSelected) {
        if (aEntity == null) {
            return;
        }

        if (bSelected && mImageOn != null) {
            aCanvas.drawBitmap(mImageOn, null, aRect, null);
        }

        if (aEntity.mBitmap != null) {
            // The icon is shrunk to fit the cell and centered horizontally, and the vertical
            // margin centers the icon plus one line of text. For a 100-pixel cell, a 48-pixel icon
            // and a font height of 24, the margin is (100 - 48 - 24) / 2 = 14, so the icon spans
            // 14 to 62.
            int nMargin, nWidth = Math.min(aEntity.mBitmap.getWidth(), aRect.right - aRect.left);
            int nHeight = Math.min(aEntity.mBitmap.getHeight(), aRect.bottom - aRect.top);
            nMargin = ((aRect.bottom - aRect.top) - nHeight - mFontHeight) >> 1;
            if (nMargin < 0) {
                nMargin = 0;
            }

            mCache.left = aRect.left + ((aRect.right - aRect.left - nWidth) >> 1);
            mCache.right = mCache.left + nWidth;
            mCache.top = aRect.top + nMargin;
            mCache.bottom = mCache.top + nHeight;
            aCanvas.drawBitmap(aEntity.mBitmap, null, mCache, null);

            if (mPaint != null && aEntity.mText != null && aEntity.mText.length() > 0) {
                // The label's top sits halfway down the space under the icon, and its x is the
                // cell center, which works with the CENTER alignment set in initialize; continuing
                // the example, top = 62 + 38 / 2 = 81 and the baseline is 81 plus the font
                // descent.
                mCache.top = mCache.bottom + ((aRect.bottom - mCache.bottom) >> 1);
                mCache.bottom = aRect.bottom;                
                mCache.right = aRect.right;
                mCache.left = aRect.left + ((aRect.right - aRect.left) >> 1);
                FontMetricsInt pMetrics = mPaint.getFontMetricsInt();
                aCanvas.drawText(aEntity.mText, mCache.left, mCache.top + pMetrics.descent,
                        mPaint);
            }
        }
    }

    /**
     * Counts one more item into row nRow and raises that row's height to nHeight if it is taller,
     * creating the row the first time it is seen.
     */
    private void addInfo(int nRow, int nHeight) {
        int nSize;
        RowInfo pInfo;

        if (mRows == null) {
            mRows = new Vector<RowInfo>();
        }

        nSize = mRows.size();
        for (int i = 0; i < nSize; i++) {
            pInfo = mRows.elementAt(i);
            if (pInfo.mRow == nRow) {
                pInfo.mCount++;
                if (nHeight >= pInfo.mHeight) {
                    pInfo.mHeight = nHeight;
                }
                return;
            }
        }

        pInfo = new RowInfo(nRow, 1, 0);
        pInfo.mHeight = nHeight;
        // insertElementAt accepts a position no larger than the current size, and it throws
        // otherwise. Existing rows are always 0 to size-1, so a new row must be numbered exactly
        // size. Items must therefore introduce rows as 0, 1, 2 in list order, which keeps row n at
        // index n.
        mRows.insertElementAt(pInfo, nRow);
    }

    /**
     * 解析xml属性
     * 
     * @param aAttrs
     */
    private void parseAttrs(AttributeSet aAttrs) {
        if (aAttrs == null) {
            return;
        }

        // Reads optional background and selection bitmaps, a text color defaulting to opaque white
        // and a separator color defaulting to gray; these override the colors set in initialize,
        // which runs first.
        TypedArray pArray = getContext().obtainStyledAttributes(aAttrs, R.styleable.MenuView);
        if (pArray == null) {
            return;
        }

        int nResId = pArray.getResourceId(R.styleable.MenuView_background, 0);
        if (nResId > 0) {
            mBackground = BitmapFactory.decodeResource(getResources(), nResId);
        }

        nResId = pArray.getResourceId(R.styleable.MenuView_imageOn, 0);
        if (nResId > 0) {
            mImageOn = BitmapFactory.decodeResource(getResources(), nResId);
        }

        int nColor = pArray.getColor(R.styleable.MenuView_textColor, 0xffffffff);
        if (mPaint != null) {
            mPaint.setColor(nColor);
        }

        nColor = pArray.getColor(R.styleable.MenuView_separateColor, 0xff888888);
        if (mLine != null) {
            mLine.setColor(nColor);
        }
        pArray.recycle();
    }

    private void initialize() {
        // construct attributes
        mListener = null;
        mEntities = new Vector<ItemEntity>();
        mRows = null;
        mCurrent = -1;
        mCapture = false;
        mBackground = null;
        mImageOn = null;
        mRect = new Rect(0, 0, 0, 0);
        mItem = new Rect(0, 0, 0, 0);
        mCache = new Rect(0, 0, 0, 0);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xffffffff);
        // Text size is 18 scaled by screen density, e.g. 36 pixels at density 2. mFontHeight is
        // the ascent-to-descent span rounded up, and it is the unit behind the margins in
        // onMeasure and drawItem.
        final float textSize = 18.0f
                * getContext().getResources().getDisplayMetrics().density;
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Align.CENTER);
        FontMetrics pMetrics = mPaint.getFontMetrics();
        mFontHeight = (int) Math.ceil(pMetrics.descent - pMetrics.ascent);

        mLine = new Paint();
        mLine.setColor(0xff888888);

        // auto focus
        setFocusable(true);
    }
}
