package com.gardevo.book.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.gardevo.book.Device;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Chapter;
import com.gardevo.book.cache.Novel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * 86,400,000 ms. The 1000L makes the product, and multiples such as 8 * DAY, long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void firstPageStartsClearingTheTextOfNovelsNotReadForSevenDays() {
		Application app = RuntimeEnvironment.getApplication();
		Device.prepare();
		// Eight and six days bracket the seven-day limit, so only the first file is cleared.
		final File stale = cachedText(app, "1001", System.currentTimeMillis() - 8 * DAY);
		File recent = cachedText(app, "1002", System.currentTimeMillis() - 6 * DAY);
		Device.launch();
		// Robolectric records a started service without running it, so the test builds and starts
		// it with the same intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ClearExpiredDataService.class.getName(), started.getComponent().getClassName());
		// Flags 0, start id 1.
		Robolectric.buildService(ClearExpiredDataService.class, started).create().startCommand(0, 1);
		assertTrue(Device.waitFor(() -> !stale.exists()));
		assertTrue(recent.exists());
	}

	@Test
	public void theClearedTextOfOldChaptersIsNotReadFromTextStoredLater() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.launch();
		final CacheManager cache = CacheManager.getInstance(app);
		Novel n = new Novel();
		n.mId = "1001";
		// The server's text for a chapter ends with its number and this total, as checked below.
		n.mTotalChapterCount = 130;
		n.mLastReadTime = System.currentTimeMillis() - 8 * DAY;
		cache.addNovel(n, null);
		Chapter first = new Chapter();
		// Int arithmetic is exact here: 1001 * 16384 = 16400384. Ids of 131072 and up would
		// overflow int and need the long form used in cachedText.
		first.mId = String.valueOf(1001 * 16384);
		first.mContent = "The first chapter.";
		first.mSourceUrl = "http://demo-source.test/1001/1.html";
		final Chapter second = new Chapter();
		second.mId = String.valueOf(1001 * 16384 + 1);
		second.mContent = "The second chapter.";
		second.mSourceUrl = "http://demo-source.test/1001/2.html";
		cache.saveChapterContent(n, Arrays.asList(first, second));
		Robolectric.buildService(ClearExpiredDataService.class, new Intent(app, ClearExpiredDataService.class))
				.create().startCommand(0, 1);
		// Both chapters' text shares one chapter.data file per novel, and clearing deletes the
		// whole file.
		File data = new File(Environment.getExternalStorageDirectory(), ".hunterBook/1001/chapter.data");
		assertTrue(Device.waitFor(() -> !data.exists()));

		// read again a week later: the second chapter's text comes from the server and is stored
		final int[] status = {0};
		// Nothing is stored now, so this returns null and the observer is told when the server
		// answers.
		assertNull(cache.getChapterContent("1001", second.mId, true, true, (s, e, d, l) -> status[0] = s));
		assertTrue(Device.waitFor(() -> status[0] == CacheManager.CacheObserver.STATUS_RESPONSE));
		// The text just stored is now read without an observer.
		assertTrue(cache.getChapterContent("1001", second.mId, false, true, null).mContent
				.endsWith("End of chapter 2 of 130."));
		// Only the second chapter was stored after clearing. The first must not be read from that
		// file, so it still gives null.
		assertNull(cache.getChapterContent("1001", first.mId, false, true, (s, e, d, l) -> { }));
	}

	@Test
	public void aDeleteAllBeforeSignUpEmptiesTheShelfAndTheServiceRuns() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.prepare();
		cachedText(app, "1001", System.currentTimeMillis());
		NovelService service = Robolectric.buildService(NovelService.class).create().get();
		Message request = Message.obtain(null, ServConfig.HI_EVENT_REQUEST);
		request.obj = DataUnit.getUnit(ServConfig.HI_OPCODE_DEL_NOVELS, true);
		// The request goes through the messenger from onBind, as a bound client would send it.
		new Messenger(service.onBind(new Intent(app, NovelService.class))).send(request);
		// Idling the main looper runs the message handler before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, CacheManager.getInstance(app).getNovelCount());
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".hunterBook/1001/chapter.data").exists());
	}

	/** A shelf novel last read at the given time, with the text of its first chapter stored. */
	private static File cachedText(Application aApp, String aMd, long aReadTime) {
		CacheManager cache = CacheManager.getInstance(aApp);
		Novel n = new Novel();
		n.mId = aMd;
		n.mTotalChapterCount = 5;
		n.mLastReadTime = aReadTime;
		cache.addNovel(n, null);
		Chapter c = new Chapter();
		// The id is parsed as long so the product cannot overflow int.
		c.mId = String.valueOf(Long.parseLong(aMd) * 16384);
		c.mContent = "The first chapter.";
		cache.saveChapterContent(n, Collections.singletonList(c));
		File data = new File(Environment.getExternalStorageDirectory(), ".hunterBook/" + aMd + "/chapter.data");
		// The file must hold text before a test relies on its deletion or survival.
		assertTrue(data.length() > 0);
		return data;
	}
}
