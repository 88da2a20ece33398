package com.gardevo.book.features.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaStateTest {
	@Test
	public void cardMountReloadsTheShownShelfAndRemovalTakesTheReaderBack() {
		final MainActivity a = Device.launch().get();
		Device.tapTab((TabView) a.findViewById(R.id.main_options), 2);
		final GridView shelf = (GridView) a.findViewById(R.id.novel_shelf);
		// a novel enters the store while the shelf is shown; only a reload shows it
		Novel n = new Novel();
		n.mId = "1003";
		n.mName = "Northern Lights Inn";
		n.mTotalChapterCount = 12;
		// Chapter ids are the novel id times 16384 plus the zero-based chapter index. Here 1003 *
		// 16384 + 1 = 16433153, the second chapter, as the title says.
		n.mLastReadChapter = String.valueOf(1003L * 16384 + 1);
		n.mLastReadChapterTitle = "Chapter 2 The Guest";
		CacheManager.getInstance(a).addNovel(n, null);
		Device.idle(200);
		// The adapter still holds what it loaded when the tab opened, so the novel just stored is
		// not counted yet.
		assertEquals(0, shelf.getAdapter().getCount());

		media(a, Intent.ACTION_MEDIA_MOUNTED, Environment.MEDIA_MOUNTED);
		assertTrue(Device.waitFor(() -> shelf.getAdapter().getCount() == 1));
		assertTrue(AppUtils.getInstance().isMediaReady());

		Device.tapItem(shelf, 0);
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.content_flipper) != null));
		media(a, Intent.ACTION_MEDIA_REMOVED, Environment.MEDIA_REMOVED);
		// Removal must close the reader, show the shelf again and show the no-card toast. All
		// three are awaited together.
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.content_flipper) == null && shelf.isShown()
				&& ShadowToast.getLatestToast() != null));
		assertFalse(AppUtils.getInstance().isMediaReady());
		assertEquals(a.getString(R.string.no_sdcard_message), Device.texts(ShadowToast.getLatestToast().getView()).get(0));
	}

	/** The card changes state and the system announces it, with the card's file: URI. */
	private static void media(MainActivity a, String aAction, String aState) {
		// The state is set before the broadcast, so whatever handles the broadcast and reads the
		// state sees the new one.
		ShadowEnvironment.setExternalStorageState(aState);
		a.sendBroadcast(new Intent(aAction, Uri.fromFile(Environment.getExternalStorageDirectory())));
	}
}
