/*
 * Tests the options menu opened with the menu key. menu picks an item by D-pad presses and returns
 * the latest dialog, which AppSquareTest also uses. The cases cover feedback sent to the server, a
 * blank feedback refused, the about text, exit with its confirmation, and the menu's place on
 * screen with items added while it shows.
 */
package com.gardevo.book.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.features.utils.Preference;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.MenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Positions of the items in the menu row, used as D-pad step counts.
	 */
	static final int FEEDBACK = 0, ABOUT = 1, APP_SQUARE = 2, EXIT = 3;

	/** Menu key on the current page, then the item at the given place picked with the D-pad. */
	static Dialog menu(MainActivity aActivity, int aItem) {
		aActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		aActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		// Presses right aItem + 1 times: FEEDBACK takes one press, APP_SQUARE three.
		for (int i = 0; i <= aItem; i++) {
			menu.findViewById(R.id.menu_options).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		menu.findViewById(R.id.menu_options).onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		Device.idle(50);
		// The latest dialog after the pick is the one the item opened, such as the feedback, about
		// or exit dialog.
		return ShadowDialog.getLatestDialog();
	}

	private static String toast() {
		// Toasts here use a custom view, so the text is read from its msg_dialog_text field; null
		// when no toast has been shown.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg_dialog_text)).getText().toString();
	}

	@Test
	public void feedbackIsSentToTheServerAndToasted() {
		MainActivity activity = Device.launch().get();
		int before = Device.server().getFeedbacks().size();
		Dialog feedback = menu(activity, FEEDBACK);
		((EditText) feedback.findViewById(R.id.contact)).setText("reader@example.org");
		((EditText) feedback.findViewById(R.id.content)).setText("Please add night mode");
		feedback.findViewById(R.id.dialog_btn_positive).performClick();
		assertTrue(Device.waitFor(() -> activity.getString(R.string.feedback_succ).equals(toast())));
		Map<String, String> sent = Device.server().getFeedbacks().get(before);
		// The ud field starts with the typed content followed by the suffix given here.
		assertTrue(sent.get("ud"), sent.get("ud").startsWith("Please add night mode(1.0#1|"));
		// The contact entry is sent as the qq field.
		assertEquals("reader@example.org", sent.get("qq"));
		assertTrue(!feedback.isShowing());
	}

	@Test
	public void emptyFeedbackIsRefused() {
		MainActivity activity = Device.launch().get();
		int before = Device.server().getFeedbacks().size();
		Dialog feedback = menu(activity, FEEDBACK);
		((EditText) feedback.findViewById(R.id.content)).setText("   ");
		feedback.findViewById(R.id.dialog_btn_positive).performClick();
		assertTrue(Device.waitFor(() -> activity.getString(R.string.feedback_empty_message).equals(toast())));
		// Waits longer so a late send would still show up in the count.
		Device.idle(300);
		assertEquals(before, Device.server().getFeedbacks().size());
		// A refused feedback leaves the dialog open for editing.
		assertTrue(feedback.isShowing());
	}

	@Test
	public void aboutShowsNameVersionAndChannel() {
		MainActivity activity = Device.launch().get();
		Dialog about = menu(activity, ABOUT);
		assertEquals(activity.getString(R.string.about), ((TextView) about.findViewById(R.id.dialog_caption)).getText().toString());
		// Name, version 1.0 and channel 100 are shown on three lines.
		assertEquals(activity.getString(R.string.app_name) + "\n版本：1.0\n渠道：100",
				((TextView) about.findViewById(R.id.dialog_message)).getText().toString());
	}

	/**
	 * MainPage ends the process with System.exit: a security manager turns that into an exception
	 * here, so the test JVM lives on and sees that exit was asked for.
	 */
	@Test
	public void exitAsksThenFinalizesTheEntitiesAndEndsTheApp() {
		MainActivity activity = Device.launch().get();
		SharedPreferences kept = activity.getSharedPreferences(Preference.PREF_NAME, 0);
		// APP_ACTIVATED is unset before exit and "1" after, so exit writes it.
		assertNull(kept.getString("APP_ACTIVATED", null));
		Dialog ask = menu(activity, EXIT);
		assertEquals(activity.getString(R.string.exit_confirm), ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		// exitStatus returns the code passed to System.exit; it must be 0.
		assertEquals(Integer.valueOf(0), Device.exitStatus(() -> ask.findViewById(R.id.dialog_btn_positive).performClick()));
		// The process is also killed.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("1", kept.getString("APP_ACTIVATED", null));
	}

	@Test
	public void menuSitsAtTheScreenBottomAndDrawsItemsAddedLater() {
		MainActivity activity = Device.launch().get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		final MenuView view = (MenuView) menu.findViewById(R.id.menu_options);
		assertTrue(Device.waitFor(() -> view.getHeight() > 0));
		DisplayMetrics dm = new DisplayMetrics();
		menu.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams p = menu.getWindow().getAttributes();
		Rect frame = new Rect();
		// Gravity.apply places a box of the menu's height on the full display; its bottom equal to
		// the screen height means the menu sits at the bottom.
		Gravity.apply(p.gravity, p.width, view.getHeight(), new Rect(0, 0, dm.widthPixels, dm.heightPixels), p.x, p.y, frame);
		assertEquals(dm.heightPixels, frame.bottom);

		// An item added to the shown menu is counted into its row before the menu is drawn again.
		assertTrue(view.addMenuItem(0, 99, R.string.about, R.drawable.menu_about));
		Device.idle(100);
		// This draw must run without failing once the new item has been counted into the row.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
