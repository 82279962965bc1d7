/*
 * Robolectric tests of radio playback in MusicService, driven from the station list, notification
 * actions, audio focus, phone calls, headset and Bluetooth broadcasts, media buttons and the
 * now-playing screen. Each test launches MainActivity against the shared local server and waits
 * for the 12-row station list. It also registers a receiver that records every loading status the
 * service broadcasts, so a test can assert the whole connect, retry and stop sequence. playing()
 * polls until the service reports the expected index, its playing flag and progress 2, and the
 * tests act only after that. Station positions and names come from the server's station list.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.service.HeadsetNotificationBroadcast;
import com.galronor.radiovietnamonline.service.MusicService;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private MainActivity activity;
	private Common app;
	private RecyclerView list;
	/** The connecting (1), playing (2) and stopped (0) states the service broadcasts. */
	private final List<Integer> states = new ArrayList<>();

	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@Before
	public void launch() {
		activity = AppHost.launch(new Intent()).get();
		app = (Common) RuntimeEnvironment.getApplication();
		list = activity.findViewById(R.id.listview);
		// Twelve rows is the server's full station list; tapping before the adapter is set would
		// find no view holder.
		AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12, 5000);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter action also carries other updates, so only intents with this extra
				// are recorded.
				if (intent.hasExtra("UPDATE_LOADING_AND_EQUALIZER_STATUS"))
					states.add(intent.getIntExtra("UPDATE_LOADING_AND_EQUALIZER_STATUS", -1));
			}
		}, new IntentFilter("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI"));
	}

	/** A user's tap on the row's name, through the list's own touch handling. */
	private void tapStation(int position) {
		// Scrolling first makes sure the row is bound; a row off screen has no view holder.
		list.scrollToPosition(position);
		AppHost.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
		View title = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtTitle);
		int[] at = new int[2], origin = new int[2];
		title.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		// The centre of the title is taken relative to the list. For a title at (40, 300) of size
		// 200×40 in a list at (0, 200), this gives x = 40 + 100 = 140 and y = 100 + 20 = 120.
		float x = at[0] - origin[0] + title.getWidth() / 2f, y = at[1] - origin[1] + title.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point 50 ms apart form a tap that the list's own touch
		// handling turns into a click.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private MusicService service() {
		return app.getMusicService();
	}

	private boolean playing(int index) {
		// service() is null-checked because the service can be absent until playback first starts;
		// the wait is at most 15 s.
		return AppHost.idleUntil(() -> service() != null && service().getRadioIndex() == index
				&& service().radioPlaying && service().currentStation.getProgress() == 2, 15000);
	}

	private void play(int index) {
		tapStation(index);
		assertTrue(playing(index));
	}

	/** Buttons ignore a second press within 500 ms of wall time (RadioUtils.allowAction). */
	private void pauseForUser() {
		// 550 ms leaves 50 ms of margin over the window.
		AppHost.idleUntil(() -> false, 550);
	}

	private Notification notification() {
		// The playback notification is posted under id 111111; this returns null once it is
		// cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111111);
	}

	@Test
	public void tappedStationConnectsThenPlaysAndTheNotificationNamesIt() {
		tapStation(2);
		assertTrue(playing(2));
		// The first broadcasts are "connecting" and then "playing", with no retry in between for a
		// working stream.
		assertEquals(Arrays.asList(1, 2), states.subList(0, 2));
		assertEquals("Đà Nẵng FM", service().currentStation.getCategory());
		assertEquals("Đà Nẵng FM", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
		// Action 1 is play/pause, and while playing its title is "Pause".
		assertEquals("Pause", notification().actions[1].title);
		AppHost.idleUntil(() -> false, 200);
		View row = list.findViewHolderForAdapterPosition(2).itemView;
		assertEquals(View.VISIBLE, row.findViewById(R.id.equalizer_view).getVisibility());
	}

	@Test
	public void notificationNextActionPlaysTheNextStation() throws Exception {
		play(0);
		// Action 2 is "next"; sending its PendingIntent directly stands in for a tap on the
		// notification.
		notification().actions[2].actionIntent.send();
		assertTrue(playing(1));
		assertEquals("Sài Gòn 99.9", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(1, app.getStationIndex());
	}

	@Test
	public void failingStreamIsRetriedThreeTimesThenStopsWithTheToast() {
		tapStation(6);
		assertTrue(AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30000));
		assertEquals(app.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
		// The stream at position 6 fails: one connecting state for the first try and three for the
		// retries, then stopped.
		assertEquals(Arrays.asList(1, 1, 1, 1, 0), states);
		assertFalse(service().radioPlaying);
		assertEquals("Play", notification().actions[1].title);
	}

	@Test
	public void flagOneStationWithAStaleAddressLooksItUpOnItsPageAndPlays() {
		MediaItem station = app.getRadios().get(3);
		// The lookup at start has found the address on the page; then the station moved it.
		assertTrue(AppHost.idleUntil(() -> station.getTitle().endsWith("/stream/r_nhactre.wav"), 10000));
		// Breaks the stream address; the expected states 1, 1, 2 show one failed connect, a
		// look-up on the page, and then play.
		station.setTitle(station.getTitle().replace("/stream/", "/offline/"));
		tapStation(3);
		assertTrue(playing(3));
		assertTrue(service().currentStation.getTitle().endsWith("/stream/r_nhactre.wav"));
		assertEquals(Arrays.asList(1, 1, 2), states.subList(0, 3));
	}

	@Test
	public void flagOneStationWhosePageIsGoneStillEndsWithTheToast() {
		MediaItem station = app.getRadios().get(3);
		assertTrue(AppHost.idleUntil(() -> station.getTitle().endsWith("/stream/r_nhactre.wav"), 10000));
		station.setTitle(station.getTitle().replace("/stream/", "/offline/"));
		// Breaks the page as well, so the look-up finds nothing and playback ends with the connect
		// error toast.
		station.setShortTitle(station.getShortTitle().replace("/page/", "/offline/"));
		tapStation(3);
		assertTrue(AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30000));
		assertEquals(app.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
		assertFalse(service().radioPlaying);
	}

	@Test
	public void focusLossPausesUnderPriorityZeroAndGainResumes() {
		play(0);
		// The listener from the service's last focus request, called directly to simulate other
		// apps taking focus.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		RadioUtils.saveStringSetting(app, "RADIO_PRIORITY", "1");
		// With RADIO_PRIORITY "1" even a permanent loss keeps playing.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service().radioPlaying);
		RadioUtils.saveStringSetting(app, "RADIO_PRIORITY", "0");
		// With RADIO_PRIORITY "0" a transient loss pauses, and the gain below resumes the same
		// station.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(service().radioPlaying);
		assertEquals("Play", notification().actions[1].title);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(playing(0));
	}

	@Test
	public void callPausesAndItsEndResumesWhileUnplugAndBluetoothLossOnlyPause() {
		play(0);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0900");
		// The call state reaches the service through a listener, so the loopers run for 100 ms
		// before the check.
		AppHost.idleUntil(() -> false, 100);
		assertFalse(service().radioPlaying);
		// The end of the call resumes playback on its own.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "0900");
		assertTrue(playing(0));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// A plug broadcast with state 1 comes before the unplug with state 0; after the unplug the
		// radio must be paused and must not resume until toggled.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		AppHost.idleUntil(() -> false, 100);
		assertFalse(service().radioPlaying);
		service().toggleRadio();
		assertTrue(playing(0));
		// Losing a Bluetooth link pauses and does not resume.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		AppHost.idleUntil(() -> false, 500);
		assertFalse(service().radioPlaying);
	}

	@Test
	public void mediaButtonsSkipAndToggleTheRadio() {
		play(0);
		// Android hands a media button to a new instance of the manifest's receiver.
		new HeadsetNotificationBroadcast().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
		assertTrue(playing(1));
		new HeadsetNotificationBroadcast().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
		assertFalse(service().radioPlaying);
	}

	@Test
	public void nowPlayingScreenWrapsBackPausesAndTogglesTheFavourite() {
		play(0);
		activity.<com.ashokvarma.bottomnavigation.BottomNavigationBar>findViewById(R.id.bottom_navigation_bar).selectTab(1);
		// After selecting tab 1, fragment 1 is the player screen and fragment 0 holds the bar with
		// its own now-playing text and play button.
		View player = activity.getSupportFragmentManager().getFragments().get(1).getView();
		View bar = activity.getSupportFragmentManager().getFragments().get(0).getView();
		pauseForUser();
		player.findViewById(R.id.btnPrevious).performClick();
		// Previous from position 0 wraps to 11, the last of the 12 stations.
		assertTrue(playing(11));
		AppHost.idleUntil(() -> false, 100);
		assertEquals("Thiếu Nhi", ((TextView) player.findViewById(R.id.textNowPlaying)).getText().toString());
		assertEquals("Thiếu Nhi", ((TextView) bar.findViewById(R.id.textNowPlaying)).getText().toString());
		pauseForUser();
		player.findViewById(R.id.btnPlay).performClick();
		AppHost.idleUntil(() -> false, 100);
		assertFalse(service().radioPlaying);
		// The bar's play button shows the play drawable once paused, so the bar follows the
		// player's state.
		assertEquals(R.drawable.ic_playbar_play, shadowOf(bar.findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId());
		pauseForUser();
		player.findViewById(R.id.imageLove).performClick();
		AppHost.idleUntil(() -> false, 100);
		// The favourite is written to the database, so a fresh RadioDatabase reads it back for row
		// 11.
		assertTrue(new RadioDatabase(app).getAllStations().get(11).isFavorite());
		assertEquals(R.drawable.ic_fav_selected, shadowOf(player.findViewById(R.id.imageLove).getBackground()).getCreatedFromResId());
		assertEquals(1, app.filterFavorites(true).size());
	}

	@Test
	public void noNotificationStaysOnceTheServiceIsDestroyedWhileTheStationLogoLoads() {
		play(0);
		// Selecting another station starts loading its logo for the notification; destroying the
		// service before that load ends checks that a late result does not post the notification
		// again.
		service().selectRadio(1);
		AppHost.service.destroy();
		AppHost.idleUntil(() -> false, 2000);
		assertEquals(null, notification());
	}
}
