package com.gardevo.book;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.gardevo.book.cache.Chapter;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.PageFlipper;
import com.gardevo.book.views.TabView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.NovelServer;

/**
 * The device the app runs on under Robolectric: the stub novel server up, an SD card mounted with
 * free space, Wi-Fi connected, and MainActivity launched as the launcher does.
 */
public final class Device {
	private static NovelServer sServer;

	private Device() {
	}

	public static synchronized NovelServer server() {
		if (sServer == null) {
			// Port 80, started once per process and shared by every test.
			sServer = NovelServer.start(80);
		}
		return sServer;
	}

	/**
	 * Mounts the SD card with free space and connects Wi-Fi. The caches are process-wide singletons
	 * that would keep an earlier test's context, so they are dropped first, as at a process start.
	 */
	public static void prepare() {
		server();
		try {
			// A renamed class or mInstance field makes prepare throw, rather than letting a stale
			// singleton pass.
			for (String name : new String[] {"com.gardevo.book.cache.CacheManager", "com.gardevo.book.cache.NovelManager"}) {
				java.lang.reflect.Field f = Class.forName(name).getDeclaredField("mInstance");
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String sd = Environment.getExternalStorageDirectory().getPath();
		// 1,048,576 blocks in all, half of them free and available.
		ShadowStatFs.registerStats(sd, 1 << 20, 1 << 19, 1 << 19);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// The active network and the Wi-Fi lookup by type both report connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	public static ActivityController<MainActivity> launch(Intent aIntent) {
		prepare();
		// setup() takes the activity through create, start, resume and visible; the idle then lets
		// the first loads land.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, aIntent).setup();
		idle(300);
		return c;
	}

	public static ActivityController<MainActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("com.gardevo.book", MainActivity.class.getName());
		return launch(intent);
	}

	/** Runs the main looper for about the given time, letting worker threads deliver. */
	public static void idle(long aMillis) {
		long end = System.currentTimeMillis() + aMillis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// The real sleep lets worker threads run between passes of the looper.
			sleep(10);
		} while (System.currentTimeMillis() < end);
		// A last pass runs what was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; false after ten seconds. */
	public static boolean waitFor(BooleanSupplier aCondition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (aCondition.getAsBoolean()) {
				return true;
			}
			sleep(20);
		}
		return false;
	}

	/** The texts of the shown text views under the root, in tree order. */
	public static List<String> texts(View aRoot) {
		List<String> list = new ArrayList<String>();
		collect(aRoot, list);
		return list;
	}

	private static void collect(View aView, List<String> aList) {
		if (aView.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped; a hidden view is skipped together with all its children.
		if (aView instanceof TextView && ((TextView) aView).getText().length() > 0) {
			aList.add(((TextView) aView).getText().toString());
		}
		if (aView instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) aView;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), aList);
			}
		}
	}

	public static void shot(View aView, String aPath) throws Exception {
		// The view must be laid out, since a bitmap of width or height 0 is refused.
		Bitmap b = Bitmap.createBitmap(aView.getWidth(), aView.getHeight(), Bitmap.Config.ARGB_8888);
		aView.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(aPath)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	private static void sleep(long aMillis) {
		try {
			Thread.sleep(aMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Taps a TabView's tab as a finger does: down and up in the middle of the tab. */
	public static void tapTab(TabView aTabs, int aIndex) {
		// Assumes tabs of equal width: at width 300 with three tabs, tab 1 is tapped at x = 150.
		float x = aTabs.getWidth() * (aIndex + 0.5f) / aTabs.getCount();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Both events share one down time, so they read as a tap rather than a long press.
			MotionEvent e = MotionEvent.obtain(t, t, action, x, aTabs.getHeight() / 2f, 0);
			aTabs.dispatchTouchEvent(e);
			e.recycle();
		}
		idle(100);
	}

	/** Taps the item at the position of a list or grid: its shown row, else a row built for it. */
	public static void tapItem(AdapterView<?> aList, int aPosition) {
		idle(100);
		// Children are only the shown rows, so the position is offset by the first one shown.
		View v = aList.getChildAt(aPosition - aList.getFirstVisiblePosition());
		if (v == null) {
			// A row built here is not attached; the click still carries the position and the id.
			v = aList.getAdapter().getView(aPosition, null, aList);
		}
		aList.performItemClick(v, aPosition, aList.getItemIdAtPosition(aPosition));
		idle(100);
	}

	/** Like waitFor, with the device's clock moving on as it runs, so delayed messages and scrolls end. */
	public static boolean waitForClock(BooleanSupplier aCondition) {
		return waitFor(() -> {
			// Moves the looper's clock 50 ms per check, so that delayed posts and scroller
			// animations end.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return aCondition.getAsBoolean();
		});
	}

	/**
	 * Opens the reader as a user does: the first hot word, its first book, Read on the book's page;
	 * returns once the chapter shows and the prefetch it starts has ended.
	 */
	public static boolean openReader(MainActivity aActivity) {
		GridView words = (GridView) aActivity.findViewById(R.id.search_gv);
		waitFor(() -> words.getChildCount() > 0);
		tapItem(words, 0);
		ListView results = (ListView) aActivity.findViewById(R.id.result_list);
		// Waits until the first row also has a tag, not only until a row exists.
		waitFor(() -> results.isShown() && results.getChildCount() > 0 && results.getChildAt(0).getTag() != null);
		tapItem(results, 0);
		waitFor(() -> aActivity.findViewById(R.id.readbtn) != null && aActivity.findViewById(R.id.readbtn).isShown());
		aActivity.findViewById(R.id.readbtn).performClick();
		// The chapter text needs the clock to move; the prefetch is awaited after it.
		return waitForClock(() -> !shownText(aActivity).isEmpty()) && waitFor(() -> prefetchDone(aActivity));
	}

	/** Whether the reader's prefetch of the next chapters has ended, as the result tag of its panel says. */
	public static boolean prefetchDone(MainActivity aActivity) {
		TextView result = (TextView) aActivity.findViewById(R.id.content_prefetch_result);
		return result.getVisibility() == View.VISIBLE
				&& result.getText().toString().trim().equals(aActivity.getString(R.string.prefetch_done_tag));
	}

	/** The text of the chapter the reader shows, trimmed; "" while there is none. */
	public static String shownText(MainActivity aActivity) {
		PageFlipper flipper = (PageFlipper) aActivity.findViewById(R.id.content_flipper);
		List<Chapter> chapters = (flipper == null) ? null : flipper.getPageBufferContent();
		// The first buffered chapter is taken as the shown one.
		return (chapters == null || chapters.isEmpty()) ? "" : chapters.get(0).mContent.trim();
	}

	/**
	 * Runs the action with the process kept from ending (MainPage ends it at the app's exit) and
	 * returns the exit status that was asked for, or null when none was.
	 */
	public static Integer exitStatus(Runnable aAction) {
		final Integer[] status = {null};
		// Every permission is granted except exit, which is recorded and then refused by throwing.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission aPerm) {
			}

			@Override
			public void checkPermission(java.security.Permission aPerm, Object aContext) {
			}

			@Override
			public void checkExit(int aStatus) {
				status[0] = aStatus;
				throw new SecurityException("exit " + aStatus);
			}
		});
		// The SecurityException from checkExit ends the action and is swallowed; the manager is
		// removed in every case.
		try {
			aAction.run();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}
}
