/*
 * Covers the reader end to end with real page rendering. A chapter of the "Glass Harbor" book is
 * fetched, its footer is redrawn on battery and clock broadcasts, and pages turn by taps, drags
 * and the volume key across chapters until a login hint. A finished one-chapter novel returns to
 * the shelf at its end. A read chapter is found byte-swapped in the SD-card cache and reopened
 * offline without content requests, and unmounting the card closes the reader. A last test drives
 * a detached PageFlipper by key presses alone.
 */
package com.gardevo.book.features;

import static com.gardevo.book.features.ReaderSteps.cmd;
import static com.gardevo.book.features.ReaderSteps.field;
import static com.gardevo.book.features.ReaderSteps.flipper;
import static com.gardevo.book.features.ReaderSteps.header;
import static com.gardevo.book.features.ReaderSteps.openFromDetail;
import static com.gardevo.book.features.ReaderSteps.tap;
import static com.gardevo.book.features.ReaderSteps.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.PageFlipper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J9: a chapter fetched, shown with its header and footer, paged into the next chapters and to the end, cached swapped on the SD card. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Lets 50 ms of queued work run, then renders v into a fresh bitmap of its own size.
	 */
	private static Bitmap draw(View v) {
		Device.idle(50);
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * Counts differing pixels over every column of rows aTop up to but not including aBottom; both
	 * bitmaps must cover those rows.
	 */
	private static int changed(Bitmap x, Bitmap y, int aTop, int aBottom) {
		int n = 0;
		for (int row = aTop; row < aBottom; row++) {
			for (int col = 0; col < x.getWidth(); col++) {
				n += x.getPixel(col, row) != y.getPixel(col, row) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void chapterIsFetchedAndPagedThroughNextChaptersToTheLoginHint() throws Exception {
		MainActivity a = openFromDetail("Glass Harbor", "1006");
		PageFlipper f = flipper(a);
		// cmd("1006", 0) is 1006 × 16384 = 16482304, so this looks for a content request for
		// chapter index 0.
		assertTrue(Device.server().getRequests().stream().anyMatch(r -> r.startsWith("/content?cmd=" + cmd("1006", 0) + "&")));
		assertEquals("Chapter 1 Ferry Lights 1/2", header(f));

		// the footer: a battery icon below the clock, both redrawn by the broadcasts the reader listens to
		int foot = f.getHeight() - f.getPaddingBottom();
		Bitmap full = draw(f);
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
		Bitmap low = draw(f);
		assertTrue(changed(full, low, foot, f.getHeight()) > 0);
		// Over a second must pass, or the redrawn clock would match the earlier rendering.
		Thread.sleep(1100); // the clock shows seconds
		a.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Bitmap later = draw(f);
		assertTrue(changed(low, later, foot - f.getPaddingBottom(), foot) > 0);

		// A tap 10 px from the left edge turns back; on the first page it raises the
		// the_very_first_page toast.
		tap(f, 10);
		assertEquals(a.getString(R.string.the_very_first_page), ReaderSteps.toast());
		tap(f, f.getWidth() - 10);
		assertEquals("Chapter 1 Ferry Lights 2/2", header(f));
		// A leftward drag over half the width, starting near the right edge, turns forward, here
		// across into chapter 2.
		ReaderSteps.drag(f, f.getWidth() - 20, -f.getWidth() / 2f);
		assertEquals("Chapter 2 Reflections 1/2", header(f));
		tap(f, 10);
		assertEquals("Chapter 1 Ferry Lights 2/2", header(f));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		ReaderSteps.frames(f);
		assertEquals("Chapter 2 Reflections 1/2", header(f));
		// Three forward turns: chapter 2 page 2, chapter 3 page 1, then chapter 3 page 2.
		for (int i = 0; i < 3; i++) {
			tap(f, f.getWidth() - 10);
		}
		assertEquals("Chapter 3 Low Tide 2/2", header(f));
		tap(f, f.getWidth() - 10);
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertTrue(Device.texts(hint.getWindow().getDecorView()).contains(a.getString(R.string.login_hint)));
	}

	@Test
	public void endOfFinishedNovelGoesBackToShelf() {
		// With the stub reporting one chapter, the end of chapter 1 is the end of the novel.
		Device.server().setChapterCount("1003", 1);
		final MainActivity a = openFromDetail("Northern Lights Inn", "1003");
		PageFlipper f = flipper(a);
		// Takes "n/m" after the last space. The loop then taps m − n + 1 times, one more than the
		// pages left, so the last tap goes past the end: from 1/3 the taps reach 2/3, 3/3 and then
		// beyond.
		String[] pages = header(f).replaceAll(".* ", "").split("/");
		for (int i = Integer.parseInt(pages[0]); i <= Integer.parseInt(pages[1]); i++) {
			tap(f, f.getWidth() - 10);
		}
		assertTrue(ReaderSteps.toast().contains(a.getString(R.string.novel_end_hint)));
		assertTrue(until(() -> a.findViewById(R.id.novel_shelf) != null && a.findViewById(R.id.novel_shelf).isShown()));
	}

	@Test
	public void chapterIsCachedSwappedOnSdCardReadBackOfflineAndSdCardRemovalLeavesTheReader() throws Exception {
		final MainActivity a = openFromDetail("Iron Sky", "1002");
		tap(flipper(a), flipper(a).getWidth() - 10);
		String shown = header(flipper(a));
		// The text held by the shown unit, compared below with the cached bytes.
		String text = (String) field(field(flipper(a), "mCurPagerUnit"), "mText");
		android.widget.GridView shelf = ReaderSteps.shelf(a);

		// chapter.data holds the shown text with each pair of bytes swapped, where chapter.index says
		File dir = new File(Environment.getExternalStorageDirectory(), ".hunterBook/1002");
		JSONObject entry = null;
		for (String line : Files.readAllLines(new File(dir, "chapter.index").toPath())) {
			// Matches the index line for book 1002 at index 0 (cmd 16416768). The loop does not
			// stop, so a later matching line replaces an earlier one.
			if (line.contains("\"" + cmd("1002", 0) + "\"")) {
				entry = new JSONObject(line);
			}
		}
		byte[] data = Files.readAllBytes(new File(dir, "chapter.data").toPath());
		byte[] stored = new byte[entry.getInt("mLength")];
		// The stored record is the mLength bytes starting at mOffset in chapter.data.
		System.arraycopy(data, entry.getInt("mOffset"), stored, 0, stored.length);
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		// Swaps bytes 0 and 1, 2 and 3, and so on; an odd last byte stays put, e.g. {a, b, c}
		// becomes {b, a, c}.
		for (int i = 0; i + 1 < plain.length; i += 2) {
			byte b = plain[i];
			plain[i] = plain[i + 1];
			plain[i + 1] = b;
		}
		assertArrayEquals(plain, stored);

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the reopen below must come from the SD-card cache and show the
		// same header as before.
		shadowOf(cm).setActiveNetworkInfo(null);
		int requests = Device.server().getRequests().size();
		Device.tapItem(shelf, 0);
		ReaderSteps.waitForChapter(a, cmd("1002", 0));
		assertEquals(shown, header(flipper(a)));
		assertTrue(Device.server().getRequests().subList(requests, Device.server().getRequests().size()).stream()
				.noneMatch(r -> r.startsWith("/content")));

		// The storage state and the broadcast change together; the reader must then close, leaving
		// no flipper, and toast no_sdcard_message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		assertTrue(until(() -> flipper(a) == null));
		assertEquals(a.getString(R.string.no_sdcard_message), ReaderSteps.toast());
	}

	/** PageFlipper on its own: no reader page turns its pages without animation, opens a buffered chapter at an offset or lays out a page too big for memory. */
	@Test
	public void unanimatedTurnsAskForTheNextChapterBufferedChapterOpensAtItsOffsetAndHugePagesDoNotCrash() {
		MainActivity a = Device.launch().get();
		StringBuilder text = new StringBuilder();
		// Eighty lines at text size 24 in a 320 × 400 view fill more than one page, which the
		// offset check after the first turn relies on.
		for (int i = 0; i < 80; i++) {
			text.append("Line ").append(i).append(" of a chapter read without page animation.\n");
		}
		PageFlipper f = new PageFlipper(a, null);
		f.layout(0, 0, 320, 400);
		f.setBookId("1");
		f.setTextSize(24f);
		f.setArticle(text.toString(), PageFlipper.FISRT_PAGE, "Chapter", "1");
		f.setFlipEffect(PageFlipper.EFFECT_NONE);
		f.setVolumnKeyFlip(true);
		// A one-element array lets the anonymous listener increment a count that the test reads.
		final int[] asked = {0};
		f.setRequestListener(new PageFlipper.OnFilpRequestListener() {
			@Override
			public void onRequestLoadNextUnit() {
				asked[0]++;
			}

			@Override
			public void onRequestLoadPrevUnit() {
			}
		});
		volumeDown(f);
		int second = f.getPagerOffset();
		// After one turn the offset is the start of page two, so it must be past 0.
		assertTrue(second > 0);

		// The chapter, still buffered, opened again at a position inside it.
		f.setArticle(text.toString(), PageFlipper.FISRT_PAGE, "Chapter", "1");
		// Reopening at FISRT_PAGE goes back to offset 0, while passing the saved offset restores
		// page two.
		assertEquals(0, f.getPagerOffset());
		f.setArticle(text.toString(), second, "Chapter", "1");
		assertEquals(second, f.getPagerOffset());

		// Turning past the last page asks for the next chapter.
		for (int i = 0; i < 40 && asked[0] == 0; i++) {
			volumeDown(f);
		}
		assertEquals(1, asked[0]);

		// A size whose page bitmaps memory cannot hold leaves the flipper without them.
		new PageFlipper(a, null).layout(0, 0, 100000, 100000);
	}

	/**
	 * Presses volume-down on the flipper itself and calls computeScroll directly, since this
	 * flipper is never attached to a window and nothing else would run it.
	 */
	private static void volumeDown(PageFlipper f) {
		f.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		f.computeScroll();
	}
}
