/*
 * Drives the reader's prefetch option through the activity's menu for the book whose chapter URLs
 * contain /source/1001/, and checks three outcomes. With the default settings, a progress panel
 * reaches twenty of twenty chapters. With mobile data active, a confirmation dialog comes first.
 * With buffering disabled, a dialog leads to the automatic-buffer settings. Requests are judged
 * from the stub server's request log, counted from the size it had when the test instance was
 * built.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.features.utils.Preference;
import com.gardevo.book.framework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** J13: prefetching the chapters after the one read (The Long Road, read from chapter 1). */
@RunWith(RobolectricTestRunner.class)
public class PrefetchTest {
	/**
	 * JUnit builds a new instance for each test method, so this baseline is the log size at the
	 * start of each test, and requests made by earlier tests are skipped.
	 */
	private final int mFirstRequest = Device.server().getRequests().size();

	/**
	 * Presses the menu key, clicks the prefetch option and lets 100 ms pass. It returns the panel
	 * whether or not it became visible, so callers assert on isShown themselves.
	 */
	private static View tapPrefetch(MainActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.findViewById(R.id.content_option_prefetch).performClick();
		Device.idle(100);
		return a.findViewById(R.id.content_prefetch_panel);
	}

	/** Whether this test's run asked for the chapter (the server lives on across the tests of the class). */
	private boolean fetched(int aChapter) {
		List<String> r = Device.server().getRequests();
		// The leading encoded slash anchors the number: chapter 2 matches "%2F2.html" but not
		// "%2F12.html" or "%2F21.html".
		return r.subList(mFirstRequest, r.size()).toString().contains("%2Fsource%2F1001%2F" + aChapter + ".html");
	}

	private static boolean done(View aPanel) {
		// This is an exact match of every text in the panel: reading from chapter 1, twenty
		// chapters ahead end at chapter 21, which is named as the last one cached.
		return Device.texts(aPanel).toString().equals("[缓存20章,  20/20, 已缓存到：Chapter 21 A Lantern Lit,   缓存完成]");
	}

	@Test
	public void panelShowsTheNextTwentyChaptersBeingFetched() {
		MainActivity a = Device.launch().get();
		assertTrue(Device.openReader(a));
		View panel = tapPrefetch(a);
		assertTrue(panel.isShown());
		assertTrue(Device.waitFor(() -> done(panel)));
		assertTrue(fetched(21));
	}

	@Test
	public void onMobileDataInWifiOnlyModeItAsksFirst() {
		MainActivity a = Device.launch().get();
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) a.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		assertTrue(Device.openReader(a));
		// With mobile data active, chapter 2 is still fetched on opening, but 300 ms later chapter
		// 3 has not been, so automatic read-ahead stops after one chapter here.
		assertTrue(Device.waitFor(() -> fetched(2)));
		Device.idle(300);
		assertFalse(fetched(3));

		View panel = tapPrefetch(a);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(Device.texts(d.getWindow().getDecorView()).contains("当前不是WiFi网络，缓存会消耗流量，是否继续？"));
		// After the positive button, the same panel shows and runs to completion.
		d.findViewById(R.id.check_dialog_btn_positive).performClick();
		assertTrue(panel.isShown());
		assertTrue(Device.waitFor(() -> done(panel)));
	}

	@Test
	public void withBufferingOffItOffersTheSettings() {
		MainActivity a = Device.launch().get();
		Preference.getInstance().setBufferType(Preference.TBufferType.EDisable);
		assertTrue(Device.openReader(a));
		View panel = tapPrefetch(a);
		// With buffering disabled the panel stays hidden and a dialog appears instead; its
		// positive button must reach the view holding auto_buffer_layout.
		assertFalse(panel.isShown());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(Device.texts(d.getWindow().getDecorView()).contains("开启自动缓存后，阅读时会提前下载后面的章节。是否去设置？"));
		d.findViewById(R.id.check_dialog_btn_positive).performClick();
		assertTrue(Device.waitForClock(() -> a.findViewById(R.id.auto_buffer_layout) != null
				&& a.findViewById(R.id.auto_buffer_layout).isShown()));
	}
}
