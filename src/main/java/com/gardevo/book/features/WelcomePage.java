/*
 * Splash page that waits about KDelayTime milliseconds and then posts an event to open either the
 * guide or the main page. When the stored novel-manager version is below 1, it first moves cached
 * data off the UI thread, sets the version to 1, and shortens the wait by the time the move took.
 * A bundle passed in through handleData is forwarded with the event, and the guide is chosen only
 * when no bundle arrived and the app is not marked as launched before.
 */
package com.gardevo.book.features;

import android.os.AsyncTask;
import android.os.Bundle;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.features.utils.Preference;

public class WelcomePage extends AppPage {

	private static final int KSplashEvent = 1025;
	private static final int KDelayTime = 2000; // 2 seconds
	private Bundle mCache;
	private long mStartTime;
	
	/**
	 * Rotation, caching and page-transition animations are all turned off for this page.
	 */
	protected WelcomePage() {
		super(R.layout.welcome, false, false);
		setCanRotate(false);
		setCacheable(false);
		setForwardAnimIds(0, 0);
        setBackwardAnimIds(0, 0);
	}
	
	protected void onCreate() {
		mCache = null;
        final Preference pPreference = Preference.getInstance();
        if (pPreference != null
                && pPreference.getNovelManagerVersion() < 1) {
            mStartTime = System.currentTimeMillis();
            (new AsyncTask<Object, Integer, Object>() {

                @Override
                protected Object doInBackground(Object... params) {
                    CacheManager cm = CacheManager.getInstance(getContext());
                    if (cm != null) {
                        cm.transferData();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    pPreference.setNovelManagerVersion(1);
                    int passedTime = (int) (System.currentTimeMillis() - mStartTime);
                    // If the move took 500 ms the event is posted after 1500 ms; if it took 3000
                    // ms it is posted at once.
                    postMessage(KSplashEvent, null, passedTime < KDelayTime ? KDelayTime - passedTime
                            : 0);
                }
            }).execute(new Object());
        } else {
            postMessage(KSplashEvent, null, KDelayTime);
        }
	}

	protected void onDestroy() {
		// Drops a still-pending splash event so the destroyed page does not post navigation.
		killMessage(KSplashEvent);
	}

	protected void handleData(String aAction, String aParam, Bundle aBundle) {
		mCache = aBundle;
		super.handleData(aAction, aParam, aBundle);
	}

	protected boolean fromWelcome() {
		return true;
	}

	public void handleMessage(int nMessageId, Object aObject) {
		switch (nMessageId) {
		case KSplashEvent:
			
			boolean bShowGuide = mCache == null;
	        bShowGuide = bShowGuide && !Preference.getInstance().isAppLaunched();
			postEvent(bShowGuide ? AppConfig.KShowGuide
					: AppConfig.KShowMain, mCache);
			break;
		default:
			super.handleMessage(nMessageId, aObject);
			break;
		}
	}

	/**
	 * Does nothing and reports true, as handleSearch does below.
	 */
	protected boolean handleBack() {
		return true;
	}

	protected boolean handleSearch() {
		return true;
	}
}
