/*
 * Draws one novel as a cover image, with an optional new-chapter badge under it and the name and
 * author written over it. The default cover and badge bitmaps do not depend on the novel, so they
 * are decoded once and shared by every instance through static fields. setNovel asks the cache
 * manager for the novel's own cover, and onDraw prefers that cover over the shared default. Unless
 * the parent fixes the size, measuring reports the default cover's width and the combined height
 * of the default cover and the badge.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;

@Deprecated
public class NovelItemView extends View {

  private CacheManager mNovelManager;
  private Novel mNovel;
  private Paint mPaint;
  private static Bitmap mNovelDefaultCoverBitmap;
  private static Bitmap mNovelNewsBgBitmap;
  private Bitmap mNovelCoverBitmap;
  /**
   * Guarded by mStaticLock, so only the first instance to initialize decodes the shared bitmaps.
   */
  private static boolean initialized = false;
  private static final Object mStaticLock = new Object();

  public NovelItemView(Context context) {
    super(context);
    init();
  }

  public NovelItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public Novel getNovel() {
    return mNovel;
  }

  public void setNovel(Novel novel) {
    this.mNovel = novel;
    if (mNovelManager != null && mNovel != null) {
      mNovelCoverBitmap = mNovelManager.getNovelCover(mNovel);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.view.View#onDraw(android.graphics.Canvas)
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (mNovel != null) {
      int coverOffset = 0;
      int newsOffset = 0;
      Bitmap cover = null;

      // The badge's y position comes from the default cover's height even when the novel's own
      // cover is drawn instead.
      if (mNovelDefaultCoverBitmap != null) {
        newsOffset = mNovelDefaultCoverBitmap.getHeight();
        cover = mNovelDefaultCoverBitmap;
      }

      if (mNovelCoverBitmap != null) {
        cover = mNovelCoverBitmap;
      }

      if (cover != null) {
        canvas.drawBitmap(cover, 0.0F, coverOffset, mPaint);
      }

      // The badge appears only for a positive new-chapter count. The count followed by 更 is drawn
      // at x 70, 30 pixels below the badge top, so a count of 3 shows as "3更".
      if (mNovel.mNewChapterCount > 0 && mNovelNewsBgBitmap != null) {
        canvas.drawBitmap(mNovelNewsBgBitmap, 0.0F, newsOffset, mPaint);
        canvas.drawText(new StringBuilder(String.valueOf(mNovel.mNewChapterCount)).append("更").toString(),
            70.0F, newsOffset + 30, mPaint);
      }

      // Name and author use fixed baselines 50 and 100 pixels from the top, over the cover.
      if (!TextUtils.isEmpty(mNovel.mName)) {
        canvas.drawText(mNovel.mName, 0.0F, 50.0F, mPaint);
      }

      if (!TextUtils.isEmpty(mNovel.mAuthor)) {
        canvas.drawText(mNovel.mAuthor, 0.0F, 100.0F, mPaint);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see android.view.View#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
  }

  private void init() {
    synchronized (mStaticLock) {
      if (!initialized) {
        mNovelDefaultCoverBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.default_novel_cover);
        mNovelNewsBgBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.novel_update_count_bg);
        initialized = true;
      }
    }
    // construct attributes
    mNovelManager = CacheManager.getInstance(getContext());
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setColor(Color.BLACK);
    // Text size 20 is in raw pixels, not scaled by density.
    mPaint.setTextSize(20);
  }

  private int measureWidth(int widthMeasureSpec) {
    int result = 0;
    int specMode = MeasureSpec.getMode(widthMeasureSpec);
    int specSize = MeasureSpec.getSize(widthMeasureSpec);

    // EXACTLY takes the parent's size. Otherwise the default cover's width is used, capped by the
    // spec size under AT_MOST and used as is when UNSPECIFIED.
    if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      if (mNovelDefaultCoverBitmap != null) {
        result += mNovelDefaultCoverBitmap.getWidth();
      }

      if (specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }

    return result;
  }

  private int measureHeight(int heightMeasureSpec) {
    int result = 0;
    int specMode = MeasureSpec.getMode(heightMeasureSpec);
    int specSize = MeasureSpec.getSize(heightMeasureSpec);

    if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      // The natural height stacks the default cover and the badge; a missing bitmap adds nothing.
      if (mNovelDefaultCoverBitmap != null) {
        result += mNovelDefaultCoverBitmap.getHeight();
      }

      if (mNovelNewsBgBitmap != null) {
        result += mNovelNewsBgBitmap.getHeight();
      }

      if (specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }

    return result;
  }
}
