/*
 * Checks the market's "guess you like" tab. The first case shelves a book the way a reader does,
 * through hot search, detail page and Read, then returns to the main page. It opens the guess tab
 * and checks the request carries the shelf's group id and that a guessed book opens its detail
 * page. The second case, with an empty shelf, expects a footer message and no request at all.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketGuessTest {
	@Test
	public void guessIsAskedWithShelfGroupIdsAndOpensDetail() {
		final MainActivity a = Device.launch().get();
		// The Long Road goes on the shelf as a reader puts it there: search, detail page, Read.
		final GridView hot = (GridView) a.findViewById(R.id.search_gv);
		// The hot search grid fills from the server; its first item leads to search results.
		assertTrue(Device.waitFor(() -> hot.getAdapter().getCount() > 0));
		Device.tapItem(hot, 0);
		final ListView results = (ListView) a.findViewById(R.id.result_list);
		assertTrue(Device.waitFor(() -> results.getCount() > 0));
		Device.tapItem(results, 0);
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.readbtn) != null));
		a.findViewById(R.id.readbtn).performClick();
		// The reader opens after the "start reading" prompt has shown for a second of the device's clock.
		assertTrue(Device.waitForClock(() -> a.findViewById(R.id.content_flipper) != null));
		a.onBackPressed();
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.detail_back_shelf) != null));
		a.findViewById(R.id.detail_back_shelf).performClick();
		// The main page is back when its tab bar is found again.
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.main_options) != null));

		final ListView list = openGuess(a);
		assertTrue(Device.waitFor(() -> list.getCount() > 1));
		List<String> asked = guesses();
		// The latest guess request lists the shelved novel's group id 5001, comma-ended, with
		// aid=index.
		assertTrue(asked.get(asked.size() - 1).startsWith("/guess?ids=5001,&aid=index"));
		assertTrue(Device.texts(list).contains("《Iron Sky》"));
		Device.tapItem(list, 1);
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.readbtn) != null));
		assertTrue(Device.texts(a.getWindow().getDecorView()).contains("《Iron Sky》"));
	}

	@Test
	public void emptyShelfShowsNoGuessFooter() {
		MainActivity a = Device.launch().get();
		// Counts the guess requests before opening, so any sent afterwards can be noticed.
		int sent = guesses().size();
		ListView list = openGuess(a);
		Device.idle(300);
		// The empty case shows one footer holding the no-guess message.
		assertEquals(1, list.getFooterViewsCount());
		assertTrue(Device.texts(list).contains(a.getString(R.string.no_guess_message)));
		// An empty shelf must not send a guess request.
		assertEquals(sent, guesses().size());
	}

	/** The market tab, then its "guess you like" tab. */
	private static ListView openGuess(MainActivity aActivity) {
		Device.tapTab((TabView) aActivity.findViewById(R.id.main_options), 1);
		Device.tapTab((TabView) aActivity.findViewById(R.id.market_options), 0);
		return (ListView) aActivity.findViewById(R.id.list_view);
	}

	private static List<String> guesses() {
		List<String> list = new ArrayList<String>();
		// Copies the log before scanning it, so requests added during the loop do not disturb it.
		for (String r : new ArrayList<String>(Device.server().getRequests())) {
			if (r.startsWith("/guess?")) {
				list.add(r);
			}
		}
		return list;
	}
}
