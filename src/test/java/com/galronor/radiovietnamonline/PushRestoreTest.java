/*
 * Tests push messages, the reminder alarm, the opening of a pushed link on start or resume, the
 * one-time restore of files from the old external folder, and stations whose stream address is
 * read from their web page. Each start or resume of MainActivity fetches from the local server,
 * and the end of that fetch schedules the reminder alarm. fetched() uses that alarm as its
 * completion signal and removes it, so the next call waits for a new fetch. Two tests stop the
 * shared server and start their own StationServer on the same ports with an edited settings.json,
 * and they restart the shared server in finally.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.activity.WebViewActivity;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.server.StationServer;
import com.galronor.radiovietnamonline.service.MyFirebaseMessagingService;
import com.galronor.radiovietnamonline.service.MyNotificationPublisher;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PushRestoreTest {
	private Common app;
	private AlarmManager alarms;
	private NotificationManager notes;
	private String base;

	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@Before
	public void setUp() {
		// A static field, so it is reset here to keep one test's opened link from stopping the
		// next test from opening its own.
		MainActivity.webUrlOpened = false;
		app = (Common) RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		base = app.getString(R.string.radioUrl);
	}

	/** Waits for a fetch's end (it schedules the reminder), takes that alarm, then runs its 1 s delayed work. */
	private void fetched() {
		assertTrue(AppHost.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 15000));
		// Removing the alarm lets the next fetched() call wait for the next fetch instead of
		// seeing this one.
		shadowOf(alarms).getNextScheduledAlarm();
		// The 1100 ms gives the delayed work a 100 ms margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private List<Intent> webViews() {
		List<Intent> opened = new ArrayList<>();
		// Drains every started intent and keeps only those for WebViewActivity, so other started
		// activities are discarded as a side effect.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (WebViewActivity.class.getName().equals(i.getComponent().getClassName())) opened.add(i);
		return opened;
	}

	private static RemoteMessage push(String... data) {
		Bundle b = new Bundle();
		// The gcm.n. keys make the library treat the message as a notification message with this
		// title and body.
		b.putString("gcm.n.e", "1");
		b.putString("gcm.n.title", "Tin mới");
		b.putString("gcm.n.body", "Bản tin lúc 7 giờ");
		// Arguments are key/value pairs: push("LOAD_URL", link) adds a single LOAD_URL entry. An
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
		return new RemoteMessage(b);
	}

	private Notification deliver(RemoteMessage message) {
		// Delivers through a freshly created service and returns the notification under id 111112,
		// or null when none was posted.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
		return shadowOf(notes).getNotification(111112);
	}

	private static Notification reminder(ScheduledAlarm alarm) {
		// The reminder's Notification travels parcelled inside the alarm's PendingIntent under
		// NOTIFICATION_EXTRA.
		return shadowOf(alarm.operation).getSavedIntent().getParcelableExtra(MyNotificationPublisher.NOTIFICATION_EXTRA);
	}

	@Test
	public void pushWithLinkPostsNotificationAndNextResumeOpensItOnce() throws Exception {
		// The library keeps its topic store across tests; Android starts each process without it.
		Method clear = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches");
		clear.setAccessible(true);
		clear.invoke(null);
		ActivityController<MainActivity> main = AppHost.launch(new Intent());
		fetched();
		// Waits until the library's queued topic operations name the app's topic, so the
		// subscription is issued during the first fetch.
		assertTrue(AppHost.idleUntil(() -> app.getSharedPreferences("com.google.android.gms.appid", 0)
				.getString("topic_operation_queue", "").contains("S!android_radiovietnamonline"), 5000));
		assertTrue(webViews().isEmpty());
		String link = base + "page/r_tintuc.html";
		Notification n = deliver(push("LOAD_URL", link));
		assertEquals("Tin mới", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Bản tin lúc 7 giờ", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// Tapping the notification leads to MainActivity, which is where the link gets opened.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// The resume after the push must open exactly one WebViewActivity with the pushed link.
		main.pause().resume();
		List<Intent> opened = webViews();
		assertEquals(1, opened.size());
		assertEquals(link, opened.get(0).getStringExtra("LOAD_URL"));
		Robolectric.buildActivity(WebViewActivity.class, opened.get(0)).setup();
		fetched();
		main.pause().resume();
		fetched();
		// Once the link has been opened, later fetches and resumes open nothing more.
		assertTrue(webViews().isEmpty());
	}

	@Test
	public void launchFromPushTapOpensItsLinkOnce() {
		String link = base + "page/r_tintuc.html";
		// A launch intent carrying google.sent_time and LOAD_URL is what a tap on a background
		// push delivers.
		Intent tap = new Intent().putExtra("google.sent_time", 1700000000000L).putExtra("LOAD_URL", link);
		AppHost.launch(tap);
		fetched();
		List<Intent> opened = webViews();
		assertEquals(1, opened.size());
		assertEquals(link, opened.get(0).getStringExtra("LOAD_URL"));
		Robolectric.buildActivity(WebViewActivity.class, opened.get(0)).setup();
		// A second MainActivity built from the same intent must not open the link again.
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		fetched();
		assertTrue(webViews().isEmpty());
	}

	@Test
	public void messageShowsPictureWhenItsImageLoadsAndNothingWithoutNotification() {
		AppHost.prepare();
		// A data-only message without the gcm.n. fields posts no notification.
		deliver(new RemoteMessage.Builder("to").addData("LOAD_URL", base).build());
		assertNull(shadowOf(notes).getNotification(111112));
		// An image that fails to load falls back to the big-text style, and a loading one gives
		// the big-picture style.
		assertEquals(Notification.BigTextStyle.class.getName(), deliver(push("image", base + "logo/none.gif"))
				.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals(Notification.BigPictureStyle.class.getName(), deliver(push("image", base + "logo/r_hue.png"))
				.extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void scheduledReminderPostsItsNotificationWhenItsAlarmFires() {
		AppHost.launch(new Intent());
		assertTrue(AppHost.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 15000));
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// The reminder uses elapsed-realtime time with wakeup, so it follows uptime rather than
		// wall-clock time.
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertNull(shadowOf(notes).getNotification(111112));
		shadowOf(alarms).fireAlarm(alarm);
		// Firing only sends the PendingIntent; idling the main looper lets the publisher post the
		// notification.
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(notes).getNotification(111112);
		assertEquals("Nhắc nghe đài", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Các kênh yêu thích đang chờ bạn.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void schedulePushFormats() throws Exception {
		Path data = Files.createTempDirectory("stations");
		for (String f : new String[] {"stations.txt", "settings.json"})
			Files.copy(Paths.get("stubs/server", f), data.resolve(f));
		String settings = new String(Files.readAllBytes(data.resolve("settings.json")), StandardCharsets.UTF_8);
		AppHost.stopServer();
		StationServer own = StationServer.start(Uri.parse(base).getPort(),
				Uri.parse(app.getString(R.string.radioUrlBackup)).getPort(), data);
		try {
			ActivityController<MainActivity> main = null;
			// Each case is the schedulePush value, the expected delay in ms and the expected
			// title. "1" alone gives 432,000,000 ms (5 × 86,400,000) with the push_title string,
			// the four-part form gives 60,000 ms and its own title, and "0" schedules nothing.
			String[][] cases = {{"1", "432000000", app.getString(R.string.push_title)},
					{"1@Giờ vàng@Mở đài nhé@60000", "60000", "Giờ vàng"}, {"0", null, null}};
			for (String[] c : cases) {
				// Rewrites only the schedulePush value in a fresh copy of the original settings
				// for each round.
				Files.write(data.resolve("settings.json"), settings.replaceFirst("\"schedulePush\": \"[^\"]*\"",
						"\"schedulePush\": \"" + c[0] + "\"").getBytes(StandardCharsets.UTF_8));
				// The first round launches and later rounds resume the same activity, and each
				// start or resume triggers a fetch.
				if (main == null) main = AppHost.launch(new Intent());
				else main.pause().resume();
				// Matching the stored setting shows that this round's settings were fetched before
				// the alarm is checked.
				assertTrue(AppHost.idleUntil(() -> c[0].equals(RadioUtils.getStringSetting(app, "schedulePush", null)), 15000));
				ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
				if (c[1] == null) {
					assertNull(alarm);
					continue;
				}
				// The expected delay is measured from now, with 1000 ms allowed for the time the
				// fetch took.
				assertEquals(Long.parseLong(c[1]), alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
				assertEquals(c[2], reminder(alarm).extras.getString(Notification.EXTRA_TITLE));
			}
		} finally {
			// Runs even when an assertion fails, so later tests still find the shared server on
			// its ports.
			own.stop();
			AppHost.startServer();
		}
	}

	@Test
	public void firstStartRestoresOldFilesOnce() throws Exception {
		MediaItem mine = new MediaItem();
		// A local station whose picture file is named by the hashCode of its file name "12345".
		mine.setUseLocal(true);
		mine.setFileName("12345");
		mine.setShortTitle(base + "stream/r_hue.wav");
		mine.setCategory("Đài của tôi");
		new RadioDatabase(app).insertStation(mine);
		File old = new File(Environment.getExternalStorageDirectory(), "RadioVietNamOnline");
		new File(old, "MP3").mkdirs();
		// Each file's content is its own relative path, so the copied content shows which source
		// file was copied.
		for (String f : new String[] {String.valueOf("12345".hashCode()), "MP3/bai1.mp3", "MP3/ghichu.txt"})
			Files.write(new File(old, f).toPath(), f.getBytes(StandardCharsets.UTF_8));

		ActivityController<MainActivity> main = AppHost.launch(new Intent());
		File picture = new File(app.getExternalFilesDir(null), "RadioVietNamOnline/" + "12345".hashCode());
		File song = new File(app.getExternalFilesDir("RadioVietNamOnline/MP3"), "bai1.mp3");
		assertTrue(AppHost.idleUntil(() -> picture.exists() && song.exists(), 15000));
		assertEquals("MP3/bai1.mp3", new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8));
		// Only the mp3 is restored from the MP3 folder; the text file is left behind.
		assertFalse(new File(song.getParentFile(), "ghichu.txt").exists());

		fetched();
		picture.delete();
		song.delete();
		main.pause().resume();
		fetched();
		// After the first start has restored the files, deleted copies are not restored again on a
		// later resume.
		assertFalse(AppHost.idleUntil(() -> picture.exists() || song.exists(), 1000));
	}

	@Test
	public void flagOneStationsPlayTheAddressTheirPageGives() {
		AppHost.launch(new Intent());
		int nhactre = -1;
		for (int i = 0; i < app.getRadios().size(); i++) {
			MediaItem station = app.getRadios().get(i);
			// Stations that are not available are skipped and are not checked for an address.
			if (!station.isAvailable()) continue;
			if (station.getFileName().equals("r_nhactre")) nhactre = i;
			String stream = base + "stream/" + station.getFileName() + ".wav";
			// Every available station's title becomes base + "stream/" + file name + ".wav",
			// either from the list or from its page.
			assertTrue(AppHost.idleUntil(() -> stream.equals(station.getTitle()), 15000));
		}
		MediaItem station = app.getRadios().get(nhactre);
		app.startPlayback(nhactre, false);
		// Progress 2 is the playing state.
		assertTrue(AppHost.idleUntil(() -> app.getMusicService() != null && station.getProgress() == 2, 20000));
		assertTrue(app.getMusicService().isRadioActive());
		assertEquals(base + "stream/r_nhactre.wav", station.getTitle());
	}

	@Test
	public void fetchAndMatchGivesTheFirstGroupOfTheFirstMatch() {
		String page = base + "page/r_giaothong.html";
		assertEquals(base + "stream/r_giaothong.wav", RadioUtils.fetchAndMatch(page, "streamUrl = \"([^\"]+)\""));
		// Only group 1 is returned even when the pattern has more groups, so this gives the tag
		// name "audio".
		assertEquals("audio", RadioUtils.fetchAndMatch(page, "<(\\w+) controls src=\"([^\"]+)\""));
		assertNull(RadioUtils.fetchAndMatch(page, "rtmp://([^\"]+)"));
		// Both a pattern with no match and a page that cannot be fetched give null.
		assertNull(RadioUtils.fetchAndMatch(base + "page/missing", "(.*)"));
	}

	@Test
	public void schedulePushWithoutDelayShowsItsTitleAfterFiveDays() throws Exception {
		Path data = Files.createTempDirectory("stations");
		Files.copy(Paths.get("stubs/server", "stations.txt"), data.resolve("stations.txt"));
		String settings = new String(Files.readAllBytes(Paths.get("stubs/server", "settings.json")), StandardCharsets.UTF_8);
		// Strips a trailing "@86400000" from the settings value, leaving schedulePush with no
		// delay part.
		Files.write(data.resolve("settings.json"), settings.replace("@86400000\"", "\"").getBytes(StandardCharsets.UTF_8));
		AppHost.stopServer();
		StationServer own = StationServer.start(Uri.parse(base).getPort(),
				Uri.parse(app.getString(R.string.radioUrlBackup)).getPort(), data);
		try {
			AppHost.launch(new Intent());
			assertTrue(AppHost.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 15000));
			ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
			// Without a delay the reminder falls back to 432,000,000 ms, which is five days, with
			// the default reminder title.
			assertEquals(432000000L, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
			assertEquals("Nhắc nghe đài", reminder(alarm).extras.getString(Notification.EXTRA_TITLE));
		} finally {
			own.stop();
			AppHost.startServer();
		}
	}
}
