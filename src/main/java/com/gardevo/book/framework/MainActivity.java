package com.gardevo.book.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * The launcher activity, also opened by the update notifications. It hosts the pages of the
 * UiManager in a FrameLayout and hands them its intents, keys and pause/resume.
 */
public class MainActivity extends Activity {

	private UiManager mManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is set before any page is built, since pages read Preference and AppUtils.
		UiStorage.setContext(this);
		FrameLayout pRoot = new FrameLayout(this);
		setContentView(pRoot);
		mManager = new UiManager(this, pRoot);
		mManager.start();
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent aIntent) {
		mManager.handleData(aIntent.getAction(), aIntent.getDataString(), aIntent.getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mManager.onResume();
	}

	@Override
	protected void onPause() {
		mManager.onSuspend();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mManager.exit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mManager.handleKey(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mManager.handleKey(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	/** Back goes to the page and never finishes the activity: pages hide or exit the app. */
	@Override
	public void onBackPressed() {
		mManager.handleBack();
	}
}
