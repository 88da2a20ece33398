/*
 * Robolectric tests of the settings page, each opened by openSettings with one novel already on
 * the shelf. The first test changes four options and checks three things: none reaches the
 * NOVEL_PREF preferences until the page is left; each is then stored as a string; the reader
 * started from the shelf follows them. The second test clears the cache, then changes options and
 * resets them, checking the shelf, the clear button and the restored values.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.PageFlipper;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Settings page (J14): options kept on leaving and read by the reader; clear and reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Works out to "16400384". It is stored as the seeded novel's mLastReadChapter and must be
	 * unchanged after the volume key is pressed in the reader.
	 */
	private static final String FIRST_CHAPTER = String.valueOf(1001 * 16384);

	/**
	 * Set by openSettings, which each test calls first.
	 */
	private MainActivity mActivity;

	@Test
	public void optionsAreSavedOnLeavingAndHonouredByTheReader() {
		openSettings();
		mActivity.findViewById(R.id.auto_buffer_layout).performClick();
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.radio_list);
		// Index 2 of the radio list is the option that turns automatic buffering off; the label
		// shows it at once.
		Device.tapItem(options, 2);
		assertEquals("自动缓存 (关闭)", text(R.id.auto_buffer));
		mActivity.findViewById(R.id.animation_layout).performClick();
		mActivity.findViewById(R.id.volume_layout).performClick();
		mActivity.findViewById(R.id.screen_layout).performClick();
		SharedPreferences stored = mActivity.getSharedPreferences("NOVEL_PREF", Context.MODE_PRIVATE);
		// The choice is not yet written to the preferences while the page is still open.
		assertFalse(stored.contains("GPRS_BUFFER"));

		mActivity.findViewById(R.id.setting_back).performClick();
		// Waits for the clear button to disappear, which shows the settings page has closed.
		assertTrue(Device.waitFor(() -> mActivity.findViewById(R.id.clear) == null));
		assertEquals("2", stored.getString("GPRS_BUFFER", null));
		assertEquals("1", stored.getString("PAGE_ANIMATING", null));
		assertEquals("0", stored.getString("VOLUME_KEY", null));
		assertEquals("0", stored.getString("KEEP_AWAKE", null));

		// Tab index 2 of the main options is the shelf.
		Device.tapTab((TabView) mActivity.findViewById(R.id.main_options), 2);
		GridView shelf = (GridView) mActivity.findViewById(R.id.novel_shelf);
		// The one novel seeded by openSettings.
		assertTrue(Device.waitFor(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() == 1));
		Device.tapItem(shelf, 0);
		assertTrue(Device.waitFor(() -> mActivity.findViewById(R.id.content_flipper) != null));
		PageFlipper flipper = (PageFlipper) mActivity.findViewById(R.id.content_flipper);
		Device.idle(1000);
		// page curl is the simulated 3D effect; the screen is let go to sleep
		assertEquals(PageFlipper.EFFECT_SIMULATE3D, (int) ReflectionHelpers.getField(flipper, "mFlipEffect"));
		// KEEP_AWAKE stored as "0" must leave the latest wake lock unheld.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// volume down does not turn to the next chapter (frames run, then the reader is left)
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// The main looper is advanced one second, and computeScroll runs twice to step any page
		// animation the key started. The last assertion of the test then shows that no chapter
		// change was saved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		flipper.computeScroll();
		flipper.computeScroll();
		Device.idle(1000);
		// with buffering off, the prefetch button offers to open the settings
		mActivity.findViewById(R.id.content_option_prefetch).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertTrue(Device.texts(ask.getWindow().getDecorView()).contains("开启自动缓存"));
		ask.dismiss();
		mActivity.onBackPressed();
		assertTrue(Device.waitFor(() -> mActivity.findViewById(R.id.content_flipper) == null));
		// The reader saved its position on exit, and it is still the chapter the novel was seeded
		// with.
		assertEquals(FIRST_CHAPTER, CacheManager.getInstance(mActivity).getNovel("1001").mLastReadChapter);
	}

	@Test
	public void clearEmptiesTheShelfAndResetRestoresTheDefaults() {
		openSettings();
		TextView clear = (TextView) mActivity.findViewById(R.id.clear);
		// Enabled because openSettings cached a novel; it is disabled once the shelf is empty.
		assertTrue(clear.isEnabled());
		clear.performClick();
		confirm("确定要清除已缓存的章节吗？");
		assertTrue(CacheManager.getInstance(mActivity).getNovelList().isEmpty());
		assertFalse(clear.isEnabled());

		CheckBox curl = (CheckBox) mActivity.findViewById(R.id.animation_cb);
		CheckBox awake = (CheckBox) mActivity.findViewById(R.id.screen_cb);
		// Both boxes and the buffer option are changed before the reset, so each assertion after
		// the reset shows a value that the reset actually changed.
		curl.performClick();
		awake.performClick();
		mActivity.findViewById(R.id.auto_buffer_layout).performClick();
		Device.tapItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.radio_list), 1);
		assertEquals("自动缓存 (总是)", text(R.id.auto_buffer));
		mActivity.findViewById(R.id.reset).performClick();
		confirm("确定要恢复默认设置吗？");
		assertFalse(curl.isChecked());
		assertTrue(awake.isChecked());
		assertEquals("自动缓存 (仅WiFi下)", text(R.id.auto_buffer));
	}

	/** Launches the app, puts a novel on the shelf and taps the main page's settings button. */
	private void openSettings() {
		mActivity = Device.launch().get();
		Novel novel = new Novel();
		novel.mId = "1001";
		novel.mGroupId = "5001";
		novel.mName = "The Long Road";
		novel.mTotalChapterCount = 130;
		novel.mLastReadChapter = FIRST_CHAPTER;
		// addNovel is given a null cover bitmap here and must still report success.
		assertTrue(CacheManager.getInstance(mActivity).addNovel(novel, null));
		mActivity.findViewById(R.id.top_setting).performClick();
		assertTrue(Device.waitFor(() -> mActivity.findViewById(R.id.clear) != null));
	}

	/** The latest dialog asks the question; its okay button is tapped. */
	private void confirm(String aQuestion) {
		// Checks that the latest dialog is showing and that the question is among its texts, then
		// presses its positive button. Device.idle lets the action finish before the caller
		// asserts.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(Device.texts(dialog.getWindow().getDecorView()).contains(aQuestion));
		dialog.findViewById(R.id.dialog_btn_positive).performClick();
		Device.idle(100);
	}

	private String text(int aId) {
		return ((TextView) mActivity.findViewById(aId)).getText().toString();
	}
}
