package com.gardevo.book.features;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.PageFlipper;
import com.gardevo.book.views.TabView;

import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Steps the shelf and reader tests share: a reader opened as a user does, page turns, what its header shows. */
final class ReaderSteps {
	private ReaderSteps() {
	}

	/** Runs the main looper, moving its clock 100 ms a step, until the condition holds (about 40 s at most). */
	static boolean until(BooleanSupplier aCondition) {
		// The 40 s limit is wall-clock time. The looper's own clock moves 100 ms a step.
		long end = System.nanoTime() + 40_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (aCondition.getAsBoolean()) {
				return true;
			}
			// Real time passes between steps so threads outside the looper can make progress.
			sleep(20);
		}
		return false;
	}

	static String cmd(String aMd, int aIndex) {
		// Book id times 16384 plus the chapter index, e.g. ("1001", 0) gives 16400384. Ids up to
		// 131071 fit in an int.
		return String.valueOf(Integer.parseInt(aMd) * 16384 + aIndex);
	}

	/** Launches, taps the hot word, the first result and its Read button; waits for the chapter's text. */
	static MainActivity openFromDetail(String aHotWord, String aMd) {
		final MainActivity a = Device.launch().get();
		final GridView words = (GridView) a.findViewById(R.id.search_gv);
		assertTrue(until(() -> words.getAdapter() != null && words.getAdapter().getCount() > 0));
		int i = 0;
		// There is no bound, so the hot word must be among the grid's items.
		while (!aHotWord.equals(words.getAdapter().getItem(i))) {
			i++;
		}
		Device.tapItem(words, i);
		final ListView results = (ListView) a.findViewById(R.id.result_list);
		assertTrue(until(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0));
		Device.tapItem(results, 0);
		assertTrue(until(() -> a.findViewById(R.id.readbtn) != null && a.findViewById(R.id.readbtn).isShown()));
		a.findViewById(R.id.readbtn).performClick();
		waitForChapter(a, cmd(aMd, 0));
		// the first-use guide covers the page: two taps put it away
		a.findViewById(R.id.content_guide_one).performClick();
		a.findViewById(R.id.content_guide_two).performClick();
		return a;
	}

	static void waitForChapter(final MainActivity a, final String aCmd) {
		// The chapter must be in the page buffer and also be the one shown (mId).
		assertTrue(until(() -> flipper(a) != null && flipper(a).isChapterInPageBuffer(aCmd) && aCmd.equals(shown(flipper(a), "mId"))));
	}

	static PageFlipper flipper(MainActivity a) {
		return (PageFlipper) a.findViewById(R.id.content_flipper);
	}

	/** Back, as a user presses it, to the main page (from the reader through the detail page) and onto the shelf tab. */
	static GridView shelf(final MainActivity a) {
		// back closes the reader's open panels first
		for (int i = 0; i < 6 && (a.findViewById(R.id.main_options) == null || !a.findViewById(R.id.main_options).isShown()); i++) {
			a.onBackPressed();
			Device.idle(100);
		}
		// Tab 2 is the shelf.
		Device.tapTab((TabView) a.findViewById(R.id.main_options), 2);
		final GridView shelf = (GridView) a.findViewById(R.id.novel_shelf);
		// Waits until every adapter item has a child view, so tapItem can reach any of them.
		assertTrue(until(() -> shelf.getAdapter() != null && shelf.getChildCount() == shelf.getAdapter().getCount()));
		return shelf;
	}

	/** A finger's tap at x, then the frames the display draws while the page turns. */
	static void tap(PageFlipper f, float x) {
		long t = SystemClock.uptimeMillis();
		touch(f, MotionEvent.ACTION_DOWN, x, t);
		// Down and up share the down time t.
		touch(f, MotionEvent.ACTION_UP, x, t);
		frames(f);
	}

	/** A finger's drag leftwards from x (rightwards when dx is positive). */
	static void drag(PageFlipper f, float x, float dx) {
		long t = SystemClock.uptimeMillis();
		touch(f, MotionEvent.ACTION_DOWN, x, t);
		for (int i = 1; i <= 4; i++) {
			// Four equal steps, e.g. dx -160 moves to x-40, x-80, x-120, then up at x-160.
			touch(f, MotionEvent.ACTION_MOVE, x + dx * i / 4, t);
		}
		touch(f, MotionEvent.ACTION_UP, x + dx, t);
		frames(f);
	}

	private static void touch(View v, int aAction, float x, long aDown) {
		// 20 ms passes on the looper before each event, so the flipper sees time between them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// The finger is always at the view's vertical middle.
		MotionEvent e = MotionEvent.obtain(aDown, SystemClock.uptimeMillis(), aAction, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The display's frames: the page's parent is drawn (which runs the flipper's animation) until it ends. */
	static void frames(View v) {
		View root = (View) v.getParent();
		// The bitmap is only a draw target; its pixels are never read.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.RGB_565);
		// Three 200 ms steps give the animation 600 ms of drawn frames.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			root.draw(new Canvas(b));
		}
		Device.idle(50);
	}

	/** The text of the latest toast, which the pages show in a view of their own. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// The pages' toasts carry a custom view. A toast without one falls back to its plain text.
		return t == null ? null : t.getView() == null ? ShadowToast.getTextOfLatestToast() : String.join(" ", Device.texts(t.getView()));
	}

	/** What the header shows: "title n/m", read from the shown chapter as PageFlipper draws it. */
	static String header(PageFlipper f) {
		Object unit = field(f, "mCurPagerUnit");
		return shown(f, "mTitle") + " " + call(unit, "getCurPageNo") + "/" + call(unit, "getTotalPage");
	}

	static String shown(PageFlipper f, String aInfo) {
		return (String) field(field(field(f, "mCurPagerUnit"), "mPageInfo"), aInfo);
	}

	static Object field(Object o, String aName) {
		try {
			// Walks up the superclasses. When none has the field, the NoSuchFieldException is
			// wrapped in IllegalStateException.
			for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(aName);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					if (c.getSuperclass() == null) {
						throw e;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object call(Object o, String aName) {
		try {
			// Unlike field(), only the object's own class is searched.
			Method m = o.getClass().getDeclaredMethod(aName);
			m.setAccessible(true);
			return m.invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long aMillis) {
		try {
			Thread.sleep(aMillis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared.
			Thread.currentThread().interrupt();
		}
	}
}
