package com.gardevo.book.framework;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.gardevo.book.features.AppConfig;

/**
 * The page state machine. Each row of AppConfig.KStateTable reads {state, event, next state};
 * the first row whose event matches and whose state is the current one or KAnyState applies.
 * KPrevState goes back one page. Pages stay alive while cacheable; the others are destroyed when
 * left and rebuilt from their state Bundle when shown again.
 */
public final class UiManager {

	public static final int KInitState = 4097;
	public static final int KAnyState = 4098;
	public static final int KPrevState = 4099;
	public static final int KStartEvent = 8193;

	/** One step of the way back: a state and the Bundle its page was (or is rebuilt) loaded with. */
	private static final class Entry {
		final int mState;
		Bundle mData;

		Entry(int aState) {
			mState = aState;
		}
	}

	final Activity mActivity;
	private final FrameLayout mContainer;
	private final ArrayList<Entry> mHistory = new ArrayList<Entry>();
	// Live pages in the order they were built; only the current one may be non-cacheable.
	private final ArrayList<UiPage> mPages = new ArrayList<UiPage>();
	private int mState = KInitState;
	private UiPage mCurrent;

	// Events are run on the main thread, and only when posted by the page that is still current.
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message aMsg) {
			if (aMsg.obj == mCurrent) {
				handleEvent(aMsg.what, aMsg.peekData());
			}
		}
	};

	public UiManager(Activity aActivity, FrameLayout aContainer) {
		mActivity = aActivity;
		mContainer = aContainer;
	}

	/** Shows the first page at once, so that it is current when the activity resumes. */
	public void start() {
		handleEvent(KStartEvent, null);
	}

	void postEvent(UiPage aPage, int aEvent, Bundle aData) {
		Message pMsg = mHandler.obtainMessage(aEvent, aPage);
		pMsg.setData(aData);
		pMsg.sendToTarget();
	}

	private void handleEvent(int aEvent, Bundle aData) {
		for (int[] pRow : AppConfig.KStateTable) {
			if (pRow[1] == aEvent && (pRow[0] == mState || pRow[0] == KAnyState)) {
				if (pRow[2] == KPrevState) {
					goBack();
				} else if (pRow[2] != mState) {
					goForward(pRow[2], aData);
				}
				return;
			}
		}
	}

	/** A state already on the way back is returned to, dropping the steps above it. */
	private void goForward(int aNext, Bundle aData) {
		UiPage pPage = findPage(aNext);
		if (pPage == null && (pPage = AppConfig.getPage(aNext)) == null) {
			return;
		}
		UiPage pOld = mCurrent;
		leave(pOld);
		int nIndex = mHistory.size() - 1;
		for (; nIndex >= 0 && mHistory.get(nIndex).mState != aNext; nIndex--) {
		}
		if (nIndex < 0) {
			mHistory.add(new Entry(aNext));
		} else {
			while (mHistory.size() > nIndex + 1) {
				mHistory.remove(mHistory.size() - 1);
			}
		}
		release(pOld);
		Entry pEntry = mHistory.get(mHistory.size() - 1);
		pEntry.mData = aData;
		enter(pPage, pEntry, pOld, pOld != null && pOld.mAnimated, true);
	}

	private void goBack() {
		if (mHistory.size() < 2) {
			return;
		}
		UiPage pOld = mCurrent;
		leave(pOld);
		mHistory.remove(mHistory.size() - 1);
		release(pOld);
		Entry pEntry = mHistory.get(mHistory.size() - 1);
		UiPage pPage = findPage(pEntry.mState);
		enter(pPage != null ? pPage : AppConfig.getPage(pEntry.mState), pEntry, pOld, pOld.mAnimated, false);
	}

	private UiPage findPage(int aState) {
		for (UiPage pPage : mPages) {
			if (pPage.mStateId == aState) {
				return pPage;
			}
		}
		return null;
	}

	private void leave(UiPage aPage) {
		if (aPage != null) {
			aPage.mActive = false;
			aPage.onDeactivate();
			aPage.dismissDialog();
			aPage.mHandler.removeCallbacksAndMessages(null);
		}
	}

	/** Destroys a page that is not cacheable, keeping its state in its step if that remains. */
	private void release(UiPage aPage) {
		if (aPage != null && !aPage.mCacheable) {
			for (Entry pEntry : mHistory) {
				if (pEntry.mState == aPage.mStateId) {
					pEntry.mData = aPage.mBundle;
				}
			}
			destroy(aPage);
		}
	}

	private void destroy(UiPage aPage) {
		mPages.remove(aPage);
		aPage.onDestroy();
		aPage.dismissDialog();
		aPage.mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Makes the page current: builds it if new, loads it with the step's Bundle when moving
	 * forward or when rebuilt, and shows its view with the leaving page's animations.
	 */
	private void enter(UiPage aPage, Entry aEntry, UiPage aOld, boolean aAnimate, boolean aForward) {
		boolean bNew = aPage.mView == null;
		if (bNew) {
			aPage.mManager = this;
			aPage.mStateId = aEntry.mState;
			aPage.mView = aPage.mLayoutId != 0
					? LayoutInflater.from(mActivity).inflate(aPage.mLayoutId, mContainer, false)
					: new FrameLayout(mActivity);
			mPages.add(aPage);
			aPage.onCreate();
		}
		if (bNew || aForward) {
			aPage.mBundle = aEntry.mData;
			aPage.loadState(aEntry.mData);
		}
		mContainer.clearDisappearingChildren();
		if (aOld != null) {
			int nOut = aForward ? aOld.mForwardOut : aOld.mBackwardOut;
			if (aAnimate && nOut != 0) {
				aOld.mView.startAnimation(AnimationUtils.loadAnimation(mActivity, nOut));
			}
			// A view with a running animation is still drawn until the animation ends.
			mContainer.removeView(aOld.mView);
		}
		mContainer.addView(aPage.mView);
		int nIn = aOld == null ? 0 : aForward ? aOld.mForwardIn : aOld.mBackwardIn;
		if (aAnimate && nIn != 0) {
			aPage.mView.startAnimation(AnimationUtils.loadAnimation(mActivity, nIn));
		}
		mState = aEntry.mState;
		mCurrent = aPage;
		aPage.switchFullScreen(aPage.mFullScreen);
		mActivity.setRequestedOrientation(aPage.mCanRotate
				? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		aPage.mActive = true;
		aPage.onActivate();
	}

	/** Keys go to the current page first; menu and search never reach the activity's own menus. */
	boolean handleKey(int aKeyCode, KeyEvent aEvent) {
		if (mCurrent == null) {
			return false;
		}
		if (mCurrent.handleKeyEvent(aEvent.getAction(), aKeyCode, aEvent)) {
			return true;
		}
		if (aKeyCode == KeyEvent.KEYCODE_SEARCH && aEvent.getAction() == KeyEvent.ACTION_DOWN) {
			return mCurrent.handleSearch();
		}
		return aKeyCode == KeyEvent.KEYCODE_MENU;
	}

	void handleBack() {
		if (mCurrent != null) {
			mCurrent.handleBack();
		}
	}

	void handleData(String aAction, String aValue, Bundle aData) {
		if (mCurrent != null) {
			mCurrent.handleData(aAction, aValue, aData);
		}
	}

	void onSuspend() {
		if (mCurrent != null) {
			mCurrent.onSuspend();
		}
	}

	void onResume() {
		if (mCurrent != null) {
			mCurrent.onResume();
		}
	}

	/**
	 * Leaves the current page, finalizes the stored entities while all are registered, then
	 * destroys every page, newest first (the first page may end the process), and finishes.
	 */
	void exit() {
		if (mCurrent == null) {
			return;
		}
		leave(mCurrent);
		mCurrent = null;
		mHandler.removeCallbacksAndMessages(null);
		UiStorage.finalizeAll();
		for (int i = mPages.size() - 1; i >= 0; i--) {
			destroy(mPages.get(i));
		}
		mHistory.clear();
		mActivity.finish();
	}

	private static PackageInfo getPackageInfo() {
		Context pContext = UiStorage.getContext();
		if (pContext != null) {
			try {
				return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/** The app's version name, "" when no context has been set (e.g. in a receiver). */
	public static String getVersionName() {
		PackageInfo pInfo = getPackageInfo();
		return pInfo != null && pInfo.versionName != null ? pInfo.versionName : "";
	}

	public static int getVersionCode() {
		PackageInfo pInfo = getPackageInfo();
		return pInfo != null ? pInfo.versionCode : 0;
	}
}
