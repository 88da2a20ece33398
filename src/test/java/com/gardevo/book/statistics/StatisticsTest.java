package com.gardevo.book.statistics;

import static org.junit.Assert.assertTrue;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	@Test
	public void usageRecordsAndClickCountersAreUploadedToTheLogUrl() {
		ActivityController<MainActivity> c = Device.launch();
		// the market tab: one frame click (104|2) and one market click (106|2)
		Device.tapTab((TabView) c.get().findViewById(R.id.main_options), 1);
		assertTrue(logged("1|0|android|", "\n2|0|", "\n3|1|", "|app_start", "|app_resume"));
		c.pause();
		assertTrue(logged("|app_suspend:"));

		// the activity ends the app (MainPage ends the process: kept from ending the test JVM)
		assertTrue(Device.exitStatus(() -> c.stop().destroy()) != null);
		// the counters and the exit record, written at the exit, go up with the next start
		Device.launch();
		assertTrue(logged("\n104|2|", "\n106|2|", "|app_exit:"));
	}

	/** Whether the uploaded logs come to hold all the parts; records go up after 5 s of quiet. */
	private static boolean logged(String... aParts) {
		BooleanSupplier all = () -> {
			String text = String.join("\n", Device.server().getLogs()).replace("\r", "");
			for (String part : aParts) {
				if (!text.contains(part)) {
					return false;
				}
			}
			return true;
		};
		return Device.waitFor(all) || Device.waitFor(all) || Device.waitFor(all);
	}
}
