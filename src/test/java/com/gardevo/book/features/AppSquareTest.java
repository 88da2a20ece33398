/*
 * Drives the app square reached from the menu. It first checks the bundled two-entry list and the
 * link a tapped row opens. It then fires the exchange-app alarm so the list is fetched from the
 * server, and checks the synced rows and their links. The remaining cases cover a tap whose link
 * nothing can open, and a refresh reset when no synced list exists.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.notification.ExchangeAppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppSquareTest {

	/** The square's list as shown, after the menu item opened it: each row's name, with its icon checked. */
	private static String open(MainActivity aActivity) {
		// The app square is the menu item reached by the D-pad steps for APP_SQUARE.
		MenuTest.menu(aActivity, MenuTest.APP_SQUARE);
		assertTrue(Device.waitFor(() -> aActivity.findViewById(R.id.app_list) != null));
		ListView list = (ListView) aActivity.findViewById(R.id.app_list);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row must carry a decoded bitmap icon, not just any drawable.
			assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.app_icon)).getDrawable()).getBitmap());
			names.append(((TextView) row.findViewById(R.id.app_name)).getText()).append(';');
		}
		return names.toString();
	}

	@Test
	public void menuOpensTheBundledThenTheSyncedAppsAndATapOpensTheLink() {
		MainActivity activity = Device.launch().get();
		assertEquals("便签;天气;", open(activity));
		ListView list = (ListView) activity.findViewById(R.id.app_list);
		// Position 1 is the second bundled row; its link must start as a VIEW intent.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/apps/2", view.getDataString());

		// the exchange-app alarm set at start fetches the list and then each icon from the server
		activity.findViewById(R.id.app_square_back).performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Only alarms whose pending intent carries the exchange-app action are fired; any
			// other alarm set at start is left alone.
			if ("com.gardevo.novel.notification.exapp".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
			}
		}
		// needingRefresh turning true is taken as the sign that the fetched list is stored.
		assertTrue(Device.waitFor(() -> ExchangeAppManager.getInstance(activity).needingRefresh(ExchangeAppManager.TYPE_EX_APPS)));
		assertEquals("Demo Weather;Demo Notes;Demo Radio;", open(activity));
		list = (ListView) activity.findViewById(R.id.app_list);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		// Synced links are built from Constants.HOST_ADDRESS with port 80 and the app's page.
		assertEquals(Constants.HOST_ADDRESS + ":80/apps/2.html", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void aTapOnALinkNoInstalledAppOpensKeepsTheSquare() {
		MainActivity activity = Device.launch().get();
		open(activity);
		// With activity checking on, starting an intent that no activity resolves fails, so this
		// case sees how the square copes with that failure.
		shadowOf(activity.getApplication()).checkActivities(true);
		ListView list = (ListView) activity.findViewById(R.id.app_list);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Device.idle(100);
		assertTrue(activity.findViewById(R.id.app_list).isShown());
	}

	@Test
	public void aRefreshWithNoSyncedListShowsEachBundledAppOnce() {
		MainActivity activity = Device.launch().get();
		// With the refresh flag cleared and nothing synced, the bundled list must not be added
		// twice.
		ExchangeAppManager.getInstance(activity).resetNeedRefresh();
		assertEquals("便签;天气;", open(activity));
	}
}
