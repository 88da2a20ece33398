package com.gardevo.book.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.ListView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	@Test
	public void firstPageAlarmsSaveCategoriesForTheMarketAndExchangeAppsWithIcons() {
		MainActivity a = Device.launch().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
		List<String> actions = new ArrayList<String>();
		// The loop runs over a copy, since firing an alarm can schedule or cancel alarms in the
		// list.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
			alarms.fireAlarm(alarm);
		}
		assertTrue(actions.contains("com.gardevo.novel.notification.sync"));
		assertTrue(actions.contains("com.gardevo.novel.notification.exapp"));

		// This .HunterBook folder is under the app's files folder. It is not the .hunterBook
		// folder on the card that holds chapter text.
		final File dir = new File(a.getFilesDir(), ".HunterBook");
		assertTrue(Device.waitFor(() -> new File(dir, "2_src.xml").exists() && new File(dir, "EXAPP_src.xml").exists()));
		assertTrue(Device.server().getRequests().contains("/banners?code=novels&version=1.0"));
		// the market's category tab lists the server's categories, not the bundled ones
		Device.tapTab((TabView) a.findViewById(R.id.main_options), 1);
		// The first entry comes from the saved server file, not the bundled list.
		assertEquals("Fantasy", Device.texts(a.findViewById(R.id.list_view)).get(0));

		List<ExAppItem> apps = ExchangeAppManager.getInstance(a).getExApps();
		assertEquals(3, apps.size());
		assertEquals("Demo Weather", apps.get(0).getName());
		for (ExAppItem app : apps) {
			// A non-empty file for each app shows its icon was downloaded.
			assertTrue(new File(app.getIconPath()).length() > 0);
		}
	}
}
