/*
 * Checks the app's station sync end to end against a StationServer that each test starts on a
 * fresh temporary copy of the three data files. setUp stops AppHost's server and makes the copy.
 * serve then opens the main port, the backup port or both, taken from the radioUrl and
 * radioUrlBackup strings. tearDown stops this server and starts AppHost's again for the other test
 * classes. The server rereads its files on every request, so a test edits the copy with edit and
 * relaunches MainActivity to get a changed answer, then reads the result from app.getRadios(),
 * from the database through stored, and from views, dialogs and alarms through Robolectric
 * shadows.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.galronor.radiovietnamonline.activity.ListRadioFragment;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.server.StationServer;
import com.galronor.radiovietnamonline.service.MyNotificationPublisher;
import com.galronor.radiovietnamonline.tools.ProgressDialogHelper;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Station sync against a station server of this test's own data, on the ports the app's strings name. */
@RunWith(RobolectricTestRunner.class)
public class StationSyncTest {
	/**
	 * Each test gets its own directory, so edits never reach the files under stubs/server.
	 */
	private Path data;
	private StationServer server;
	private Common app;
	/**
	 * Kept in a field because badgeAfterRestart destroys it and stores the relaunched controller
	 * in its place.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws IOException {
		// Stopped for every test here and started again in tearDown, so the only server answering
		// is the one serve opens; the backup test relies on nothing answering before serve is
		// called.
		AppHost.stopServer();
		ProgressDialogHelper.dismissProgress();
		app = (Common) RuntimeEnvironment.getApplication();
		data = Files.createTempDirectory("stations");
		// The source paths are relative, so the tests must run with the project root as working
		// directory; Files.copy would throw if a target existed, which the new directory rules
		// out.
		for (String file : new String[] {"stations.txt", "settings.json", "schedule.txt"})
			Files.copy(Paths.get("stubs/server", file), data.resolve(file));
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
		AppHost.startServer();
	}

	/**
	 * Stops any earlier server first, since its ports would still be bound; a false flag passes
	 * -1, which StationServer.start skips, so serve(false, true) answers on the backup port only.
	 */
	private void serve(boolean main, boolean backup) throws IOException {
		if (server != null) server.stop();
		server = StationServer.start(main ? port(R.string.radioUrl) : -1, backup ? port(R.string.radioUrlBackup) : -1, data);
	}

	/**
	 * Uri.getPort gives -1 when the string names no port, and such a port is then not opened.
	 */
	private int port(int url) {
		return Uri.parse(app.getString(url)).getPort();
	}

	/**
	 * The assertion fails the test here when the data no longer holds the expected text, instead
	 * of running on unedited data; every occurrence of from is replaced.
	 */
	private void edit(String file, String from, String to) throws IOException {
		Path path = data.resolve(file);
		String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		assertTrue(text.contains(from));
		Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A later station with the same file name overwrites an earlier one, and a null list gives an
	 * empty map.
	 */
	private Map<String, MediaItem> stored() {
		Map<String, MediaItem> byKey = new HashMap<>();
		ArrayList<MediaItem> stations = new RadioDatabase(app).getAllStations();
		if (stations != null)
			for (MediaItem station : stations) byKey.put(station.getFileName(), station);
		return byKey;
	}

	@Test
	public void stationLinesGiveFlagPageRegexAndGain() throws IOException {
		serve(true, false);
		AppHost.launch(new Intent());
		String base = app.getString(R.string.radioUrl);
		Map<String, MediaItem> stations = stored();
		// The asserts expect the line's description in subtitle, its logo in path, its page
		// address in shortTitle, its regex in imageName and its gain in duration.
		MediaItem traffic = stations.get("r_giaothong");
		assertEquals("Thông tin giao thông và đô thị", traffic.getSubtitle());
		assertEquals(base + "logo/r_giaothong.png", traffic.getPath());
		assertEquals(base + "page/r_giaothong.html", traffic.getShortTitle());
		assertTrue(traffic.isAvailable());
		assertEquals("streamUrl = \"([^\"]+)\"", traffic.getImageName());
		assertEquals(3, traffic.getDuration());
		assertTrue(stations.get("r_nhactre").isAvailable());
		assertEquals(0, stations.get("r_nhactre").getDuration());
		MediaItem bolero = stations.get("r_bolero");
		assertFalse(bolero.isAvailable());
		assertEquals("", bolero.getImageName());
		assertEquals(2, bolero.getDuration());
	}

	@Test
	public void changedStationsKeepFavouriteAndPinAndDroppedOnesGo() throws IOException {
		serve(true, false);
		ActivityController<MainActivity> first = AppHost.launch(new Intent());
		RadioDatabase db = new RadioDatabase(app);
		// The favourite and the timestamp are written to the database before the relaunch, so the
		// second sync has to carry them over.
		for (MediaItem station : app.getRadios()) {
			if (station.getFileName().equals("r_voh99")) station.setFavorite(true);
			if (station.getFileName().equals("r_hue")) station.setTimestamp(1000);
			db.updateStation(station);
		}
		// Replacing the start of r_thieunhi's line with # makes the server skip the whole line, so
		// the next answer lists 11 stations instead of 12.
		edit("stations.txt", "0,{base}logo/r_thieunhi.png", "#");
		edit("stations.txt", "Thời sự và âm nhạc Thủ đô", "Thời sự Thủ đô");
		first.pause().stop().destroy();

		AppHost.launch(new Intent());
		// Polled because the relaunch starts from the 12 stations already stored; 11 shows the
		// dropped line has been applied.
		assertTrue(AppHost.idleUntil(() -> app.getRadios().size() == 11, 10000));
		Map<String, MediaItem> stations = stored();
		assertEquals(11, stations.size());
		assertTrue(stations.get("r_voh99").isFavorite());
		assertEquals(1000, stations.get("r_hue").getTimestamp());
		// The station given timestamp 1000 is expected at the head of the app's list, with the
		// edited description in second place.
		assertEquals("r_hue", app.getRadios().get(0).getFileName());
		assertEquals("Thời sự Thủ đô", app.getRadios().get(1).getSubtitle());
	}

	/**
	 * ProgressDialog is itself an AlertDialog, so it is excluded by type; the latest dialog must
	 * be showing with exactly the connect_timeout text.
	 */
	private boolean timeoutShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
				&& app.getString(R.string.connect_timeout).equals(shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	@Test
	public void failedFetchTriesTheBackupOnceThenShowsTheTimeout() throws IOException {
		// serve has not been called, so neither URL answers and both the main fetch and the backup
		// retry fail.
		AppHost.prepare();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(AppHost.idleUntil(this::timeoutShown, 10000));
		first.pause().stop().destroy();

		serve(false, true);
		AppHost.launch(new Intent());
		assertEquals(12, app.getRadios().size());
		// The server writes the port it was asked on into every address, so a page address
		// starting with radioUrlBackup proves the list came from the backup port.
		assertTrue(app.getRadios().get(0).getShortTitle().startsWith(app.getString(R.string.radioUrlBackup)));
		assertFalse(timeoutShown());
	}

	@Test
	public void settingsTakeEffectAndTheBadgeCountsWhatIsNew() throws Exception {
		// The server fills in {base} and splices every settings member into the station answer;
		// the frame image is then awaited on the first list row.
		edit("settings.json", "\"ActionRec\": true,", "\"ActionRec\": true, \"holydayFrame\": \"{base}logo/frame.png\",");
		serve(true, false);
		controller = AppHost.launch(new Intent());
		MainActivity activity = controller.get();
		assertTrue(app.isOnline());
		assertEquals(5, ListRadioFragment.adThreshold);
		assertTrue(RadioUtils.getUserAgent(app).startsWith("Mozilla/5.0 (Linux; Android 10)"));
		RecyclerView list = activity.findViewById(R.id.listview);
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 0
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.imageFrame)).getDrawable() != null, 5000));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm push = null;
		// The last scheduled alarm whose PendingIntent targets MyNotificationPublisher is kept;
		// other alarms the app sets are ignored.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (MyNotificationPublisher.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				push = alarm;
		assertNotNull(push);
		long delay = push.triggerAtTime - SystemClock.elapsedRealtime();
		// 86400000 ms is one day and the lower bound allows one minute between scheduling and this
		// check, so the reminder must fall about 24 hours after launch on the elapsed-time clock.
		assertTrue(delay > 86400000 - 60000 && delay <= 86400000);
		Notification note = shadowOf(push.operation).getSavedIntent().getParcelableExtra(MyNotificationPublisher.NOTIFICATION_EXTRA);
		assertEquals("Nhắc nghe đài", note.extras.getString(Notification.EXTRA_TITLE));

		com.ashokvarma.bottomnavigation.BottomNavigationBar bar = activity.findViewById(R.id.bottom_navigation_bar);
		// Tab 4 shows ll_activity_more, where exactly one item with the server-given text must
		// appear and the badge must be red.
		bar.selectTab(4);
		ArrayList<View> found = new ArrayList<>();
		activity.findViewById(R.id.ll_activity_more).findViewsWithText(found, "Nghe Tin Tức 24h trên web", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		assertEquals(R.color.text_color_red, badge(activity));

		// Once the user has seen both extra items and added a station, nothing is new.
		RadioUtils.saveStringSetting(app, "AddStationBeginer", "1");
		// Each item of the ActionMoreNew array is marked seen by saving "1" under the string form
		// of the hashCode of actionLink@actionText.
		JSONArray items = new JSONArray(RadioUtils.getStringSetting(app, "ActionMoreNew", null));
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			RadioUtils.saveStringSetting(app, String.valueOf((item.getString("actionLink") + "@" + item.getString("actionText")).hashCode()), "1");
		}
		assertEquals(R.color.backgroundTransparent, badgeAfterRestart());
		// A newer app version on the server is new again.
		edit("settings.json", "\"ActionUpdate\": \"631\"", "\"ActionUpdate\": \"632\"");
		assertEquals(R.color.text_color_red, badgeAfterRestart());
	}

	/**
	 * Reads private fields through reflection, so renaming moreBadge or the badge's
	 * mShapeColorResource breaks this only at run time.
	 */
	private int badge(MainActivity activity) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "moreBadge"), "mShapeColorResource");
	}

	/**
	 * Going offline before relaunching makes the isOnline wait end only after the new launch's
	 * sync, so the badge reflects the edited settings and the saved flags.
	 */
	private int badgeAfterRestart() {
		controller.pause().stop().destroy();
		app.setOnline(false);
		controller = AppHost.launch(new Intent());
		assertTrue(AppHost.idleUntil(app::isOnline, 10000));
		return badge(controller.get());
	}

	@Test
	public void aBadStationLineIsSkippedAndTheOthersAreSynced() throws IOException {
		// The inserted line holds only a flag and a logo address, because the rest of the original
		// line stays with r_hue; with name, description and stream missing it must be dropped
		// while the 12 others still sync.
		edit("stations.txt", "0,{base}logo/r_hue.png", "0,{base}logo/r_bad.png\n0,{base}logo/r_hue.png");
		serve(true, false);
		AppHost.launch(new Intent());
		assertEquals(12, app.getRadios().size());
		assertEquals(12, stored().size());
	}
}
