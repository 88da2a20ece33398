/*
 * Robolectric tests of a market billboard's paged book list. The first test scrolls the hottest
 * list to its end until all 7 books of 4 pages are in, then opens a detail page, comes back, and
 * returns to the shelf. The second test delays the server's /category answers. It checks that a
 * page still on its way for a list already left is not added to the next list opened, and that
 * that list then pages from its own page 2.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: a billboard of the market opens its paged list, a book's detail and the shelf. */
@RunWith(RobolectricTestRunner.class)
public class SubCateTest {
	@Test
	public void billboardListPagesOnScrollOpensDetailAndBacksToShelf() {
		final MainActivity a = Device.launch().get();
		TabView mainTabs = (TabView) a.findViewById(R.id.main_options);
		Device.tapTab(mainTabs, 1);
		Device.tapTab((TabView) a.findViewById(R.id.market_options), 2);
		Device.tapItem((ListView) a.findViewById(R.id.list_view), 1);
		// Index 1 of the billboard list opens the hottest list, shown by its title.
		assertEquals("最热榜", ((TextView) a.findViewById(R.id.cate_name)).getText().toString());

		// 7 books by readers, 2 a page: each scroll to the end asks the next page, up to totalPage
		final ListView list = (ListView) a.findViewById(R.id.novel_list);
		// n takes 2, 4, 6 and 8, so the expected book counts are 2, 4, 6 and 7. After each count
		// arrives, the last row is selected and an idle scroll state is reported, which asks for
		// the next page. Pages are numbered from 1 here and hold 2, 2, 2 and 1 books.
		for (int n = 2; n <= 8; n += 2) {
			final int books = Math.min(n, 7);
			assertTrue(Device.waitFor(() -> list.getCount() - list.getFooterViewsCount() == books));
			list.setSelection(list.getCount() - 1);
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		Device.idle(200);
		// With the last page in, the loading footer is removed.
		assertEquals(0, list.getFooterViewsCount());
		String requests = Device.server().getRequests().toString();
		assertTrue(requests.contains("/category?channel=hot&pageNo=4&"));
		// The scroll after the seventh book sends no request for page 5.
		assertTrue(!requests.contains("pageNo=5"));
		assertEquals("The Long Road", ((Novel) list.getItemAtPosition(0)).mName);

		// Position 6 is the seventh book.
		Device.tapItem(list, 6);
		TextView name = (TextView) a.findViewById(R.id.novelname);
		assertNotNull(name);
		assertEquals("《Glass Harbor》", name.getText().toString());
		a.onBackPressed();
		Device.idle(200);
		// Coming back keeps all 7 rows, and there is no footer.
		assertEquals(7, list.getCount());
		a.findViewById(R.id.back_shelf).performClick();
		Device.idle(200);
		// back_shelf switches the main tabs to index 2, the shelf.
		assertEquals(2, ((TabView) a.findViewById(R.id.main_options)).getCurIndex());
		assertNotNull(a.findViewById(R.id.novel_shelf));
	}

	@Test
	public void aPageStillAskedForTheLeftListDoesNotLandInTheNextOne() {
		final MainActivity a = Device.launch().get();
		Device.tapTab((TabView) a.findViewById(R.id.main_options), 1);
		Device.tapTab((TabView) a.findViewById(R.id.market_options), 2);
		// Each /category answer is held for 1000 ms. The finally block removes the delay even if a
		// step fails, so later requests in this test answer at once.
		Device.server().setDelay("/category", 1000);
		try {
			// the hottest list is left before its first page comes, and the newest one opened
			Device.tapItem((ListView) a.findViewById(R.id.list_view), 1);
			a.onBackPressed();
			Device.idle(100);
			Device.tapItem((ListView) a.findViewById(R.id.list_view), 2);
			// 2500 ms is long enough for both delayed answers, the one for the left list and the
			// one for the newest list, to arrive.
			Device.idle(2500);
		} finally {
			Device.server().setDelay("/category", 0);
		}
		assertEquals("最新榜", ((TextView) a.findViewById(R.id.cate_name)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.novel_list);
		// Only the newest list's own first page is present: 2 books, not 4.
		assertEquals(2, list.getCount() - list.getFooterViewsCount());
		list.setSelection(list.getCount() - 1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(Device.waitFor(() -> list.getCount() - list.getFooterViewsCount() == 4));
		assertTrue(Device.server().getRequests().toString().contains("/category?channel=new&pageNo=2&"));
	}
}
