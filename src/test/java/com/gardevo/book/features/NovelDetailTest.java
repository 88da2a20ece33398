/*
 * Walks the detail page opened from the fantasy category. The first case reads the header and
 * brief and waits for the cover. It pages the catalog to its second section and opens a chapter in
 * the reader, checking the chapter id stored and requested. The second case opens a related book
 * and reads it from its first chapter, then returns to the shelf. The helpers share the launched
 * activity through a field.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Chapter;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J7: a book's detail page with its header, brief, catalog, related books and Read button. */
@RunWith(RobolectricTestRunner.class)
public class NovelDetailTest {
	/**
	 * Set by openFantasyBook and read by text and the tests.
	 */
	private MainActivity a;

	@Test
	public void headerAndCatalogSectionsOpenTappedChapterInReader() {
		openFantasyBook(0);
		assertEquals("《The Long Road》", text(R.id.novelname));
		assertEquals("Jane Doe", text(R.id.author));
		assertEquals("Fantasy", text(R.id.type));
		assertEquals(a.getString(R.string.lastupdate), text(R.id.update_status));
		// The last update line joins the date with the update_num string formatted with 130.
		assertEquals("2024-05-01 " + a.getString(R.string.update_num, 130), text(R.id.lastupdate));
		assertTrue(text(R.id.readnum).contains("34567"));
		assertTrue(text(R.id.brief_info).contains("search of a lost city"));
		// the name over the cover hides once the server's cover is in
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.detail_cover_novel_name).getVisibility() != View.VISIBLE));
		// The cover is fetched from the server by novel id.
		assertTrue(Device.server().getRequests().contains("/covers/1001.png"));

		Device.tapTab((TabView) a.findViewById(R.id.detail_options), 1);
		final ListView catalog = (ListView) a.findViewById(R.id.catalog_list);
		// The first catalog section lists chapters 1 to 100.
		assertTrue(Device.waitFor(() -> catalog.getCount() == 100));
		assertEquals("Chapter 1 The Gate of Dust", ((Chapter) catalog.getItemAtPosition(0)).mTitle);
		a.findViewById(R.id.pick_section).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// Picker row 1 is the second section, chapters 101 to 130, so thirty entries.
		Device.tapItem((ListView) picker.findViewById(R.id.radio_list), 1);
		later(300);
		assertTrue(Device.waitFor(() -> catalog.getCount() == 30));
		assertEquals(a.getString(R.string.chapter_section, 101, 130), text(R.id.pick_section));

		// Position 4 in that section is chapter 105, index 104: 1001 * 16384 + 104 = 16400488.
		Device.tapItem(catalog, 4);
		later(1000);
		assertNotNull(a.findViewById(R.id.content_flipper));
		String cmd = String.valueOf(1001 * 16384 + 104);
		assertEquals(cmd, CacheManager.getInstance(a).getNovel("1001").mLastReadChapter);
		// The content request carries the same chapter id as its cmd.
		assertTrue(Device.server().getRequests().toString().contains("/content?cmd=" + cmd + "&"));
		a.onBackPressed();
		Device.idle(200);
		assertEquals("《The Long Road》", text(R.id.novelname));
		a.findViewById(R.id.top_back).performClick();
		Device.idle(200);
		// The back button returns to the category list, named as shown.
		assertEquals("玄幻", text(R.id.cate_name));
	}

	@Test
	public void relatedBookReloadsPageAndReadStartsAtFirstChapter() {
		openFantasyBook(0);
		Device.tapTab((TabView) a.findViewById(R.id.detail_options), 2);
		final ListView related = (ListView) a.findViewById(R.id.recommend_list);
		// The related list holds one book.
		assertTrue(Device.waitFor(() -> related.getCount() == 1));
		Device.tapItem(related, 0);
		assertEquals("《Iron Sky》", text(R.id.novelname));

		a.findViewById(R.id.readbtn).performClick();
		later(1000);
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.content_flipper) != null));
		// Read starts Iron Sky at index 0: 1002 * 16384 = 16416768.
		assertEquals(String.valueOf(1002 * 16384), CacheManager.getInstance(a).getNovel("1002").mLastReadChapter);
		a.onBackPressed();
		Device.idle(200);
		a.findViewById(R.id.detail_back_shelf).performClick();
		Device.idle(200);
		assertNull(a.findViewById(R.id.novelname));
		// Back to the shelf closes the detail page and leaves the main tabs at index 2.
		assertEquals(2, ((TabView) a.findViewById(R.id.main_options)).getCurIndex());
	}

	/** Market, category tab, "fantasy", then the book at the position of its list. */
	private void openFantasyBook(int nPos) {
		a = Device.launch().get();
		Device.tapTab((TabView) a.findViewById(R.id.main_options), 1);
		// Row 1 of the category list is the fantasy category.
		Device.tapItem((ListView) a.findViewById(R.id.list_view), 1);
		final ListView list = (ListView) a.findViewById(R.id.novel_list);
		// Waits until the list holds more entries than nPos + 1, so the row to tap exists.
		assertTrue(Device.waitFor(() -> list.getCount() > nPos + 1));
		Device.tapItem(list, nPos);
	}

	/** Lets the given time pass on the main looper's clock, for delayed page messages. */
	private static void later(long nMs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nMs));
		// After the clock moves, idling lets the work those messages started finish.
		Device.idle(200);
	}

	private String text(int nId) {
		return ((TextView) a.findViewById(nId)).getText().toString();
	}
}
