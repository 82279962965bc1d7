/*
 * Drives the main station list with synthesised touch events: a tap on a row's left part plays it,
 * and a left swipe reveals per-row options for favourite, pin and home-screen shortcut. launch
 * resets the static tap debounce and waits for rows to be laid out. touch, tapRow and plays are
 * static so that SearchTest can reuse them. Playback counts only when the service's current
 * station has the expected file name and has reached progress 2.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
	private Common app;
	private ActivityController<MainActivity> controller;
	private RecyclerView list;

	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@Before
	public void launch() {
		// A tap within 500 ms of the last one is ignored; the mark outlives the test before.
		ReflectionHelpers.setStaticField(RadioUtils.class, "lastClickTime", 0L);
		// The wait for more than three laid-out rows makes sure rows 1 to 3, which the swipe tests
		// use, exist as child views.
		controller = AppHost.launch(new Intent());
		app = (Common) RuntimeEnvironment.getApplication();
		list = controller.get().findViewById(R.id.listview);
		AppHost.idleUntil(() -> list.getChildCount() > 3, 5000);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the event is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A tap in the middle of the row's left part, half a second after the last. */
	static void tapRow(RecyclerView list, int row) {
		// Running the looper for 600 moves the clock past the 500 ms window, so the tap is not
		// dropped as a repeat.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View child = list.getChildAt(row);
		float y = child.getTop() + child.getHeight() / 2f;
		// The events go to the RecyclerView, not the row, so its touch handling picks out the row;
		// x = 40 stays on the row's left part.
		touch(list, MotionEvent.ACTION_DOWN, 40, y);
		touch(list, MotionEvent.ACTION_UP, 40, y);
	}

	/** Swipes the row to the left and taps the option it shows. */
	private void swipeOption(int row, int optionId) {
		View child = list.getChildAt(row);
		float y = child.getTop() + child.getHeight() / 2f;
		int width = list.getWidth();
		// A short 50 px move starts the drag, and the move to x = 10 carries it across almost the
		// whole width, leaving the row swiped open.
		touch(list, MotionEvent.ACTION_DOWN, width - 10, y);
		touch(list, MotionEvent.ACTION_MOVE, width - 60, y);
		touch(list, MotionEvent.ACTION_MOVE, 10, y);
		touch(list, MotionEvent.ACTION_UP, 10, y);
		View option = child.findViewById(optionId);
		Rect rect = new Rect();
		option.getDrawingRect(rect);
		// The option's rectangle is mapped into the list's coordinates so that the second tap
		// lands on its centre.
		list.offsetDescendantRectToMyCoords(option, rect);
		touch(list, MotionEvent.ACTION_DOWN, rect.centerX(), y);
		touch(list, MotionEvent.ACTION_UP, rect.centerX(), y);
	}

	static boolean plays(Common app, String fileName) {
		return app.getMusicService() != null && app.getMusicService().radioPlaying
				&& app.getMusicService().currentStation.getFileName().equals(fileName)
				&& app.getMusicService().currentStation.getProgress() == 2;
	}

	private String title(int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.txtTitle)).getText().toString();
	}

	private int heart(int row) {
		// The heart is compared by the drawable resource its background was created from.
		return shadowOf(list.getChildAt(row).findViewById(R.id.imageLove).getBackground()).getCreatedFromResId();
	}

	@Test
	public void swipeOptionsMarkFavouriteAndPinAndTheFavouritesTabPlays() {
		swipeOption(1, R.id.addFavRv);
		AppHost.idleUntil(() -> heart(1) == R.drawable.frame_love, 3000);
		assertEquals(R.drawable.frame_love, heart(1));
		TabLayout tabs = controller.get().findViewById(R.id.tablayout);
		tabs.getTabAt(1).select();
		// The favourites tab must show only the station just marked, with its row laid out.
		AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1, 3000);
		assertEquals("Sài Gòn 99.9", title(0));
		tapRow(list, 0);
		assertTrue(AppHost.idleUntil(() -> plays(app, "r_voh99"), 20000));

		tabs.getTabAt(0).select();
		AppHost.idleUntil(() -> list.getChildCount() > 3, 3000);
		swipeOption(3, R.id.pinRv);
		// Pinning moves the station to the top of the list and shows the pin icon there.
		AppHost.idleUntil(() -> title(0).equals("Nhạc Trẻ 24/7"), 3000);
		assertEquals("Nhạc Trẻ 24/7", title(0));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imgPin).getVisibility());
		// The test reads the first station in the database and expects its category to equal the
		// pinned title.
		assertEquals("Nhạc Trẻ 24/7", new com.galronor.radiovietnamonline.database.RadioDatabase(app).getAllStations().get(0).getCategory());
	}

	@Test
	public void shortcutFromTheSwipeLaunchesItsStation() {
		swipeOption(2, R.id.addShortcutRv);
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		// Pinning goes through ShortcutManager, and the label is the station's title.
		assertTrue(AppHost.idleUntil(() -> !shortcuts.getPinnedShortcuts().isEmpty(), 10000));
		ShortcutInfo shortcut = shortcuts.getPinnedShortcuts().get(0);
		assertEquals("Đà Nẵng FM", shortcut.getShortLabel());
		// The activity is torn down first, so the station is played only through the shortcut's
		// intent.
		controller.pause().stop().destroy();
		AppHost.launch(shortcut.getIntent());
		assertTrue(AppHost.idleUntil(() -> plays(app, "r_danang"), 20000));
	}

	@Test
	public void volumeIndicatorFollowsTheMusicVolume() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		TextView text = controller.get().findViewById(R.id.txtVolume);
		View button = controller.get().findViewById(R.id.btnVolume);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		// Android's settings provider tells observers of the system settings that the volume changed.
		app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
		AppHost.idleUntil(() -> text.getText().toString().equals("66%"), 2000);
		assertEquals("66%", text.getText().toString());
		// At 66% the button shows the volume_two drawable, and at 0% it shows volume_mute.
		assertEquals(R.drawable.volume_two, shadowOf(button.getBackground()).getCreatedFromResId());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
		AppHost.idleUntil(() -> text.getText().toString().equals("0%"), 2000);
		assertEquals(R.drawable.volume_mute, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void nextWithoutAutoPlayStartsTheNextStation() {
		// The clock is moved past the debounce window, and next then plays the second station in
		// app.getRadios().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		controller.get().findViewById(R.id.btnNext).performClick();
		assertTrue(AppHost.idleUntil(() -> plays(app, app.getRadios().get(1).getFileName()), 20000));
	}
}
