/*
 * Opens the market tab and checks its banner carousel: four pages from the bundled list, one
 * opening a link and one opening a novel's detail page. It then delivers the sync broadcast so the
 * server's banner list and images are fetched. It checks that the fourth banner now shows the
 * downloaded image and opens a novel. tapBanner shares the launched activity through the field.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.notification.Scheduler;
import com.gardevo.book.views.PageIndicator;
import com.gardevo.book.views.ScrollPageLayout;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** J6: the market's banners from the bundled list and, after the sync alarm, from the server. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * Set by the test and read by tapBanner.
	 */
	private MainActivity a;

	@Test
	public void bannersOpenLinkAndNovelsAndSyncedListAddsServerBanner() {
		a = Device.launch().get();
		TabView mainTabs = (TabView) a.findViewById(R.id.main_options);
		Device.tapTab(mainTabs, 1);
		ScrollPageLayout banners = (ScrollPageLayout) a.findViewById(R.id.scroll_layout);
		// The page indicator must count the same four pages as the carousel.
		assertEquals(4, banners.getTotalPage());
		assertEquals(4, ((PageIndicator) a.findViewById(R.id.page_indicator)).getTotalItems());

		Intent view = tapBanner(3);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/apps", view.getDataString());
		// Banner 0 opens a novel inside the app rather than starting an outside activity.
		tapBanner(0);
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.novelname) != null));
		assertEquals("《The Long Road》", ((TextView) a.findViewById(R.id.novelname)).getText().toString());
		a.onBackPressed();
		Device.idle(200);

		// the sync alarm fires: the server's banner list brings the images of its banners
		new Scheduler().onReceive(a, new Intent(a, Scheduler.class).setAction("com.gardevo.novel.notification.sync"));
		// The banner image is saved under the app's files dir by banner id; a non-empty file means
		// the download finished.
		final File img = new File(a.getFilesDir(), ".HunterBook/NOVEL/1005_img");
		assertTrue(Device.waitFor(() -> img.length() > 0));
		assertTrue(Device.server().getRequests().contains("/banners/1005.png"));
		// Leaving the market tab and coming back before checking the carousel.
		Device.tapTab(mainTabs, 2);
		Device.tapTab(mainTabs, 1);
		assertEquals(4, banners.getTotalPage());
		Bitmap shown = ((BitmapDrawable) ((ImageView) banners.getChildAt(3)).getDrawable()).getBitmap();
		// The shown image must be the downloaded one, 100px high.
		assertEquals(100, shown.getHeight());
		// The page count is still four, but the fourth banner now opens a novel instead of the
		// bundled link.
		tapBanner(3);
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.novelname) != null));
		assertEquals("《Long Night Market》", ((TextView) a.findViewById(R.id.novelname)).getText().toString());
	}

	/** Swipes the carousel to the banner, lets a frame draw the settled scroll, and taps it. */
	private Intent tapBanner(int nIndex) {
		ScrollPageLayout banners = (ScrollPageLayout) a.findViewById(R.id.scroll_layout);
		banners.scrollToPage(nIndex);
		// One second on the main looper's clock lets the page scroll run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The draw pass is what the indicator check relies on to show the page reached.
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		assertEquals(nIndex, ((PageIndicator) a.findViewById(R.id.page_indicator)).getCurrentItem());
		banners.getChildAt(nIndex).performClick();
		Device.idle(100);
		return shadowOf(a.getApplication()).getNextStartedActivity();
	}
}
