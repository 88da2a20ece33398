/*
 * Runs two tests of NovelBridge against a launched MainActivity. The first stores one novel and
 * binds NovelService by hand. It then deletes all novels through the bridge and expects a single
 * reply and an empty shelf. The second gets the bridge without sending any request, finalizes the
 * UI storage, and expects no service connection to have been unbound.
 */
package com.gardevo.book.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.gardevo.book.Device;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.framework.UiStorage;
import com.gardevo.book.service.DataUnit;
import com.gardevo.book.service.NovelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NovelBridgeTest {
	@Test
	public void bridgeBindsTheServiceByItsActionAndDeletingAllEmptiesTheShelf() {
		MainActivity a = Device.launch().get();
		Novel n = new Novel();
		n.mId = "1001";
		n.mTotalChapterCount = 130;
		// Gives the shelf one novel so that deleting all has something to remove.
		CacheManager.getInstance(a).addNovel(n, null);
		assertEquals(1, CacheManager.getInstance(a).getNovelCount());

		// Android binds the action to the declared service: here the test hands over its binder
		Intent bind = new Intent("com.gardevo.book.service.NovelService").setPackage(a.getPackageName());
		NovelService service = Robolectric.buildService(NovelService.class, bind).create().get();
		// Registers the service's binder for this intent, so a bindService with the same intent
		// connects to the created service.
		shadowOf(a.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(a, NovelService.class), service.onBind(bind));

		final List<String> replies = new ArrayList<String>();
		NovelBridge bridge = NovelBridge.getInstance();
		// Records each reply as the code followed by the unit's op code.
		bridge.setObserver((code, unit) -> replies.add(code + ":" + unit.mOpCode));
		assertTrue(bridge.delAllNovels());
		assertTrue(Device.waitFor(() -> replies.size() > 0));
		// Exactly one reply is expected, with code 0 and op code 2.
		assertEquals("[0:2]", replies.toString());
		assertEquals(0, CacheManager.getInstance(a).getNovelCount());
	}

	@Test
	public void theAppEndingBeforeAnyRequestUnbindsNothing() {
		MainActivity a = Device.launch().get();
		NovelBridge.getInstance();
		// Finalizing here follows only getInstance, with no request made through the bridge.
		UiStorage.finalizeAll();
		assertTrue(shadowOf(a.getApplication()).getUnboundServiceConnections().isEmpty());
	}
}
