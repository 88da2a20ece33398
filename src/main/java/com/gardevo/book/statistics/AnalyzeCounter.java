/*
 * Keeps in-memory usage statistics in static arrays, one per screen, plus timing marks. Callers
 * pass 1-based item types. Each click method maps type n to slot n-1 and quietly ignores types
 * outside the array, and the getters return 0 for such types. initAll zeroes all eight counter
 * arrays and starts the usage clock. Foreground time works by marking when the app comes forward
 * and summing when it leaves.
 */
package com.gardevo.book.statistics;

public class AnalyzeCounter {

    public static final int READ_CICK_TYPE_TOTAL = 11;
    public static int[] mReadClickCounter = new int[READ_CICK_TYPE_TOTAL];

    /**
     * Evaluates to 4, so only frame types 1 through 4 are counted.
     */
    public static final int FRAME_CLICK_TYPE_TOTAL = 6 - 2; // 只有4项
    public static int[] mFrameClickCounter = new int[FRAME_CLICK_TYPE_TOTAL];

    /*
	 * 书架点击统计
	 */
    public static int[] mShelfClickCounter = new int[5];

    /*
     * 书城统计
     */
    public static int[] mMarketClickCounter = new int[4];

    /*
     * 书籍详情统计
     */
    public static int[] mDetailClickCounter = new int[5];

    /*
     * 排行榜统计
     */
    public static int[] mBillboardClickCounter = new int[4];
    /*
     * 分类统计
     */
    public static int[] mCategoryClickCounter = new int[17];
    /*
     * 搜索统计
     */
    public static int[] mSearchClickCounter = new int[4];


    /**
     * Set by initAll; getUseTime measures from here.
     */
    public static long mStartTimeMark;
    /**
     * Zero means no foreground interval is open.
     */
    public static long mForegroundTimeMark;
    /**
     * Foreground milliseconds summed since the last markForegroundTime.
     */
    public static long mForegroundPeriod; // 前台时间

    public static void initAll() {
        for (int i = 0; i < FRAME_CLICK_TYPE_TOTAL; i++) {
            mFrameClickCounter[i] = 0;
        }
        for (int i = 0; i < READ_CICK_TYPE_TOTAL; i++) {
            mReadClickCounter[i] = 0;
        }
        for (int i = 0; i < mShelfClickCounter.length; i++) {
            mShelfClickCounter[i] = 0;
        }
        for (int i = 0; i < mMarketClickCounter.length; i++) {
            mMarketClickCounter[i] = 0;
        }
        for (int i = 0; i < mDetailClickCounter.length; i++) {
            mDetailClickCounter[i] = 0;
        }
        for (int i = 0; i < mBillboardClickCounter.length; i++) {
            mBillboardClickCounter[i] = 0;
        }
        for (int i = 0; i < mCategoryClickCounter.length; i++) {
            mCategoryClickCounter[i] = 0;
        }
        for (int i = 0; i < mSearchClickCounter.length; i++) {
            mSearchClickCounter[i] = 0;
        }

        mStartTimeMark = System.currentTimeMillis();
        mForegroundTimeMark = mStartTimeMark;
        mForegroundPeriod = 0;
    }

    public static void clickFrameItemOnce(int aType) {
        // Example: type 1 goes to slot 0 and type 4 to slot 3; type 0 or 5 is dropped.
        int idx = aType - 1;
        if (idx < 0 || idx >= mFrameClickCounter.length) {
            return;
        }
        mFrameClickCounter[idx]++;
    }

    public static void clickReadItemOnce(int aType) {
        int idx = aType - 1;
        // Checked against the constant rather than the array length; both are 11, so type 11 lands
        // in slot 10 and type 12 is dropped.
        if (idx < 0 || idx >= READ_CICK_TYPE_TOTAL) {
            return;
        }
        mReadClickCounter[idx]++;
    }

    public static void clickMarketItemOnce(int aType) {
        int idx = aType - 1;
        if (idx < 0 || idx >= mMarketClickCounter.length) {
            return;
        }
        mMarketClickCounter[idx]++;
    }

    public static void clickShelfItemOnce(int aType) {
        int idx = aType - 1;
        if (idx < 0 || idx >= mShelfClickCounter.length) {
            return;
        }
        mShelfClickCounter[idx]++;
    }


    public static void clickDetailItemOnce(int aType) {
        int idx = aType - 1;
        if (idx < 0 || idx >= mDetailClickCounter.length) {
            return;
        }
        mDetailClickCounter[idx]++;
    }

    public static void clickSearchItemOnce(int aType) {
        int idx = aType - 1;
        if (idx < 0 || idx >= mSearchClickCounter.length) {
            return;
        }
        mSearchClickCounter[idx]++;
    }

    /**
     * Returns 0 both for an unknown type and for a type never clicked.
     */
    public static int getFrameItemCount(int aType) {
        int count = 0;
        int idx = aType - 1;
        if (idx >= 0 && idx < FRAME_CLICK_TYPE_TOTAL) {
            count = mFrameClickCounter[idx];
        }
        return count;
    }

    public static int getReadItemCount(int aType) {
        int count = 0;
        int idx = aType - 1;
        if (idx >= 0 && idx < READ_CICK_TYPE_TOTAL) {
            count = mReadClickCounter[idx];
        }
        return count;
    }

    // 获取使用时间
    public static long getUseTime() {
        // A negative span, which a backward clock change can cause, is reported as 0.
        long lUseTime = System.currentTimeMillis() - mStartTimeMark;
        if (lUseTime > 0) {
            return lUseTime;
        } else {
            return 0;
        }
    }

    /**
     * Starts a new interval and discards any earlier total.
     */
    public static void markForegroundTime() {
        mForegroundTimeMark = System.currentTimeMillis();
        mForegroundPeriod = 0;
    }

    /**
     * Adds the time since the mark, then zeroes the mark, so a second call before the next mark
     * adds nothing. Example: marked at 1000 and summed at 4000, the total grows by 3000.
     */
    public static void sumForegroundTime() {
        if (mForegroundTimeMark > 0) {
            mForegroundPeriod += (System.currentTimeMillis() - mForegroundTimeMark);
            mForegroundTimeMark = 0;
        }
    }
}
