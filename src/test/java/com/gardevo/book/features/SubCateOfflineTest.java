/*
 * Robolectric test of the billboard page when the server cannot be reached. The stub server is
 * stopped after the market tab is shown, so the billboard opened next gets no answer. The page
 * opens, toasts the network error, and then closes by itself, back to the market.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J5 error path, in its own JVM since it stops the server: no book loaded, the page goes back. */
@RunWith(RobolectricTestRunner.class)
public class SubCateOfflineTest {
	@Test
	public void unreachableServerShowsNetworkErrorAndGoesBack() {
		MainActivity a = Device.launch().get();
		Device.tapTab((TabView) a.findViewById(R.id.main_options), 1);
		Device.server().stop();
		Device.tapItem((ListView) a.findViewById(R.id.list_view), 1);
		// The billboard page is built before its request fails.
		assertNotNull(a.findViewById(R.id.cate_name));
		assertTrue(Device.waitFor(() -> ShadowToast.getLatestToast() != null));
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(a.getString(R.string.network_error),
				((TextView) toast.findViewById(R.id.msg_dialog_text)).getText().toString());
		// Advancing the main looper one second lets the delayed return to the market run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Device.idle(100);
		assertNull(a.findViewById(R.id.cate_name));
		// Only the market's options exist again, so the app went back rather than staying on an
		// empty page.
		assertNotNull(a.findViewById(R.id.market_options));
	}
}
