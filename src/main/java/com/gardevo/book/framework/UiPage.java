package com.gardevo.book.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of every page. The UiManager builds the page's view from its layout before onCreate and
 * drives the hooks below; all of its bookkeeping stays out of the hooks, which subclasses may
 * override without calling super.
 */
public abstract class UiPage implements View.OnClickListener, DialogInterface.OnCancelListener {

	public static final int KBackEvent = 8194;

	final int mLayoutId;
	final boolean mAnimated;
	boolean mFullScreen;
	boolean mCanRotate = true;
	boolean mCacheable = true;
	int mForwardIn, mForwardOut, mBackwardIn, mBackwardOut;

	UiManager mManager;
	int mStateId;
	View mView;
	Bundle mBundle;
	boolean mActive;
	private Dialog mDialog;

	// Messages reach handleMessage only while the page is the current one.
	final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message aMsg) {
			if (mActive) {
				UiPage.this.handleMessage(aMsg.what, aMsg.obj);
			}
		}
	};

	protected UiPage(int layoutId) {
		this(layoutId, true, true);
	}

	protected UiPage(int layoutId, boolean anim) {
		this(layoutId, anim, true);
	}

	/**
	 * @param layoutId the page's layout, 0 for an empty view
	 * @param anim whether leaving this page runs its animations
	 * @param title whether the page shows the status bar; false opens it full screen
	 */
	protected UiPage(int layoutId, boolean anim, boolean title) {
		mLayoutId = layoutId;
		mAnimated = anim;
		mFullScreen = !title;
	}

	protected void onCreate() {
	}

	protected void loadState(Bundle aBundle) {
	}

	protected void onActivate() {
	}

	protected void onDeactivate() {
	}

	protected void onSuspend() {
	}

	protected void onResume() {
	}

	protected void onDestroy() {
	}

	/** Goes back to the previous page; true means the key is consumed. */
	protected boolean handleBack() {
		postEvent(KBackEvent);
		return true;
	}

	protected boolean handleSearch() {
		return false;
	}

	protected boolean handleKeyEvent(int action, int keyCode, KeyEvent event) {
		return false;
	}

	protected void handleMessage(int msgId, Object obj) {
	}

	/** Receives the action, data and extras of the intent that started or reached the app. */
	protected void handleData(String action, String value, Bundle data) {
	}

	protected void onButtonClick(int buttonId) {
	}

	protected boolean onItemSelected(int menuId) {
		return false;
	}

	protected void onCancel() {
	}

	public void onCancel(DialogInterface aDialog) {
		if (aDialog == mDialog) {
			mDialog = null;
		}
	}

	public void onClick(View aView) {
	}

	/** Handed to the state machine on the main thread; callable from any thread. */
	protected void postEvent(int event) {
		postEvent(event, null);
	}

	protected void postEvent(int event, Bundle data) {
		mManager.postEvent(this, event, data);
	}

	protected void postMessage(int msgId, Object obj) {
		mHandler.obtainMessage(msgId, obj).sendToTarget();
	}

	protected void postMessage(int msgId, Object obj, long delayMs) {
		mHandler.sendMessageDelayed(mHandler.obtainMessage(msgId, obj), delayMs);
	}

	protected void killMessage(int msgId) {
		mHandler.removeMessages(msgId);
	}

	/** Stores into the state the page is rebuilt from when it is shown again. */
	protected void saveString(String key, String value) {
		if (mBundle == null) {
			mBundle = new Bundle();
		}
		mBundle.putString(key, value);
	}

	protected boolean hideApp() {
		return getActivity().moveTaskToBack(true);
	}

	protected void exitApp() {
		mManager.exit();
	}

	protected void setCanRotate(boolean aCanRotate) {
		mCanRotate = aCanRotate;
	}

	protected void setCacheable(boolean aCacheable) {
		mCacheable = aCacheable;
	}

	protected void setForwardAnimIds(int inAnim, int outAnim) {
		mForwardIn = inAnim;
		mForwardOut = outAnim;
	}

	protected void setBackwardAnimIds(int inAnim, int outAnim) {
		mBackwardIn = inAnim;
		mBackwardOut = outAnim;
	}

	/** The setting stays with the page and is applied again whenever the page becomes current. */
	protected void switchFullScreen(boolean aFullScreen) {
		mFullScreen = aFullScreen;
		getActivity().getWindow().setFlags(aFullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** Records the page's dialog, which is dismissed when the page stops being current. */
	protected void setDialog(Dialog aDialog) {
		mDialog = aDialog;
	}

	void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}

	protected void showProgress(int textId) {
		showProgress(textId, true);
	}

	protected abstract void showProgress(int textId, boolean cancelable);

	protected void showInputMethod() {
		InputMethodManager pManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		pManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	protected Context getContext() {
		return UiStorage.getContext();
	}

	protected Activity getActivity() {
		return mManager.mActivity;
	}

	protected Resources getResources() {
		return getContext().getResources();
	}

	protected String getString(int resId) {
		return getContext().getString(resId);
	}

	protected String getString(int resId, Object... args) {
		return getContext().getString(resId, args);
	}

	protected Object getSystemService(String name) {
		return getContext().getSystemService(name);
	}

	protected View findViewById(int id) {
		return mView.findViewById(id);
	}

	protected void getMetrics(DisplayMetrics dm) {
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	protected String getVersionName() {
		return UiManager.getVersionName();
	}

	protected void addOnClick(View aView) {
		aView.setOnClickListener(this);
	}
}
