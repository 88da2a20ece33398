/*
 * Checks CacheManager against the server a launched device talks to. Each case registers a novel,
 * asks for a slice of its catalog, and polls until a Status observer records a final answer. The
 * first case then fetches one chapter's text and reads it back from the cache without an observer.
 * The second case raises the novel's chapter count and fetches chapters beyond the old count.
 */
package com.gardevo.book.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardevo.book.Device;
import com.gardevo.book.framework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The reader's path to the stub server: a catalog slice, then a chapter's text, then its SD-card cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

	/**
	 * Keeps the last final status and payload reported to it; mStatus stays 0 until then, which is
	 * what each waitFor condition polls on.
	 */
	private static class Status implements CacheManager.CacheObserver {
		/**
		 * Volatile, so a write made on whichever thread calls onNewStatus is seen by the polling
		 * loop.
		 */
		volatile int mStatus;
		volatile Object mData;

		@Override
		public void onNewStatus(int nStatus, int nErrCode, Object aData, boolean bList) {
			// Request notices are skipped, so an early STATUS_REQUEST cannot end the wait before
			// the answer arrives.
			if (nStatus != STATUS_REQUEST) {
				mData = aData;
				mStatus = nStatus;
			}
		}
	}

	@Test
	public void catalogAndChapterTextComeFromTheServerAndAreCached() {
		MainActivity activity = Device.launch().get();
		CacheManager cache = CacheManager.getInstance(activity);
		Novel novel = new Novel();
		novel.mId = "1001";
		novel.mGroupId = "5001";
		novel.mName = "The Long Road";
		novel.mTotalChapterCount = 130;
		assertTrue(cache.addNovel(novel, null));

		final Status list = new Status();
		assertTrue(cache.requestList("1001", 100, 102, list));
		assertTrue(Device.waitFor(() -> list.mStatus != 0));
		assertEquals(CacheManager.CacheObserver.STATUS_RESPONSE, list.mStatus);
		List<Chapter> chapters = cache.getChapterList("1001", 100, 3);
		// Chapter ids are the novel id times 16384 plus the zero-based chapter index. Item 1 of a
		// list starting at 100 is index 101, chapter 102: 1001 * 16384 + 101 = 16400485.
		assertEquals(String.valueOf(1001 * 16384 + 101), chapters.get(1).mId);
		assertEquals("Chapter 102 Bells at Noon", chapters.get(1).mTitle);

		final Status text = new Status();
		cache.getChapterContent("1001", chapters.get(1).mId, true, true, text);
		assertTrue(Device.waitFor(() -> text.mStatus != 0));
		String content = ((ChapterContent) text.mData).mContent;
		assertTrue(content.startsWith("The Long Road - Chapter 102 Bells at Noon\n"));
		assertTrue(content.endsWith("End of chapter 102 of 130."));
		// The second read has no observer and asks without the first call's true flag, yet must
		// return the same text, so the first read left it in the cache.
		assertEquals(content, cache.getChapterContent("1001", chapters.get(1).mId, false, true, null).mContent);
	}

	@Test
	public void theCatalogOfChaptersPastTheOldCountIsKeptWhenTheNovelGrows() {
		MainActivity activity = Device.launch().get();
		CacheManager cache = CacheManager.getInstance(activity);
		Novel novel = new Novel();
		novel.mId = "1001";
		novel.mGroupId = "5001";
		novel.mTotalChapterCount = 100;
		assertTrue(cache.addNovel(novel, null));
		final Status first = new Status();
		assertTrue(cache.requestList("1001", 0, 2, first));
		assertTrue(Device.waitFor(() -> first.mStatus != 0));

		// the update check raised the count to the server's; the new chapters are not known yet
		novel.mTotalChapterCount = 130;
		// Chapter index 110 lies past the old count of 100, so it is not yet in the catalog.
		assertNull(cache.getChapter("1001", String.valueOf(1001 * 16384 + 110)));
		final Status more = new Status();
		assertTrue(cache.requestList("1001", 110, 112, more));
		assertTrue(Device.waitFor(() -> more.mStatus != 0));
		assertEquals(CacheManager.CacheObserver.STATUS_RESPONSE, more.mStatus);
		// The slice 110 to 112 comes back as exactly three entries.
		assertEquals(3, cache.getChapterList("1001", 110, 3).size());
	}
}
