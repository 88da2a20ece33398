/*
 * Shows the locally cached novels in a NovelShelfView and switches between a normal mode, where
 * tapping an item asks the parent page to start reading it, and a delete mode entered by long
 * press, where each row shows a delete button. Loading the novel list and removing a novel run in
 * AsyncTasks against the CacheManager, and their results are applied in onPostExecute on the UI
 * thread. A successful removal fades the row out and then reloads the list. Covers that are not
 * yet cached are read on a looper thread owned by the adapter and posted back to the view, where a
 * check against the holder's current novel keeps a recycled row from taking a stale cover. Mode
 * changes and read requests go to the parent page as notifyParent messages with MainPage IDs.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.Constants;
import com.gardevo.book.features.MainPage;
import com.gardevo.book.statistics.AnalyzeCounter;
import com.gardevo.network.NetConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for clicks, item clicks, long clicks and scrolling; the scroll
 * callbacks are empty.
 */
public class MainShelfView extends MainPartView implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener {

    /**
     * mMode starts as MODE_NORMAL because an unset int field is 0.
     */
    public static final int MODE_NORMAL     = 0;
    public static final int MODE_DELETE     = 1;    // delete mode
    
    /**
     * getView reads this to show or hide each row's delete button, so every change here is
     * followed by notifyDataSetChanged to redraw the rows.
     */
    private int mMode;
    private CacheManager mCacheManager;
    private NovelShelfView mNovelShelf;
    private NovelShelfAdapter mAdapter;
    
    /**
     * Set by a row's delete button and cleared only after removeNovel returns true, so a removal
     * that returns false keeps the same target for the next deleteNovel or handleResult call.
     */
    private Novel mNovelToDelete;
    
    /**
     * The row view that plays the fade-out after a successful removal; it is not cleared
     * afterwards.
     */
    private View mNovelViewToDelete;
    /**
     * Loaded once in onFinishInflate and reused for every deletion, with its listener replaced
     * each time.
     */
    private Animation mFadeOutAnimation;

    public MainShelfView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        
        mCacheManager = CacheManager.getInstance(getContext());
    }

    @Override
    public void onActivite() {
        super.onActivite();

        // The list is reloaded on every activation, so it reflects changes made to the cache while
        // the page was inactive.
        loadNovel();
    }
    
    /**
     * No messages are handled here.
     */
    @Override
    public void handleMessage(int nMessageId, int nOpCode, Object aObject) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // The shelf exists only after inflation, and loadNovel's onPostExecute relies on it to
        // attach the adapter.
        mNovelShelf = (NovelShelfView)findViewById(R.id.novel_shelf);
        mNovelShelf.setOnItemClickListener(this);
        mNovelShelf.setOnItemLongClickListener(this);
        mNovelShelf.setOnScrollListener(this);
        
        mFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
    }

    @Override
    public void onClick(View aView) {
        // A click leaves delete mode, redraws the rows without delete buttons and tells the
        // parent; in normal mode it does nothing.
        switch (mMode) {
        case MODE_DELETE:
            mMode = MODE_NORMAL;
            mAdapter.notifyDataSetChanged();
            notifyParent(MainPage.KDeleteNovelFinished, null);
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> aAdapterView, View aView, int nPosition, long lId) {
        switch (mMode) {
        case MODE_NORMAL:
            AnalyzeCounter.clickShelfItemOnce(3);
            
            // Reading needs mounted external storage; if it is not mounted, the parent is told and
            // no read starts.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                notifyParent(MainPage.KSDCardNotMount, null);
                break;
            }
            
            // getItem returns null for an out-of-range position, and the null check then skips the
            // read request.
            Novel pNovel = (Novel)mAdapter.getItem(nPosition);
            if (pNovel != null) {
                notifyParent(MainPage.KStartReadNovel, pNovel);
            }
            break;
        // Item taps are ignored in delete mode; only the delete buttons act.
        case MODE_DELETE:
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> aAdapterView, View aView, int nPosition, long lId) {
        boolean bHandled = false;
        switch (mMode) {
        case MODE_NORMAL:
            // A long press in normal mode enters delete mode, and returning true consumes it so no
            // item click follows; in delete mode it returns false and the press is not consumed.
            mMode = MODE_DELETE;
            mAdapter.notifyDataSetChanged();
            notifyParent(MainPage.KDeleteNovel, null);
            bHandled = true;
            break;
        case MODE_DELETE:
            bHandled = false;
            break;
        default:
            bHandled = false;
        }
        
        return bHandled;
    }

    @Override
    public void onScrollStateChanged(AbsListView aView, int nScrollState) {
    }

    @Override
    public void onScroll(AbsListView aView, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount) {
    }

    @Override
    public void handleResult(byte[] abData, int nType, int nErrCode) {
        // For a subscription-delete result, the parent is told loading finished whatever the error
        // code. The base handler runs after the switch for every result type.
        switch (nType) {
        case Constants.TASK_TYPE_SUBSCRIBE_DEL:
            notifyParent(MainPage.KLoadFinished, null);
            // The local copy is removed only when the result carries ERROR_CODE_NONE.
            if (nErrCode == NetConfig.ERROR_CODE_NONE) {
                deleteNovelLocal();
            }
            break;
        default:
            break;
        }
        super.handleResult(abData, nType, nErrCode);
    }
    
    public int getMode() {
        return mMode;
    }
    
    /**
     * Unlike onClick, this resets without checking the current mode, and it tells the parent even
     * when the mode was already normal.
     */
    public void resetMode() {
        mMode = MODE_NORMAL;
        mAdapter.notifyDataSetChanged();
        notifyParent(MainPage.KDeleteNovelFinished, null);
    }
    
    public void reLoadNovel() {
        loadNovel();
    }
    
    /**
     * Reads the novel list off the UI thread. Nothing happens if there is no CacheManager.
     */
    private void loadNovel() {
        if (mCacheManager != null) {
            new AsyncTask<Object, Integer, List<Novel>>() {

                @Override
                protected List<Novel> doInBackground(Object... aParams) {
                    return mCacheManager.getNovelList();
                }

                @Override
                protected void onPostExecute(List<Novel> aResult) {
                    // The adapter, and with it the cover worker thread, is created on the first
                    // result; later results only replace its list.
                    if (mAdapter == null) {
                        mAdapter = new NovelShelfAdapter(getContext(), aResult);
                        mNovelShelf.setAdapter(mAdapter);
                    } else {
                        mAdapter.setNovelList(aResult);
                    }
                    
                    // If the list comes back empty or null while in delete mode, for example after
                    // the last novel is removed, the view drops back to normal mode and tells the
                    // parent, as onClick does.
                    if ((aResult == null || aResult.isEmpty()) && mMode == MODE_DELETE) {
                        mMode = MODE_NORMAL;
                        mAdapter.notifyDataSetChanged();
                        notifyParent(MainPage.KDeleteNovelFinished, null);
                    }
                }
                
            }.execute(new Object());
        }
    }
    
    /**
     * Acts only once a delete button has chosen a target.
     */
    public void deleteNovel() {
        if (mNovelToDelete != null) {
            deleteNovelLocal();
        }
    }
    
    public void deleteNovelLocal() {
        if (mNovelToDelete != null && mCacheManager != null) {
            // The target is copied to a final local so that the background removal still uses it
            // if mNovelToDelete changes before the task finishes.
            final Novel pNovel = mNovelToDelete;
            new AsyncTask<Object, Integer, Boolean>() {

                @Override
                protected Boolean doInBackground(Object... aParams) {
                    return mCacheManager.removeNovel(pNovel);
                }

                @Override
                protected void onPostExecute(Boolean aResult) {
                    // A null or false result leaves the row, the list and mNovelToDelete
                    // unchanged.
                    if (aResult != null && aResult) {
                        // reload data after fade out animation
                        if (mNovelViewToDelete != null) {
                            // The listener is replaced on each deletion, and the reload waits for
                            // onAnimationEnd so the row fades out before the list changes.
                            mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation aAnimation) {
                                }
                                
                                @Override
                                public void onAnimationRepeat(Animation aAnimation) {
                                }
                                
                                @Override
                                public void onAnimationEnd(Animation aAnimation) {
                                    loadNovel();
                                }
                                
                            });
                            
                            // Clearing first makes the shared animation start again from the
                            // beginning on this view.
                            mNovelViewToDelete.clearAnimation();
                            mNovelViewToDelete.startAnimation(mFadeOutAnimation);
                        } else {
                            // With no row view recorded, the list reloads at once without a fade.
                            loadNovel();
                        }
                        
                        mNovelToDelete = null;
                    }
                }
                
            }.execute(new Object());
        }
    }

    private class NovelShelfAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * May be null; getCount then reports 0 and getItem returns null.
         */
        private List<Novel> mNovelList;
        private Bitmap mDefaultNovelCover;
        /**
         * One looper thread per adapter, started in the constructor and stopped from finalize.
         */
        private BackgroundWorker mWorker;

        public NovelShelfAdapter(Context aContext, List<Novel> aNovelList) {
            mContext = aContext;
            mNovelList = aNovelList;
            mDefaultNovelCover = BitmapFactory.decodeResource(MainShelfView.this.getResources(),
                                                              R.drawable.default_novel_cover);
            mWorker = new BackgroundWorker();
            // The handler is created inside the thread's run, so doWork drops any work until the
            // thread has reached that point.
            mWorker.start();
        }
        
        public void setNovelList(List<Novel> aNovelList) {
            mNovelList = aNovelList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mNovelList == null ? 0 : mNovelList.size();
        }

        @Override
        public Object getItem(int nPosition) {
            // Positions outside 0..getCount()-1 yield null rather than an exception.
            return nPosition >= 0 && nPosition < getCount() ? mNovelList.get(nPosition) : null;
        }

        @Override
        public long getItemId(int nPosition) {
            // The id is the position itself.
            return nPosition;
        }

        @Override
        public View getView(int nPosition, View aConvertView, ViewGroup aParent) {
            View pNovelItemView = null;
            final Novel novel = (Novel)getItem(nPosition);
            if (novel != null && mContext != null) {
                ViewHolder viewHolder = null;
                
                // A new row is inflated and its child views are looked up once; the holder is kept
                // in the view's tag so recycled rows skip findViewById.
                if (aConvertView == null) {
                    pNovelItemView = View.inflate(mContext, R.layout.novel_shelf_item, null);
                    pNovelItemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    
                    viewHolder = new ViewHolder();
                    viewHolder.mNovelCover = (ImageView)pNovelItemView.findViewById(R.id.novel_cover);
                    viewHolder.mNovelName = (TextView)pNovelItemView.findViewById(R.id.novel_name);
                    viewHolder.mNovelAuthor = (TextView)pNovelItemView.findViewById(R.id.novel_author);
                    viewHolder.mNovelUpdateTime = (TextView)pNovelItemView.findViewById(R.id.novel_update_time);
                    viewHolder.mNovelUpdateCount = (TextView)pNovelItemView.findViewById(R.id.novel_update_count);
                    viewHolder.mNovelDeleteButton = (Button)pNovelItemView.findViewById(R.id.novel_delete_button);
                    viewHolder.mNovelUpdateTimeBg = (ImageView)pNovelItemView.findViewById(R.id.novel_update_time_bg);
                    
                    // The touch rectangle is the button's hit rect moved by +10 px on top and left
                    // and +30 px on right and bottom, e.g. (0,0,40,40) becomes (10,10,70,70), and
                    // touches there are routed to the button.
                    Rect rect = new Rect();
                    viewHolder.mNovelDeleteButton.getHitRect(rect); 

                    rect.top += 10;
                    rect.left += 10;

                    rect.right += 30;
                    rect.bottom += 30;

                    TouchDelegate touchDelegate =  new TouchDelegate(rect, viewHolder.mNovelDeleteButton);
                    pNovelItemView.setTouchDelegate(touchDelegate);

                    pNovelItemView.setTag(viewHolder);
                } else {
                    pNovelItemView = aConvertView;
                    viewHolder = (ViewHolder)pNovelItemView.getTag();
                }
                
                // Records which novel the holder now shows; BackgroundWork compares against it to
                // drop covers for a novel the row no longer shows.
                viewHolder.mNovel = novel;
                // A cached cover is set at once with the name and author hidden; an uncached cover
                // is read on the worker thread; a novel without a cover shows the default image
                // with its name and author.
                if (novel.mHasCover) {
                    if (mCacheManager.isNovelCoverCached(novel)) {
                        viewHolder.mNovelCover.setImageBitmap(mCacheManager.getNovelCover(novel));
                        viewHolder.mNovelName.setVisibility(View.GONE);
                        viewHolder.mNovelAuthor.setVisibility(View.GONE);
                    } else {
                        mWorker.doWork(new BackgroundWork(novel, viewHolder, mDefaultNovelCover));
                    }
                } else {
                    viewHolder.mNovelCover.setImageBitmap(mDefaultNovelCover);
                    viewHolder.mNovelName.setText(novel.mName);
                    viewHolder.mNovelAuthor.setText(novel.mAuthor);
                    viewHolder.mNovelName.setVisibility(View.VISIBLE);
                    viewHolder.mNovelAuthor.setVisibility(View.VISIBLE);
                }
                
                // The badge appears only for subscribed novels with new chapters. 3 new chapters
                // formats novel_update_count with 3, while 12 formats novel_update_count_more with
                // 9, as does any count of 10 or more.
                if (novel.mSubscribed && novel.mNewChapterCount > 0) {
                    if (novel.mNewChapterCount >= 10) {
                        viewHolder.mNovelUpdateCount.setText(mContext.getResources().getString(
                                R.string.novel_update_count_more, 9));
                    } else {
                        viewHolder.mNovelUpdateCount.setText(mContext.getResources().getString(
                                R.string.novel_update_count, novel.mNewChapterCount));
                    }
                    
                    // Both time views are hidden first so a recycled row does not keep the
                    // previous novel's time.
                    viewHolder.mNovelUpdateTime.setVisibility(View.GONE);
                    viewHolder.mNovelUpdateTimeBg.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(novel.mLastUpdateTime)) {
                        String time = getRelativeTime(novel.mLastUpdateTime);
                        // If the time cannot be parsed, the time view stays hidden.
                        if (time != null) {
                            viewHolder.mNovelUpdateTime.setText(time);
                            viewHolder.mNovelUpdateTime.setVisibility(View.VISIBLE);
                            viewHolder.mNovelUpdateTimeBg.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    viewHolder.mNovelUpdateCount.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mNovelUpdateTime.setVisibility(View.GONE);
                    viewHolder.mNovelUpdateTimeBg.setVisibility(View.GONE);
                    viewHolder.mNovelUpdateCount.setVisibility(View.GONE);
                }
                
                // In normal mode clearAnimation removes any fade left on a recycled row, and the
                // delete button is hidden.
                switch (mMode) {
                case MODE_NORMAL:
                    pNovelItemView.clearAnimation();
                    viewHolder.mNovelDeleteButton.setVisibility(View.GONE);
                    break;
                case MODE_DELETE:
                    // Captures the shown item view, so the fade targets it.
                    final View pViewToDelete = pNovelItemView;
                    viewHolder.mNovelDeleteButton.setVisibility(View.VISIBLE);
                    // The listener is rebound on each getView, so it refers to the novel and view
                    // this row currently shows.
                    viewHolder.mNovelDeleteButton.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View aView) {
                            // Both fields are set before deleteNovel, which acts only when
                            // mNovelToDelete is set; the view becomes the fade target after
                            // removal.
                            mNovelViewToDelete = pViewToDelete;
                            mNovelToDelete = novel;
                            
                            AnalyzeCounter.clickShelfItemOnce(4);
                            deleteNovel();
                        }
                    });
                    break;
                default:
                    break;
                }
            }
            
            return pNovelItemView;
        }

        /**
         * The worker's looper is stopped only when the adapter is collected; until then its thread
         * keeps running.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            mWorker.exit();
        }
        
        /**
         * Parses a "yyyy-MM-dd HH:mm:ss" string in the default time zone and returns null if it
         * does not parse. The age in seconds picks a bucket: under 60 gives seconds, under 3600
         * minutes, under 86400 hours, under 604800 days, and otherwise a date. For example, 5400 s
         * is past the minute bucket and gives 5400/3600 = 1 hour.
         */
        private String getRelativeTime(String aDate) {
            String time = null;
            
            long updateTime = 0;
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = simpleDateFormat.parse(aDate);
                
                updateTime = date.getTime();
            } catch (ParseException e) {
                return time;
            }
            
            long currentTime = System.currentTimeMillis();
            
            // Integer division truncates, and a time in the future gives a negative count, which
            // falls into the seconds bucket.
            long seconds = (currentTime - updateTime) / 1000;
            
            Calendar calendar = Calendar.getInstance();
            
            calendar.setTimeInMillis(updateTime);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            
            calendar.setTimeInMillis(currentTime);
            int currentYear = calendar.get(Calendar.YEAR);
            
            if (seconds < 60) {
                time = mContext.getResources().getString(R.string.relative_time_second, seconds);
            } else if (seconds < 3600) {
                time = mContext.getResources().getString(R.string.relative_time_minute, seconds / 60);
            } else if (seconds < 86400) {
                time = mContext.getResources().getString(R.string.relative_time_hour, seconds / 60 / 60);
            } else if (seconds < 604800) {
                time = mContext.getResources().getString(R.string.relative_time_day, seconds / 60 / 60 / 24);
            } else // seconds >= 604800
            {
                // For a week or older, the same year shows month and day, year 1970 uses the
                // invalid string, and any other year shows year, month and day.
                if (year == currentYear) {
                    time = mContext.getResources().getString(R.string.relative_time_month, month, day);
                } else if (year == 1970){
                    time = mContext.getResources().getString(R.string.relative_time_invalid);
                } else {
                    time = mContext.getResources().getString(R.string.relative_time_year, year, month, day);
                }
            }
            
            return time;
        }
    }

    /**
     * Per-row cache of child views plus the novel last bound to the row.
     */
    private class ViewHolder {
        public Novel        mNovel;
        public ImageView    mNovelCover;
        public TextView     mNovelName;
        public TextView     mNovelAuthor;
        
        public TextView     mNovelUpdateTime;
        public TextView     mNovelUpdateCount;
        public Button       mNovelDeleteButton;
        public ImageView    mNovelUpdateTimeBg;
    }
    
    /**
     * Runs on the worker thread: it reads the cover from the cache and hands the result to the UI
     * thread.
     */
    private class BackgroundWork implements Runnable {
        
        private Novel mNovel;
        private ViewHolder mViewHolder;
        private Bitmap mDefaultBitmap;
        
        public BackgroundWork(Novel aNovel, ViewHolder aViewHolder, Bitmap aDefaultBitmap) {
            mNovel = aNovel;
            mViewHolder = aViewHolder;
            mDefaultBitmap = aDefaultBitmap;
        }

        @Override
        public void run() {
            if (mNovel != null && mViewHolder != null && mCacheManager != null) {
                final Bitmap bitmap = mCacheManager.getNovelCover(mNovel);
                // This is MainShelfView's View.post, so the inner runnable runs on the UI thread
                // where the row's views may be touched.
                post(new Runnable() {

                    @Override
                    public void run() {
                        // skip if the holder has been reused for another novel
                        if (mNovel.equals(mViewHolder.mNovel)) {
                            // If no cover could be read, the row falls back to the default image
                            // with the name and author shown.
                            if (bitmap != null) {
                                mViewHolder.mNovelCover.setImageBitmap(bitmap);
                                mViewHolder.mNovelName.setVisibility(View.GONE);
                                mViewHolder.mNovelAuthor.setVisibility(View.GONE);
                            } else {
                                mViewHolder.mNovelCover.setImageBitmap(mDefaultBitmap);
                                mViewHolder.mNovelName.setText(mNovel.mName);
                                mViewHolder.mNovelAuthor.setText(mNovel.mAuthor);
                                mViewHolder.mNovelName.setVisibility(View.VISIBLE);
                                mViewHolder.mNovelAuthor.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    };
    
    /**
     * A thread with its own Looper; posted work runs on it one item at a time in the order posted.
     */
    static class BackgroundWorker extends Thread {
        private Handler mHandler;
        
        private BackgroundWorker() {
        }
        
        /**
         * Null runnables are ignored, and so is all work posted before run has created the
         * handler.
         */
        public void doWork(Runnable aRunnable) {
            if (aRunnable != null && mHandler != null) {
                mHandler.post(aRunnable);
            }
        }
        
        /**
         * The quit is queued behind work already posted, so that work runs first; work posted
         * after it does not run.
         */
        public void exit() {
            if (mHandler != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // This runs on the worker thread, so myLooper is the worker's own looper.
                        Looper.myLooper().quit();
                    }
                    
                });
            }
        }
        
        @Override
        public void run() {
            // prepare must come before the Handler is created so the handler binds to this
            // thread's looper; loop then blocks until quit.
            Looper.prepare();
            
            mHandler = new Handler();
            
            Looper.loop();
        }
    }
}
