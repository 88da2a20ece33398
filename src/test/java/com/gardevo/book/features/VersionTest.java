/*
 * Robolectric tests of the version check in settings. check() opens settings with the stub
 * server's latest version set, taps the check, and waits for the request and then for either a
 * toast or a captioned dialog. The app reports versioncode=1, so a higher latest version offers an
 * upgrade dialog. A forced one offers only the upgrade button, with a fixed message. Version 1
 * itself only toasts.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Settings' version check (J17): the server's answer picks the toast or the upgrade dialog. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	private MainActivity mActivity;

	@Test
	public void newerVersionOffersUpgradeThatOpensTheDownload() {
		// Version 13 is higher than the app's versioncode=1, so the dialog offers upgrade or
		// later, and shows the server's message.
		Dialog dialog = check(13, false, "Night theme");
		assertEquals(Arrays.asList("版本更新", "Night theme", "升级", "以后再说"), texts(dialog));
		assertUpgradeOpensDownload(dialog);
	}

	@Test
	public void forcedUpgradeHasOnlyTheUpgradeButton() {
		// In the forced case the server's message is empty, and the dialog shows its own fixed
		// text with a single button.
		Dialog dialog = check(14, true, "");
		assertEquals(Arrays.asList("版本更新", "当前版本已停止使用，请升级到新版本。", "立即升级"), texts(dialog));
		assertUpgradeOpensDownload(dialog);
	}

	@Test
	public void latestVersionOnlyToasts() {
		// Version 1 equals the app's own, so only a toast appears.
		check(1, false, "");
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(Arrays.asList("已是最新版本"), Device.texts(toast.getView()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The stub server's latest version is set, then Settings' "check for new version" is tapped. */
	private Dialog check(int aLatest, boolean bForce, String aMessage) {
		mActivity = Device.launch().get();
		Device.server().setLatestVersion(aLatest, bForce, aMessage);
		mActivity.findViewById(R.id.top_setting).performClick();
		assertTrue(Device.waitFor(() -> mActivity.findViewById(R.id.check_newversion) != null));
		mActivity.findViewById(R.id.check_newversion).performClick();
		assertTrue(Device.waitFor(() -> Device.server().getRequests().stream()
				.anyMatch(r -> r.startsWith("/version?versioncode=1&versionnum=1.0&"))));
		// Waits for either outcome. The latest dialog is returned in both cases, and the toast
		// case ignores it.
		assertTrue(Device.waitFor(() -> ShadowToast.getLatestToast() != null
				|| ShadowDialog.getLatestDialog().findViewById(R.id.dialog_caption) != null));
		return ShadowDialog.getLatestDialog();
	}

	private void assertUpgradeOpensDownload(Dialog aDialog) {
		aDialog.findViewById(R.id.dialog_btn_positive).performClick();
		Intent browse = shadowOf(mActivity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// Versions 13 and 14 both lead to a URL ending in the same APK file name.
		assertTrue(browse.getDataString().endsWith("/download/book-1.3.0.apk"));
	}

	private static List<String> texts(Dialog aDialog) {
		// Fails at once if the dialog is not showing, before reading its texts.
		assertTrue(aDialog.isShowing());
		return Device.texts(aDialog.getWindow().getDecorView());
	}
}
