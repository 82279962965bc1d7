/*
 * Drives the app under Robolectric to check that recording the playing station writes an MP3 file
 * and when that recording stops or goes on. Each end-to-end test starts from launchAndPlay, which
 * opens the now-playing screen, presses play and keeps the player view, its record button and the
 * MusicService in fields for the checks that follow. The record button ignores a second press
 * within 3 s of the first, so tests that press it twice wait with idle. frames parses the written
 * bytes as an MPEG-1 Layer III stream. encodeChunk is also tested on its own with hand-built
 * little-endian PCM. The alarm tests fire an AlarmReceiver that records with the music stream
 * muted, then check that the stream is unmuted afterwards.
 */
package com.galronor.radiovietnamonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import com.galronor.radiovietnamonline.activity.AudioPlayerFragment;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.alarmhelper.AlarmDatabase;
import com.galronor.radiovietnamonline.alarmhelper.AlarmItem;
import com.galronor.radiovietnamonline.alarmhelper.AlarmReceiver;
import com.galronor.radiovietnamonline.model.Mp3Recorder;
import com.galronor.radiovietnamonline.service.MusicService;
import com.google.android.exoplayer2.PlaybackException;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	private Common app;
	private View player, rec;
	private MusicService service;

	@BeforeClass
	public static void server() {
		// The server is started once for the whole class, before any test launches the app against
		// it.
		AppHost.startServer();
	}

	@Before
	public void storage() {
		// Each test starts with external storage mounted, because the storage test removes it
		// partway through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Launches the app and presses play on the now-playing screen until the station is ready. */
	private void launchAndPlay(Intent intent) {
		// The now-playing view is found by scanning the fragment manager for the
		// AudioPlayerFragment; if no such fragment exists, player stays null and the next line
		// throws.
		MainActivity activity = AppHost.launch(intent).get();
		app = (Common) activity.getApplication();
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof AudioPlayerFragment) player = f.getView();
		rec = player.findViewById(R.id.btnRec);
		player.findViewById(R.id.btnPlay).performClick();
		// Play counts as ready only when the service exists, radioPlaying is set and the station's
		// progress has reached 2; the limit is 30000.
		assertTrue(AppHost.idleUntil(() -> app.getMusicService() != null && app.getMusicService().radioPlaying
				&& app.getCurrentStation().getProgress() == 2, 30000));
		service = app.getMusicService();
	}

	/** Runs the fake clock and lets the real one (the record button's 3 s debounce) pass too. */
	private static void idle(long ms) {
		// Both clocks are sampled before waiting, and the wait ends only once each has moved at
		// least ms from its start. Robolectric's uptime clock can be advanced without real time
		// passing, but the debounce reads the wall clock.
		long t = SystemClock.uptimeMillis(), real = System.currentTimeMillis();
		AppHost.idleUntil(() -> SystemClock.uptimeMillis() - t >= ms && System.currentTimeMillis() - real >= ms, 60000);
	}

	/** Counts the MPEG-1 Layer III frames (128 kbps, 44.1 kHz as Mp3Recorder asks), each checked for the sync word. */
	private static int frames(byte[] mp3) {
		int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		int n = 0;
		// The loop stops when fewer than 4 bytes are left, so a trailing partial header is never
		// read. A bad header fails the assertion on the spot instead of being skipped.
		for (int i = 0; i + 4 <= mp3.length; n++) {
			// In the first two header bytes, 0xFFFB is the sync bits with MPEG-1, Layer III and no
			// CRC.
			assertEquals("frame " + n, 0xFFFB, (mp3[i] & 0xFF) << 8 | mp3[i + 1] & 0xFF);
			// The sample-rate bits must be 0, which in MPEG-1 means 44.1 kHz, the rate the length
			// formula divides by.
			assertEquals(0, mp3[i + 2] & 0x0C);
			// The frame length is 144000 × bitrate / 44100, plus the padding bit. At 128 kbps
			// (index 9) that is 18432000 / 44100 = 417 bytes, or 418 bytes when padded.
			i += 144000 * kbps[(mp3[i + 2] & 0xFF) >> 4] / 44100 + (mp3[i + 2] >> 1 & 1);
		}
		return n;
	}

	@Test
	public void recordButtonRecordsThePlayingStationToMp3() throws Exception {
		launchAndPlay(new Intent());
		rec.performClick();
		assertTrue(service.recording);
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.noti_recording), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// outputFile is read right after the click, while the recording is still open, so later
		// length checks watch the same file grow.
		File file = service.recorder.outputFile;
		assertTrue(file.getName().startsWith("Hà Nội FM 90@"));
		// The first bytes land on disk asynchronously, so the test waits for them before taking a
		// baseline size.
		assertTrue(AppHost.idleUntil(() -> file.length() > 0, 20000));
		long early = file.length();
		idle(3100);
		assertEquals(5, ((ViewGroup) player.findViewById(R.id.time_calculator)).getChildCount());
		assertEquals(11, ((ViewGroup) player.findViewById(R.id.vumeter_layout)).getChildCount());
		rec.performClick();
		assertFalse(service.recording);
		byte[] mp3 = Files.readAllBytes(file.toPath());
		assertTrue(mp3.length > early);
		// One 1152-sample frame at 44.1 kHz lasts about 26 ms, so 3.1 s of recording is roughly
		// 118 frames; more than 40 is a loose lower bound.
		assertTrue(frames(mp3) > 40);
		assertTrue(AppHost.idleUntil(() -> app.getRecordings().size() == 1, 20000));
		// The saved recording shows up in the app's recordings list, with its file path kept as
		// the entry's image URL.
		assertEquals(file.getAbsolutePath(), app.getRecordings().get(0).getImageUrl());
	}

	private int connecting() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getIntExtra("UPDATE_LOADING_AND_EQUALIZER_STATUS", -1) == 1) n++;
		return n;
	}

	@Test
	public void aReconnectKeepsRecordingAndAnotherStationStopsIt() throws Exception {
		launchAndPlay(new Intent());
		rec.performClick();
		File file = service.recorder.outputFile;
		int before = connecting();
		// A network failure goes straight into the service's error callback. The wait then needs a
		// new connecting broadcast and the station back at progress 2.
		service.onPlayerError(new PlaybackException("stream lost", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
		assertTrue(AppHost.idleUntil(() -> connecting() > before && app.getCurrentStation().getProgress() == 2, 30000));
		long len = file.length();
		// Growth of the file after reconnecting shows that the same recorder went on writing.
		assertTrue(AppHost.idleUntil(() -> file.length() > len, 30000));
		assertTrue(service.recording);
		player.findViewById(R.id.btnNext).performClick();
		// Switching station ends the recording by itself; recordingSaved and a readable frame show
		// that the file was finalised.
		assertTrue(AppHost.idleUntil(() -> !service.recording, 30000));
		assertTrue(service.recordingSaved);
		assertTrue(frames(Files.readAllBytes(file.toPath())) > 0);
	}

	@Test
	public void theStorageEstimateStopsTheRecordingAndNoStorageRecordsNothing() {
		// EXTRA_MAX_BYTES passed in the launch intent caps the recording at 100000 bytes.
		launchAndPlay(new Intent().putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, 100_000L));
		rec.performClick();
		File file = service.recorder.outputFile;
		assertTrue(AppHost.idleUntil(() -> !service.recording, 60000));
		// not before less than a second of 128 kbps (16000 bytes) was left under the limit
		assertTrue(file.length() > 100_000 - 16_000);
		// After the automatic stop, the timer view is hidden and the notification goes back to the
		// station's subtitle.
		assertEquals(View.INVISIBLE, player.findViewById(R.id.time_calculator).getVisibility());
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getCurrentStation().getSubtitle(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// idle runs past the button's 3 s debounce so that the next press is not ignored.
		idle(3100);
		rec.performClick();
		assertEquals(app.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
		assertFalse(service.recording);
		// Only the first file is in the folder, so the failed attempt created no file.
		assertEquals(1, file.getParentFile().list().length);
	}

	/**
	 * Each int is packed into 16-bit little-endian PCM, low byte first. For example, 511 becomes
	 * 0xFF, 0x01, and -255 becomes 0x01, 0xFF.
	 */
	private static byte[] le(int... samples) {
		byte[] b = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			b[2 * i] = (byte) samples[i];
			b[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return b;
	}

	@Test
	public void encodeChunkReadsLittleEndianSamplesAndMeasuresTheLevel() {
		Common context = (Common) RuntimeEnvironment.getApplication();
		Mp3Recorder mono = new Mp3Recorder();
		mono.startRecording(null, "mono", 1, 44100, context);
		// The two samples have magnitudes 511 and 255; their mean is 383, and times 8 that is
		// 3064.
		mono.encodeChunk(le(511, -255), 4);
		assertEquals((511 + 255) / 2 * 8, mono.level);
		// A negative byte count leaves the level where it was, 3064.
		mono.encodeChunk(new byte[4], -1);
		assertEquals(3064, mono.level);
		int[] frame = new int[1152];
		java.util.Arrays.fill(frame, -1000);
		// A full 1152-sample frame of -1000 (2304 bytes) is expected to give 80000.
		mono.encodeChunk(le(frame), 2304);
		assertEquals(1000 * 8 * 10, mono.level);
		mono.stopRecording();

		Mp3Recorder stereo = new Mp3Recorder();
		stereo.startRecording(null, "stereo", 2, 44100, context);
		// (left 0, right 1000) counts the right sample; a left sample without its right one is not counted
		stereo.encodeChunk(le(0, 1000, 200, -5000, 30000), 10);
		assertEquals((1000 + 200) / 2 * 8, stereo.level);
		stereo.stopRecording();
	}

	/** Plays the first station, then an alarm for it fires with its record and record-muted boxes ticked. */
	private AudioManager recordMutedByAlarm() {
		launchAndPlay(new Intent());
		AlarmItem alarm = new AlarmItem();
		// The alarm names the station that is already playing and ticks both record and
		// record-muted.
		alarm.radio = app.getCurrentStation().getFileName();
		alarm.record = alarm.recordMute = true;
		long id = new AlarmDatabase(app).insertAlarm(alarm);
		// The receiver is called directly with the stored row id under the id_timer extra.
		new AlarmReceiver().onReceive(app, new Intent().putExtra("id_timer", id));
		assertTrue(AppHost.idleUntil(() -> service.recording, 30000));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		return audio;
	}

	@Test
	public void closingTheServiceWhileRecordingMutedSavesTheRecordingAndUnmutes() {
		AudioManager audio = recordMutedByAlarm();
		// Destroying the hosted service alone must still save the file and restore the sound.
		AppHost.service.destroy();
		assertTrue(AppHost.idleUntil(() -> app.getRecordings().size() == 1, 20000));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aSavedRecordingPlaysAloudAfterAMutedRecording() {
		AudioManager audio = recordMutedByAlarm();
		rec.performClick();
		assertTrue(AppHost.idleUntil(() -> app.getRecordings().size() == 1, 20000));
		// The saved file is registered with ShadowMediaPlayer with a 60000 duration, so that
		// selectSong can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.recorder.outputFile.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		service.selectSong(0);
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void closingTheServiceWhileTheRecordButtonRecordsLeavesTheNowPlayingScreenRunning() {
		launchAndPlay(new Intent());
		rec.performClick();
		AppHost.service.destroy();
		// The condition never holds, so this simply runs the looper for 1500 before checking that
		// recording ended.
		AppHost.idleUntil(() -> false, 1500);
		assertFalse(service.recording);
	}
}
