/*
 * Exercises the reader's catalog panel for the 130-chapter book. Dragging the fast-scroll thumb
 * loads the catalog around the new position. The jump dialog opens a chapter or refuses bad input,
 * and refresh picks up a changed chapter count or reports a reply without one. Each test opens the
 * reader, then the catalog through the menu; helpers press the jump button and read page toasts,
 * which carry their text in a custom view. Server changes are undone in finally blocks so the
 * following tests meet the stub server as before.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J11: the reader's catalog panel (The Long Road, 130 chapters, read from chapter 1). */
@RunWith(RobolectricTestRunner.class)
public class ReaderCatalogTest {

	/**
	 * Presses the menu key, clicks the catalog option, then waits 200 ms for the list to fill. It
	 * returns the activity so a call can be chained.
	 */
	private static MainActivity openCatalog(MainActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.findViewById(R.id.content_option_catalog).performClick();
		Device.idle(200);
		return a;
	}

	/**
	 * Types aNumber into the jump dialog and presses OK, returning the dialog so callers can check
	 * whether it closed.
	 */
	private static Dialog jump(MainActivity a, String aNumber) {
		a.findViewById(R.id.content_catalog_jump).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_catalog_jump_textedit)).setText(aNumber);
		d.findViewById(R.id.dialog_catalog_jump_ok).performClick();
		Device.idle(100);
		return d;
	}

	/** The text of the next page toast; the clock then moves past the 2 s in which the page drops new toasts. */
	private static String nextToast(int aShown) {
		// aShown is the toast count taken before the action, so this waits for a toast made after
		// it rather than reading an older one.
		assertTrue(Device.waitFor(() -> ShadowToast.shownToastCount() > aShown));
		View v = ShadowToast.getLatestToast().getView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return ((TextView) v.findViewById(R.id.msg_dialog_text)).getText().toString();
	}

	@Test
	public void fastScrollFetchesChaptersJumpGoesToChapterRefreshPicksUpNewOnes() {
		MainActivity a = Device.launch().get();
		assertTrue(Device.openReader(a));
		openCatalog(a);
		ListView list = (ListView) a.findViewById(R.id.content_catalog_listview);
		assertEquals(130, list.getCount());
		assertTrue(a.findViewById(R.id.content_catalog_indicator).isShown());

		// The thumb sits at the top of the right edge, under the indicator; drag it to 60%.
		View scroll = a.findViewById(R.id.content_fast_scroll_view);
		ViewGroup frame = (ViewGroup) scroll.getParent();
		// Two pixels inside the frame's right edge, where the thumb is dragged.
		float x = frame.getWidth() - 2;
		long t = SystemClock.uptimeMillis();
		float[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, scroll.getHeight() * 0.6f},
				{MotionEvent.ACTION_UP, scroll.getHeight() * 0.6f}};
		for (float[] m : moves) {
			// All three events share downTime t, so the frame sees them as one gesture. Each y is
			// measured from the scroll view's top: 10 px for the press, then 60% of its height for
			// the move and the release.
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) m[0], x, scroll.getTop() + m[1], 0));
			Device.waitForClock(() -> !list.isLayoutRequested()); // a frame between the finger's moves
		}
		int first = list.getFirstVisiblePosition();
		// The drag must carry the list past position 60 of 130.
		assertTrue(first > 60);
		// Positions are zero-based, so if position 78 is first, its row must begin "Chapter 79 ".
		assertTrue(Device.waitForClock(() -> Device.texts(list).get(0).startsWith("Chapter " + (first + 1) + " ")));
		// The catalog page is requested starting ten rows above the first visible one, e.g.
		// begin=68 when position 78 is first.
		assertTrue(Device.server().getRequests().toString().contains("/catalog?md=1001&begin=" + (first - 10)));

		Dialog d = jump(a, "57");
		assertTrue(Device.waitFor(() -> Device.shownText(a).startsWith("The Long Road - Chapter 57 ")));
		assertFalse(d.isShowing());
		assertTrue(Device.waitFor(() -> Device.prefetchDone(a)));

		// Raising the stub's count to 135 makes the refresh find five more chapters. The
		// chapter-57 page then ends by naming the new total.
		Device.server().setChapterCount("1001", 135);
		try {
			int shown = ShadowToast.shownToastCount();
			openCatalog(a).findViewById(R.id.content_catalog_refresh).performClick();
			assertEquals("目录已更新", nextToast(shown));
			assertEquals(135, list.getCount());
			assertTrue(Device.waitFor(() -> Device.shownText(a).endsWith("End of chapter 57 of 135.")));
		} finally {
			Device.server().setChapterCount("1001", 130);
		}
	}

	@Test
	public void jumpRefusesAnEmptyOrOutOfRangeNumber() {
		MainActivity a = Device.launch().get();
		assertTrue(Device.openReader(a));
		int shown = ShadowToast.shownToastCount();
		// The baseline is taken before both jumps; the empty input shows no toast, so
		// nextToast(shown) below waits for the out-of-range one.
		Dialog d = jump(openCatalog(a), "");
		assertTrue(d.isShowing());
		assertEquals(shown, ShadowToast.shownToastCount());
		// 131 is one past the last of the 130 chapters; the dialog stays open and the reader stays
		// on chapter 1.
		d = jump(a, "131");
		assertEquals("章节超出范围", nextToast(shown));
		assertTrue(d.isShowing());
		assertTrue(Device.shownText(a).startsWith("The Long Road - Chapter 1 "));
	}

	@Test
	public void refreshReportsAnErrorWhenTheReplyHasNoChapterCount() {
		MainActivity a = Device.launch().get();
		assertTrue(Device.openReader(a));
		assertTrue(Device.waitFor(() -> Device.prefetchDone(a)));
		// A catalog reply with an empty result element must give the catalog_update_error toast.
		Device.server().setReply("/catalog", "<result></result>");
		try {
			int shown = ShadowToast.shownToastCount();
			openCatalog(a).findViewById(R.id.content_catalog_refresh).performClick();
			assertEquals(a.getString(R.string.catalog_update_error), nextToast(shown));
		} finally {
			Device.server().setReply("/catalog", null);
		}
	}
}
