/*
 * Robolectric tests of the shelf. They run in native graphics mode, so cover bitmaps are really
 * drawn and saved. The first test opens a novel from its detail page and reads forward. It then
 * checks the shelf entry and cover file, and reopens the novel after the server reports more
 * chapters. The second test seeds two novels through CacheManager and checks their badges and the
 * toast shown with no SD card. It then enters delete mode by long press, deletes a novel and its
 * files, and leaves delete mode by the top button, by Back, and by the activity going to the
 * background and returning.
 */
package com.gardevo.book.features;

import static com.gardevo.book.features.ReaderSteps.cmd;
import static com.gardevo.book.features.ReaderSteps.flipper;
import static com.gardevo.book.features.ReaderSteps.header;
import static com.gardevo.book.features.ReaderSteps.tap;
import static com.gardevo.book.features.ReaderSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.framework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/** J8: the shelf: novels put there by the detail page's Read button, opened again, badges, delete mode. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	@Test
	public void readNovelIsOnShelfWithCoverAndReopensAtLastChapterReadWithFreshCount() {
		final MainActivity a = ReaderSteps.openFromDetail("Glass Harbor", "1006");
		for (int i = 0; i < 3; i++) {
			// A tap 10 pixels from the right edge turns forward. Three taps from the first page
			// reach the second page of chapter 2.
			tap(flipper(a), flipper(a).getWidth() - 10);
		}
		assertEquals("Chapter 2 Reflections 2/2", header(flipper(a)));
		GridView shelf = ReaderSteps.shelf(a);
		assertEquals(1, shelf.getAdapter().getCount());
		View item = shelf.getChildAt(0);
		// The shelf item for this novel shows its cover with the name label gone.
		assertEquals(View.GONE, item.findViewById(R.id.novel_name).getVisibility());
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".hunterBook/1006/cover.png").isFile());

		// The server now reports 5 chapters, so reopening must fetch the summary and store the new
		// count.
		Device.server().setChapterCount("1006", 5);
		Device.tapItem(shelf, 0);
		ReaderSteps.waitForChapter(a, cmd("1006", 1));
		// Reopening resumes at the same page that was left.
		assertEquals("Chapter 2 Reflections 2/2", header(flipper(a)));
		assertTrue(Device.server().getRequests().stream().anyMatch(r -> r.startsWith("/summary?md=1006")));
		assertTrue(until(() -> CacheManager.getInstance(RuntimeEnvironment.getApplication()).getNovel("1006").mTotalChapterCount == 5));

		// before the first page the previous chapter, no longer buffered, loads at its last page
		tap(flipper(a), 10);
		tap(flipper(a), 10);
		assertTrue(until(() -> "Chapter 1 Ferry Lights 2/2".equals(header(flipper(a)))));
	}

	/**
	 * Makes a shelf novel with a cover, 10 chapters and 12 new ones. Its last update time is 2
	 * hours and 1 minute ago (7,260,000 ms), formatted in local time, which the shelf shows as 2
	 * hours.
	 */
	private static Novel novel(String aMd, String aName, boolean aSubscribed) {
		Novel n = new Novel();
		n.mId = aMd;
		n.mName = aName;
		n.mTotalChapterCount = 10;
		n.mHasCover = true;
		n.mSubscribed = aSubscribed;
		n.mNewChapterCount = 12;
		n.mLastUpdateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 2 * 3600_000L - 60_000L));
		return n;
	}

	/**
	 * Presses the centre of the item in its parent's coordinates, which are getLeft and getTop.
	 * The main looper is then advanced 1000 ms so the long-press timeout fires before the up
	 * event, which shares the same down time.
	 */
	private static void longPress(View aView) {
		long t = SystemClock.uptimeMillis();
		float[] at = {aView.getLeft() + aView.getWidth() / 2f, aView.getTop() + aView.getHeight() / 2f};
		View grid = (View) aView.getParent();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0));
		Device.idle(50);
	}

	@Test
	public void badgesShowAndDeleteModeRemovesNovelWithItsFiles() {
		// the shelf as earlier reading left it: a subscribed novel with 12 new chapters, another one
		Device.prepare();
		CacheManager shelved = CacheManager.getInstance(RuntimeEnvironment.getApplication());
		// One 112×140 bitmap serves as the cover of both novels.
		Bitmap cover = Bitmap.createBitmap(112, 140, Bitmap.Config.RGB_565);
		shelved.addNovel(novel("1005", "Long Night Market", false), cover);
		shelved.addNovel(novel("1001", "The Long Road", true), cover);
		File files = new File(Environment.getExternalStorageDirectory(), ".hunterBook/1005");
		assertTrue(new File(files, "cover.png").isFile());

		ActivityController<MainActivity> c = Device.launch();
		final MainActivity a = c.get();
		final GridView shelf = ReaderSteps.shelf(a);
		// The subscribed novel 1001 is child 0, even though it was added after 1005.
		assertEquals(2, shelf.getAdapter().getCount());
		View subscribed = shelf.getChildAt(0);
		// 12 new chapters are shown as "9+": the badge is capped.
		assertEquals("9+", ((TextView) subscribed.findViewById(R.id.novel_update_count)).getText().toString());
		assertEquals(a.getString(R.string.relative_time_hour, 2L),
				((TextView) subscribed.findViewById(R.id.novel_update_time)).getText().toString());
		// The unsubscribed novel shows no badge, even though its new-chapter count is also 12.
		assertEquals(View.GONE, shelf.getChildAt(1).findViewById(R.id.novel_update_count).getVisibility());

		// no SD card: the novel is not opened
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Device.tapItem(shelf, 1);
		assertEquals(a.getString(R.string.no_sdcard_message), ReaderSteps.toast());
		assertTrue(a.findViewById(R.id.content_flipper) == null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		final TextView top = (TextView) a.findViewById(R.id.top_setting);
		longPress(shelf.getChildAt(1));
		// Delete mode switches the top button's label to "finished" and shows a delete button on
		// every item, not only the pressed one.
		assertTrue(until(() -> a.getString(R.string.finished).equals(top.getText().toString())));
		assertEquals(View.VISIBLE, shelf.getChildAt(0).findViewById(R.id.novel_delete_button).getVisibility());
		shelf.getChildAt(1).findViewById(R.id.novel_delete_button).performClick();
		// On each poll, frames runs the remaining item's animation until the adapter drops to one
		// novel.
		assertTrue(until(() -> {
			ReaderSteps.frames(shelf.getChildAt(0));
			return shelf.getAdapter().getCount() == 1;
		}));
		// The deleted novel's directory under .hunterBook is removed along with its shelf entry.
		assertFalse(files.exists());
		List<Novel> left = CacheManager.getInstance(a).getNovelList();
		assertEquals("1001", left.get(0).mId);
		assertEquals(1, left.size());

		top.performClick();
		Device.idle(50);
		assertEquals(a.getString(R.string.setting), top.getText().toString());
		assertEquals(View.GONE, shelf.getChildAt(0).findViewById(R.id.novel_delete_button).getVisibility());
		longPress(shelf.getChildAt(0));
		assertTrue(until(() -> a.getString(R.string.finished).equals(top.getText().toString())));
		a.onBackPressed();
		Device.idle(50);
		assertEquals(a.getString(R.string.setting), top.getText().toString());
		assertEquals(View.GONE, shelf.getChildAt(0).findViewById(R.id.novel_delete_button).getVisibility());

		// leaving the app in delete mode ends it, as the user sees on coming back
		longPress(shelf.getChildAt(0));
		assertTrue(until(() -> a.getString(R.string.finished).equals(top.getText().toString())));
		// Pause, stop, restart, start and resume model leaving the app and coming back.
		c.pause().stop().restart().start().resume();
		Device.idle(50);
		assertEquals(a.getString(R.string.setting), top.getText().toString());
		assertEquals(View.GONE, shelf.getChildAt(0).findViewById(R.id.novel_delete_button).getVisibility());
	}
}
