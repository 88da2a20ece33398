/*
 * Covers login through LoginPage for two providers. The QQ case starts from the settings page and
 * pauses the main activity while LoginPage runs. It checks the saved profile, the QZone share
 * toast, the profile shown back in settings, and a logout that clears it. The Weibo case builds
 * LoginPage alone, logs in, and shares. The saved user info from LoginMgr is polled to learn when
 * a login has finished.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.framework.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void qqLoginShowsProfileInLoginAndSettingsSharesToQZoneAndLogsOut() throws Exception {
		ActivityController<MainActivity> main = Device.launch();
		MainActivity activity = main.get();
		activity.findViewById(R.id.top_setting).performClick();
		// Settings replaces the main page; its login button appears once that has happened.
		assertTrue(Device.waitFor(() -> activity.findViewById(R.id.login) != null));
		activity.findViewById(R.id.login).performClick();
		// Login is started for a result, so the intent is taken from the started-for-result queue.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginPage.class.getName(), started.getComponent().getClassName());

		// Paused so LoginPage can be built as the foreground activity; resuming later lets
		// settings show the new profile.
		main.pause();
		LoginPage login = Robolectric.buildActivity(LoginPage.class, started).setup().get();
		login.findViewById(R.id.login_qq).performClick();
		TextView name = (TextView) login.findViewById(R.id.user_name);
		// login_type 2 marks a QQ login; the Weibo case waits for 1.
		assertTrue(Device.waitFor(() -> LoginMgr.readUserInfo(activity).login_type == 2));
		assertEquals("Test Reader", name.getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) login.findViewById(R.id.user_photo)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, login.findViewById(R.id.userinfo_layout).getVisibility());

		login.findViewById(R.id.share_qzone).performClick();
		assertTrue(Device.waitFor(() -> "您已成功将书云小说分享到QQ空间了".equals(ShadowToast.getTextOfLatestToast())));

		login.findViewById(R.id.login_back).performClick();
		// The back button finishes LoginPage instead of only hiding it.
		assertTrue(login.isFinishing());
		// On resume, settings swaps its login row for the user row.
		main.resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_user_layout).getVisibility());
		assertEquals("Test Reader", ((TextView) activity.findViewById(R.id.setting_user_name)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.setting_user_photo)).getDrawable());

		// Tapping the user name opens LoginPage again, showing the saved profile.
		activity.findViewById(R.id.setting_user_name).performClick();
		main.pause();
		LoginPage again = Robolectric.buildActivity(LoginPage.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("Test Reader", ((TextView) again.findViewById(R.id.user_name)).getText().toString());
		again.findViewById(R.id.logout).performClick();
		// Logout stores type 0 and drops the name, and the page falls back to the login buttons.
		assertEquals(0, LoginMgr.readUserInfo(again).login_type);
		assertNull(LoginMgr.readUserInfo(again).user_name);
		assertEquals(View.VISIBLE, again.findViewById(R.id.login_layout).getVisibility());
		again.finish();
		// Settings must notice the logout on resume and hide the user row.
		main.resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_login_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.setting_user_layout).getVisibility());
	}

	@Test
	public void weiboLoginFetchesProfileAndSharesToWeibo() throws Exception {
		// Prepares the device without launching the main activity; LoginPage is built from an
		// explicit intent.
		Device.prepare();
		LoginPage login = Robolectric.buildActivity(LoginPage.class,
				new Intent(Intent.ACTION_MAIN).setClassName("com.gardevo.book", LoginPage.class.getName())).setup().get();
		login.findViewById(R.id.login_weibo).performClick();
		assertTrue(Device.waitFor(() -> LoginMgr.readUserInfo(login).login_type == 1));
		LoginMgr.BookUserInfo info = LoginMgr.readUserInfo(login);
		assertEquals("Test Reader", info.user_name);
		// Weibo login also saves a photo with the name.
		assertNotNull(info.user_photo);
		assertEquals("Test Reader", ((TextView) login.findViewById(R.id.user_name)).getText().toString());
		login.findViewById(R.id.share_weibo).performClick();
		assertTrue(Device.waitFor(() -> "微博分享成功".equals(ShadowToast.getTextOfLatestToast())));
	}
}
