/*
 * Exercises the main page. The first case covers tab switching, the session id sent with later
 * requests, and how back works. The next two cover touches on TabView that end outside a tab, tabs
 * added after layout, and compact tabs hit-tested and titled where they are drawn. touch sends one
 * event at the bar's middle height and lets the main thread idle.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.features.utils.Preference;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.MainMarketView;
import com.gardevo.book.views.MainSearchView;
import com.gardevo.book.views.MainShelfView;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.NovelServer;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	@Test
	public void tabsSwitchViewsSidGoesOutBackHidesAndSettingOpens() {
		final MainActivity a = Device.launch().get();
		NovelServer server = Device.server();
		TabView tabs = (TabView) a.findViewById(R.id.main_options);
		ViewGroup part = (ViewGroup) a.findViewById(R.id.mainpart_layout);
		// Tab taps go 1, 2, 0 through (i + 1) % 3, so tab 1 is the market, tab 2 the shelf, and
		// tab 0 search.
		Class<?>[] views = {MainMarketView.class, MainShelfView.class, MainSearchView.class};
		for (int i = 0; i < views.length; i++) {
			Device.tapTab(tabs, (i + 1) % 3);
			// Each switch replaces the single child instead of stacking views.
			assertEquals(1, part.getChildCount());
			assertEquals(views[i], part.getChildAt(0).getClass());
		}

		// The session id asked for at start goes out on the requests made after its answer.
		assertTrue(Device.waitFor(() -> !Preference.getInstance().getSID().isEmpty()));
		String sid = Preference.getInstance().getSID();
		// The touchsid call is the first request the server logs.
		assertTrue(server.getRequests().get(0).startsWith("/touchsid?"));
		((EditText) a.findViewById(R.id.search_input)).setText("Iron");
		// Typing in the search field sends smartbox suggestion requests.
		assertTrue(Device.waitFor(() -> smartboxRequests(server).size() > 0));
		assertTrue(smartboxRequests(server).get(0).contains("sid=" + sid));

		// Back first closes the suggestions, then hides the app without finishing it.
		final MainSearchView search = (MainSearchView) part.getChildAt(0);
		assertTrue(Device.waitFor(() -> search.mSmartboxListView.isShown()));
		a.onBackPressed();
		// The first back only hides the suggestions.
		assertFalse(search.mSmartboxListView.isShown());
		assertFalse(shadowOf(a).isTaskMovedToBack());
		a.onBackPressed();
		assertTrue(shadowOf(a).isTaskMovedToBack());
		// The second back moves the task to the back; the activity stays alive.
		assertFalse(a.isFinishing());

		a.findViewById(R.id.top_setting).performClick();
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.setting_back) != null));
		// Settings replaces the whole main page, tab bar included.
		assertNull(a.findViewById(R.id.main_options));
	}

	private static List<String> smartboxRequests(NovelServer aServer) {
		List<String> list = new ArrayList<String>();
		// Iterates over a copy, so requests logged during the loop do not disturb it.
		for (String r : new ArrayList<String>(aServer.getRequests())) {
			if (r.startsWith("/smartbox?")) {
				list.add(r);
			}
		}
		return list;
	}

	@Test
	public void tabPressEndedElsewhereKeepsTheTabShown() {
		final MainActivity a = Device.launch().get();
		TabView tabs = (TabView) a.findViewById(R.id.main_options);
		ViewGroup part = (ViewGroup) a.findViewById(R.id.mainpart_layout);
		Device.tapTab(tabs, 1);
		// Float width of one of the three cells, used to aim touches.
		float cell = tabs.getWidth() / 3f;

		// A parent taking the gesture over the pressed tab, and a lift outside the view, switch nothing.
		touch(tabs, MotionEvent.ACTION_DOWN, cell * 2.5f);
		touch(tabs, MotionEvent.ACTION_CANCEL, cell * 2.5f);
		assertEquals(MainMarketView.class, part.getChildAt(0).getClass());
		assertEquals(1, tabs.getCurIndex());
		touch(tabs, MotionEvent.ACTION_DOWN, cell * 2.5f);
		// A lift 5px past the right edge must not pick the pressed tab.
		touch(tabs, MotionEvent.ACTION_UP, tabs.getWidth() + 5);
		assertEquals(MainMarketView.class, part.getChildAt(0).getClass());
		assertEquals(1, tabs.getCurIndex());

		// The last pixels of a width that three tabs do not divide belong to no tab.
		assertTrue(tabs.getWidth() % 3 != 0);
		touch(tabs, MotionEvent.ACTION_DOWN, cell * 0.5f);
		// With a 320px bar, three whole 106px tabs cover 318px, so a lift at 319 hits no tab and
		// nothing switches.
		touch(tabs, MotionEvent.ACTION_UP, tabs.getWidth() - 1);
		assertEquals(MainMarketView.class, part.getChildAt(0).getClass());
		assertEquals(1, tabs.getCurIndex());

		// A tab added after layout takes its share of the width.
		Device.tapTab(tabs, 0);
		// The tab is added while the market tab (index 0 tapped) is shown.
		tabs.appendTab("+");
		Device.idle(100);
		// With four tabs the bar splits into quarters; index 2 must still open the shelf.
		Device.tapTab(tabs, 2);
		assertEquals(MainShelfView.class, part.getChildAt(0).getClass());
	}

	@Test
	public void compactTabsAreTappedAndTitledWhereDrawn() {
		final MainActivity a = Device.launch().get();
		Device.tapTab((TabView) a.findViewById(R.id.main_options), 1);
		TabView market = (TabView) a.findViewById(R.id.market_options);
		assertTrue(Device.waitFor(() -> market.getWidth() > 0));
		// Three 100px icons centred: the drawn third tab starts 200px past the margin.
		int x = (market.getWidth() - 300) / 2 + 201;
		assertEquals(1, x / (market.getWidth() / 3));
		touch(market, MotionEvent.ACTION_DOWN, x);
		touch(market, MotionEvent.ACTION_UP, x);
		assertEquals(2, market.getCurIndex());

		// Text tabs in compact mode, framed by images narrower than their cells: titles centred on the cells.
		TabView tabs = new TabView(a);
		// The arguments set the background and halo images for the cells, as given.
		tabs.setImages(R.drawable.market_tab_bg, R.drawable.tab_bg_halo, R.drawable.tab_bg_halo, 0);
		tabs.setCompactible(true);
		tabs.appendTab("A");
		tabs.appendTab("B");
		tabs.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		tabs.layout(0, 0, 300, tabs.getMeasuredHeight());
		final List<Float> xs = new ArrayList<Float>();
		// This canvas records the x of each drawText call instead of drawing.
		tabs.draw(new Canvas(Bitmap.createBitmap(300, tabs.getMeasuredHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String aText, float aX, float aY, Paint aPaint) {
				xs.add(aX);
			}
		});
		// Two cells in 300px are 150 each; their centres are at 75 and 225.
		assertEquals(Arrays.asList(75f, 225f), xs);
	}

	private static void touch(TabView aTabs, int aAction, float aX) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, aAction, aX, aTabs.getHeight() / 2f, 0);
		aTabs.dispatchTouchEvent(e);
		e.recycle();
		// Lets any switch posted by the touch run before the caller checks.
		Device.idle(100);
	}
}
