/*
 * Checks that font size, brightness and reading mode change the reader at once for the book found
 * under the "Paper Moons" hot word. They must also be written to the NOVEL_PREF preferences and
 * come back when the book is reopened from the shelf. With system automatic brightness, the
 * brightness option must show a toast instead of its panel. Native graphics mode gives real text
 * measurement, which the page-count comparisons rely on.
 */
package com.gardevo.book.features;

import static com.gardevo.book.features.ReaderSteps.cmd;
import static com.gardevo.book.features.ReaderSteps.flipper;
import static com.gardevo.book.features.ReaderSteps.header;
import static com.gardevo.book.features.ReaderSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.PageFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J10: font size, brightness and day/night/light mode apply at once, are kept in Preference and hold on reopening. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ReaderDisplayTest {

	/**
	 * Keeps what follows the last slash of "title n/m", e.g. "Chapter 1 Ferry Lights 1/2" gives 2.
	 */
	private static int pages(PageFlipper f) {
		return Integer.parseInt(header(f).replaceAll(".*/", ""));
	}

	private static float brightness(MainActivity a) {
		return a.getWindow().getAttributes().screenBrightness;
	}

	@Test
	public void fontBrightnessAndModeApplyAtOnceAndHoldWhenTheReaderReopens() {
		MainActivity a = ReaderSteps.openFromDetail("Paper Moons", "1004");
		PageFlipper f = flipper(a);
		Resources r = a.getResources();
		assertEquals(r.getDimension(R.dimen.font_size_normal), f.getTextSize(), 0);
		int normal = pages(f);

		// A tap at the middle of the page opens the options bar rather than turning a page.
		tap(f, f.getWidth() / 2f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_options).getVisibility());
		a.findViewById(R.id.content_option_font).performClick();
		a.findViewById(R.id.content_font_small).performClick();
		assertEquals(r.getDimension(R.dimen.font_size_small), f.getTextSize(), 0);
		int small = pages(f);
		// Smaller text fits more on each page, so the chapter needs fewer pages.
		assertTrue(small < normal);
		a.findViewById(R.id.content_font_large).performClick();
		assertEquals(r.getDimension(R.dimen.font_size_large), f.getTextSize(), 0);
		assertTrue(header(f), pages(f) > small);

		a.findViewById(R.id.content_option_brightness).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_brightness_panel).getVisibility());
		((SeekBar) a.findViewById(R.id.content_brightness_seekbar)).setProgress(35);
		// Slider progress 35 shows as window brightness 0.4, and is stored below as "40".
		assertEquals(0.4f, brightness(a), 0.001f);

		a.findViewById(R.id.content_option_readmode).performClick();
		a.findViewById(R.id.content_mode_intenselight).performClick();
		assertEquals(PageFlipper.MODE_LIGHT, f.getMode());
		// Light mode forces brightness 1.0 and night mode 0.25 without changing the stored slider
		// value, which day mode brings back as 0.4 at the end.
		assertEquals(1.0f, brightness(a), 0.001f);
		a.findViewById(R.id.content_mode_night).performClick();
		assertEquals(PageFlipper.MODE_NIGHT, f.getMode());
		assertEquals(0.25f, brightness(a), 0.001f);

		// leaving keeps them in Preference; the reader opened again from the shelf shows them
		Device.tapItem(ReaderSteps.shelf(a), 0);
		// The book reopened from the shelf must show chapter index 0 of book 1004 before the
		// stored values are read.
		ReaderSteps.waitForChapter(a, cmd("1004", 0));
		SharedPreferences kept = a.getSharedPreferences("NOVEL_PREF", 0);
		assertEquals("2", kept.getString("FONT_TYPE", null));
		assertEquals("2", kept.getString("VIEW_MODE", null));
		assertEquals("40", kept.getString("BRIGHTNESS", null));
		f = flipper(a);
		assertEquals(r.getDimension(R.dimen.font_size_large), f.getTextSize(), 0);
		assertEquals(PageFlipper.MODE_NIGHT, f.getMode());
		assertEquals(0.25f, brightness(a), 0.001f);
		tap(f, f.getWidth() / 2f);
		a.findViewById(R.id.content_option_readmode).performClick();
		a.findViewById(R.id.content_mode_day).performClick();
		assertEquals(PageFlipper.MODE_DAY, f.getMode());
		assertEquals(0.4f, brightness(a), 0.001f);
	}

	@Test
	public void brightnessOnAutomaticShowsTheHintInsteadOfTheSlider() {
		MainActivity a = ReaderSteps.openFromDetail("Paper Moons", "1004");
		// This is set after the reader opened, yet it must still take effect when the brightness
		// option is pressed next.
		Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		PageFlipper f = flipper(a);
		tap(f, f.getWidth() / 2f);
		a.findViewById(R.id.content_option_brightness).performClick();
		// The hint arrives as a toast, so the test polls ReaderSteps.toast while the looper runs.
		assertTrue(ReaderSteps.until(() -> a.getString(R.string.auto_brightness_message).equals(ReaderSteps.toast())));
		assertTrue(a.findViewById(R.id.content_brightness_panel).getVisibility() != View.VISIBLE);
	}
}
