/*
 * Checks the recordings tab and the local-MP3 playlist, working on files placed straight into the
 * app's external RadioVietNamOnline/MP3 folder. place writes a dummy file, sets its modification
 * time and registers it with ShadowMediaPlayer, so the service can play it without a real decoder.
 * The tests go through the UI (list rows, overflow menus, the rename dialog and the share
 * chooser), through RadioUtils.listLocalMp3Files and its order and shuffle settings, and through
 * MusicService's next and previous steps over app.getRecordings(). Modification times decide the
 * order when sorting by date.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.activity.SongListFragment;
import com.galronor.radiovietnamonline.model.ProgramItem;
import com.galronor.radiovietnamonline.service.MusicService;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	private Common app;
	private File dir;

	@BeforeClass
	public static void server() {
		AppHost.startServer();
	}

	@Before
	public void setUp() {
		app = (Common) RuntimeEnvironment.getApplication();
		// setUp builds the same folder the recorder writes to, so placed files look like real
		// recordings.
		dir = app.getExternalFilesDir("RadioVietNamOnline/MP3");
		dir.mkdirs();
	}

	/** A recording as Mp3Recorder names it, playable by the host's MediaPlayer. */
	private File place(String name, long modified) throws Exception {
		File f = new File(dir, name);
		// The 2048 zero bytes are not valid MP3; playback rests only on the duration registered
		// below.
		java.nio.file.Files.write(f.toPath(), new byte[2048]);
		f.setLastModified(modified);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return f;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		// The type is put in front of the name, so an entry appears as, for example, 1A: the type
		// value followed by the display name.
		for (ProgramItem p : RadioUtils.listLocalMp3Files(app.getContentResolver(), app)) names.add(p.getType() + p.getName());
		return names;
	}

	private void menu(ListView list, int row, int item) {
		// The row view is built fresh from the adapter, and its overflow button opens the popup
		// that ShadowPopupMenu records.
		list.getAdapter().getView(row, null, list).findViewById(R.id.listViewOverflow).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The click listener is called directly with the menu item, without showing the popup.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	private String title(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.songTitleView)).getText().toString();
	}

	@Test
	public void recordingsTabListsPlaysDeletesAndRenames() throws Exception {
		File hue = place("Huế Xưa@01-02-2025 08-00-00.mp3", 1_000_000_000_000L);
		File bolero = place("Bolero Xưa@02-02-2025 08-00-00.mp3", 1_100_000_000_000L);
		MainActivity activity = AppHost.launch(new Intent()).get();
		((BottomNavigationBar) activity.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
		SongListFragment tab = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof SongListFragment) tab = (SongListFragment) f;
		ListView list = tab.getView().findViewById(R.id.songList);
		assertEquals(2, list.getAdapter().getCount());
		// Bolero is newer, so it comes second, and its title is the file name before the @.
		assertEquals("Bolero Xưa", title(list, 1));

		list.getAdapter().getView(1, null, list).performClick();
		assertTrue(AppHost.idleUntil(() -> app.getMusicService() != null && app.getMusicService().getMediaPlayer() != null
				&& app.getMusicService().getMediaPlayer().isPlaying(), 10000));
		MusicService service = app.getMusicService();
		// The played row's position becomes the service's song index.
		assertEquals(1, service.getSongIndex());

		menu(list, 0, R.id.action_delete);
		assertFalse(hue.exists());
		// Deleting a row also stops the player, even though the deleted row was not the one
		// playing.
		assertFalse(service.getMediaPlayer().isPlaying());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bolero Xưa", title(list, 0));

		menu(list, 0, R.id.action_rename);
		// The rename dialog is shown through a fragment transaction, so the main looper must run
		// before it can be found by tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment rename = (DialogFragment) tab.getParentFragmentManager().findFragmentByTag("RenameDialogFragment");
		((EditText) rename.getDialog().findViewById(R.id.txtRenameFile)).setText("Bolero 2");
		rename.getDialog().findViewById(R.id.btnSaveRename).performClick();
		// The rename runs asynchronously, so the wait polls the freshly built row title. The
		// rename keeps the @date part of the name and replaces only the part before it.
		AppHost.idleUntil(() -> "Bolero 2".equals(title(list, 0)), 20000);
		assertEquals("Bolero 2", title(list, 0));
		assertFalse(bolero.exists());
		assertTrue(new File(dir, "Bolero 2@02-02-2025 08-00-00.mp3").exists());

		menu(list, 0, R.id.action_share);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share chooser wraps the send intent. Its stream is a FileProvider URI in which the
		// space and @ in the name are percent-encoded as %20 and %40.
		assertEquals("content://com.galronor.radiovietnamonline.fileprovider/recordings/Bolero%202%4002-02-2025%2008-00-00.mp3",
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void withoutStoragePermissionTheTabAsksForIt() throws Exception {
		place("Bolero@01-01-2025 10-00-00.mp3", 1_000_000_000_000L);
		AppHost.prepare();
		// Storage permissions are denied before the activity starts, so the tab shows the
		// permission message instead of the placed file.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(app.getString(R.string.no_data_by_permission), ((TextView) activity.findViewById(R.id.txtNoDataRecord)).getText().toString());
		assertEquals(0, ((ListView) activity.findViewById(R.id.songList)).getAdapter().getCount());
		activity.findViewById(R.id.btnReadPermission).performClick();
		// The permission button asks with request code 1000.
		assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void listLocalMp3FilesNamesBeforeTheAtSignAndOrdersByDateOrName() throws Exception {
		AppHost.prepare();
		File b = place("b@03-01-2025 10-00-00.mp3", 1_300_000_000_000L);
		place("A@01-01-2025 10-00-00.mp3", 1_100_000_000_000L);
		// c.mp3 has no @, so its whole base name without the extension is used.
		place("c.mp3", 1_200_000_000_000L);
		// note.txt is ignored because only .mp3 files are listed.
		new File(dir, "note.txt").createNewFile();
		RadioUtils.setOrderBy(app, 0);
		// Order 0 sorts by modification time, oldest first: A (1.1e12), c (1.2e12), then b
		// (1.3e12).
		assertEquals(List.of("1A", "2c", "3b"), names());
		ProgramItem last = RadioUtils.listLocalMp3Files(app.getContentResolver(), app).get(2);
		// The description is the file's modification time formatted as dd-MM-yyyy HH-mm-ss.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(new Date(b.lastModified())), last.getDescription());
		assertEquals(b.getAbsolutePath(), last.getImageUrl());
		RadioUtils.setOrderBy(app, 1);
		// Order 1 sorts by name, which moves b ahead of c.
		assertEquals(List.of("1A", "2b", "3c"), names());
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without write permission the list is empty, even though the files are still there.
		assertEquals(List.of(), names());
	}

	@Test
	public void nextAndPreviousWrapAtTheEndsShuffleTakesAnotherSongAndOneSongPauses() throws Exception {
		AppHost.prepare();
		for (int i = 0; i < 3; i++) place("S" + i + "@01-01-2025 10-00-0" + i + ".mp3", 1_000_000_000_000L + i * 1000);
		app.setRecordings(RadioUtils.listLocalMp3Files(app.getContentResolver(), app));
		app.setRecordingIndex(2);
		// With recordPlayer set and index 2 stored, the service plays the third recording as soon
		// as it is created.
		app.recordPlayer = true;
		MusicService s = Robolectric.buildService(MusicService.class).create().get();
		assertTrue(AppHost.idleUntil(() -> s.getMediaPlayer().isPlaying(), 5000));
		s.skipToNextSong();
		// From the last of three entries, next wraps to 0, and previous from 0 wraps back to 2.
		assertTrue(AppHost.idleUntil(() -> s.getSongIndex() == 0, 2000));
		s.skipToPreviousSong();
		assertTrue(AppHost.idleUntil(() -> s.getSongIndex() == 2, 2000));
		RadioUtils.setShuffle(app, true);
		for (int i = 0; i < 6; i++) {
			int before = s.getSongIndex();
			s.skipToNextSong();
			// With shuffle on, each of the six nexts must land on a different index than the
			// current one.
			assertTrue(AppHost.idleUntil(() -> s.getSongIndex() != before, 2000));
		}
		RadioUtils.setShuffle(app, false);
		// Two entries are cleared from the shared list itself, so the service now sees a single
		// song.
		app.getRecordings().subList(1, 3).clear();
		s.selectSong(0);
		assertTrue(AppHost.idleUntil(() -> s.getMediaPlayer().isPlaying(), 2000));
		s.skipToNextSong();
		// With one song, next pauses instead of replaying, and the index stays 0.
		assertTrue(AppHost.idleUntil(() -> !s.songPlaying, 2000));
		assertEquals(0, s.getSongIndex());
		s.skipToPreviousSong();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(s.getMediaPlayer().isPlaying());
	}
}
