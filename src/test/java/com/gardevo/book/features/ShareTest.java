/*
 * Robolectric test of the share option in settings. Two apps are registered with the shadow
 * package manager, each with an activity that takes ACTION_SEND of text/plain. After the share
 * dialog is opened from settings, the test checks that only the Messaging app is listed. Picking
 * it must start an ACTION_SEND intent aimed at that package, with the fixed download text.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Settings' share (J15): the accepted apps that take a text, and the text sent to the picked one. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void shareListsAcceptedAppsAndSendsTheTextToThePickedOne() {
		MainActivity activity = Device.launch().get();
		install(activity, "com.android.mms", "Messaging");
		install(activity, "com.example.notes", "Notes");
		activity.findViewById(R.id.top_setting).performClick();
		assertTrue(Device.waitFor(() -> activity.findViewById(R.id.share) != null));
		activity.findViewById(R.id.share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Device.idle(100);
		// The dialog's texts are its title and one app. The Notes app can also receive text, but
		// it is not offered.
		assertEquals(Arrays.asList("分享到", "Messaging"), Device.texts(dialog.getWindow().getDecorView()));
		Device.tapItem((ListView) dialog.findViewById(R.id.radio_list), 0);
		// getNextStartedActivity returns the intent that the tap started.
		Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.android.mms", sent.getPackage());
		assertEquals("text/plain", sent.getType());
		assertEquals("我在用这个小说阅读软件，下载地址：http://127.0.0.1/download/mobile",
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Registers a package with the given label and an activity named <package>.Send. The activity
	 * gets a filter for ACTION_SEND with CATEGORY_DEFAULT and text/plain, so it matches an
	 * implicit plain-text send.
	 */
	private static void install(MainActivity aActivity, String aPackage, String aLabel) {
		PackageInfo info = new PackageInfo();
		info.packageName = aPackage;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = aPackage;
		info.applicationInfo.nonLocalizedLabel = aLabel;
		shadowOf(aActivity.getPackageManager()).installPackage(info);
		ComponentName cn = new ComponentName(aPackage, aPackage + ".Send");
		shadowOf(aActivity.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// addDataType declares a checked exception. "text/plain" is well formed, so the
			// exception is only rethrown as unchecked.
			throw new IllegalStateException(e);
		}
		shadowOf(aActivity.getPackageManager()).addIntentFilterForActivity(cn, filter);
	}
}
