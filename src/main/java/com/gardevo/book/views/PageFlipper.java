/*
 * Lays chapter text out into screen pages and animates turning from one page to the next. A buffer
 * of per-chapter PagerUnit layouts (mPagers) supplies the text. The page on screen is drawn into
 * mCurBitmap and the page being turned to into mNewBitmap, and onDraw combines the two bitmaps
 * with no effect, a sliding effect or a curled corner built from quadratic Bézier curves. Taps,
 * drags and volume keys choose a direction and load the target page into the new bitmap, then
 * start a Scroller; computeScroll copies the Scroller's position into mTouch and makes the new
 * page current when it stops. Bitmaps exist only once the view has a non-zero size, so a
 * setArticle call made before layout is only recorded, and onSizeChanged replays it.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Chapter;
import com.gardevo.book.statistics.AnalyzeCounter;
import com.gardevo.utils.Logger;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class PageFlipper extends View {

	/**
	 * onFlipStateEnter fires when a tap in an outer third or a sideways drag starts a turn;
	 * onNoneFlipStateEnter fires when a tap lands in the middle third and no turn is made.
	 */
	public interface OnFlipStateListener {
	    public void onFlipStateEnter();
	    public void onNoneFlipStateEnter();
	}
	
	/**
	 * The success callbacks fire when a turn crosses into a neighbouring non-empty chapter,
	 * passing that chapter's id and full text; their boolean results are ignored here.
	 * onLoadUnitFail gets FAIL_PREV or FAIL_NEXT when no neighbour exists or it holds no text.
	 * onLoadContentSuccess follows each completed setArticle.
	 */
	public interface OnFlipListener {
		public void onLoadUnitFail(int direction);
		public boolean onLoadPrevUnitSuccess(String bookId, String chapterId, String pages);
		public boolean onLoadNextUnitSuccess(String bookId, String chapterId, String pages);
		public void onLoadContentSuccess(String bookId, String chapterId, String pages);
	}
	
	/**
	 * Called from computeScroll after a finished turn that landed on no real page, so the host can
	 * fetch the neighbouring chapter and pass it in through appendArticle or appendContentObject.
	 */
	public interface OnFilpRequestListener {
		public void onRequestLoadNextUnit();
		public void onRequestLoadPrevUnit();
	}
	
	public final static int FAIL_PREV = -1;
	public final static int FAIL_NEXT = 0;
	
	/**
	 * These serve both as page arguments to jumpToPage and as offset arguments to setArticle; any
	 * other offset is read as a character index inside the chapter.
	 */
	public final static int FISRT_PAGE = 0;
	public final static int LAST_PAGE = -1;
	
	public final static int MODE_DAY = 1;
	public final static int MODE_NIGHT = 2;
	public final static int MODE_LIGHT = 3;
	
	public final static int EFFECT_NONE = 0;
	public final static int EFFECT_SIMPLE = 1;
	public final static int EFFECT_SIMULATE3D = 2;
	
	/**
	 * generatePagerUnit gives this text to a unit when it receives null or empty text, and
	 * isEmptyPager counts a unit holding exactly this string as empty.
	 */
	public final static String EMPTY_CONTENT = "     ";
	
	private OnFlipListener mFlipListener;
	private OnFlipStateListener mFlipStateListener;

	/**
	 * Set when a turn starts and cleared by computeScroll once the Scroller has stopped and the
	 * new page has been made current.
	 */
	private boolean mInFlip = false;
	/**
	 * refreshNewPage draws this text in the middle of the new page when mPageNoNew is
	 * INVALID_VALUE.
	 */
	private String mHintStr = "";

	private Paint mBitmapPaint;
	private Path mPath;
	private Scroller mScroller;

	/**
	 * Point where the current turn began; its y selects the curl corner in onDraw and the vertical
	 * travel in turnToPage.
	 */
	private PointF mInitDownTouch = new PointF();
	/**
	 * Current drag point, in view pixels. Touch events and computeScroll write it, and every draw
	 * method reads it.
	 */
	private PointF mTouch = new PointF();
	/**
	 * True for a turn toward the next page, false for the previous one.
	 */
	private boolean bNextPage = true;

	/**
	 * While true, onDraw shows only the current bitmap. loadPrevPage2New and loadNextPage2New
	 * clear it only when a target page was found.
	 */
	private boolean bFlipDisable = true;

	/**
	 * One-based page numbers taken from getCurPageNo. mPageNoNew holds INVALID_VALUE when the new
	 * bitmap shows a hint rather than a page.
	 */
	private int mPageNoCur;
	private int mPageNoNew;
	private int mFlipEffect = EFFECT_SIMULATE3D;
	
	private Helper mHelper;

	/**
	 * These usually refer to the same unit. They differ only after a turn has crossed into a
	 * neighbouring chapter and before loadNewPage2Cur makes that chapter current.
	 */
	private PagerUnit mCurPagerUnit;
	private PagerUnit mNewPagerUnit;
	
	/**
	 * Chapters in reading order. Neighbours are found by index, and both append methods drop the
	 * oldest entry once the size passes their maxSize.
	 */
	private Vector<PagerUnit> mPagers;

	/**
	 * Corner drag point after any pull-back, and the outline of the lifted area, used by the two
	 * Bézier draw methods.
	 */
	private PointF mDragPoint = new PointF();
	private Path mDragPath = new Path();
	/**
	 * X positions of the fold line and of the finger edge in the flat-fold drawings.
	 */
	private int mPageFlipX;
	private int mFingerPointX;
	/**
	 * Two view-sized RGB_565 bitmaps, plus canvases that draw into them; PagerUnit.drawText
	 * renders into these canvases, never straight to the screen.
	 */
	private Bitmap mCurBitmap = null;
	private Bitmap mNewBitmap = null;
	private Canvas mCurPageCanvas;
	private Canvas mNewPageCanvas;
	
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Page background set by setMode; the nine-patch form is built only when the bitmap carries a
	 * nine-patch chunk.
	 */
	private Bitmap mBg = null;
	private NinePatch mBg9Patch = null;
	
	/**
	 * Copied once in init; PagerUnit layout and drawing read these copies.
	 */
	private float mPaddingLeft = 0;
	private float mPaddingTop = 0;
	private float mPaddingRight = 0;
	private float mPaddingBottom = 0;
	
	/**
	 * Battery level clamped to 0..100. mPageInvalidate asks the next onDraw to redraw both bitmaps
	 * once, so the clock and battery in the footer stay current.
	 */
	private int mBattery = 100;
	private boolean mPageInvalidate = false;

	/**
	 * Cache of eleven icons, one for each tenth of charge, indexed by mBattery / 10.
	 */
	private Bitmap[] mBatteryBitmaps;
	private String mBookId = "";

	private GestureDetector mDetector;
	private SimpleGestureListener mGestureListener;
	
	/**
	 * Arguments of the last setArticle call, replayed by onSizeChanged once the view has a size.
	 */
	private FlipperState mState = null;
	
	private boolean mHeadExists = true;
	private boolean mFootExists = false;
	
	private boolean mIsVolumnFlip = true;
	
	private OnFilpRequestListener mRequestListener;
	/**
	 * Gets each touch event before this view handles it; its return value is ignored.
	 */
	private View.OnTouchListener mTouchIntercepter;
	
	/**
	 * Content text size applied to every unit before layout, so buffered chapters all wrap the
	 * same way.
	 */
	private float mTextSize;
	
	/**
	 * Colour matrix and matching filter that dim the back of a turned page and the background
	 * drawn under it.
	 */
	private ColorMatrix mColorMatrix;
	private ColorFilter mColorFilter;
	
	/**
	 * Sentinel for 'nothing here': no buffer position, no page number, unknown chapter order, or a
	 * line that is not part of the page layout.
	 */
	private static final int INVALID_VALUE = 0xdeadbeef;
	
	private int mMode = MODE_DAY;
	
	/**
	 * Background colours after the dimming matrix has been applied, computed in init and
	 * setPageColor.
	 */
	private int COLOR_DAY = Color.WHITE;
	private int mColorBack;
	
	/**
	 * Distance in pixels that drawText moves all page content upward.
	 */
	private int mPageHOffset;
	/**
	 * Constructor for inflation from XML; init runs once here.
	 */
	public PageFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private static final String TAG = "PageFlipper";

	/**
	 * Builds the paint, dimming filter, Scroller and gesture detector, and an empty unit so
	 * mCurPagerUnit and mNewPagerUnit are set before any setArticle call.
	 */
	private void init() {
		mBitmapPaint = new Paint();
		mBitmapPaint.setStyle(Paint.Style.FILL);
		mBitmapPaint.setAntiAlias(true);
		
		mColorMatrix = new ColorMatrix();
		// Row by row, each colour channel is halved and raised by 100, and alpha is halved;
		// updateColor below repeats this arithmetic on single colours.
		float[] mat = new float[] 
        		{
        	        0.5f, 0, 0, 0, 100,
        	        0, 0.5f, 0, 0, 100,
        	        0, 0, 0.5f, 0, 100,
        	        0, 0, 0, 0.5f, 0, 
        		};
		mColorMatrix.set(mat);
		COLOR_DAY = updateColor(Color.WHITE, mat);
		mColorBack = COLOR_DAY;
		mColorFilter = new ColorMatrixColorFilter(mColorMatrix);

		mPath = new Path();
		// The linear interpolator moves the drag point at constant speed over the 300 ms that
		// turnToPage requests.
		mScroller = new Scroller(getContext(), new LinearInterpolator());

		mCurPagerUnit = new PagerUnit(getContext());
		mCurPagerUnit.setInfo(new PagerInfo());
		// Both fields refer to the one initial unit, and it is the only buffer entry.
		mNewPagerUnit = mCurPagerUnit;
		
		mPagers = new Vector<PagerUnit>();
		mPagers.add(mCurPagerUnit);
		
		mPaddingLeft = getPaddingLeft();
		mPaddingRight = getPaddingRight();
		mPaddingTop = getPaddingTop();
		mPaddingBottom = getPaddingBottom();
		
        mGestureListener = new SimpleGestureListener();
        // The listener turns taps into startFlipPageAtPoint calls and drags into
        // updateScrollStatus calls.
        mDetector = new GestureDetector(mGestureListener);
	}
	
	/**
	 * Multiplies one colour by a 4x5 matrix in ColorMatrix row order, with i stepping through all
	 * 20 entries, and clamps each channel. Example with white and the matrix from init: R =
	 * 0.5*255 + 100 = 227.5, truncated to 227 and likewise for G and B, while A = 0.5*255 = 127,
	 * giving argb(127, 227, 227, 227).
	 */
	private int updateColor(int colorBack, float[] mat) {
		int r = Color.red(colorBack);
		int b = Color.blue(colorBack);
		int g = Color.green(colorBack);
		int a = Color.alpha(colorBack);
		int i = 0;

		int result = 0;
	    // R = m0*r + m1*g + m2*b + m3*a + m4
		int R = (int)(mat[i++]*r + mat[i++]*g + mat[i++]*b + mat[i++]*a + mat[i++]);
		R = clampColor(R);
	    // G = m5*r + m6*g + m7*b + m8*a + m9
		int G = (int)(mat[i++]*r + mat[i++]*g + mat[i++]*b + mat[i++]*a + mat[i++]);
		G = clampColor(G);
	    // B = m10*r + m11*g + m12*b + m13*a + m14
		int B = (int)(mat[i++]*r + mat[i++]*g + mat[i++]*b + mat[i++]*a + mat[i++]);
		B = clampColor(B);
	    // A = m15*r + m16*g + m17*b + m18*a + m19
		int A = (int)(mat[i++]*r + mat[i++]*g + mat[i++]*b + mat[i++]*a + mat[i++]);
		A = clampColor(A);

		result = Color.argb(A, R,G,B);
		
		return result;
	}
	
	/**
	 * Limits a channel to 0..255; 300 becomes 255 and -5 becomes 0.
	 */
	private int clampColor(int componet) {
		int cur = componet;
		if (cur < 0) {
			cur = 0;
		} else if (cur > 0xff) {
			cur = 0xff;
		}
		return cur;
	}
	
	/**
	 * Puts the touch point and both fold positions at the right edge so the first frame of a turn
	 * shows an unturned page. It allocates new bitmaps only when asked to, or when either one is
	 * missing. If allocation fails, the error is logged.
	 */
	private void prepareBitmaps(boolean isSizeUpdate) {
		if (mWidth > 0 && mHeight > 0) {
			mTouch.x = mWidth;
			mTouch.y = 0;
			mPageFlipX = mWidth;
			mFingerPointX = mWidth;

			if (isSizeUpdate || mCurBitmap == null || mNewBitmap == null) {
				// Dropping the old references first lets the old pair be collected before the new
				// pair is allocated.
				mCurBitmap = null;
				mNewBitmap = null;
				try {
					// RGB_565 uses two bytes per pixel and has no alpha, which halves memory
					// compared with ARGB_8888.
					mCurBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
					mNewBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
					mCurPageCanvas = new Canvas(mCurBitmap);
					mNewPageCanvas = new Canvas(mNewBitmap);
				} catch (Exception | OutOfMemoryError aException) {
					System.gc();
					Logger.log(aException.toString());
					aException.printStackTrace();
				} 
			    Log.d(TAG, "update bitmaps.." + mWidth + " " + mHeight);
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	    Log.d(TAG, "onSizeChanged: " + w + " " + h);
	    
	    boolean isSizeUpdate = false;
	    if (oldw == 0 || oldh == 0) {
	    	isSizeUpdate = true;
	    } else if (mCurBitmap != null && (w > mCurBitmap.getWidth() || h > mCurBitmap.getHeight())) {
	    	isSizeUpdate = true;
	    }
	    
	    if (isSizeUpdate) {
			mWidth = w;
			mHeight = h;
		    prepareBitmaps(isSizeUpdate);
			
		    // Replaying the stored arguments lays the chapter out for the new size; with nothing
		    // stored, clearPage lays out empty content instead.
		    if (null != mState) {
			    setArticle(mState.article, mState.offset, mState.title, mState.id);
		    } else {
		    	clearPage();
		    }
		    
			if (mFlipListener != null) {
				mFlipListener.onLoadContentSuccess(mBookId, mState.id, mCurPagerUnit.getArticle());
			}
	    }
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroller.computeScrollOffset()) {
			mTouch.x = mScroller.getCurrX();
			mTouch.y = mScroller.getCurrY();
			postInvalidate();
		} else if (mInFlip) {

			Log.d(TAG, "scroller done.");
			AnalyzeCounter.clickReadItemOnce(1);
			
			mInFlip = false;
			loadNewPage2Cur();
			bFlipDisable = true;
			
			// A turn that ended on a hint page asks the host for the next or previous chapter,
			// depending on the direction of the turn.
			if (mPageNoNew == INVALID_VALUE) {
				if (bNextPage) {
					if ( bFlipDisable ) {
						if ( mRequestListener != null ) 
							mRequestListener.onRequestLoadNextUnit();
					} 
				} else {
					if ( bFlipDisable ) {
						if ( mRequestListener != null ) 
							mRequestListener.onRequestLoadPrevUnit();
					} 
				}
			}
		} else if (EFFECT_NONE == mFlipEffect) {
			loadNewPage2Cur();
		}
	}
	
	public void setFlipEffect(int effect) {
		mFlipEffect = effect;
	}

	/**
	 * Moves mTouch over 300 ms. A forward turn ends at x = -mWidth and a backward one at x =
	 * mWidth; for example, with width 1080 and start x 900, deltaX is -1980. A turn started in the
	 * lower half goes forward halfway toward the bottom or backward to y = 1. With height 1920 and
	 * start y 1500, a forward turn moves 210 px down. In the upper half a forward turn goes
	 * halfway toward y = 1, and a backward turn keeps y.
	 */
	private void turnToPage(boolean onNext) {
		mInFlip = true;
		int startX = (int) mTouch.x;
		int startY = (int) mTouch.y;
		int deltaX = onNext ? 0 - startX - mWidth : mWidth - startX;
		int deltaY = 0;
		
		if (mInitDownTouch.y >= mHeight / 2) {
			deltaY = onNext ? (int)(mHeight - mTouch.y) / 2 : (int)(1 - mTouch.y);
		} else {
			deltaY = onNext ? (int)(1 - mTouch.y) / 2 : 0;
		}
		
		mScroller.startScroll(startX, startY, deltaX, deltaY, 300);
		Log.d(TAG, "startX: " + startX + " deltaX: " + deltaX);
		Log.d(TAG, "startY: " + startY + " deltaY: " + deltaY);
	}
	
	public void setTouchInterceptor(View.OnTouchListener interceptor) {
		mTouchIntercepter = interceptor;
	}
	
	public void setFlipStateChangeListner(OnFlipStateListener listener) {
		mFlipStateListener = listener;
	}
	
	public void setFlipListener(OnFlipListener l) {
		mFlipListener = l;
	}
	
	public void setVolumnKeyFlip(boolean on) {
		mIsVolumnFlip = on;
	}
	
	public boolean getVolummKeyFlip() {
		return mIsVolumnFlip;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "On key down");
    	if (!mScroller.isFinished()) {
    		mScroller.abortAnimation();
    		postInvalidate();
    		return true;
    	} else if (mIsVolumnFlip
				&& keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mTouch.x = mWidth - 1;
			mTouch.y = mHeight / 2;
			PointF startPoint = new PointF(mTouch.x, mTouch.y);
			startFlipPageAtPoint(startPoint);
			return true;
		} else if (mIsVolumnFlip
				&& keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mTouch.x = 1;
			mTouch.y = mHeight - 1;
			PointF startPoint = new PointF(mTouch.x, mTouch.y);
			startFlipPageAtPoint(startPoint);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * initFlipAction chooses the direction and loads the target page. With an effect the scroll is
	 * then animated; without one, mInFlip alone makes the next computeScroll finish the turn. A
	 * tap in the middle third still runs the scroll, but bFlipDisable keeps onDraw on the current
	 * page.
	 */
	private void startFlipPageAtPoint(PointF startPoint) {
		initFlipAction(startPoint);
		postInvalidate();

		if (EFFECT_NONE != mFlipEffect) {
			turnToPage(bNextPage);
		} else {
			// Without animation the turn ends at the next computeScroll, as a finished animation.
			mInFlip = true;
		}
		postInvalidate();
	}
	
	/**
	 * mInScroll is true from the first onScroll of a drag until ACTION_UP. mScrollDistance sums
	 * onScroll's distanceX, which is the previous x minus the current x, so the sum is positive
	 * while the finger moves left.
	 */
	boolean mInScroll = false;
	private float mScrollDistance = 0;
	private boolean getScrollStatus() {
		return mInScroll;
	}
	
	/**
	 * On the first scroll event of a drag, the direction is chosen from the down point and the
	 * sign of the movement. onTouchEvent passes a null point and a zero distance only while
	 * mInScroll is already true, so that point is never read and the sum stays the same. Ending a
	 * drag animates the rest of the turn from the current touch point and resets the sum.
	 */
	private void updateScrollStatus(boolean bScroll, PointF dragPoint, float distanceX) {
		if (bScroll) {
			if (mInScroll != bScroll) {
				mInScroll = bScroll;
				PointF point = new PointF(dragPoint.x, dragPoint.y);
				scrollFlipAction(point, distanceX);
			}
			mScrollDistance += distanceX;
			calibrateSimpleEffectScroll(mScrollDistance);
			postInvalidate();
		} else if (!bScroll) {
			mInScroll = bScroll;
			calibrateSimpleEffectScroll(mScrollDistance);
			if (EFFECT_NONE != mFlipEffect) {
				turnToPage(bNextPage);
			} else {
				mInFlip = true;
			}
			mScrollDistance = 0;
			postInvalidate();
		}
	}
	
	/**
	 * The sliding effect always starts at an edge, so the drag is measured from that edge. Example
	 * with width 1080: a forward drag of 300 px to the left gives x = 1079 - 300 = 779, and a
	 * backward drag of 300 px to the right (sum -300) gives x = 1 + 300 = 301.
	 */
	private void calibrateSimpleEffectScroll(float distanceX) {
		if (EFFECT_SIMPLE == mFlipEffect) {
			/*
			 * 由于简单动画不会响应触摸点跟随,
			 * 必须修正翻页的位置信息
			 */
			if (bNextPage) {
				mTouch.y = mTouch.y;
				mTouch.x = mWidth - 1 - distanceX;
			} else {
				mTouch.y = mTouch.y;
				mTouch.x = 1 - distanceX;
			}
			/* 修改touch点的同时, 应当修改down的位置.. */
			mInitDownTouch.x = mTouch.x;
			mInitDownTouch.y = mTouch.y;
		}
	}
	
	/**
	 * Like initFlipAction, but the direction comes from the sign of the first movement rather than
	 * from where the finger went down. A zero distance leaves both the direction and the new page
	 * unchanged.
	 */
	private void scrollFlipAction(PointF startPoint, float distanceX) {
		mInitDownTouch.x = startPoint.x;
		mInitDownTouch.y = startPoint.y;
		
		if (distanceX < 0) {
			if (mFlipStateListener != null) {
				mFlipStateListener.onFlipStateEnter();
			}
			bNextPage = false;
			loadPrevPage2New();
		} else if (distanceX > 0) {
			if (mFlipStateListener != null) {
				mFlipStateListener.onFlipStateEnter();
			}
			bNextPage = true;
			loadNextPage2New();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (mTouchIntercepter != null)
			mTouchIntercepter.onTouch(this, event);

		mTouch.x = event.getX();
		mTouch.y = event.getY();
		
		/*
		 * 触摸点不超出右边界.
		 */
		if (mTouch.x > mWidth) {
			mTouch.x = mWidth - 1;
		}
		
    	if (!mScroller.isFinished()) {
    		/*
    		 * 当有操作中的动画时, 接受到新的触摸点就中止原有的动画.
    		 */
    		mScroller.abortAnimation();
    		postInvalidate();
    	}

		// The detector runs before the status check, so the onScroll that starts a drag has
		// already set mInScroll when the same event reaches the calls below.
		mDetector.onTouchEvent(event);
		if (getScrollStatus()) {
			updateScrollStatus(true, null, 0);
		}

		if (getScrollStatus()
		        && MotionEvent.ACTION_UP == event.getAction()) {
			updateScrollStatus(false, null, 0);
			Log.d(TAG, "onUp, exit scroll");
		}

		return true;
	}

	/**
	 * Largest shadow width in pixels for the flat effects. The actual width scales with how far
	 * the page has turned: (mWidth - mPageFlipX) * 50 / mWidth, so with width 1000 and the fold at
	 * 600 it is 20 px.
	 */
	static final int SHADOW_WIDTH = 50;
	/**
	 * Splits the width into thirds using integer division. With width 1080, x <= 360 turns back, x
	 * >= 720 turns forward, and anything between makes no turn.
	 */
	private void initFlipAction(PointF startPoint) {
		mInitDownTouch.x = startPoint.x;
		mInitDownTouch.y = startPoint.y;
		if (startPoint.x > mWidth / 3 && startPoint.x < mWidth * 2 / 3) {
			bFlipDisable = true;
			if (mFlipStateListener != null) {
				mFlipStateListener.onNoneFlipStateEnter();
			}
		} else if (startPoint.x <= mWidth / 3) {
			if (mFlipStateListener != null) {
				mFlipStateListener.onFlipStateEnter();
			}
			bNextPage = false;
			loadPrevPage2New();
		} else if (startPoint.x >= mWidth * 2 / 3) {
			if (mFlipStateListener != null) {
				mFlipStateListener.onFlipStateEnter();
			}
			bNextPage = true;
			loadNextPage2New();
		}
		
		// The sliding effect starts exactly at the edge (x = mWidth - 1 or 1) but keeps the
		// touched y, so the slide crosses the full width.
		if (EFFECT_SIMPLE == mFlipEffect) {
			if (bNextPage) {
				mTouch.y = startPoint.y;
				mTouch.x = mWidth - 1;
			} else {
				mTouch.y = startPoint.y;
				mTouch.x = 1;
			}
			/* 修改offset 对应的touch信息 */
			mInitDownTouch.x = mTouch.x;
			mInitDownTouch.y = mTouch.y;
		}
	}

	public void setBookId(String bookId) {
		mBookId = bookId;
	}
	
	public void setArticle(String article) {
		setArticle(article, 0, "", "");
	}
	
	/**
	 * Returns the index of the first unit with this chapter id that has real text, or
	 * INVALID_VALUE. Empty units are skipped, so a chapter that arrived without text gets rebuilt.
	 */
	private int findPageUnitPos(String chapterId) {
		int pos = INVALID_VALUE;
		for (int i = 0; i < mPagers.size(); ++i) {
			PagerUnit unit = mPagers.elementAt(i);
			if (unit.mPageInfo.mId != null 
					&& unit.mPageInfo.mId.equals(chapterId)) {
				/* 不接受空内容的pager */
				if (isEmptyPager(unit)) {
					continue;
				}
				pos = i;
				break;
			}
		}
		return pos;
	}
	/**
	 * Stores the arguments even before the view has a size, and does nothing more until it has
	 * one. A buffered non-empty unit for id is reused together with its buffered text, and article
	 * is ignored; otherwise the buffer is rebuilt from article. Setting the text size then lays
	 * the unit out again, placing it at the stored character marker if there is one.
	 */
	public void setArticle(String article, int offset, String title, String id) {
	    mState = new FlipperState(article, offset, title, id);
		if (mWidth != 0 && mHeight != 0) {
			prepareBitmaps(false);
			int pos = findPageUnitPos(id);
			if (pos != INVALID_VALUE) {
				mCurPagerUnit = mPagers.elementAt(pos);
				// A position inside the chapter becomes the marker the re-layout by setTextSize
				// below starts a page at.
				if (offset != FISRT_PAGE && offset != LAST_PAGE) {
					mCurPagerUnit.mPosMarker = offset;
				}
				Log.d(TAG, "Pager exists");
			} else {
				/* 缓冲中没有这一章, 清空后用新的内容重建 */
				mPagers.clear();
				mCurPagerUnit = generatePagerUnit(
						article, offset,
						title, id, INVALID_VALUE);
				mPagers.add(mCurPagerUnit);
			}
			
			// The size must be set before setTextSize, because layout does nothing while either
			// dimension is zero.
			mCurPagerUnit.setDimention(mWidth, mHeight);
			mCurPagerUnit.setTextSize(mTextSize);
			// Only the first and last page markers move the position here. Other offsets are
			// handled by PagerUnit as a character marker when the unit is laid out.
			if (offset == FISRT_PAGE) {
				mCurPagerUnit.jumpToPage(FISRT_PAGE);
			} else if (offset == LAST_PAGE) {
				mCurPagerUnit.jumpToPage(LAST_PAGE);
			}

			// Both fields now refer to one unit, and updatePages redraws both bitmaps from its
			// position.
			mNewPagerUnit = mCurPagerUnit;
			
			updatePages();
			if (mFlipListener != null) {
				mFlipListener.onLoadContentSuccess(mBookId, id, mCurPagerUnit.getArticle());
			}
		}
	}
	
	public boolean isChapterInPageBuffer(String chapterId) {
		return isPagerUnitExist(chapterId);
	}
	
	/**
	 * Creates the helper on first use and returns the same instance afterwards.
	 */
	public Helper getHelper() {
		if (mHelper == null) {
			mHelper = new Helper();
		}
		return mHelper;
	}
	
	/**
	 * Takes only PagerUnit objects made by Helper for the current book whose id is not yet
	 * buffered; here a unit counts as buffered even if it is empty. Missing orders are looked up
	 * from the chapter ids. The unit is added only if its order is exactly one more than the last
	 * unit's. Example: with the last order at 4, order 5 is added and orders 6 or 3 are dropped.
	 */
	public void appendContentObject(String bookId, Object newObject, int maxSize) {
		if (newObject instanceof PagerUnit) {
			PagerUnit pager = (PagerUnit)newObject;
			/* 不接受bookid错误的 */
			if (mBookId.equals(bookId) && !isPagerUnitExist(pager)) {
				PagerUnit lastPager = mPagers.lastElement();
				/* 由于第一次创建的pager不会直接填充order信息,
				 * 所以这里要修正一下. */
				if (lastPager.mPageInfo.mOrder == INVALID_VALUE
						|| pager.mPageInfo.mOrder == INVALID_VALUE) {
					lastPager.mPageInfo.mOrder = Chapter.getChapterIndex(lastPager.mPageInfo.mId);
					pager.mPageInfo.mOrder = Chapter.getChapterIndex(pager.mPageInfo.mId);
				}
				if (pager.mPageInfo.mOrder == lastPager.mPageInfo.mOrder + 1) {
					mPagers.add(pager);
				}
				// Trimming removes from the front, the chapter furthest behind in reading order.
				if (mPagers.size() > maxSize) {
					Log.d(TAG, "too many pagers, remove one");
					mPagers.remove(0);
				}
			}
		}
	}

	/**
	 * Null or empty text becomes EMPTY_CONTENT, so the new unit reports itself as empty. The size
	 * is set before setArticle so layout can run. That first layout uses the paint's resource font
	 * size, and callers apply mTextSize afterwards.
	 */
	private PagerUnit generatePagerUnit(String text, int offset,
			String title, String id, int order) {
		String content = text;
		if (text == null || text.equals("")) {
			content = EMPTY_CONTENT;
		}
		PagerUnit pagerUnit = new PagerUnit(getContext());
		pagerUnit.setDimention(mWidth, mHeight);
		Log.d(TAG, "generatePagerUnit");
		pagerUnit.setArticle(content, offset);
		PagerInfo info = new PagerInfo();
		info.mTitle = title;
		info.mId = id;
		info.mOrder = order;
		pagerUnit.setInfo(info);
		return pagerUnit;
	}
	
	/**
	 * Character index in the current chapter of the first line on the page shown; 0 when nothing
	 * has been laid out.
	 */
	public int getPagerOffset() {
		return mCurPagerUnit.getCurOffset();
	}
	
	private PagerUnit generatePagerUnit(String text, String title, String id) {
		return generatePagerUnit(text, 0, title, id, INVALID_VALUE);
	}
	
	private boolean isPagerUnitExist(String chapterId) {
		boolean bExists = false;
		/* 有效的存在的Pager必须符合id, 并且有正式的内容,
		 * 不能是Empty状态. */
		for (int i = 0; i < mPagers.size(); ++i) {
			PagerUnit unit = mPagers.elementAt(i);
			if (unit.mPageInfo.mId != null 
					&& unit.mPageInfo.mId.equals(chapterId)) {
				if (!isEmptyPager(unit)) {
					bExists = true;
					break;
				}
			}
		}
		return bExists;
	}
	
	/**
	 * Matches on id alone, whether or not the buffered unit has text, and returns false for a null
	 * unit or null info.
	 */
	private boolean isPagerUnitExist(PagerUnit pagerUnit) {
		if (pagerUnit == null || pagerUnit.mPageInfo == null) {
			return false;
		}
		boolean bExist = false;
		for (int i = 0; i < mPagers.size(); ++i) {
			PagerUnit unit = mPagers.elementAt(i);
			if (unit != null  && unit.mPageInfo != null && unit.mPageInfo.mId != null) {
				if (unit.mPageInfo.mId.equals(pagerUnit.mPageInfo.mId)) {
					bExist = true;
					break;
				}
			}
		}
		return bExist;
	}
	
	/**
	 * Appends at the end without checking chapter order. Past maxSize the oldest is dropped: with
	 * maxSize 3, [A, B, C] plus D gives [B, C, D].
	 */
	public void appendArticle(String bookId, String article,
			String title, String id, int maxSize) {
		/* 不接受bookid错误的 */
		if (mBookId.equals(bookId) && !isPagerUnitExist(id)) {
			PagerUnit pager = generatePagerUnit(article, title, id);
			mPagers.add(pager);
			if (mPagers.size() > maxSize) {
				mPagers.remove(0);
			}
		}
	}
	
	private boolean isEmptyPager(PagerUnit unit) {
		boolean bEmpty = false;
		if (unit == null || unit.isEmptyPager()) {
			bEmpty = true;
		}
		return bEmpty;
	}
	
	/**
	 * Finds current by id with a linear search; returns null when current is the last entry or is
	 * not in the buffer.
	 */
	private PagerUnit getNextPager(PagerUnit current) {
		PagerUnit next = null;
		for (int i = 0; i < mPagers.size(); ++i) {
			PagerUnit unit = mPagers.elementAt(i);
			if (unit.mPageInfo.mId.equals(current.mPageInfo.mId)) {
				if (i + 1 >= mPagers.size()) {
					next = null;
				} else {
					next = mPagers.elementAt(i + 1);
				}
				break;
			}
		}
		return next;
	}
	
	/**
	 * Returns null when current is the first entry or is not in the buffer.
	 */
	private PagerUnit getPrevPager(PagerUnit current) {
		PagerUnit prev = null;
		for (int i = 0; i < mPagers.size(); ++i) {
			PagerUnit unit = mPagers.elementAt(i);
			if (unit.mPageInfo.mId.equals(current.mPageInfo.mId)) {
				if (i - 1 >= 0) {
					prev = mPagers.elementAt(i - 1);
				} else{
					prev = null;
				}
				break;
			}
		}
		return prev;
	}
	
	/**
	 * Lists the chapters from the current one to the end of the buffer, taking metadata from
	 * CacheManager and text from the buffered units. Chapters the cache does not know are left
	 * out. If the current id is not found, the list starts at index 0.
	 */
	public List<Chapter> getPageBufferContent() {
		CacheManager mgr = CacheManager.getInstance(getContext());
		int curPos = 0;
		for (int i = 0; i < mPagers.size(); ++i) {
			PagerUnit unit = mPagers.elementAt(i);
			if (unit.mPageInfo.mId.equals(mCurPagerUnit.mPageInfo.mId)) {
				curPos = i;
				break;
			}
		}
		List<Chapter> list = new ArrayList<Chapter>();
		for (int i = curPos; i < mPagers.size(); ++i) {
			PagerUnit unit = mPagers.elementAt(i);
			Chapter chapter = mgr.getChapter(mBookId, unit.mPageInfo.mId);
			if (chapter != null) {
				chapter.mContent = unit.mText;
				list.add(chapter);
			}
		}
		
		return list;
	}

	/**
	 * Gives the colour to both units and stores its dimmed form, computed as in updateColor.
	 */
	public void setPageColor(int bgColor) {
		mCurPagerUnit.setPageColor(bgColor);
		mNewPagerUnit.setPageColor(bgColor);
		mColorBack = updateColor(bgColor, mColorMatrix.getArray());
	}
	
	public int getMode() {
		return mMode;
	}
	
	/**
	 * A background that carries a nine-patch chunk is also kept as a NinePatch. Both bitmaps are
	 * then redrawn from the units' current positions.
	 */
	public void setMode(int mode, Bitmap bg) {
		mMode = mode;
		
		mBg = bg;
		/* 保存9patch的相关信息 */
		if (bg != null && bg.getNinePatchChunk() != null) {
			mBg9Patch = new NinePatch(bg, bg.getNinePatchChunk(), null);
		} else {
			mBg9Patch = null;
		}
		updatePages();
	}

	/**
	 * Clamps to 0..100 (105 becomes 100) and marks both bitmaps to be redrawn in the next onDraw.
	 */
	public void setBatteryInfo(int battery) {
		if (battery < 0) {
			battery = 0;
		} else if (battery > 100) {
			battery = 100;
		}
		mBattery = battery;
		mPageInvalidate = true;
		postInvalidate();
	}
	
	public void setTimeUpdate() {
		mPageInvalidate = true;
		postInvalidate();
	}
	
	/**
	 * set text offset height relative to original position.
	 * @param offset
	 */
	public void setPageHOffset(int offset) {
		mPageHOffset = offset;
		refreshCurPage();
	}

	/**
	 * One icon per tenth of charge, drawn once and kept in mBatteryBitmaps: a grey outline, which
	 * reads on every page background, filled up to the level set by setBatteryInfo.
	 */
	private Bitmap getBattryBitmap() {
		// Level runs from 0 to 10, and the fill ends at (2 + 1.8 * level) dp. Example: 57% gives
		// level 5 and a fill ending at 11 dp; 100% fills to 20 dp, inside the outline that ends at
		// 21.5 dp.
		int level = mBattery / 10;
		if (mBatteryBitmaps == null) {
			mBatteryBitmaps = new Bitmap[11];
		}
		if (mBatteryBitmaps[level] == null) {
			float d = getResources().getDisplayMetrics().density;
			Bitmap result = Bitmap.createBitmap((int) (24 * d), (int) (12 * d), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(d);
			canvas.drawRect(d / 2, d / 2, 21.5f * d, 11.5f * d, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(22 * d, 3 * d, 24 * d, 9 * d, paint);
			canvas.drawRect(2 * d, 2 * d, (2 + level * 1.8f) * d, 10 * d, paint);
			mBatteryBitmaps[level] = result;
		}
		return mBatteryBitmaps[level];
	}
	
	/**
	 * Redraws both bitmaps at their stored page numbers.
	 */
	public void showHead(boolean bShow) {
		mHeadExists = bShow;
		refreshPages();
	}
	
	/**
	 * Lines per page depend on mFootExists, but they are recomputed only at the next layout, on
	 * setTextSize or setArticle.
	 */
	public void showFoot(boolean bShow) {
		mFootExists = bShow;
		refreshPages();
	}
	
	/**
	 * The jump is needed because the shared unit may have moved to the new page's position while
	 * the turn was loaded.
	 */
	private void refreshCurPage() {
		if ( null != mCurPagerUnit ) {
			mCurPagerUnit.jumpToPage(mPageNoCur);
			mCurPagerUnit.drawText(mCurPageCanvas);
		}
	}
	
	/**
	 * With no target page, it draws the background and the hint instead of text.
	 */
	private void refreshNewPage() {
	    if ( null != mNewPagerUnit ) {
			if (mPageNoNew == INVALID_VALUE) {
				mNewPagerUnit.drawBg(mNewPageCanvas);
				mNewPagerUnit.drawHintText(mNewPageCanvas, mHintStr);
			} else {
				mNewPagerUnit.jumpToPage(mPageNoNew);
				mNewPagerUnit.drawText(mNewPageCanvas);
			}
	    }
	}
	
	/**
	 * Drawing the current page first, then the new one, leaves a shared unit positioned on the new
	 * page, where the turn code expects it.
	 */
	private void refreshPages() {
		refreshCurPage();
		refreshNewPage();
		
		postInvalidate();
	}
	
	/**
	 * Unlike refreshPages, this takes both page numbers from the units' current positions.
	 */
	private void updatePages() {
		loadPage2Cur();
		loadPage2New();
		
		postInvalidate();
	}
	
	/**
	 * Inside the chapter it steps the new unit back one page. On the first page it moves to the
	 * previous buffered unit at its last page, or, if there is none, stays on the current unit
	 * with no page number and reports a failure.
	 */
	private void loadPrevPage2New() {
		if ( null != mCurPagerUnit ) {
			boolean enable = true;
			boolean isFirst = mNewPagerUnit.isFirstPage();
			if (isFirst) {
				/* 检查前面的文章是否存在 */
				PagerUnit prevPager = getPrevPager(mNewPagerUnit);
				if (prevPager == null) {
					enable = false;
				}
				if (enable) {
					mNewPagerUnit = prevPager;
					mNewPagerUnit.jumpToPage(FISRT_PAGE);
					/* 防止前页的字体大小和当前页不一致, 这里统一一下.. */
					mNewPagerUnit.setTextSize(mTextSize);
					mPageNoNew = LAST_PAGE;
					
					mNewPagerUnit.jumpToPage(mPageNoNew);
					mNewPagerUnit.drawText(mNewPageCanvas);
					/* 根据内容判断是否加载成功 */
					if (!isEmptyPager(mNewPagerUnit)) {
						if (mFlipListener != null) {
							mFlipListener.onLoadPrevUnitSuccess(mBookId, mNewPagerUnit.mPageInfo.mId, mNewPagerUnit.mText);
						}
					} else {
						mPageNoNew = INVALID_VALUE;
						if (mFlipListener != null) {
							mFlipListener.onLoadUnitFail(FAIL_PREV);
						}
					}
				} else {
					/* 当没有找到提示的pager时, 就还原正确的状态 */
					mPageNoNew = INVALID_VALUE;
					mNewPagerUnit = mCurPagerUnit;
					mNewPagerUnit.drawText(mNewPageCanvas);
					
					if (mFlipListener != null) {
						mFlipListener.onLoadUnitFail(FAIL_PREV);
					}
				}
			} else {
				mNewPagerUnit.prevPage();
				mPageNoNew = mNewPagerUnit.getCurPageNo();
				mNewPagerUnit.drawText(mNewPageCanvas);
			}
			// A neighbour with no text still allows the turn, so the user turns onto a hint page
			// and computeScroll then asks for content.
			if (enable) {
				bFlipDisable = false;
			} else {
				bFlipDisable = true;
			}
		}
	}

	/**
	 * Mirrors loadPrevPage2New: steps forward inside the chapter, or moves to the next buffered
	 * unit at its first page.
	 */
	private void loadNextPage2New() {
		if ( null != mCurPagerUnit ) {
			boolean enable = true;
			boolean isLast = mNewPagerUnit.isLastPage();
			if (isLast) {
				/* 检查后面的文章是否存在 */
				PagerUnit nextPager = getNextPager(mNewPagerUnit);
				if (nextPager == null) {
					enable = false;
				}
				
				if (enable) {
					Log.d(TAG, "can flip");
					mNewPagerUnit = nextPager;
					mPageNoNew = FISRT_PAGE;
					// The current size is applied again because the unit may have been built
					// before the view was resized.
					mNewPagerUnit.setDimention(mWidth, mHeight);
					mNewPagerUnit.setTextSize(mTextSize);
					mNewPagerUnit.jumpToPage(mPageNoNew);
					mNewPagerUnit.drawText(mNewPageCanvas);
					if (!isEmptyPager(mNewPagerUnit)) {
						if (mFlipListener != null) {
							mFlipListener.onLoadNextUnitSuccess(mBookId, mNewPagerUnit.mPageInfo.mId, mNewPagerUnit.mText);
						}
					} else {
						mPageNoNew = INVALID_VALUE;
						if (mFlipListener != null) {
							mFlipListener.onLoadUnitFail(FAIL_NEXT);
						}
					}
				} else {
					/* 当没有找到提示的pager时, 就还原正确的状态 */
					mPageNoNew = INVALID_VALUE;
					mNewPagerUnit = mCurPagerUnit;
					mNewPagerUnit.drawText(mNewPageCanvas);
					
					if (mFlipListener != null) {
						mFlipListener.onLoadUnitFail(FAIL_NEXT);
					}
				}
			} else {
				mNewPagerUnit.nextPage();
				mPageNoNew = mNewPagerUnit.getCurPageNo();
				mNewPagerUnit.drawText(mNewPageCanvas);
			}
			if (enable) {
				bFlipDisable = false;
			} else {
				bFlipDisable = true;
			}
		}
	}

	/**
	 * Reads the page number from the new unit's current position without moving it.
	 */
	private void loadPage2New() {
		if ( null != mCurPagerUnit ) {
			mPageNoNew = mNewPagerUnit.getCurPageNo();
			mNewPagerUnit.drawText(mNewPageCanvas);
		}
	}
	
	private void loadPage2Cur() {
		if ( null != mCurPagerUnit ) {
			mPageNoCur = mCurPagerUnit.getCurPageNo();
			mCurPagerUnit.drawText(mCurPageCanvas);
		}
	}
	
	/**
	 * 当翻页功能活动后, 要将位置和内容数据从新页面拷贝
	 */
	private void loadNewPage2Cur() {
		if ( null != mNewPagerUnit ) {
			// After this the two fields refer to the same unit again, until the next turn crosses
			// a chapter.
			mCurPagerUnit = mNewPagerUnit;
			mPageNoCur = mNewPagerUnit.getCurPageNo();
			mNewPagerUnit.drawText(mCurPageCanvas);
		}
	}
	
	private void loadEmpty2Cur() {
		if (null != mCurPagerUnit) {
			mCurPagerUnit.drawBg(mCurPageCanvas);
		}
	}
	
	private void loadEmpty2New() {
		if (null != mNewPagerUnit) {
			mNewPagerUnit.drawBg(mNewPageCanvas);
		}
	}

	/**
	 * Paints plain backgrounds, then sets empty content. Once the view has a size, this replaces
	 * the whole buffer with one empty unit.
	 */
	public void clearPage() {
		bFlipDisable = true;
		loadEmpty2Cur();
		loadEmpty2New();
		setArticle("");
		postInvalidate();
	}
	
	/**
	 * Both references are dropped; prepareBitmaps allocates new ones the next time it runs,
	 * because either one is missing.
	 */
	public void clearBitmap() {
		mCurBitmap = null;
		mNewBitmap = null;
	}
	
	public float getTextSize() {
		return mTextSize;
	}

	/**
	 * Lays both units out again; setTextSize on each keeps the first character of the page shown.
	 * Then both bitmaps are redrawn.
	 */
	public void setTextSize(float textSize) {
		mTextSize = textSize;
		if (mCurPagerUnit != null && mNewPagerUnit != null) {
			mCurPagerUnit.setDimention(mWidth, mHeight);
			mCurPagerUnit.setTextSize(textSize);
			mNewPagerUnit.setDimention(mWidth, mHeight);
			mNewPagerUnit.setTextSize(textSize);
			loadPage2Cur();
			loadPage2New();
			postInvalidate();
		}
	}
	
	/*
	 * 当处于硬件加速下, 可能会影响到部分绘制效果
	 */
	private boolean checkHardwareAcceleration() {
		boolean bHardwareAccelerated = false;
		Method m = null;
		try {
			m = View.class.getMethod("isHardwareAccelerated");
		} catch (NoSuchMethodException e) {
		}

		if (m != null) {
			try {
				Object ret = m.invoke(this);
				bHardwareAccelerated = (Boolean)ret;
			} catch (Exception e) {
			}
		}
		
		return bHardwareAccelerated;
	}
	
	private boolean disableHardwareAcceleration() {
		boolean bHardwareAccelerated = false;
		Method m = null;
		try {
			m = View.class.getMethod("setLayerType", int.class, Paint.class);
		} catch (NoSuchMethodException e) {
		}

		if (m != null) {
			try {
				// This returns true only when the call went through.
				m.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
				bHardwareAccelerated = true;
			} catch (Exception e) {
			}
		}
		
		return bHardwareAccelerated;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	    if (mPageInvalidate) {
	    	refreshPages();
	    	mPageInvalidate = false;
	    }
	    
	    canvas.save();
	    
	    /*
	     * 硬件加速下Path裁剪的绘制会出错, 无法关闭时不使用翻页效果.
	     */
		if (checkHardwareAcceleration()) {
			// If the view cannot be moved to a software layer, the effect switches to none and
			// stays that way until setFlipEffect changes it.
			if (!disableHardwareAcceleration()) {
				Log.d(TAG, "Hardware Acceleration do not support path clip, disable");
				mFlipEffect = EFFECT_NONE;
			}
		}
	    
	    // Exceptions from the geometry are caught and printed, so the frame still reaches the
	    // final restore.
	    try {
		    if (bFlipDisable || mFlipEffect == EFFECT_NONE) {
				drawCurPage(canvas);
			} else if (EFFECT_SIMPLE == mFlipEffect) {
				if (bNextPage) {
					drawSimpleNextPage(canvas);
				} else {
					drawSimplePrevPage(canvas);
				}
		    } else if (mFlipEffect == EFFECT_SIMULATE3D) {
				if (bNextPage) {
					if (mInitDownTouch.y >= mHeight * 2 / 3) {
						drawRightBottomBezier(canvas);
					} else if (mInitDownTouch.y <= mHeight / 3) {
						drawRightTopBezier(canvas);
					} else {
						drawNormalNextPage(canvas);
					}
				} else {
					drawNormalPrevPage(canvas);
				}
			}
	    } catch (Exception e){
		   	e.printStackTrace();
	    }
	    
		canvas.restore();
	}

	private void drawCurPage(Canvas canvas) {
		canvas.save();
		if ( null != mCurBitmap ) {
			canvas.drawBitmap(mCurBitmap, 0, 0, mBitmapPaint);
		}
		canvas.restore();
	}
	
	/**
	 * The new page slides in from the left, shifted by mWidth - mTouch.x, and the current page
	 * stays visible to the right of mTouch.x. Example with width 1080 and x at 300: the new page
	 * is shifted 780 px left, and the current page shows from 300 to 1080, with a shadow along its
	 * left edge.
	 */
	private void drawSimplePrevPage(Canvas canvas) {
		canvas.save();
		int dx = (int) (mWidth - mTouch.x);
		canvas.translate(-dx, 0);
		if (null != mNewBitmap) {
			canvas.drawBitmap(mNewBitmap, 0, 0, mBitmapPaint);
		}
		canvas.restore();

		mPath.reset();
	    mPath.moveTo(mTouch.x, 0);
	    mPath.lineTo(mWidth, 0);
	    mPath.lineTo(mWidth, mHeight);
	    mPath.lineTo(mTouch.x, mHeight);
	    mPath.lineTo(mTouch.x, 0);
	    mPath.close();
		canvas.save();
		canvas.clipPath(mPath, Region.Op.INTERSECT);
		if (null != mCurBitmap) {
			canvas.drawBitmap(mCurBitmap, 0, 0, mBitmapPaint);
		}

	    GradientDrawable shadowDrawableCurPageBack = new GradientDrawable(
	            GradientDrawable.Orientation.RIGHT_LEFT, new int[]{ 0x00111111, 0x80111111});
	    shadowDrawableCurPageBack.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    shadowDrawableCurPageBack.setBounds((int)mTouch.x, 0, (int)mTouch.x + SHADOW_WIDTH, mHeight);
	    shadowDrawableCurPageBack.draw(canvas);
	    canvas.restore();
	}
	
	/**
	 * The current page slides left by mWidth - mTouch.x while the new page appears in place to its
	 * right. Example with width 1080 and x at 600: the current page is shifted 480 px left and the
	 * new page shows from 600 to 1080, shadowed just right of 600.
	 */
	private void drawSimpleNextPage(Canvas canvas) {
		canvas.save();
		int dx = (int) (mWidth - mTouch.x);
		canvas.translate(-dx, 0);
		if (null != mCurBitmap) {
			canvas.drawBitmap(mCurBitmap, 0, 0, mBitmapPaint);
		}
		canvas.restore();

		mPath.reset();
	    mPath.moveTo(mTouch.x, 0);
	    mPath.lineTo(mWidth, 0);
	    mPath.lineTo(mWidth, mHeight);
	    mPath.lineTo(mTouch.x, mHeight);
	    mPath.lineTo(mTouch.x, 0);
	    mPath.close();
		canvas.save();
		canvas.clipPath(mPath, Region.Op.INTERSECT);
		if (null != mNewBitmap) {
			canvas.drawBitmap(mNewBitmap, 0, 0, mBitmapPaint);
		}
	    GradientDrawable shadowDrawableCurPageBack = new GradientDrawable(
	            GradientDrawable.Orientation.RIGHT_LEFT, new int[]{ 0x00111111, 0x80111111});
	    shadowDrawableCurPageBack.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    shadowDrawableCurPageBack.setBounds((int)mTouch.x, 0, (int)mTouch.x + SHADOW_WIDTH, mHeight);
	    shadowDrawableCurPageBack.draw(canvas);
	    canvas.restore();

		mPath.reset();
	    mPath.moveTo(0, 0);
	    mPath.lineTo(0, mHeight);
	    mPath.lineTo(mTouch.x - mWidth, mHeight);
	    mPath.lineTo(mTouch.x - mWidth, 0);
	    mPath.lineTo(0, 0);
	    mPath.close();
		canvas.save();
		canvas.clipPath(mPath, Region.Op.INTERSECT);
		if (null != mNewBitmap) {
			canvas.drawBitmap(mNewBitmap, 0, 0, mBitmapPaint);
		}
	    canvas.restore();
	}

	/**
	 * The fold sits at 2 * mTouch.x - mWidth, with the finger at mTouch.x. Example with width 1080
	 * and x at 800: fold at 520, new page left of 520, current page from 800 to 1080, and a
	 * dimmed, mirrored new page between them as the back of the sheet.
	 */
	private void drawNormalPrevPage(Canvas canvas) {


		mPageFlipX = (int) (mTouch.x - (mWidth - mTouch.x));
		mFingerPointX = (int) mTouch.x;

		mPath.reset();
	    mPath.moveTo(mPageFlipX, 0);
	    mPath.lineTo(mWidth, 0);
	    mPath.lineTo(mWidth, mHeight);
	    mPath.lineTo(mPageFlipX, mHeight);
	    mPath.lineTo(mPageFlipX, 0);
	    mPath.close();
		canvas.save();
		canvas.clipPath(mPath, Region.Op.DIFFERENCE);

		if ( null != mNewBitmap ) {
			canvas.drawBitmap(mNewBitmap, 0, 0, mBitmapPaint);
		}

		GradientDrawable shadowDrawablePrePage = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ 0x00111111, 0x80111111});
		shadowDrawablePrePage.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		// With the example above, the shadow is (1080 - 520) * 50 / 1080 = 25 px wide after
		// integer division.
		int shadowWidth = (mWidth - mPageFlipX) * SHADOW_WIDTH / mWidth;
		shadowDrawablePrePage.setBounds(mPageFlipX - shadowWidth, 0, mPageFlipX, mHeight);
		shadowDrawablePrePage.draw(canvas);

		canvas.restore();

		mPath.reset();
	    mPath.moveTo(mFingerPointX, 0);
	    mPath.lineTo(mWidth, 0);
	    mPath.lineTo(mWidth, mHeight);
	    mPath.lineTo(mFingerPointX, mHeight);
	    mPath.lineTo(mFingerPointX, 0);
	    mPath.close();
		canvas.save();
		canvas.clipPath(mPath, Region.Op.INTERSECT);
		if (null != mCurBitmap) {
			canvas.drawBitmap(mCurBitmap, 0, 0, mBitmapPaint);
		}

	    GradientDrawable shadowDrawableCurPage = new GradientDrawable(
	            GradientDrawable.Orientation.RIGHT_LEFT, new int[]{ 0x00111111, 0x80111111});
	    shadowDrawableCurPage.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    shadowWidth = (mWidth - mPageFlipX) * SHADOW_WIDTH / mWidth;
	    shadowDrawableCurPage.setBounds(mFingerPointX, 0, mFingerPointX + shadowWidth, mHeight);
	    shadowDrawableCurPage.draw(canvas);

	    canvas.restore();

		mPath.reset();
	    mPath.moveTo(mPageFlipX, 0);
	    mPath.lineTo(mFingerPointX, 0);
	    mPath.lineTo(mFingerPointX, mHeight);
	    mPath.lineTo(mPageFlipX, mHeight);
	    mPath.lineTo(mPageFlipX, 0);
	    mPath.close();
		canvas.save();
		canvas.clipPath(mPath, Region.Op.INTERSECT);
		int width = mWidth;
		int height = mHeight;
	    // Scaling by -1 about the centre maps x to width - x; the canvas translate then lines that
	    // mirror up with the fold.
	    Matrix matrix = new Matrix();
	    matrix.setScale(-1, 1);
	    matrix.preTranslate(-width / 2, -height / 2);
	    matrix.postTranslate(width / 2, height / 2);
	    mBitmapPaint.setColorFilter(mColorFilter);// 色调灰化
	    canvas.translate(mPageFlipX, 0);
		canvas.drawBitmap(mNewBitmap, matrix, mBitmapPaint);
	    canvas.restore();


		canvas.save();
	    GradientDrawable shadowDrawablePageBack = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ 0x00111111, 0x80111111});
		shadowDrawablePageBack.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    shadowWidth = (mWidth - mPageFlipX) * SHADOW_WIDTH / mWidth;
	    shadowDrawablePageBack.setBounds(mFingerPointX - shadowWidth, 0, mFingerPointX, mHeight);
	    shadowDrawablePageBack.draw(canvas);
		// The dimming filter is removed so later draws with the shared paint are not dimmed.
		mBitmapPaint.setColorFilter(null);
		canvas.restore();

	}

	/**
	 * The fold sits at mTouch.x, and the finger edge halfway between it and the right edge.
	 * Example with width 1080 and x at 600: finger edge at 840, current page left of 600, new page
	 * right of 840. The 600..840 strip shows current-page pixel 1680 - x, so its right edge
	 * appears folded back.
	 */
	private void drawNormalNextPage(Canvas canvas) {


		mPageFlipX = (int) mTouch.x;
		mFingerPointX = (int) ((int) mTouch.x + (mWidth - mTouch.x) / 2.0f);

		mPath.reset();
	    mPath.moveTo(mPageFlipX, 0);
	    mPath.lineTo(mWidth, 0);
	    mPath.lineTo(mWidth, mHeight);
	    mPath.lineTo(mPageFlipX, mHeight);
	    mPath.lineTo(mPageFlipX, 0);
	    mPath.close();
		canvas.save();
		canvas.clipPath(mPath, Region.Op.DIFFERENCE);

		if ( null != mCurBitmap ) {
			canvas.drawBitmap(mCurBitmap, 0, 0, mBitmapPaint);
		}

		GradientDrawable shadowDrawableCurPage = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ 0x00111111, 0x80111111});
		shadowDrawableCurPage.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		int shadowWidth = (mWidth - mPageFlipX) * SHADOW_WIDTH / mWidth;
		shadowDrawableCurPage.setBounds(mPageFlipX - shadowWidth, 0, mPageFlipX, mHeight);
		shadowDrawableCurPage.draw(canvas);

		canvas.restore();

		mPath.reset();
	    mPath.moveTo(mFingerPointX, 0);
	    mPath.lineTo(mWidth, 0);
	    mPath.lineTo(mWidth, mHeight);
	    mPath.lineTo(mFingerPointX, mHeight);
	    mPath.lineTo(mFingerPointX, 0);
	    mPath.close();
		canvas.save();
		canvas.clipPath(mPath, Region.Op.INTERSECT);
		if (null != mNewBitmap) {
			canvas.drawBitmap(mNewBitmap, 0, 0, mBitmapPaint);
		}

		GradientDrawable shadowDrawableNextPage = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, new int[]{ 0x00111111, 0x80111111});
		shadowDrawableNextPage.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		shadowWidth = (mWidth - mPageFlipX) * SHADOW_WIDTH / mWidth;
		shadowDrawableNextPage.setBounds(mFingerPointX, 0, mFingerPointX + shadowWidth, mHeight);
		shadowDrawableNextPage.draw(canvas);

		canvas.restore();

		mPath.reset();
	    mPath.moveTo(mPageFlipX, 0);
	    mPath.lineTo(mFingerPointX, 0);
	    mPath.lineTo(mFingerPointX, mHeight);
	    mPath.lineTo(mPageFlipX, mHeight);
	    mPath.lineTo(mPageFlipX, 0);
	    mPath.close();
		canvas.save();
		canvas.clipPath(mPath, Region.Op.INTERSECT);
		int width = mWidth;
		int height = mHeight;
	    Matrix matrix = new Matrix();
	    matrix.setScale(-1, 1);
	    matrix.preTranslate(-width / 2, -height / 2);
	    matrix.postTranslate(width / 2, height / 2);
	    mBitmapPaint.setColorFilter(mColorFilter);// 色调灰化
	    canvas.translate(mPageFlipX, 0);
	    
		canvas.drawBitmap(mCurBitmap, matrix, mBitmapPaint);
	    canvas.restore();


		canvas.save();
	    GradientDrawable shadowDrawableCurPageBack = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ 0x00111111, 0x80111111});
		shadowDrawableCurPageBack.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    shadowWidth = (mWidth - mPageFlipX) * SHADOW_WIDTH / mWidth;
	    shadowDrawableCurPageBack.setBounds(mFingerPointX - shadowWidth, 0, mFingerPointX, mHeight);
	    shadowDrawableCurPageBack.draw(canvas);
		mBitmapPaint.setColorFilter(null);
		canvas.restore();
		
	}

	/**
	 * Calculate intersection point
	 * @param pt1
	 * @param pt2
	 * @param pt3
	 * @param pt4
	 * @return
	 */
	public PointF getIntersectPoint(PointF pt1, PointF pt2, PointF pt3, PointF pt4) {
	    PointF interP = new PointF();
	    float slope1 = (pt2.y - pt1.y) / (pt2.x - pt1.x);
	    float offset1 = (pt1.x * pt2.y - pt2.x * pt1.y) / (pt1.x - pt2.x);
	    float slope2 = (pt4.y - pt3.y) / (pt4.x - pt3.x);
	    float offset2 = (pt3.x * pt4.y - pt4.x * pt3.y) / (pt3.x - pt4.x);
	    interP.x = ((offset2 - offset1) / (slope1 - slope2));
	    interP.y = (slope1 * interP.x + offset1);
	    return interP;
	}

	/**
	 * Same crossing as above, for lines already given as slope and intercept.
	 */
	public PointF getIntersectPoint(float slope1, float offset1, float slope2, float offset2) {
	    PointF interP = new PointF();
	    interP.x = ((offset2 - offset1) / (slope1 - slope2));
	    interP.y = ((slope1 * interP.x + offset1));
	    return interP;
	}
	
	/**
	 * Get point to line distance..
	 * @param pt1
	 * @param pt2
	 * @param pt
	 * @return
	 */
	public float getPointLineDistance(PointF pt1, PointF pt2, PointF pt) {
	    float result = 0;
	    float slope1 = (pt2.y - pt1.y) / (pt2.x - pt1.x);
	    float offset1 = (pt1.x * pt2.y - pt2.x * pt1.y) / (pt1.x - pt2.x);
	    result = (float) (Math.abs(slope1 * pt.x + offset1 - pt.y) / Math.hypot(slope1, 1));
	    return result;
	}

	/**
	 * Get parallel line offset
	 * @param pt1
	 * @param pt2
	 * @param distance
	 * @return
	 */
	public float getParallelLineOffset(PointF pt1, PointF pt2, float distance) {
	    float result = 0;
	    float offset1 = getOffset(pt1, pt2);
	    float slope = getSlope(pt1, pt2);
	    result = (float) Math.hypot(distance * slope, distance) + offset1;
	    return result;
	}
	
	public float getOffset(PointF pt1, PointF pt2) {
		float offset1 = (pt1.x * pt2.y - pt2.x * pt1.y) / (pt1.x - pt2.x);
		return offset1;
	}
	
	public float getSlope(PointF pt1, PointF pt2) {
		float slope1 = (pt2.y - pt1.y) / (pt2.x - pt1.x);
		return slope1;
	}
	
	private void dumpPoint(String tag, PointF pt) {
		Log.d("DUMP POINT", tag + " point: x " + pt.x + " y " + pt.y);
	}
	
	/**
	 * Drag right top bezier...
	 * @param canvas
	 */
	private void drawRightTopBezier(Canvas canvas) {
		mDragPoint.x = mTouch.x;
		mDragPoint.y = mTouch.y;
		int cornerX = mWidth;
		int cornerY = 0;
		PointF middleP = new PointF();
		middleP.x = (mDragPoint.x + cornerX) / 2;
		middleP.y = (mDragPoint.y + cornerY) / 2;
		Float mid1 = (middleP.y);
		Float mid2 = mWidth - middleP.x;
		// controlP1.x equals middleP.x - middleP.y^2 / (mWidth - middleP.x), which is where the
		// bisector meets y = 0.
		Float mid3 = mid1 * mid1 / mid2;
		PointF controlP1 = new PointF();
		controlP1.x = mWidth - mid2 - mid3; //这个是贝塞尔点到左边的距离
		controlP1.y = 0;
		PointF bezLP = new PointF();
		bezLP.x = (controlP1.x - (mWidth - controlP1.x) / 2);
		bezLP.y = 0;


		/* 左边的起点超出屏幕时, 按比例收回拖动点 */
		if ((mDragPoint.x > 0 && mDragPoint.x < mWidth && bezLP.x < 0)) {
			bezLP.x = mWidth - bezLP.x;
			float disXDrag = Math.abs(cornerX - mDragPoint.x);
			float disX = mWidth * disXDrag / bezLP.x;
			mDragPoint.x = Math.abs(cornerX - disX);
			float disY = Math.abs(cornerX - mDragPoint.x)	* Math.abs(cornerY - mDragPoint.y) / disXDrag;
			mDragPoint.y = Math.abs(cornerY - disY);

			middleP.x = (mDragPoint.x + cornerX) / 2;
			middleP.y = (mDragPoint.y + cornerY) / 2;
			mid1 = (middleP.y);
			mid2 = mWidth - middleP.x;
			mid3 = mid1 * mid1 / mid2;
			controlP1.x = mWidth - mid2 - mid3;
			controlP1.y = 0;
			bezLP.x = (controlP1.x - (mWidth - controlP1.x) / 2);
			bezLP.y = 0;
		}

		mid1 = mWidth - middleP.x;
		mid2 = middleP.y;
		mid3 = mid1 * mid1 / mid2;
		PointF controlP2 = new PointF();
		controlP2.x = mWidth;
		controlP2.y = mid2 + mid3;
		PointF bezRP = new PointF();
		bezRP.x = mWidth;
		bezRP.y = controlP2.y - (0 - controlP2.y) / 2;

		// bezP1 and bezP2 are where the lines from the drag point to each control point meet the
		// line from bezLP to bezRP; the curves end there.
		PointF bezP1 = getIntersectPoint(mDragPoint, controlP1, bezRP, bezLP);
		PointF bezP2 = getIntersectPoint(mDragPoint, controlP2, bezRP, bezLP);
		PointF bezPCenterR = new PointF();
		PointF bezPCenterL = new PointF();

		// A quadratic curve's midpoint is start/4 + control/2 + end/4, so these two points are the
		// middles of the left and right curves.
		bezPCenterL.x = (bezLP.x / 4 + controlP1.x / 2 + bezP1.x / 4);
		bezPCenterL.y = (bezLP.y / 4 + controlP1.y / 2 + bezP1.y / 4);

		bezPCenterR.x = (bezRP.x / 4 + controlP2.x / 2 + bezP2.x / 4);
		bezPCenterR.y = (bezRP.y / 4 + controlP2.y / 2 + bezP2.y / 4);

		PointF shadowVertex = new PointF();

		// Angle of the fold, from the right-edge height of controlP2 and the top-edge distance of
		// controlP1; the shadows and the page back are rotated by it.
		float degrees = (float) Math.toDegrees(Math.atan2(controlP2.y,	mWidth - controlP1.x));
		float dis = (float) Math.hypot((mDragPoint.x - cornerX), (mDragPoint.y - cornerY));

		/* 阴影顶点: 过两个bezier顶点, 分别平行于两条拖动边的直线的交点 */
		float slopeL = getSlope(mDragPoint, controlP1);
		float slopeR = getSlope(mDragPoint, controlP2);
		shadowVertex.x = (bezPCenterR.y - bezPCenterL.y + bezPCenterL.x * slopeL
				- bezPCenterR.x * slopeR) / (slopeL - slopeR);
		shadowVertex.y = (shadowVertex.x - bezPCenterL.x) * slopeL + bezPCenterL.y;


		// Outline of the lifted area: curve to bezP1, straight edges through the drag point to
		// bezP2, curve to bezRP, then the corner.
		mDragPath.reset();
		mDragPath.moveTo(bezLP.x, bezLP.y);
		mDragPath.quadTo(controlP1.x, controlP1.y, bezP1.x, bezP1.y);
	    mDragPath.lineTo(mDragPoint.x, mDragPoint.y);
	    mDragPath.lineTo(bezP2.x, bezP2.y);
	    mDragPath.quadTo(controlP2.x, controlP2.y, bezRP.x, bezRP.y);
	    mDragPath.lineTo(cornerX, cornerY);
	    mDragPath.close();


	    /*
	     * 裁剪当前页有效区域
	     */
		canvas.save();
	    // XOR with the full clip leaves the view minus the lifted area, where the current page
	    // still lies flat.
	    canvas.clipPath(mDragPath, Region.Op.XOR);
		/*
		 * 画出当前页
		 */
		if (null != mCurBitmap) {
			canvas.drawBitmap(mCurBitmap, 0, 0, mBitmapPaint);
		}
		canvas.restore();

		/*
		 * 获取下一页在bezier形状内的显示区域
		 */
		Path pathNext = new Path();
		pathNext.reset();
		pathNext.moveTo(bezLP.x, bezLP.y);
		pathNext.lineTo(bezPCenterL.x, bezPCenterL.y);
		pathNext.lineTo(bezPCenterR.x, bezPCenterR.y);
		pathNext.lineTo(bezRP.x, bezRP.y);
		pathNext.lineTo(cornerX, cornerY);
		pathNext.close();
		canvas.save();
		canvas.clipPath(mDragPath);
	    canvas.clipPath(pathNext, Region.Op.INTERSECT);
	    
		if (null != mNewBitmap) {
			canvas.drawBitmap(mNewBitmap, 0, 0, mBitmapPaint);
		}

		canvas.rotate(90.0f + degrees, bezLP.x, bezLP.y);
		float max = (float) (dis);
		float maxD = (float) Math.hypot((bezLP.x - bezRP.x), (bezLP.y - bezRP.y));

	    int shadowLColors[] = { 0x00111111, 0xf0111111};
	    GradientDrawable shadowDrawableNextPage = new GradientDrawable(
	    		GradientDrawable.Orientation.LEFT_RIGHT, shadowLColors);
	    shadowDrawableNextPage.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    shadowDrawableNextPage.setBounds((int) (bezLP.x - max / 4), 
	    		(int) (bezLP.y - maxD), 
	    		(int) bezLP.x, 
	    		(int) (bezLP.y));
	    shadowDrawableNextPage.draw(canvas);
	    
	    canvas.restore();

	    /*
	     * 获取背面的区域
	     */
	    Path pathBack = new Path();
	    pathBack.reset();
	    pathBack.moveTo(bezPCenterR.x, bezPCenterR.y);
	    pathBack.lineTo(bezPCenterL.x, bezPCenterL.y);
	    pathBack.lineTo(bezP1.x, bezP1.y);
	    pathBack.lineTo(mDragPoint.x, mDragPoint.y);
	    pathBack.lineTo(bezP2.x, bezP2.y);
	    pathBack.close();
	    /*
	     * draw page background
	     */

		canvas.save();
		canvas.clipPath(mDragPath);
	    canvas.clipPath(pathBack, Region.Op.INTERSECT); 

	    canvas.save();
	    /*
	     * 背面中去掉拖动三角形以外的部分, 填充背景
	     */
	    Path pathBg = new Path();
	    pathBg.moveTo(controlP2.x, controlP2.y);
	    pathBg.lineTo(mDragPoint.x, mDragPoint.y);
	    pathBg.lineTo(controlP1.x, controlP1.y);
	    pathBg.lineTo(controlP1.x, controlP1.y);
	    pathBg.lineTo(cornerX, cornerY);
	    pathBg.close();
	    // The background fills the back of the sheet except the triangle between the drag point
	    // and the two control points, where the mirrored page is drawn.
	    canvas.clipPath(pathBg, Region.Op.DIFFERENCE);
	    mBitmapPaint.setColorFilter(mColorFilter);
	    if ((mBg9Patch != null)) {
		    mBg9Patch.draw(canvas, new Rect(0, 0, mWidth, mHeight), mBitmapPaint);
	    } else {
	    	/* 全屏缩放来填充满屏.. */
			Matrix matrix = new Matrix(); 
			float scaleW = (float)mWidth / mBg.getWidth();  
			float scaleH = (float)mHeight / mBg.getHeight();
			matrix.postScale(scaleW, scaleH);  
	    	canvas.drawBitmap(mBg, matrix, mBitmapPaint);
	    }
	    
	    canvas.restore();

	    /*
	     * 画出翻转后的当前页内容作为背面
	     */
		if ( null != mCurBitmap ) {
			int width = mWidth;
			int height = mHeight;
			if (width > 0 && height > 0) {
				// The mirror sends corner (mWidth, 0) to the origin, so after the translate the
				// page's own corner sits on the drag point; the rotation lines the mirrored page
				// up with the fold.
				Matrix matrix = new Matrix();
				matrix.setScale(-1, 1);
				matrix.preTranslate(-width / 2, -height / 2);
				matrix.postTranslate(width / 2, height / 2);
				mBitmapPaint.setColorFilter(mColorFilter);
				//翻转当前页面
				canvas.translate(mDragPoint.x, mDragPoint.y);
				canvas.rotate(-(180.0f - 2.0f * degrees));
				canvas.drawBitmap(mCurBitmap, matrix, mBitmapPaint);
				mBitmapPaint.setColorFilter(null);
			}
		}
	    
	    canvas.restore();

	    /*
	     * 画出一页的卷曲阴影效果.
	     */
		canvas.save();
		canvas.clipPath(mDragPath);
	    canvas.clipPath(pathBack, Region.Op.INTERSECT);
	    // Curl shadow along the back of the sheet, rotated to follow the fold and about a quarter
	    // of the drag distance wide.
	    canvas.rotate(90.0f + degrees, controlP1.x, controlP1.y);
	    float maxLen = (float) Math.hypot((bezPCenterR.x - bezPCenterL.x), (bezPCenterR.y - bezPCenterL.y));
	    int shadowPColors[] = { 0x00111111, 0xf0111111 };
	    GradientDrawable shadowDrawablePageBack = new GradientDrawable(
	    		GradientDrawable.Orientation.RIGHT_LEFT, shadowPColors);
	    shadowDrawablePageBack.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    shadowDrawablePageBack.setBounds((int) controlP1.x, (int) (controlP1.y - maxLen),
	    		(int) (controlP1.x + dis / 4), (int) controlP1.y);
	    shadowDrawablePageBack.draw(canvas);
	    
	    canvas.restore();

		canvas.save();
	    Paint linePaint = new Paint();
	    linePaint.setAntiAlias(true);
	    linePaint.setStyle(Paint.Style.STROKE);
	    linePaint.setStrokeWidth(1);
	    linePaint.setColor(Color.BLUE);
	    canvas.restore();
	    /*
	     * 绘制当前页的左右阴影的区域.
	     */
	    canvas.save();
	    // These shadows fall on the flat current page along each drag edge; the quadrilateral runs
	    // from the shadow vertex through the drag point and one control point to the matching
	    // curve midpoint.
	    Path pathCur = new Path();
	    pathCur.reset();
	    pathCur.moveTo(shadowVertex.x, shadowVertex.y);
	    pathCur.lineTo(mDragPoint.x, mDragPoint.y);
	    pathCur.lineTo(controlP1.x, controlP1.y);
	    pathCur.lineTo(bezPCenterL.x, bezPCenterL.y);
	    pathCur.close();
	    /*
	     * 裁剪出一页的图形..
	     */
	    canvas.clipPath(mDragPath, Region.Op.XOR);
	    canvas.clipPath(pathCur, Region.Op.INTERSECT);
	    canvas.rotate(90.0f + 2.0f * degrees, controlP1.x, controlP1.y);
	    maxLen = (float) Math.hypot(shadowVertex.x - controlP1.x, shadowVertex.y - controlP1.y);
	    int shadowCurPageLeftColors[] = { 0x80111111, 0x00111111};
	    GradientDrawable shadowDrawableCurPageLeft = new GradientDrawable(
	    		GradientDrawable.Orientation.LEFT_RIGHT, shadowCurPageLeftColors);
	    shadowDrawableCurPageLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    // The shadow width is the distance from the shadow vertex to the drag edge, so it narrows
	    // as the curl gets smaller.
	    dis = getPointLineDistance(mDragPoint, controlP1, shadowVertex);
	    shadowDrawableCurPageLeft.setBounds((int) controlP1.x, (int) (controlP1.y - maxLen),
	    		(int) (controlP1.x + dis), (int) controlP1.y);
	    shadowDrawableCurPageLeft.draw(canvas);
	    
	    canvas.restore();

		canvas.save();
	    pathCur.reset();
	    pathCur.moveTo(shadowVertex.x, shadowVertex.y);
	    pathCur.lineTo(mDragPoint.x, mDragPoint.y);
	    pathCur.lineTo(controlP2.x, controlP2.y);
	    pathCur.lineTo(bezPCenterR.x, bezPCenterR.y);
	    pathCur.close();
	    /*
	     * 裁剪出一页的图形..
	     */
	    canvas.clipPath(mDragPath, Region.Op.XOR);
	    canvas.clipPath(pathCur, Region.Op.INTERSECT);
	    canvas.rotate(2.0f * degrees, controlP2.x, controlP2.y);
	    maxLen = (float) Math.hypot(shadowVertex.x - controlP2.x, shadowVertex.y - controlP2.y);
	    int shadowCurPageRightColors[] = { 0x00111111, 0x80111111};
	    GradientDrawable shadowDrawableCurPageRight = new GradientDrawable(
	    		GradientDrawable.Orientation.RIGHT_LEFT, shadowCurPageRightColors);
	    shadowDrawableCurPageRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    dis = getPointLineDistance(mDragPoint, controlP2, shadowVertex);
	    shadowDrawableCurPageRight.setBounds((int) controlP2.x, (int) controlP2.y,
	    		(int) (controlP2.x + dis), (int) (controlP2.y + maxLen));
	    shadowDrawableCurPageRight.draw(canvas);
	    
	    canvas.restore();
	}

	/**
	 * Drag right bottom bezier...
	 * @param canvas
	 */
	private void drawRightBottomBezier(Canvas canvas) {
		mDragPoint.x = mTouch.x;
		mDragPoint.y = mTouch.y;
		int cornerX = mWidth;
		int cornerY = mHeight;
		PointF middleP = new PointF();
		middleP.x = (mDragPoint.x + mWidth) / 2;
		middleP.y = (mDragPoint.y + mHeight) / 2;
		Float mid1 = mHeight - middleP.y;
		Float mid2 = mWidth - middleP.x;
		Float mid3 = mid1 * mid1 / mid2;
		PointF controlP1 = new PointF();
		controlP1.x = mWidth - mid2 - mid3; //这个是贝塞尔点到左边的距离
		controlP1.y = mHeight;
		PointF bezLP = new PointF();
		bezLP.x = controlP1.x - (mWidth - controlP1.x) / 2;
		bezLP.y = mHeight;


		/* 左边的起点超出屏幕时, 按比例收回拖动点 */
		if (mDragPoint.x > 0 && mDragPoint.x < mWidth && bezLP.x < 0) {
			bezLP.x = mWidth - bezLP.x;
			float disXDrag = Math.abs(cornerX - mDragPoint.x);
			float disX = mWidth * disXDrag / bezLP.x;
			mDragPoint.x = Math.abs(cornerX - disX);
			float disY = Math.abs(cornerX - mDragPoint.x)	* Math.abs(cornerY - mDragPoint.y) / disXDrag;
			mDragPoint.y = Math.abs(cornerY - disY);

			middleP.x = (mDragPoint.x + cornerX) / 2;
			middleP.y = (mDragPoint.y + cornerY) / 2;
			mid1 = mHeight - middleP.y;
			mid2 = mWidth - middleP.x;
			mid3 = mid1 * mid1 / mid2;
			controlP1.x = mWidth - mid2 - mid3;
			controlP1.y = mHeight;
			bezLP.x = controlP1.x - (mWidth - controlP1.x) / 2;
			bezLP.y = mHeight;
		}

		mid1 = mWidth - middleP.x;
		mid2 = mHeight - middleP.y;
		mid3 = mid1 * mid1 / mid2;
		PointF controlP2 = new PointF();
		controlP2.x = mWidth;
		controlP2.y = mHeight - mid2 - mid3;
		PointF bezRP = new PointF();
		bezRP.x = mWidth;
		bezRP.y = controlP2.y - (mHeight - controlP2.y) / 2;

		PointF bezP1 = getIntersectPoint(mDragPoint, controlP1, bezRP, bezLP);
		PointF bezP2 = getIntersectPoint(mDragPoint, controlP2, bezRP, bezLP);
		PointF bezPCenterR = new PointF();
		PointF bezPCenterL = new PointF();

		bezPCenterL.x = (bezLP.x / 4 + controlP1.x / 2 + bezP1.x / 4);
		bezPCenterL.y = (bezLP.y / 4 + controlP1.y / 2 + bezP1.y / 4);

		bezPCenterR.x = (bezRP.x / 4 + controlP2.x / 2 + bezP2.x / 4);
		bezPCenterR.y = (bezRP.y / 4 + controlP2.y / 2 + bezP2.y / 4);

		PointF pShadowVertex = new PointF();

		// Fold angle from the heights measured up from the bottom edge, so the rotations below use
		// the opposite sign to the top-corner case.
		float degrees = (float) Math.toDegrees(Math.atan2(mHeight - controlP2.y,	mWidth - controlP1.x));
		float dis = (float) Math.hypot((mDragPoint.x - cornerX), (mDragPoint.y - cornerY));

		/* 阴影顶点: 过两个bezier顶点, 分别平行于两条拖动边的直线的交点 */
		float slopeL = getSlope(mDragPoint, controlP1);
		float slopeR = getSlope(mDragPoint, controlP2);
		pShadowVertex.x = (bezPCenterR.y - bezPCenterL.y + bezPCenterL.x * slopeL
				- bezPCenterR.x * slopeR) / (slopeL - slopeR);
		pShadowVertex.y = (pShadowVertex.x - bezPCenterL.x) * slopeL + bezPCenterL.y;


		mDragPath.reset();
		mDragPath.moveTo(bezLP.x, bezLP.y);
		mDragPath.quadTo(controlP1.x, controlP1.y, bezP1.x, bezP1.y);
	    mDragPath.lineTo(mDragPoint.x, mDragPoint.y);
	    mDragPath.lineTo(bezP2.x, bezP2.y);
	    mDragPath.quadTo(controlP2.x, controlP2.y, bezRP.x, bezRP.y);
	    mDragPath.lineTo(cornerX, cornerY);
	    mDragPath.close();


	    /*
	     * 裁剪当前页有效区域
	     */
		canvas.save();
	    canvas.clipPath(mDragPath, Region.Op.XOR);
		/*
		 * 画出当前页
		 */
		if (null != mCurBitmap) {
			canvas.drawBitmap(mCurBitmap, 0, 0, mBitmapPaint);
		}
		canvas.restore();

		/*
		 * 获取下一页在bezier形状内的显示区域
		 */
		Path pathNext = new Path();
		pathNext.reset();
		pathNext.moveTo(bezLP.x, bezLP.y);
		pathNext.lineTo(bezPCenterL.x, bezPCenterL.y);
		pathNext.lineTo(bezPCenterR.x, bezPCenterR.y);
		pathNext.lineTo(bezRP.x, bezRP.y);
		pathNext.lineTo(cornerX, cornerY);
		pathNext.close();
		canvas.save();
		canvas.clipPath(mDragPath);
	    canvas.clipPath(pathNext, Region.Op.INTERSECT);

		if (null != mNewBitmap) {
			canvas.drawBitmap(mNewBitmap, 0, 0, mBitmapPaint);
		}

		canvas.rotate(-degrees - 90.0f, bezLP.x, bezLP.y);
		float max = (float) (dis);
		float maxD = (float) Math.hypot((bezLP.x - bezRP.x), (bezLP.y - bezRP.y));

	    int shadowLColors[] = { 0x00111111, 0xf0111111};
	    GradientDrawable shadowDrawableNextPage = new GradientDrawable(
	    		GradientDrawable.Orientation.LEFT_RIGHT, shadowLColors);
	    shadowDrawableNextPage.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    shadowDrawableNextPage.setBounds((int) (bezLP.x - max / 4), 
	    		(int) (bezLP.y), 
	    		(int) bezLP.x, 
	    		(int) (bezLP.y + maxD));
	    shadowDrawableNextPage.draw(canvas);
	    
	    canvas.restore();

	    /*
	     * 获取背面的区域
	     */
	    Path pathBack = new Path();
	    pathBack.reset();
	    pathBack.moveTo(bezPCenterR.x, bezPCenterR.y);
	    pathBack.lineTo(bezPCenterL.x, bezPCenterL.y);
	    pathBack.lineTo(bezP1.x, bezP1.y);
	    pathBack.lineTo(mDragPoint.x, mDragPoint.y);
	    pathBack.lineTo(bezP2.x, bezP2.y);
	    pathBack.close();
	    /*
	     * draw page background
	     */

		canvas.save();
		canvas.clipPath(mDragPath);
	    canvas.clipPath(pathBack, Region.Op.INTERSECT); 

	    
	    canvas.save();
	    /*
	     * 背面中去掉拖动三角形以外的部分, 填充背景
	     */
	    Path pathBg = new Path();
	    pathBg.moveTo(controlP2.x, controlP2.y);
	    pathBg.lineTo(mDragPoint.x, mDragPoint.y);
	    pathBg.lineTo(controlP1.x, controlP1.y);
	    pathBg.lineTo(controlP1.x, controlP1.y);
	    pathBg.lineTo(cornerX, cornerY);
	    pathBg.close();
	    canvas.clipPath(pathBg, Region.Op.DIFFERENCE);
	    mBitmapPaint.setColorFilter(mColorFilter);
	    if ((mBg9Patch != null)) {
	    	mBg9Patch.draw(canvas, new Rect(0, 0, mWidth, mHeight), mBitmapPaint);
	    } else {
	    	/* 全屏缩放来填充满屏.. */
			Matrix matrix = new Matrix(); // 初始化一个矩阵  
			float scaleW = (float)mWidth / mBg.getWidth();  
			float scaleH = (float)mHeight / mBg.getHeight();
			matrix.postScale(scaleW, scaleH);
	    	/* 原始大小乘上缩放矩阵. 就能放大 xy */
	    	canvas.drawBitmap(mBg, matrix, mBitmapPaint);
	    }
	    
	    canvas.restore();
	    
	    /*
	     * 画出翻转后的当前页内容作为背面
	     */

		if ( null != mCurBitmap ) {
			int width = mWidth;
			int height = mHeight;
			if (width > 0 && height > 0) {
				// Mirror, rotate 90 degrees and shift: corner (mWidth, mHeight) goes to the
				// origin, so after the translate it lands on the drag point. Width and height swap
				// places in the last translate because of the rotation.
				Matrix matrix = new Matrix();
				matrix.postTranslate(-width / 2, -height / 2);
				matrix.postScale(-1, 1);          // 水平镜像
				matrix.postTranslate(width / 2, height / 2);
				matrix.postTranslate(-width / 2, -height / 2);
			    matrix.postRotate(90);
			    matrix.postTranslate(height / 2, width / 2);
				mBitmapPaint.setColorFilter(mColorFilter);
				//翻转当前页面
				canvas.translate(mDragPoint.x, mDragPoint.y);
				canvas.rotate(-(90.0f - (180.0f - 2.0f * degrees)));
				canvas.drawBitmap(mCurBitmap, matrix, mBitmapPaint);
				mBitmapPaint.setColorFilter(null);
			}
		}
	    
	    canvas.restore();

	    /*
	     * 画出一页的卷曲阴影效果.
	     */
		canvas.save();
		canvas.clipPath(mDragPath);
	    canvas.clipPath(pathBack, Region.Op.INTERSECT);
	    canvas.rotate(-degrees - 90.0f, controlP1.x, controlP1.y);

	    float maxLen = (float) Math.hypot((bezPCenterR.x - bezPCenterL.x), (bezPCenterR.y - bezPCenterL.y));
	    int shadowPColors[] = { 0x00111111, 0xf0111111 };
	    GradientDrawable shadowDrawablePageBack = new GradientDrawable(
	    		GradientDrawable.Orientation.RIGHT_LEFT, shadowPColors);
	    shadowDrawablePageBack.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    shadowDrawablePageBack.setBounds((int) controlP1.x, (int) controlP1.y,
	    		(int) (controlP1.x + dis / 4), (int) (controlP1.y + maxLen));
	    shadowDrawablePageBack.draw(canvas);
	    
	    canvas.restore();

		canvas.save();
	    Paint linePaint = new Paint();
	    linePaint.setAntiAlias(true);
	    linePaint.setStyle(Paint.Style.STROKE);
	    linePaint.setStrokeWidth(1);
	    linePaint.setColor(Color.BLUE);
	    canvas.restore();
	    /*
	     * 绘制当前页的左右阴影的区域.
	     */
	    canvas.save();
	    Path pathCur = new Path();
	    pathCur.reset();
	    pathCur.moveTo(pShadowVertex.x, pShadowVertex.y);
	    pathCur.lineTo(mDragPoint.x, mDragPoint.y);
	    pathCur.lineTo(controlP1.x, controlP1.y);
	    pathCur.lineTo(bezPCenterL.x, bezPCenterL.y);
	    pathCur.close();
	    /*
	     * 裁剪出一页的图形..
	     */
	    canvas.clipPath(mDragPath, Region.Op.XOR);
	    canvas.clipPath(pathCur, Region.Op.INTERSECT);
	    canvas.rotate(90.0f - 2.0f * degrees, controlP1.x, controlP1.y);
	    maxLen = (float) Math.hypot(pShadowVertex.x - controlP1.x, pShadowVertex.y - controlP1.y);
	    int shadowCurPageLeftColors[] = { 0x00111111, 0x80111111};
	    GradientDrawable shadowDrawableCurPageLeft = new GradientDrawable(
	    		GradientDrawable.Orientation.LEFT_RIGHT, shadowCurPageLeftColors);
	    shadowDrawableCurPageLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    dis = getPointLineDistance(mDragPoint, controlP1, pShadowVertex);
	    shadowDrawableCurPageLeft.setBounds((int) (controlP1.x - dis), (int) (controlP1.y - maxLen),
	    		(int) (controlP1.x), (int) (controlP1.y));
	    shadowDrawableCurPageLeft.draw(canvas);
	    
	    canvas.restore();

		canvas.save();
	    pathCur.reset();
	    pathCur.moveTo(pShadowVertex.x, pShadowVertex.y);
	    pathCur.lineTo(mDragPoint.x, mDragPoint.y);
	    pathCur.lineTo(controlP2.x, controlP2.y);
	    pathCur.lineTo(bezPCenterR.x, bezPCenterR.y);
	    pathCur.close();
	    /*
	     * 裁剪出一页的图形..
	     */
	    canvas.clipPath(mDragPath, Region.Op.XOR);
	    canvas.clipPath(pathCur, Region.Op.INTERSECT);
	    canvas.rotate(-2.0f * degrees, controlP2.x, controlP2.y);
	    maxLen = (float) Math.hypot(pShadowVertex.x - controlP2.x, pShadowVertex.y - controlP2.y);
	    int shadowCurPageRightColors[] = { 0x00111111, 0x80111111};
	    GradientDrawable shadowDrawableCurPageRight = new GradientDrawable(
	    		GradientDrawable.Orientation.RIGHT_LEFT, shadowCurPageRightColors);
	    shadowDrawableCurPageRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    dis = getPointLineDistance(mDragPoint, controlP2, pShadowVertex);
	    shadowDrawableCurPageRight.setBounds((int) controlP2.x, (int) (controlP2.y - maxLen),
	    		(int) (controlP2.x + dis), (int) controlP2.y);
	    shadowDrawableCurPageRight.draw(canvas);
	    
	    canvas.restore();
	}

	/**
	 * Maps detector callbacks onto the flip logic: a tap starts a turn at the tap point, and a
	 * drag goes through updateScrollStatus. The other callbacks only log or keep the default
	 * behaviour.
	 */
	private class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(TAG, "onDoubleTap");
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			Log.d(TAG, "onSingleTapConfirmed");
			return super.onSingleTapConfirmed(event);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG, "onSingleTapUp");
			PointF point = new PointF(e.getX(), e.getY());
			startFlipPageAtPoint(point);
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "onLongPress");
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// A threshold of zero accepts every scroll event, including ones with no horizontal
			// movement.
			final float threadhold = 0;
			boolean bAccept = false;
			if (Math.abs(distanceX) >= threadhold) {
				updateScrollStatus(true, new PointF(e1.getX(), e1.getY()), distanceX);
				PageFlipper.this.postInvalidate();
				bAccept = true;
			}
			
			return bAccept;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			Log.d(TAG, "onDown");
			return super.onDown(e);
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}
	}
	
	/**
	 * mIsFull marks a line that was broken because it was too wide, so showText spreads it across
	 * the full line width. Lines ending at a newline, at the end of text or at a marker keep
	 * false.
	 */
	private class SpanUnit {
		boolean mIsFull = false;
	}
	
	/**
	 * mOrder is the chapter index used by appendContentObject to check adjacency; it holds
	 * INVALID_VALUE until that method fills it.
	 */
	private class PagerInfo {
		String mTitle;
		String mId;
		int mOrder;
	}

	/**
	 * Character range in the article, inclusive at both ends, highlighted wherever it overlaps a
	 * laid-out line.
	 */
	private class MarkZone {
		int mStart;
		int mEnd;
	}
	
	/**
	 * One chapter's text and its layout. Four parallel vectors hold one entry per line: the text,
	 * character count, start index and full-width flag. A page is mPageLineNO consecutive lines,
	 * and mCurrentLine is the first line of the page shown. Page numbers start at 1.
	 */
	private class PagerUnit {
		
		private static final String TAG = "Pager";
		
		/**
		 * Marks 'no position marker'; its value equals LAST_PAGE, so setArticle's LAST_PAGE offset
		 * also means no marker.
		 */
		private static final int INVALID_OFFSET = -1;
		
		/**
		 * Smallest extra gap between lines in pixels; getLineCoutPerPage adds leftover page height
		 * to it.
		 */
		private static final int MARGIN_DEFALUT = 2;
		private float mLineMargin = MARGIN_DEFALUT;
		/**
		 * mRealLine counts every laid-out line, including empty lines added to fill a page before
		 * a marker.
		 */
		private int mCurrentLine = 0;
		private int mRealLine = 0;
		private Vector<CharSequence> mLineArray;
		
		/* 每行的字符数 */
		private Vector<Integer> mCountArray;
		/* 每行首字符在文章中的位置 */
		private Vector<Integer> mCursor;
		
		private Vector<SpanUnit> mSpan;
		
		/**
		 * The page arithmetic is guarded by mRealLine > 0, which holds only after processText has
		 * set this count.
		 */
		private int mPageLineNO = 0;
		private int mLineHeight = 0;
		private PagerInfo mPageInfo;
		private int mColorBG = Color.BLACK;
		private Paint mContentPaint;
		private Paint mHeadPaint;
		private Paint mFootPaint;
		private Paint mHintPaint;
		private String mText = "";
		
		private Vector<MarkZone> mMarkZone;
		
		/**
		 * highLightText draws nothing unless this is true.
		 */
		boolean highlight = false;
		
		/**
		 * These hide the outer view's fields of the same name. Inside this class, width and height
		 * mean the unit's own size from setDimention, while padding still comes from the view.
		 */
		private int mWidth = 0;
		private int mHeight = 0;
		
		/**
		 * Character index where the next layout starts a fresh page and sets mCurrentLine to it;
		 * processText uses it once, then clears it.
		 */
		private int mPosMarker = INVALID_OFFSET;
		
		public PagerUnit(Context context) {
			init(context);
		}
		
		/**
		 * Font sizes come from dimension resources, with 20 px used if the lookup throws. The text
		 * starts as EMPTY_CONTENT, so a new unit counts as empty.
		 */
		private void init(Context context) {
			mContentPaint = new Paint();
			mContentPaint.setAntiAlias(true);
			mContentPaint.setStrokeWidth(5);
			mContentPaint.setStrokeCap(Paint.Cap.ROUND);
			
			mHeadPaint = new Paint();
			mHeadPaint.setAntiAlias(true);
			mHeadPaint.setStrokeWidth(5);
			mHeadPaint.setStrokeCap(Paint.Cap.ROUND);
			
			mFootPaint = new Paint();
			mFootPaint.setAntiAlias(true);
			mFootPaint.setStrokeWidth(5);
			mFootPaint.setStrokeCap(Paint.Cap.ROUND);
			
			float fontSizeContent = 20.0f;
			float fontSizeHead = 20.0f;
			float fontSizeFoot = 20.0f;
			try {
				fontSizeContent = context.getResources().getDimension(R.dimen.font_size_content);
				fontSizeHead = context.getResources().getDimension(R.dimen.font_size_head);
				fontSizeFoot = context.getResources().getDimension(R.dimen.font_size_foot);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mContentPaint.setTextSize(fontSizeContent);
			mContentPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
			
			mHeadPaint.setTextSize(fontSizeHead);
			mHeadPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
			
			mFootPaint.setTextSize(fontSizeFoot);
			mFootPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
			
			mLineArray = new Vector<CharSequence>();
			mCountArray = new Vector<Integer>();
			mCursor = new Vector<Integer>();
			mSpan = new Vector<SpanUnit>();
			mMarkZone = new Vector<MarkZone>();
			mText = EMPTY_CONTENT;
		}
		
		public void setInfo(PagerInfo pagerInfo) {
			mPageInfo = pagerInfo;
		}
		
		/**
		 * Clamps the range to the text, measures the prefix to find where the range starts, and
		 * fills the text bounds of the range from there.
		 */
		private void highLightText(Canvas canvas, Paint paint, 
				String text, int start, int end) {
			if (highlight) {
				canvas.save();
				int oldTextColor = paint.getColor();
				if (start < 0) {
					start = 0;
				}
				if (start > text.length()) {
					start = text.length();
				}
				if (end < 0) {
					end = 0;
				}
				if (end > text.length()) {
					end = text.length();
				}
				paint.setColor(0xff88ff88);
				Rect r = new Rect();
				float part = paint.measureText(text, 0, start);
				paint.getTextBounds(text, start, end, r);
				canvas.translate(part, 0);//起始坐标开始绘制..
				canvas.drawRect(r, paint);
				canvas.translate(-part, 0);//画完还原
				paint.setColor(oldTextColor);
				canvas.restore();
			}
		}
		
		/**
		 * Draws at the canvas origin, which acts as the baseline. For laid-out lines it highlights
		 * overlapping mark zones, and it spreads full lines by adding an equal gap after every
		 * character. Example: text 580 px wide over 20 characters on a 600 px line gets 1 px after
		 * each character.
		 */
		private void showText(Canvas canvas, Paint paint, String text, Paint.Align align, int line) {
			if (text != null) {
				paint.setTextAlign(align);
				
				 if (INVALID_VALUE != line && 0 < mMarkZone.size()) {
					 // The line's end is the next line's start, or start plus length for the last
					 // line. The four branches below cover a zone inside the line, one starting in
					 // it, one ending in it, and one covering it.
					 int lineStart = mCursor.elementAt(line);
					 int lineEnd;
					 if (line == mCursor.size() - 1) {
						 lineEnd = lineStart + mLineArray.elementAt(line).length();
					 } else {
						 lineEnd = mCursor.elementAt(line + 1);
					 }
					 for (int i = 0; i < mMarkZone.size(); ++i) {
						 MarkZone markZone = mMarkZone.elementAt(i);
						/* 只绘制标记区域与本行相交的部分 */
						 if (markZone.mStart >= lineStart && markZone.mStart <= lineEnd &&
								 markZone.mEnd >= lineStart && markZone.mEnd <= lineEnd) {
							 highLightText(canvas, paint, text, 
									 markZone.mStart - lineStart, markZone.mEnd - lineStart);
						 } else if (markZone.mStart >= lineStart && markZone.mStart <= lineEnd
								 && markZone.mEnd > lineEnd) {
							 highLightText(canvas, paint, text, 
									 markZone.mStart - lineStart, lineEnd - lineStart);
						 } else if (markZone.mStart < lineStart
								 && markZone.mEnd >= lineStart && markZone.mEnd <= lineEnd) {
							 highLightText(canvas, paint, text, 
									 lineStart - lineStart, markZone.mEnd - lineStart);
						 } else if (markZone.mStart < lineStart
								 && markZone.mEnd > lineEnd) {
							 highLightText(canvas, paint, text, 
									 lineStart - lineStart, lineEnd - lineStart);
						 }
					 }
				 }
				
				if (INVALID_VALUE != line) {
					boolean bFull = false;
					if (line >= 0 && line < mSpan.size()) {
						bFull = mSpan.elementAt(line).mIsFull;
					}
					if (bFull) {
						/* 满行时把剩余宽度平均分到每个字符之间 */
						float widths[] = new float[text.length()];
						paint.getTextWidths(text, 0, text.length(), widths);
						float texts = paint.measureText(text);
						float lineW = getLineWidth();
						float spans = lineW - texts;
						float widthElement = (spans) / text.length();
						canvas.save();
						for (int i = 0; i < text.length(); ++i) {
							canvas.drawText(text.substring(i, i + 1),
									0, 0, paint);
							canvas.translate(widths[i] + widthElement, 0);
						}
						canvas.restore();
					} else {
						canvas.drawText(text, 0, 0, paint);
					}
				} else {
					canvas.drawText(text, 0, 0, paint);
				}
			}
		}
		
		/**
		 * Height from ascent to bottom, rounded up, so descenders fit between lines.
		 */
		private int getLineHeight() {
			Paint.FontMetrics fm = mContentPaint.getFontMetrics();
			return (int) Math.ceil(fm.bottom - fm.ascent);
		}
		
		/**
		 * The unit's own width minus the view's left and right padding.
		 */
		private int getLineWidth() {
			return (int)(mWidth - mPaddingLeft - mPaddingRight);
		}

		private int getHeadHeight() {
			Paint.FontMetrics fm = mHeadPaint.getFontMetrics();
			return (int) Math.ceil(fm.bottom - fm.ascent);
		}
		
		private int getFootHeight() {
			Paint.FontMetrics fm = mFootPaint.getFontMetrics();
			return (int) Math.ceil(fm.bottom - fm.ascent);
		}
		
		public void setDimention(int width, int height) {
			Log.d(TAG, "setDimention width: " + width
					+ " height: " + height);
			mWidth = width;
			mHeight = height;
		}

		/**
		 * 计算每页的行数, 剩余的高度平均分到行间距里.
		 */
		private int getLineCoutPerPage() {
			int PAGE_LINE_COUNT = 0;
			int maxH = mHeight;
			// Example: usable height 1000 px with 40 px lines and a 2 px margin gives 1000 / 42 =
			// 23 lines; the 34 px left over spreads to about 1.48 px more per line. Head height is
			// reserved even when the head is hidden, matching drawText.
			mLineMargin = MARGIN_DEFALUT;
			float maxHeight = maxH - mPaddingTop - mPaddingBottom - 
					getHeadHeight() - (mFootExists ? getFootHeight() : 0);
			PAGE_LINE_COUNT = (int)(maxHeight / (mLineMargin + getLineHeight()));

			float leftH = maxHeight - PAGE_LINE_COUNT * (mLineMargin + getLineHeight());
			mLineMargin += leftH / PAGE_LINE_COUNT;
			
			return PAGE_LINE_COUNT;
		}
		
		/**
		 * True when nothing is laid out or the next page would start at or past the end. Example:
		 * with 50 lines and 23 per page, pages start at 0, 23 and 46, and at 46 the test 46 + 23
		 * >= 50 holds.
		 */
		public boolean isLastPage() {
			boolean bLast = false;
			if (mRealLine <= 0 || mCurrentLine + mPageLineNO >= mRealLine) {
				Log.d(TAG, "Last Page");
				bLast = true;
			}
			
			return bLast;
		}
		
		/**
		 * Moves by exactly one page and returns false when already on the last page.
		 */
		public boolean nextPage() {
			boolean bSuccess = false;
			if (mRealLine > 0 && mCurrentLine + mPageLineNO < mRealLine) {
				//更新到下一页开始的行计数
				mCurrentLine += mPageLineNO;
				Log.d(TAG, "nextPage");
				bSuccess = true;
			}
			return bSuccess;
		}

		/**
		 * True when nothing is laid out or mCurrentLine is less than one page from the top.
		 */
		public boolean isFirstPage() {
			boolean bFirst = false;
			if (mRealLine <= 0 || mCurrentLine - mPageLineNO < 0) {
				Log.d(TAG, "First Page");
				bFirst = true;
			}
			
			return bFirst;
		}
		
		public boolean jumpToPage(int page) {
			boolean bSuccess = true;
			if (page == FISRT_PAGE) {
				mCurrentLine = 0;
			} else if (LAST_PAGE == page) {
				mCurrentLine = mPageLineNO * (getTotalPage() - 1);
			} else if (page >= 0 && page <= getTotalPage()) {
				mCurrentLine = mPageLineNO * (page - 1);
			} else {
				bSuccess =  false;
			}
			return bSuccess;
		}

		public boolean prevPage() {
			boolean bSuccess = false;
			if (mCurrentLine - mPageLineNO >= 0) {
				mCurrentLine -= mPageLineNO;
				Log.d(TAG, "prevPage");
				bSuccess = true;
			}
			return bSuccess;
		}
		
		public int getCurPageNo() {
			int pageNo = 0;
			if (mRealLine > 0) {
				pageNo = mCurrentLine / mPageLineNO + 1;
			}
			return pageNo;
		}
		
		/**
		 * Rounds up: 50 lines at 23 per page is 3 pages, and 46 lines is 2.
		 */
		public int getTotalPage() {
			int page = 0;
			if (mRealLine > 0) {
				if (mRealLine % mPageLineNO == 0) {
					page = mRealLine / mPageLineNO;
				} else {
					page = mRealLine / mPageLineNO + 1;
				}
			}
			return page;
		}
		
		public boolean isEmptyPager() {
			boolean bEmpty = false;
			if (mText == null || mText.equals("") || mText.equals(EMPTY_CONTENT)) {
				bEmpty = true;
			}
			return bEmpty;
		}
		
		/**
		 * clearStatus leaves mPosMarker alone, so a marker set just before is honoured by this
		 * layout.
		 */
		public void setArticle(String article) {
			clearStatus("");
			mText = article;
			updateTextInfo(article);
		}
		
		public String getArticle() {
			return mText;
		}
		
		/**
		 * An offset of 0 means start at the top, and LAST_PAGE equals INVALID_OFFSET, so only
		 * other values become a marker.
		 */
		public void setArticle(String article, int offset) {
			mPosMarker = offset == FISRT_PAGE ? INVALID_OFFSET : offset;
			setArticle(article);
		}
		
		/**
		 * Padding lines added before a marker carry the marker's index, so a page made of them
		 * still reports a real text position.
		 */
		public int getCurOffset() {
			int value = 0;
			if (mRealLine > 0) {
				value = mCursor.elementAt(mCurrentLine);
			}
			return value;
		}
		
		/**
		 * Adds to mText and lays out only the added string, continuing the existing line vectors.
		 */
		public void appendArticle(String article) {
			mText += article;
			updateTextInfo(article);
		}
		
		public float getTextSize() {
			return mContentPaint.getTextSize();
		}
		
		public void setTextSize(float textSize) {
			mContentPaint.setTextSize(textSize);
			/* 如果有位置标记,..就还原到标记位置, 否则都是保持当前位置 */
			if (INVALID_OFFSET == mPosMarker) {
				if (mCurrentLine != 0 && mCurrentLine < mCursor.size()) {
					mPosMarker = mCursor.elementAt(mCurrentLine);
				}
			}
			clearStatus("");
			updateTextInfo(mText);
		}
		
		/**
		 * The tag is ignored; mText and mPosMarker are left unchanged.
		 */
		private void clearStatus(String tag) {
			mLineArray.clear();
			mCountArray.clear();
			mCursor.clear();
			mSpan.clear();
			mRealLine = 0;
			mCurrentLine = 0;
			mPageLineNO = 0;
			mLineHeight = 0;
		}
		
		/**
		 * Layout needs a size. An exception thrown during layout is logged and leaves the lines
		 * built up to that point.
		 */
		private void updateTextInfo(String article) {
			if (mWidth == 0 || mHeight == 0) {
				Log.e(TAG, "Please set dimention first");
				
			} else {
				try {
					processText(article);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Measures one character at a time and ends a line at a newline, at the last character, at
		 * the marker, or when the width is exceeded. A carriage return adds no width but stays in
		 * the line text. Example: at 600 px maximum with 30 px characters, the 21st reaches 630,
		 * so 20 characters form a full line. The i-- step makes the overflowing character start
		 * the next line.
		 */
		private void processText(String article) {
			final int PAGE_LINE_COUNT = getLineCoutPerPage();
			final float MAX_WIDTH = mWidth 
					- mPaddingLeft - mPaddingRight;
			
			mPageLineNO = PAGE_LINE_COUNT;
			mLineHeight = getLineHeight();
			int count = article.length();
			float w[] = new float[1];
			int lastLineBegin = 0;
			float totalWidth = 0;
			String curStr;
			boolean bEnding = false;
			SpanUnit spanUnit = new SpanUnit();
			for (int i = 0; i < count; ++i) {
				char curChar = article.charAt(i);
				curStr = String.valueOf(curChar);
				mContentPaint.getTextWidths(curStr, w);
				
				/* 到达位置标记时另起一页, 剩余行用空行补满 */
				if (INVALID_OFFSET != mPosMarker && i >= mPosMarker) {
					if (lastLineBegin != i) {
						mRealLine++;
						String lineStr = article.substring(lastLineBegin, i);
						mLineArray.addElement(lineStr);
						mSpan.addElement(spanUnit);
						spanUnit = new SpanUnit();
						mCountArray.addElement(i - lastLineBegin);
						mCursor.addElement(lastLineBegin);
					} else {
						Log.d(TAG, "bookmark matches linestart");
					}
					
					lastLineBegin = i;
					i--;
					totalWidth = 0;
					
					int realForView = (mRealLine % mPageLineNO);
					if (realForView != 0) {
						int lineFillNO = mPageLineNO - realForView;
						for (int j = 0; j < lineFillNO; ++j) {
							mRealLine++;
							mLineArray.addElement("");
							/* 空行当然没有span */
							mSpan.addElement(new SpanUnit());
							mCountArray.addElement(0);
							mCursor.addElement(lastLineBegin);
						}
					}
					mCurrentLine = mRealLine;
					mPosMarker = INVALID_OFFSET;
				} else if (curChar == '\n') {
					mRealLine++;
					String lineStr = article.substring(lastLineBegin, i);
					mLineArray.addElement(lineStr);
					mSpan.addElement(spanUnit); /* 不同时设置bfull自动就为默认的false */
					spanUnit = new SpanUnit();
					mCountArray.addElement(i - lastLineBegin);
					mCursor.addElement(lastLineBegin);
					lastLineBegin = i + 1;
					totalWidth = 0;
					bEnding = false;
				} else if (curChar != '\r') {
					totalWidth += (Math.ceil(w[0]));
					if (totalWidth > MAX_WIDTH) {
						
						// isEndingChar returns false for every character, so the overflowing
						// character always starts a new line.
						bEnding = isEndingChar(curChar, bEnding);
						if (!bEnding) {
							
							mRealLine++;
							String lineStr = article.substring(lastLineBegin, i);
							mLineArray.addElement(lineStr);
							
							spanUnit.mIsFull = true;
							mSpan.addElement(spanUnit);
							spanUnit = new SpanUnit();
							
							mCountArray.addElement((i - lastLineBegin));
							mCursor.addElement(lastLineBegin);
							lastLineBegin = i;
							i--;
							totalWidth = 0;
							bEnding = false;
						} else {
							bEnding = true;
						}
					} else if (i == count - 1) {
						mRealLine++;
						String lineStr = article.substring(lastLineBegin, count);
						mLineArray.addElement(lineStr);
						
						mSpan.addElement(spanUnit); /* 不同时设置bfull自动就为默认的false */
						spanUnit = new SpanUnit();
						
						mCountArray.addElement((count - lastLineBegin));
						mCursor.addElement(lastLineBegin);
						bEnding = false;
					}
				}
			}
		}

		private boolean isEndingChar(char curChar, boolean bFoundPunctuation) {
			return false;
		}

		private void dumpStatus(String tag) {
	        Log.d(tag, "dump start");
	        Log.d(TAG, "Current Line: " + mCurrentLine);
	        Log.d(TAG, "Total Line: " + mRealLine);
	        Log.d(TAG, "Page Line NO: " + mPageLineNO);
	        Log.d(tag, "dump end");
		}
		
		public void setPageColor(int colorPage) {
			mColorBG = colorPage;
		}
		
		/**
		 * Draws the icon with its top-left corner at the current origin.
		 */
		public void drawBattery(Canvas canvas) {
			if ( null != canvas ) {
				canvas.save();
				Bitmap bitmap = getBattryBitmap();
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, 0, 0, null);
				}
				canvas.restore();
			}
		}
		
		/**
		 * Without a background nothing is drawn, and the bitmap keeps its old pixels. A plain
		 * bitmap is stretched to the unit's size: 540x960 on 1080x1920 scales by 2 on both axes.
		 */
		public void drawBg(Canvas canvas) {
			/* 绘制背景图片 */
			if ( null != canvas && null != mBg) {
				canvas.save();
				if ((mBg9Patch != null)) {
					mBg9Patch.draw(canvas, new Rect(0, 0, mWidth, mHeight));
				} else {
					Matrix matrix = new Matrix(); // 初始化一个矩阵  
					float scaleW = (float)mWidth / mBg.getWidth();  
					float scaleH = (float)mHeight / mBg.getHeight();
					matrix.postScale(scaleW, scaleH);
					/* 原始大小乘上缩放矩阵. 就能放大 xy */
					canvas.drawBitmap(mBg, matrix, null);
				}
				canvas.restore();
			}
		}
		
		public void drawHintText(Canvas canvas, String hint) {
			/* 在中心绘制提示的文本数据 */
			canvas.save();
			// A copy of the content paint at 30 px, left-aligned, so the hint's left end starts at
			// the middle of the page.
			mHintPaint = new Paint(mContentPaint);
			mHintPaint.setTextSize(30);
			canvas.translate(mWidth / 2, mHeight / 2);
			showText(canvas, mHintPaint, hint, Paint.Align.LEFT, INVALID_VALUE);
			canvas.restore();
		}
		
		public int getColorFromRes(int id) {
			return PageFlipper.this.getContext().getResources().getColor(id);
		}
		
		/**
		 * Returns an empty string for a null title. A title wider than maxWidth is cut to fit in
		 * maxWidth minus the width of "..", then ".." is added; with 300 px and a 12 px "..", the
		 * cut is made at 288 px.
		 */
		private String clampTitle(String title, float maxWidth, Paint paint) {
			String result = "";
			String dot = "..";
			if (title == null) {
				title = "";
			} else {
				int dotWidth = (int)paint.measureText(dot);
				int width = (int) paint.measureText(title);
				if (width > (int)maxWidth) {
					int maxCount = paint.breakText(title, true, (int)maxWidth - dotWidth, null);
					result = title.substring(0, maxCount) + dot;
				} else {
					result = title;
				}
			}
			
			return result;
		}
		
		/**
		 * Draws top to bottom. The content is shifted up by mPageHOffset and the background drawn,
		 * then colours are picked by mode. The head sits two thirds of the top padding plus one
		 * head height down, with "page/total" on the right and the clamped title in the room left.
		 * After the last third of the top padding, each line adds margin plus line height before
		 * it is drawn.
		 */
		public void drawText(Canvas canvas) {
			if (canvas != null) {
				canvas.save();
				
				canvas.translate(0, -mPageHOffset);
				
				drawBg(canvas);
				
				if (mMode == MODE_DAY) {
					mFootPaint.setColor(getColorFromRes(R.color.content_foot_color));
					mHeadPaint.setColor(getColorFromRes(R.color.content_head_color));
					mContentPaint.setColor(getColorFromRes(R.color.content_body_color));
				} else if (mMode == MODE_NIGHT) {
					mContentPaint.setColor(getColorFromRes(R.color.content_body_color_night));
					mFootPaint.setColor(getColorFromRes(R.color.content_foot_color_night));
					mHeadPaint.setColor(getColorFromRes(R.color.content_head_color_night));
				} else if (mMode == MODE_LIGHT) {
					mContentPaint.setColor(Color.BLACK);
					mFootPaint.setColor(Color.BLACK);
					mHeadPaint.setColor(Color.BLACK);
				}
				canvas.translate(mPaddingLeft, mPaddingTop * 2 / 3);
				
				canvas.translate(0, getHeadHeight());
				if (mHeadExists) {
					canvas.save();
					float rightWidth = 0;
					{
						if (!isEmptyPager()) {
							canvas.translate(getLineWidth() - mPaddingLeft, 0);
							String pageInfo = (getCurPageNo() + "/" + getTotalPage());
							rightWidth = mHeadPaint.measureText(pageInfo);
							showText(canvas, mHeadPaint, pageInfo, Paint.Align.RIGHT, INVALID_VALUE);
						}
					}
					canvas.restore();
					canvas.save();
					{
						float headMax = getLineWidth() - rightWidth - mPaddingLeft;
						String title = clampTitle(mPageInfo.mTitle, headMax, mHeadPaint);
						showText(canvas, mHeadPaint, title, Paint.Align.LEFT, INVALID_VALUE);
					}
					canvas.restore();
				}
				
				canvas.translate(0, mPaddingTop * 1 / 3);
				// Stepping back one margin first puts the first baseline exactly one line height
				// below the head area.
				canvas.translate(0, -mLineMargin);
				
				{
					int i = mPageLineNO == 0 ? 0 : (mCurrentLine / mPageLineNO * mPageLineNO);
					
					for (int j = 0; i < mRealLine && j < mPageLineNO; ++i, ++j) {
						canvas.translate(0, mLineMargin + mLineHeight);
						showText(canvas, mContentPaint, (String) mLineArray.elementAt(i), Paint.Align.LEFT, i);
					}
				}
				
				canvas.restore();
				
				// The footer is drawn outside the content transforms, at the bottom padding line,
				// with the battery icon and an HH:mm:ss clock from the time of drawing.
				if (mFootExists) {
					canvas.save();
					canvas.translate(mPaddingLeft, mHeight - mPaddingBottom);
					drawBattery(canvas);
					
					SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
					String time = dateFormat.format(new Date());
					showText(canvas, mFootPaint, time, Paint.Align.LEFT, INVALID_VALUE);
					
					canvas.restore();
				}
			}
		}
	}

	/**
	 * Builds a unit at the view's current size with order INVALID_VALUE, and returns it as a plain
	 * Object for the host to pass back to appendContentObject.
	 */
	public class Helper {
		public Object generateContentObject(String article, 
				String title, String chapterId) {
			return generatePagerUnit(
					article, 0,
					title, chapterId,
					INVALID_VALUE);
		}
	}

	public OnFilpRequestListener getRequestListener() {
		return mRequestListener;
	}
	
	public void setRequestListener(OnFilpRequestListener l) {
		mRequestListener = l;
	}
	
	/**
	 * Holds the last setArticle arguments so onSizeChanged can apply them once the view has a
	 * size.
	 */
	private class FlipperState {
		String article;
		int offset;
		String title;
		String id; //唯一标识
	
		public FlipperState(String article, int offset,
				String title, String id) {
			super();
			this.article = article;
			this.offset = offset;
			this.title = title;
			this.id = id;
		}
	}
}
