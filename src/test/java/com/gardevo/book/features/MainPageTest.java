package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.features.utils.Preference;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.MainMarketView;
import com.gardevo.book.views.MainSearchView;
import com.gardevo.book.views.MainShelfView;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.NovelServer;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	@Test
	public void tabsSwitchViewsSidGoesOutBackHidesAndSettingOpens() {
		final MainActivity a = Device.launch().get();
		NovelServer server = Device.server();
		TabView tabs = (TabView) a.findViewById(R.id.main_options);
		ViewGroup part = (ViewGroup) a.findViewById(R.id.mainpart_layout);
		Class<?>[] views = {MainMarketView.class, MainShelfView.class, MainSearchView.class};
		for (int i = 0; i < views.length; i++) {
			Device.tapTab(tabs, (i + 1) % 3);
			assertEquals(1, part.getChildCount());
			assertEquals(views[i], part.getChildAt(0).getClass());
		}

		// The session id asked for at start goes out on the requests made after its answer.
		assertTrue(Device.waitFor(() -> !Preference.getInstance().getSID().isEmpty()));
		String sid = Preference.getInstance().getSID();
		assertTrue(server.getRequests().get(0).startsWith("/touchsid?"));
		((EditText) a.findViewById(R.id.search_input)).setText("Iron");
		assertTrue(Device.waitFor(() -> smartboxRequests(server).size() > 0));
		assertTrue(smartboxRequests(server).get(0).contains("sid=" + sid));

		// Back first closes the suggestions, then hides the app without finishing it.
		final MainSearchView search = (MainSearchView) part.getChildAt(0);
		assertTrue(Device.waitFor(() -> search.mSmartboxListView.isShown()));
		a.onBackPressed();
		assertFalse(search.mSmartboxListView.isShown());
		assertFalse(shadowOf(a).isTaskMovedToBack());
		a.onBackPressed();
		assertTrue(shadowOf(a).isTaskMovedToBack());
		assertFalse(a.isFinishing());

		a.findViewById(R.id.top_setting).performClick();
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.setting_back) != null));
		assertNull(a.findViewById(R.id.main_options));
	}

	private static List<String> smartboxRequests(NovelServer aServer) {
		List<String> list = new ArrayList<String>();
		for (String r : new ArrayList<String>(aServer.getRequests())) {
			if (r.startsWith("/smartbox?")) {
				list.add(r);
			}
		}
		return list;
	}
}
