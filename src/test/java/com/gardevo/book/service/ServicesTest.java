package com.gardevo.book.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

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
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void firstPageStartsClearingTheTextOfNovelsNotReadForSevenDays() {
		Application app = RuntimeEnvironment.getApplication();
		Device.prepare();
		final File stale = cachedText(app, "1001", System.currentTimeMillis() - 8 * DAY);
		File recent = cachedText(app, "1002", System.currentTimeMillis() - 6 * DAY);
		Device.launch();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ClearExpiredDataService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(ClearExpiredDataService.class, started).create().startCommand(0, 1);
		assertTrue(Device.waitFor(() -> !stale.exists()));
		assertTrue(recent.exists());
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
		c.mId = String.valueOf(Long.parseLong(aMd) * 16384);
		c.mContent = "The first chapter.";
		cache.saveChapterContent(n, Collections.singletonList(c));
		File data = new File(Environment.getExternalStorageDirectory(), ".hunterBook/" + aMd + "/chapter.data");
		assertTrue(data.length() > 0);
		return data;
	}
}
