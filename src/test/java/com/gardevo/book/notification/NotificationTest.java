package com.gardevo.book.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;

import com.gardevo.book.Device;
import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.views.PageFlipper;
import com.gardevo.utils.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Test
	public void newChaptersOfASubscribedNovelAreNotifiedAndTheTapOpensTheReader() {
		Application app = RuntimeEnvironment.getApplication();
		Device.prepare();
		// a subscribed shelf novel read up to its last chapter (6), as migrated data has it;
		// its new chapters start before chapter 10
		Novel n = new Novel();
		n.mId = "1003";
		n.mName = "Northern Lights Inn";
		n.mTotalChapterCount = 6;
		// Index 5 is chapter 6, the last of 6, so every chapter the server adds is new.
		n.mLastReadChapter = String.valueOf(1003L * 16384 + 5);
		n.mLastReadChapterTitle = "Chapter 6 The Guest";
		n.mLastReadChapterSource = "http://old.example/6.html";
		n.mLastReadTime = System.currentTimeMillis();
		n.mSubscribed = true;
		CacheManager.getInstance(app).addNovel(n, null);
		// The server now lists 8 chapters. That makes 2 new ones, chapters 7 and 8, as checked
		// below.
		Device.server().setChapterCount("1003", 8);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.idle(100);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Only the first alarm carrying this action is fired. Other alarms set at boot stay
			// unfired.
			if ("com.gardevo.novel.notification.alarm".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
				break;
			}
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final ShadowNotificationManager nm = shadowOf(manager);
		assertTrue(Device.waitFor(() -> nm.getAllNotifications().size() == 1));
		assertTrue(Device.server().getRequests().contains("/push?mds=1003"));
		Novel after = CacheManager.getInstance(app).getNovel("1003");
		assertEquals(8, after.mTotalChapterCount);
		assertEquals(2, after.mNewChapterCount);
		Notification note = nm.getAllNotifications().get(0);
		assertEquals("Northern Lights Inn", note.extras.getString(Notification.EXTRA_TITLE));
		// The text names the new total, 8.
		assertEquals("已更新至第8章", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(manager.getNotificationChannel(note.getChannelId()) != null);
		// The tap intent must be immutable.
		assertTrue(shadowOf(note.contentIntent).isImmutable());

		// on Wi-Fi the first new chapter was fetched and the tap opens the reader there
		final MainActivity a = Device.launch(shadowOf(note.contentIntent).getSavedIntent()).get();
		assertTrue(Device.waitFor(() -> a.findViewById(R.id.content_flipper) != null
				&& !((PageFlipper) a.findViewById(R.id.content_flipper)).getPageBufferContent().isEmpty()));
		PageFlipper flipper = (PageFlipper) a.findViewById(R.id.content_flipper);
		// Index 6 is chapter 7, the first new chapter.
		assertEquals("Chapter 7 Letters", flipper.getPageBufferContent().get(0).mTitle);
		// Opening the reader from the notification removes the notification.
		assertEquals(0, nm.getAllNotifications().size());
	}

	@Test
	public void aNotificationIntentWithoutExtrasOpensTheMainPage() {
		// Only the action and the class are set. With no extras the activity must stay on the main
		// page.
		Intent intent = new Intent("com.gardevo.novel.notification");
		intent.setClassName("com.gardevo.book", MainActivity.class.getName());
		final MainActivity a = Device.launch(intent).get();
		assertTrue(a.findViewById(R.id.main_options) != null);
		assertTrue(a.findViewById(R.id.content_flipper) == null);
	}

	@Test
	public void aCheckNowWithNoSubscribedNovelIsAnswered() {
		Application app = RuntimeEnvironment.getApplication();
		Device.prepare();
		// -1 marks that no answer has come yet. The wait passes only once the callback has set
		// RESULT_OK.
		final int[] result = {-1};
		Scheduler.execAlarmTask(app, r -> result[0] = r);
		assertTrue(Device.waitFor(() -> result[0] == Scheduler.SchedulerResult.RESULT_OK));
	}

	@Test
	public void theNotificationRingReleasesItsPlayerWhetherItPlaysOrNot() {
		Application app = RuntimeEnvironment.getApplication();
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player made in any of the three calls is collected, so each can be checked for
		// release.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// the ring is not known to the player: setting it fails
		Telephony.playSystemNotificationRing(app);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// At volume 0 the second call must still release its player.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		Telephony.playSystemNotificationRing(app);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		Telephony.playSystemNotificationRing(app);
		// One second covers the third call's 500 ms ring, so its player has finished and been
		// released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One player per call, each ended: the failed set, the muted stream and the full play.
		assertEquals(3, players.size());
		for (MediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}
}
