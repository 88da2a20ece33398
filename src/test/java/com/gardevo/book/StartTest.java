/*
 * Launches MainActivity as the launcher does and checks the main page. It expects three tabs and a
 * hot-word grid whose first item is "The Long Road". It also expects hotwords.txt in the files
 * directory to start with that word followed by '#'.
 */
package com.gardevo.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.TabView;
import com.gardevo.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsMainPageWithTabsAndHotWords() throws Exception {
		MainActivity activity = Device.launch().get();
		TabView tabs = (TabView) activity.findViewById(R.id.main_options);
		assertEquals(3, tabs.getCount());
		final GridView words = (GridView) activity.findViewById(R.id.search_gv);
		// The grid's adapter fills after launch, so the test polls for it; this fails if it is
		// still empty after ten seconds.
		assertTrue(Device.waitFor(() -> words.getAdapter() != null && words.getAdapter().getCount() > 0));
		assertEquals("The Long Road", words.getAdapter().getItem(0));
		String kept = FileUtil.readFileContent(new File(activity.getFilesDir(), "hotwords.txt"));
		assertTrue(kept.startsWith("The Long Road#"));
	}
}
