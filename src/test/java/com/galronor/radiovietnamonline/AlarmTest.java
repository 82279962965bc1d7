/*
 * Drives the alarm feature under Robolectric. One test saves an alarm through AlarmDetailsActivity
 * and follows it into the list, into AlarmManager and into the playback it starts and stops. The
 * other tests check scheduling by pinning the wall clock through the JVM's default time zone. An
 * alarm is found by the action of its PendingIntent: the alarm id followed by "ON" or "OFF".
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import com.galronor.radiovietnamonline.activity.AlarmDetailsActivity;
import com.galronor.radiovietnamonline.activity.AlarmFragment;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.service.MusicService;
import com.galronor.radiovietnamonline.alarmhelper.AlarmDatabase;
import com.galronor.radiovietnamonline.alarmhelper.AlarmItem;
import com.galronor.radiovietnamonline.alarmhelper.AlarmManagerHelper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Set by wallClock and read by at(), so at() is valid only after wallClock in the same test.
	 */
	private ZoneOffset offset;

	@After
	public void restoreZone() {
		// TimeZone.setDefault acts on the whole JVM, so without this a pinned zone would carry
		// into later tests.
		TimeZone.setDefault(zone);
	}

	/** The scheduler reads the JDK's wall clock; pinning the zone sets the local time to hour:minute:00 (+<1 s). */
	private void wallClock(int hour, int minute) {
		// diff is the target minus the current UTC time of day. At 03:00:00.400 UTC with a 12:00
		// target it is 32,399,600 ms, which becomes an offset of +09:00 and a local time of
		// 12:00:00.400.
		long diff = (hour * 60 + minute) * 60000L - Math.floorMod(System.currentTimeMillis(), 86400000L);
		// Folding into ±12 h keeps the offset valid. At 20:00 UTC, a 06:00 target gives −14 h,
		// which folds to +10 h: 06:00 on the next UTC day.
		if (diff > 43200000L) diff -= 86400000L;
		if (diff < -43200000L) diff += 86400000L;
		// Rounding up, never down, keeps the pinned time at or after the target. Rounding down
		// could land just before the minute.
		offset = ZoneOffset.ofTotalSeconds((int) Math.ceil(diff / 1000.0));
		TimeZone.setDefault(new SimpleTimeZone(offset.getTotalSeconds() * 1000, "pinned"));
	}

	/** Epoch second of hour:00 local, days after today. */
	private long at(int days, int hour) {
		// Uses the pinned offset for both the date and the instant, so the result agrees with the
		// scheduler running under the same default zone.
		return ZonedDateTime.of(LocalDate.now(offset).plusDays(days), LocalTime.of(hour, 0), offset).toEpochSecond();
	}

	/**
	 * A value of -1 leaves that part out: hour -1 means no on time, hourOff -1 means no off time,
	 * and weekday -1 makes a one-shot alarm. The returned id is the one scheduled() matches
	 * against.
	 */
	private static long insert(int hour, int hourOff, int weekday) {
		AlarmItem a = new AlarmItem();
		a.hour = hour;
		a.onTime = hour >= 0;
		a.hourOff = hourOff;
		a.offTime = hourOff >= 0;
		a.radio = "r_hue";
		a.weekly = weekday >= 0;
		if (a.weekly) a.setDayEnabled(weekday, true);
		return new AlarmDatabase(RuntimeEnvironment.getApplication()).insertAlarm(a);
	}

	private static int today() {
		// Calendar numbers the days Sunday 1 to Saturday 7, so this gives 0 for Sunday through 6
		// for Saturday, read in the current default zone, which is the pinned one after wallClock.
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarm now scheduled for this alarm id and type (its intent's action). */
	private static ScheduledAlarm scheduled(long id, String type) {
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms())
			if ((id + type).equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		return null;
	}

	private static void setTime(TimePicker picker, int hour, int minute) {
		picker.setHour(hour);
		picker.setMinute(minute);
	}

	@Test
	public void savedAlarmIsListedScheduledPlaysItsStationAndTheOffAlarmStopsIt() {
		MainActivity main = AppHost.launch(new Intent()).get();
		Common app = (Common) RuntimeEnvironment.getApplication();
		AlarmFragment fragment = null;
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof AlarmFragment) fragment = (AlarmFragment) f;
		fragment.getView().findViewById(R.id.btnSettingAlarm).performClick();
		// The fragment starts the details screen for a result, and the test builds that screen
		// itself from the same intent.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		AlarmDetailsActivity details = Robolectric.buildActivity(AlarmDetailsActivity.class, open).setup().get();

		setTime(details.findViewById(R.id.setOnTimeBtn), 6, 30);
		setTime(details.findViewById(R.id.setOffTimeBtn), 7, 15);
		details.findViewById(R.id.chkOnTime).performClick();
		details.findViewById(R.id.chkOffTime).performClick();
		details.findViewById(R.id.imgSpinner).performClick();
		// The station dialog is opened through the main looper, so the test idles until a dialog
		// exists.
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 2000);
		Dialog search = ShadowDialog.getLatestDialog();
		ListView items = search.findViewById(R.id.listItems);
		// Position 4 is used both in the dialog and in app.getRadios(). key is that station's file
		// name, which is compared with the station that plays later.
		int hue = 4;
		String key = app.getRadios().get(hue).getFileName();
		items.performItemClick(items.getChildAt(hue), hue, hue);
		details.findViewById(R.id.btnSaveAlarm).performClick();
		assertEquals(999, shadowOf(details).getResultCode());
		// Robolectric does not deliver activity results, so the saved screen's result is handed to
		// main by hand.
		shadowOf(main).receiveResult(open, 999, null);

		ListView list = fragment.getView().findViewById(R.id.listAlarm);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("06 : 30", ((TextView) row.findViewById(R.id.alarm_item_time)).getText().toString());
		assertEquals(app.getRadios().get(hue).getCategory(), ((TextView) row.findViewById(R.id.alarm_item_name)).getText().toString());

		// Id 1 is the first row id in this test's fresh database.
		ScheduledAlarm on = scheduled(1, "ON"), off = scheduled(1, "OFF");
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(on.triggerAtTime);
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// No wallClock here: the next 06:30 lies within 24 h whatever the real clock reads.
		assertTrue(on.triggerAtTime > System.currentTimeMillis());
		assertTrue(on.triggerAtTime <= System.currentTimeMillis() + 86400000L);
		at.setTimeInMillis(off.triggerAtTime);
		assertEquals(7 * 60 + 15, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

		shadowOf(alarmManager()).fireAlarm(on);
		// idleUntil delivers the service start to MusicService and runs the looper until the
		// station plays with progress 2, allowing 15 s for the stream from the local server.
		assertTrue(AppHost.idleUntil(() -> app.getMusicService() != null && app.getMusicService().radioPlaying
				&& app.getMusicService().currentStation.getProgress() == 2, 15000));
		assertEquals(key, app.getMusicService().currentStation.getFileName());

		shadowOf(alarmManager()).fireAlarm(off);
		AppHost.idleUntil(() -> !app.getMusicService().radioPlaying, 2000);
		MusicService service = app.getMusicService();
		assertFalse(service.radioPlaying);
		assertFalse(service.isRadioActive());
		assertEquals(app.getString(R.string.on_stop_timer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextTriggerRollsPastMidnightAndAWeeklyOneToNextWeek() {
		wallClock(12, 0);
		long oneShot = insert(6, 18, -1), weekly = insert(6, -1, today());
		AlarmManagerHelper.rescheduleAll(RuntimeEnvironment.getApplication());
		// At 12:00 the one-shot's 06:00 on time rolls to tomorrow while its 18:00 off time stays
		// today. The weekly 06:00 for today's weekday has passed, so it moves a full week ahead.
		assertEquals(at(1, 6), scheduled(oneShot, "ON").triggerAtTime / 1000);
		assertEquals(at(0, 18), scheduled(oneShot, "OFF").triggerAtTime / 1000);
		assertEquals(at(7, 6), scheduled(weekly, "ON").triggerAtTime / 1000);
	}

	@Test
	public void firedOneShotAlarmSwitchesOffAndWeeklyAlarmsAndTimersAreArmedForNextWeek() {
		// One minute before both 12:00 alarms, so the weekly one is first scheduled for today.
		wallClock(11, 59);
		long oneShot = insert(12, -1, -1), weekly = insert(12, -1, today());
		AlarmManagerHelper.rescheduleAll(RuntimeEnvironment.getApplication());
		assertEquals(at(0, 12), scheduled(weekly, "ON").triggerAtTime / 1000);
		ScheduledAlarm first = scheduled(oneShot, "ON"), second = scheduled(weekly, "ON");
		// The clock moves to 12:00 before the alarms fire. Rescheduling done while handling them
		// therefore starts from 12:00, and the weekly alarm's next trigger falls seven days on
		// rather than today.
		wallClock(12, 0);
		shadowOf(alarmManager()).fireAlarm(first);
		shadowOf(alarmManager()).fireAlarm(second);
		// Runs the work that the alarm handling posted to the main looper before the database and
		// AlarmManager are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlarmDatabase db = new AlarmDatabase(RuntimeEnvironment.getApplication());
		assertFalse(db.getAlarm(oneShot).enabled);
		assertTrue(db.getAlarm(weekly).enabled);
		assertEquals(null, scheduled(oneShot, "ON"));
		assertEquals(at(7, 12), scheduled(weekly, "ON").triggerAtTime / 1000);

		// a weekly sleep timer, fired while the player service runs, is armed again too
		long timer = insert(-1, 12, today());
		// Back to 11:59 so that rescheduleAll arms the timer's 12:00 off time for today.
		wallClock(11, 59);
		AlarmManagerHelper.rescheduleAll(RuntimeEnvironment.getApplication());
		Robolectric.buildService(MusicService.class).create();
		wallClock(12, 0);
		shadowOf(alarmManager()).fireAlarm(scheduled(timer, "OFF"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(at(7, 12), scheduled(timer, "OFF").triggerAtTime / 1000);
	}

	@Test
	public void stationDialogOpenWhenTheScreenIsRecreatedClosesAndTheNextOnePicksTheStation() {
		AppHost.launch(new Intent());
		// Opened directly with id_set_timer -1, not through the alarm list.
		Intent open = new Intent().putExtra("id_set_timer", -1L);
		ActivityController<AlarmDetailsActivity> controller = Robolectric.buildActivity(AlarmDetailsActivity.class, open).setup();
		controller.get().findViewById(R.id.imgSpinner).performClick();
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 2000);
		Dialog first = ShadowDialog.getLatestDialog();
		Bundle state = new Bundle();
		// Saving state while the station dialog is open, then destroying the screen, is the
		// recreation under test.
		controller.pause().saveInstanceState(state).stop().destroy();
		// Android keeps the saved state of a recreated screen in a Parcel
		Parcel parcel = Parcel.obtain();
		// Passing the Bundle through a Parcel puts every saved value through Android's
		// serialisation, which a Bundle kept in memory would skip.
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AlarmDetailsActivity details = Robolectric.buildActivity(AlarmDetailsActivity.class, open).setup(parcel.readBundle()).get();
		details.findViewById(R.id.imgSpinner).performClick();
		// Waits for a dialog other than the first, so the pick below goes to the dialog the new
		// screen opened.
		AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != first, 2000);
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listItems);
		items.performItemClick(items.getChildAt(4), 4, 4);
		assertEquals(4, ((Spinner) details.findViewById(R.id.spinner)).getSelectedItemPosition());
	}

	@Test
	public void alarmThatFailsToStartItsStationReleasesTheScreenWakeLock() {
		// Only prepare runs: no activity is launched and idleUntil is never called, so no intent
		// the alarm starts is handed to MusicService.
		Common app = AppHost.prepare();
		app.setAutoPlay(true);
		long id = insert(6, -1, -1);
		AlarmManagerHelper.rescheduleAll(app);
		shadowOf(alarmManager()).fireAlarm(scheduled(id, "ON"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// ShadowPowerManager keeps the most recent wake lock created. After the looper has idled,
		// that lock must no longer be held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
