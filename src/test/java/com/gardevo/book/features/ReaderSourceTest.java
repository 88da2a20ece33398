/*
 * Switches the reader of book 1001 from its own host to the stub's mirror source and refreshes
 * while on the mirror. It then opens the chapter's source page through a view intent. Each step is
 * checked against the shown text and against requests logged after a size taken just before that
 * step.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J12: the reader's sources; the stub's second source is the mirror on host "localhost". */
@RunWith(RobolectricTestRunner.class)
public class ReaderSourceTest {

	private static void menu(MainActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	}

	private static boolean mirrorRequestedAfter(int aFrom) {
		List<String> r = Device.server().getRequests();
		// cmd 16400384 is 1001 × 16384 + 0, the value ReaderSteps.cmd gives for book 1001 at index
		// 0; the url parameter is the URL-encoded mirror address.
		return r.subList(aFrom, r.size()).toString().contains("/content?cmd=16400384&url=http%3A%2F%2Flocalhost%2Fmirror%2F1001%2F1.html");
	}

	@Test
	public void switchToMirrorRefreshItAndOpenTheSourcePage() {
		MainActivity a = Device.launch().get();
		assertTrue(Device.openReader(a));
		menu(a);
		a.findViewById(R.id.content_option_source).performClick();
		ListView list = (ListView) a.findViewById(R.id.content_source_listview);
		// The reply names the chapter's own host again and the mirror: the own host is listed once.
		assertEquals(2, list.getCount());
		// Builds row 1 through the adapter, which does not depend on the list having laid that row
		// out.
		TextView mirror = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.source_name);
		assertEquals("来源：localhost", mirror.getText().toString());

		int before = Device.server().getRequests().size();
		Device.tapItem(list, 1);
		assertTrue(Device.waitFor(() -> Device.shownText(a).startsWith("(copy from localhost)")));
		assertTrue(mirrorRequestedAfter(before));

		before = Device.server().getRequests().size();
		menu(a);
		a.findViewById(R.id.content_option_refresh).performClick();
		// A copy is needed because before is reassigned, and a lambda may only capture an
		// effectively final local.
		int from = before;
		assertTrue(Device.waitFor(() -> mirrorRequestedAfter(from) && Device.shownText(a).startsWith("(copy from")));

		menu(a);
		TextView line = (TextView) a.findViewById(R.id.content_source_textview);
		assertEquals("来自：localhost", line.getText().toString());
		line.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_source_browser_yes).performClick();
		Intent view = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Even while the text comes from the mirror, the view intent points at the chapter's
		// /source/ URL.
		assertTrue(view.getDataString().endsWith("/source/1001/1.html"));
	}
}
