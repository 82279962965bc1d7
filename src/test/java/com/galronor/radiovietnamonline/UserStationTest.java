/*
 * Exercises the user station screens, and the sync's handling of user and stale stations, against
 * AppHost's server, which is started once for the class. started imitates the system starting an
 * activity, tap imitates a finger on a list row, and openAddDialog opens the add-station dialog on
 * a UserStationActivity with no MainActivity behind it. The link test streams a WAV from the
 * server's /stream/ route, while an /offline/ address gets a 404 and drives the failure case.
 * After a sync the list holds 13 stations: the server's 12 plus one user station.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.activity.UserStationActivity;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import com.galronor.radiovietnamonline.model.MediaItem;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserStationTest {
	private Common app;

	@BeforeClass
	public static void server() {
		// StationSyncTest's tearDown also leaves it running, so every test here reaches a server
		// without starting one.
		AppHost.startServer();
	}

	@Before
	public void setUp() {
		app = (Common) RuntimeEnvironment.getApplication();
	}

	/** The next activity the app started of that class, skipping others (the splash screen). */
	static Intent started(Class<?> type) {
		Intent intent;
		// Each call removes intents from the queue, including the ones it skips, so a later call
		// cannot find those; it throws once the queue runs out.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) return intent;
		}
		throw new AssertionError("not started: " + type.getSimpleName());
	}

	static void tap(RecyclerView list, int position) {
		View row = list.findViewHolderForAdapterPosition(position).itemView;
		// Row bounds are relative to the list, which is also the frame of the dispatched events,
		// so this is the row's centre.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart go through the list's own touch handling, which
		// performClick on the row would bypass.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void addedStationPassesTheLinkTestIsListedAndPlays() {
		ActivityController<MainActivity> main = AppHost.launch(new Intent());
		main.get().findViewById(R.id.ll_add_station).performClick();
		ActivityController<UserStationActivity> users = Robolectric.buildActivity(UserStationActivity.class,
				started(UserStationActivity.class));
		// Pausing main, setting up the new activity and then stopping main follows the order
		// Android uses when one activity starts another.
		main.pause();
		users.setup();
		main.stop();
		users.get().findViewById(R.id.btnAddStation).performClick();
		AppHost.idleUntil(() -> users.get().getSupportFragmentManager().findFragmentByTag("AddStationDialogFragment") != null, 2000);
		Dialog dialog = ((DialogFragment) users.get().getSupportFragmentManager().findFragmentByTag("AddStationDialogFragment")).getDialog();
		View save = dialog.findViewById(R.id.btnSaveStation);
		((EditText) dialog.findViewById(R.id.txtStationDes)).setText("Của tôi");
		((EditText) dialog.findViewById(R.id.txtStationUrl)).setText(app.getString(R.string.radioUrl) + "stream/r_mine.wav");
		// Saving before the link test must show no toast, so save is expected to do nothing until
		// a link has passed.
		int toasts = ShadowToast.shownToastCount();
		save.performClick();
		assertEquals(toasts, ShadowToast.shownToastCount());
		// The server answers any /stream/<key>.wav with a three-minute tone, so r_mine needs no
		// line in stations.txt; save becomes clickable once the test passes.
		dialog.findViewById(R.id.btnTestLink).performClick();
		assertTrue(AppHost.idleUntil(save::isClickable, 15000));
		save.performClick();
		// The name is still empty, so the expected toast is please_add_text followed by the
		// lower-cased station_name.
		assertEquals(app.getString(R.string.please_add_text) + " " + app.getString(R.string.station_name).toLowerCase(),
				ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.txtStationName)).setText("Đài của tôi");
		save.performClick();
		AppHost.idleUntil(() -> !dialog.isShowing(), 2000);
		assertFalse(dialog.isShowing());
		RecyclerView mine = users.get().findViewById(R.id.listUserStation);
		assertEquals(1, mine.getAdapter().getItemCount());

		users.pause();
		main.restart().resume();
		users.stop().destroy();
		RecyclerView list = main.get().findViewById(R.id.listview);
		// 13 is the server's 12 plus the station just added, which is expected first with its name
		// in category.
		assertTrue(AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 13, 3000));
		assertEquals("Đài của tôi", app.getRadios().get(0).getCategory());
		tap(list, 0);
		assertTrue(AppHost.idleUntil(() -> AppHost.service != null && AppHost.service.get().currentStation != null
				&& "Đài của tôi".equals(AppHost.service.get().currentStation.getCategory())
				&& AppHost.service.get().currentStation.getProgress() == 2, 15000));
	}

	@Test
	public void syncKeepsUserStationsAndDropsStaleServerOnes() {
		RadioDatabase db = new RadioDatabase(app);
		// This station is not in the server's list, so the sync is expected to delete it.
		MediaItem old = new MediaItem(false, "http://127.0.0.1/logo/r_gone.png", "Gone", "", "http://127.0.0.1/x.wav", false, "", 0);
		db.insertStation(old);
		// A user station with useLocal set, which the sync is expected to keep and put first.
		MediaItem mine = new MediaItem();
		mine.setUseLocal(true);
		mine.setShortTitle("http://127.0.0.1/mine.wav");
		mine.setCategory("Mine");
		mine.setSubtitle("desc");
		mine.setFileName("123");
		mine.setPosition(-99);
		db.insertStation(mine);
		AppHost.launch(new Intent());
		// The wait's result is ignored; the asserts after it fail instead if the sync never
		// reaches 13.
		AppHost.idleUntil(() -> app.getRadios().size() == 13, 15000);
		ArrayList<MediaItem> stored = db.getAllStations();
		assertEquals(13, stored.size());
		assertEquals(13, app.getRadios().size());
		assertEquals("Mine", stored.get(0).getCategory());
		assertTrue(stored.get(0).isUseLocal());
		for (MediaItem item : stored) assertFalse("Gone".equals(item.getCategory()));
	}

	/** The add-station dialog, opened from the user stations screen. */
	private static DialogFragment openAddDialog() {
		AppHost.prepare();
		// Built straight from an empty Intent, so no MainActivity runs behind the dialog.
		UserStationActivity users = Robolectric.buildActivity(UserStationActivity.class, new Intent()).setup().get();
		users.findViewById(R.id.btnAddStation).performClick();
		AppHost.idleUntil(() -> users.getSupportFragmentManager().findFragmentByTag("AddStationDialogFragment") != null, 2000);
		return (DialogFragment) users.getSupportFragmentManager().findFragmentByTag("AddStationDialogFragment");
	}

	private static long playbackThreads() {
		// ExoPlayer runs each player on a thread with this name, so the count rises while a test
		// player exists and falls back once it is released.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("ExoPlayer:Playback")).count();
	}

	@Test
	public void failedLinkTestReleasesItsPlayer() {
		Dialog dialog = openAddDialog().getDialog();
		((EditText) dialog.findViewById(R.id.txtStationUrl)).setText(app.getString(R.string.radioUrl) + "offline/r_gone.wav");
		long players = playbackThreads();
		View test = dialog.findViewById(R.id.btnTestLink);
		test.performClick();
		assertTrue(AppHost.idleUntil(test::isClickable, 15000));
		assertFalse(dialog.findViewById(R.id.btnSaveStation).isClickable());
		// The thread count returning to its value before the click shows that the failed test
		// released its player.
		assertTrue(AppHost.idleUntil(() -> playbackThreads() == players, 3000));
	}

	@Test
	public void pickedFileThatIsNoImageLeavesNoPicture() throws Exception {
		// With invalid data disallowed, Robolectric's BitmapFactory decodes bytes that are not an
		// image to null instead of to a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		DialogFragment add = openAddDialog();
		File text = File.createTempFile("notes", ".txt");
		Files.write(text.toPath(), "not a picture".getBytes());
		// -1 is Activity.RESULT_OK; the intent carries a file URI to the text file as the picked
		// result.
		add.onActivityResult(109, -1, new Intent().setData(Uri.fromFile(text)));
		// The drawable is expected to remain, but with no bitmap in it.
		assertNull(((BitmapDrawable) ((ImageView) add.getDialog().findViewById(R.id.imgStation)).getDrawable()).getBitmap());
	}
}
